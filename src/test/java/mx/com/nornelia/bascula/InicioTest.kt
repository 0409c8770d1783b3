/*
 * Exercises BasculaActivity's access form, catalog browsing, camera scan and back navigation under
 * Robolectric, against the database reloaded before each test. Every step goes through
 * Pantalla.accion, which hands one action to the bridge and waits for the worker and main looper.
 * Assertions read the rebuilt page, the detail fragment or the Activity's stored settings.
 */
package mx.com.nornelia.bascula

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    /**
     * Runs before every test, so each one starts from datos.sql alone, with no cart lines or
     * settings rows left by an earlier test.
     */
    @Before fun datos() = Prueba.reiniciar()

    /**
     * The JSON the access form posts. Port and employee vary so each failure path can be reached,
     * and every value travels as text, as the form sends it.
     */
    private fun conectar(puerto: Int, empleado: String, caja: Int = 1) =
        """{"host":"127.0.0.1","puerto":"$puerto","usuario":"bascula","clave":"bascula","baseDatos":"${Prueba.BD}","empresa":"1","bodega":"1","caja":"$caja","serie":"1","empleado":"$empleado"}"""

    @Test fun elAccesoDiceSiElServidorOLaClaveFallanYConLaCorrectaMuestraLaVenta() {
        // A null employee skips the automatic login, so the page opens on the access form.
        val p = Prueba.abrir(empleado = null)
        assertTrue(p.pagina, "data-action='conectar'" in p.pagina)
        // Port 1 must come back as a connection error naming host and port, not as an exception.
        assertTrue(p.accion("conectar", conectar(1, "5")), "No se pudo conectar con el servidor 127.0.0.1:1." in p.pagina)
        // A rejected key re-renders the form with the typed values kept. The exact value='2' text
        // depends on Ui.input quoting attributes with single quotes.
        val mal = p.accion("conectar", conectar(3306, "99", caja = 2))
        assertTrue(mal, "La clave de empleado no es válida" in mal && "value='${Prueba.BD}'" in mal && "name='caja' type='number' value='2'" in mal)
        // A valid key with caja 9 still fails, because that caja's configuration cannot be
        // checked.
        assertTrue(p.accion("conectar", conectar(3306, "5", caja = 9)), "No se pudo comprobar la configuración de esta caja" in p.pagina)
        // Catalog actions before a successful login fall back to the access form.
        assertTrue(p.accion("basculaCatalogo", """{"linea":1}"""), "data-action='conectar'" in p.pagina)
        p.accion("conectar", conectar(3306, "5"))
        listOf("ABARROTES DEL NORTE", "ANA PEREZ", "FRUTAS", "ABARROTES", "basculaCatalogo").forEach { assertTrue(it, it in p.pagina) }
        // The saved connection must not contain the employee field, so the key is asked for again
        // after the menu.
        assertFalse("\"empleado\"" in p.activity.store.get("conexion"))
    }

    @Test fun lineaBusquedaYCodigoMuestranProductosConPrecio() {
        val p = Prueba.abrir()
        val linea = p.accion("basculaCatalogo", """{"linea":1,"nivel":"productos"}""")
        assertTrue(linea, "Manzana roja" in linea && "$40.00" in linea && "Platano" in linea && "Arroz" !in linea)
        p.accion("basculaCatalogo", """{"nivel":"lineas"}""")
        // The answer arrives as recibirCatalogo, whose tiles Pantalla splices into #fichas.
        val busqueda = p.accion("basculaBuscar", """{"buscar":"arroz","seq":1}""")
        assertTrue(busqueda, "Arroz 1kg" in busqueda && "$32.50" in busqueda && "Manzana" !in busqueda)
        // A typed code opens the product form in the detail layer, not as a new page.
        assertTrue(p.accion("basculaCodigo", """{"codigo":"00002"}"""), "productoForm" in p.detalle && "Platano" in p.detalle)
    }

    @Test fun escanearAbreLaCamaraYSuResultadoAbreElProducto() {
        val p = Prueba.abrir()
        p.accion("escanear")
        val camara = shadowOf(p.activity).nextStartedActivityForResult
        assertEquals(CapturaQrActivity::class.java.name, camara.intent.component?.className)
        // Feeds back the scanner's result extra as the zxing capture would; "00010" is Arroz 1kg's
        // code.
        shadowOf(p.activity).receiveResult(camara.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "00010"))
        p.esperar()
        assertTrue(p.detalle, "Arroz 1kg" in p.detalle)
        // Building CapturaQrActivity on its own checks that capture_qr supplies the view that
        // initializeContent looks up.
        val captura = Robolectric.buildActivity(CapturaQrActivity::class.java).create().get()
        assertNotNull(captura.findViewById(R.id.zxing_barcode_scanner))
    }

    @Test fun menuVuelveAlAccesoYAtrasCierraCapasYLuegoSale() {
        val p = Prueba.abrir()
        p.accion("basculaProducto", """{"codigo":"00001"}""")
        // The first back closes only the open product layer and keeps the Activity alive.
        p.activity.onBackPressed(); p.esperar()
        assertEquals("", p.detalle)
        assertFalse(p.activity.isFinishing)
        val acceso = p.accion("menu")
        assertTrue(acceso, "data-action='conectar'" in acceso && "value='${Prueba.BD}'" in acceso && "ANA PEREZ" !in acceso)
        // On the access form, back finishes the Activity.
        p.activity.onBackPressed(); p.esperar()
        assertTrue(p.activity.isFinishing)
    }
}
