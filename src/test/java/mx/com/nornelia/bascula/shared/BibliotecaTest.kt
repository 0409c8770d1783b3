package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class BibliotecaTest {
    @Test fun unaVersionConSignoOCifrasNoLatinasSeRechaza() {
        for (v in listOf("1.+2", "1.-0", "1.٣")) assertEquals(v, "El servidor devolvió una versión inválida",
            runCatching { Actualizaciones.comparar(v, "1.0") }.exceptionOrNull()?.message)
        assertEquals(0, Actualizaciones.comparar("1.02", "1.2"))
    }
}
