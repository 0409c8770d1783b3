package mx.com.nornelia.bascula

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Before fun datos() = Prueba.reiniciar()

    @Test fun laClaveCorrectaMuestraLaVentaConLineas() {
        val p = Prueba.abrir()
        assertTrue(p.pagina, "ABARROTES DEL NORTE" in p.pagina)
        assertTrue(p.pagina, "FRUTAS" in p.pagina)
    }
}
