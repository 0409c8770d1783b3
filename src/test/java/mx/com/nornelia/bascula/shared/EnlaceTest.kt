package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Test

/** The JSON and SQL binding rules every call between the page, the core and the server rests on. */
class EnlaceTest {
    private fun falla(bloque: () -> Unit) = runCatching(bloque).exceptionOrNull()?.message

    @Test fun bindSustituyeSoloFueraDeComillasYComentarios() {
        assertEquals("SELECT DATE_FORMAT(NOW(),'%H%i%s'),5,NULL,1,CONVERT(0x4f27 USING utf8mb4),'' -- ?",
            MySqlClient.bind("SELECT DATE_FORMAT(NOW(),'%H%i%s'),%s,?,%s,%s,%s -- ?", listOf(Json.Number("5"), null, true, "O'", "")))
        assertEquals("Faltan parámetros SQL", falla { MySqlClient.bind("a=%s AND b=%s", listOf(1)) })
        assertEquals("Sobran parámetros SQL", falla { MySqlClient.bind("a=%s", listOf(1, 2)) })
    }
}
