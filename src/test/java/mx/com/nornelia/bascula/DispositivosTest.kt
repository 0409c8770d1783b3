/*
 * Tests the scale screen's device handling under Robolectric: weights from USB and Bluetooth
 * scales, tickets over the network, USB, Bluetooth and the Android print WebView, and label
 * preview and printing. Two shadows replace Robolectric's USB connection and WebView to record
 * what the app sends and loads, keeping the records in companion state that datos clears before
 * each test. Simulated scales are wired to the RFCOMM socket the app will open next, and printers
 * are local TCP listeners or the recorded USB bytes. The helpers poll, or read on background
 * threads, until the expected data arrives. The last two tests call the printer and scale classes
 * directly to check ESC/POS text rules and weight parsing.
 */
package mx.com.nornelia.bascula

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import mx.com.nornelia.bascula.stubs.AndroidKeyStoreStandIn
import mx.com.nornelia.bascula.stubs.BasculaSimulada
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowWebView

/** Robolectric's USB connection shadow, also keeping every bulk OUT byte (its own pipe drops the unread ones on
 * release) and the last CDC line coding, and answering bulk IN reads with [respuesta] when it is set. */
@Implements(UsbDeviceConnection::class)
class UsbConexionVista : ShadowUsbDeviceConnection() {
    /**
     * Bytes written to an OUT endpoint are kept in enviados and reported as fully sent. While
     * respuesta is set, every read returns all of it, so a scale answers each poll with the same
     * line; otherwise the shadow's own pipe answers.
     */
    @Implementation override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int = when {
        endpoint.direction == UsbConstants.USB_DIR_OUT -> length.also { enviados.write(buffer, 0, it) }
        respuesta.isNotEmpty() -> respuesta.copyInto(buffer).let { respuesta.size }
        else -> super.bulkTransfer(endpoint, buffer, length, timeout)
    }
    /**
     * Every control request reports its whole length as transferred; request 0x20 is the one whose
     * data is kept as the line coding.
     */
    @Implementation override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        length.also { if (request == 0x20) lineaSerie = buffer!!.toList() }
    /**
     * This state is shared by all shadow instances and outlives a screen, so datos resets it; the
     * volatile fields make a value set on one thread visible on another.
     */
    companion object { val enviados = ByteArrayOutputStream(); @Volatile var lineaSerie = listOf<Byte>(); @Volatile var respuesta = byteArrayOf() }
}

/** Robolectric's WebView shadow, keeping every page loaded, so a test sees the print WebView's page. */
@Implements(WebView::class)
class WebViewVisto : ShadowWebView() {
    /**
     * The real WebView, so each load can be paired with the view that received it.
     */
    @RealObject lateinit var vista: WebView
    @Implementation override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The load is recorded after the normal shadow handling, with null data kept as empty
        // text.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl); cargas += vista to data.orEmpty()
    }
    companion object { val cargas = CopyOnWriteArrayList<Pair<WebView, String>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbConexionVista::class, WebViewVisto::class])
class DispositivosTest {
    /**
     * The application of the current Robolectric run, fetched on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The well-known Bluetooth Serial Port Profile UUID, used for the RFCOMM sockets.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * The bytes a printed ticket ends with, the same ending ticketPorRedLlegaComoEscPos checks
     * with endsWith.
     */
    private val corte = listOf<Byte>(10, 10, 10, 29, 86, 0)

    @Before fun datos() {
        // A piece product whose name contains &, < and >, so the HTML ticket has to escape it.
        Prueba.reiniciar("INSERT INTO almacen(codigo,nombre,kgmpza,linea,modelo,precio,productofraccionario) VALUES('00020','Pan & <Sal>','PZA',2,1,12,0)")
        // The shadow records are static, so they are cleared here.
        UsbConexionVista.enviados.reset(); UsbConexionVista.respuesta = byteArrayOf(); WebViewVisto.cargas.clear()
    }

    private fun emparejados(vararg nombres: String): List<BluetoothDevice> {
        // The permission is granted first, then one bonded device is made per name, with addresses
        // ending 50, 51 and so on; the first is the 00:11:22:33:44:50 the config page lists.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptador = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return nombres.mapIndexed { i, n -> adaptador.getRemoteDevice("00:11:22:33:44:5$i").also { shadowOf(it).setName(n) } }
            .also { shadowOf(adaptador).setBondedDevices(it.toSet()) }
    }

    /** The socket the app opens next: Robolectric hands every RFCOMM request the same one until reset. */
    private fun socket(equipo: BluetoothDevice) = shadowOf(ShadowBluetoothDevice.reset().run { equipo.createRfcommSocketToServiceRecord(spp) })

    /**
     * The simulated scale reads commands from the socket's output sink and writes readings into
     * its input feeder; its linea can be changed during the test.
     */
    private fun bascula(equipo: BluetoothDevice, linea: String) = socket(equipo).let { BasculaSimulada(linea).conectar(it.outputStreamSink, it.inputStreamFeeder) }

    /**
     * Only unidad varies between tests; the other saved values are fixed and pass the save checks.
     */
    private fun configBt(equipo: BluetoothDevice, unidad: String = "KG") =
        """{"activa":true,"tipo":"BLUETOOTH","dispositivo":"bt:${equipo.address}","baudios":"9600","comando":"P","intervalo":"100","espera":"700","unidad":"$unidad"}"""

    /** A device with one interface of [clase] and its bulk endpoints; a CDC data interface (10) comes with its communication one. */
    private fun usb(nombre: String, clase: Int, vararg extremos: Int): UsbDevice {
        // Attribute 2 makes each endpoint bulk, with 64-byte packets; under the USB standard,
        // addresses with bit 7 set such as 0x81 are IN, and 0x02 or 0x01 are OUT.
        val interfaz = UsbInterface(0, 0, "i", clase, 0, 0).apply { setEndpoints(extremos.map { UsbEndpoint(it, 2, 64, 0) }.toTypedArray()) }
        val comm = UsbInterface(1, 0, "c", 2, 2, 1).apply { setEndpoints(arrayOf()) }
        val cfg = UsbConfiguration(1, "c", 0, 100).apply { setInterfaces(if (clase == 10) arrayOf(interfaz, comm) else arrayOf(interfaz)) }
        // The built device is also registered with the shadow UsbManager, so the app can list it.
        return UsbDevice.Builder(nombre, 0x1a86, clase, 0, 0, 0, "NorneLia", null, "1.0", arrayOf(cfg), "1", false, false, false, false, false)
            .build(IUsbSerialReader.Default()).also { shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(it, false) }
    }

    private fun permisoUsb(d: UsbDevice, dado: Boolean) {
        // Only a granted answer gives the manager permission; the broadcast carries the answer
        // under EXTRA_PERMISSION_GRANTED, with an action built from the package and the device id.
        if (dado) app.getSystemService(UsbManager::class.java)!!.grantPermission(d)
        app.sendBroadcast(Intent("${app.packageName}.USB_PERMISO.${d.deviceId}").setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, dado))
    }

    /** Everything a printer receives up to the paper cut. */
    private fun hastaCorte(entrada: () -> InputStream): Future<ByteArray> = Executors.newSingleThreadExecutor().submit<ByteArray> {
        // The stream is opened inside the task, so a blocking read does not hold up the test;
        // bytes are read one by one until at least six have arrived and the last six equal corte.
        val i = entrada(); val b = ByteArrayOutputStream()
        while (b.size() < 6 || b.toByteArray().takeLast(6) != corte) b.write(i.read())
        b.toByteArray()
    }

    private fun escucha(): Pair<Int, Future<ByteArray>> {
        // Port 0 takes a free port on loopback with a backlog of 1; the task accepts one
        // connection and reads until the client closes it.
        val servidor = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        return servidor.localPort to Executors.newSingleThreadExecutor().submit<ByteArray> { servidor.use { it.accept().use { c -> c.getInputStream().readBytes() } } }
    }

    private fun hasta(que: String, leer: () -> String): String {
        // Up to 250 reads 20 ms apart, about five seconds. The first text containing que is
        // returned; otherwise the last read is returned, so the caller's assertion shows what did
        // arrive.
        repeat(250) { leer().let { if (que in it) return it }; Thread.sleep(20) }
        return leer()
    }

    /**
     * ISO-8859-1 maps each byte to one char and back, so raw ESC/POS bytes compare as text and can
     * be turned back into the same bytes.
     */
    private fun ByteArray.texto() = toString(Charsets.ISO_8859_1)
    /**
     * The eight chars of a raster image header, with width in bytes and height each written as one
     * char followed by zero, so it only matches sizes below 256.
     */
    private fun cabeceraRaster(anchoBytes: Int, alto: Int) = String(charArrayOf(29.toChar(), 'v', '0', 0.toChar(), anchoBytes.toChar(), 0.toChar(), alto.toChar(), 0.toChar()))

    @Test fun basculaUsbPidePermisoYEnviaElComandoConfigurado() {
        // A CDC data-class device with an IN and an OUT bulk endpoint, and a paired Bluetooth
        // scale that cannot be listed while BLUETOOTH_CONNECT is denied.
        val serie = usb("/dev/bus/usb/001/002", 10, 0x81, 0x02)
        emparejados("Bascula BT")
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val p = Prueba.abrir()
        // With the permission denied, the config lists no Bluetooth device and asks for it;
        // answering through onRequestPermissionsResult re-renders the page with both devices.
        assertFalse("bt:" in p.accion("basculaConfig"))
        val pedido = shadowOf(p.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), pedido.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        p.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)); p.esperar()
        val config = p.pagina
        // The USB id is built from the vendor, the product, interface 0 and the device name.
        val id = "usb:${serie.vendorId}:${serie.productId}:0:${serie.deviceName}"
        assertTrue(config, "value='$id'" in config && "value='bt:00:11:22:33:44:50'>Bluetooth · Bascula BT" in config)
        val guardar = """{"activa":true,"tipo":"USB","dispositivo":"$id","baudios":"19200","comando":"HEX: 02 50","cr":true,"intervalo":"300","espera":"700","unidad":"KG"}"""
        // Three invalid saves follow: 7 baud, an interval of 20 and an unknown type. None is
        // stored, so the scale stays inactive.
        p.accion("basculaConfigGuardar", guardar.replace("19200", "7")); assertEquals("Failed requirement.", p.aviso)
        p.accion("basculaConfigGuardar", guardar.replace("\"300\"", "\"20\"")); assertEquals("Revisa intervalo y espera de respuesta", p.aviso)
        p.accion("basculaConfigGuardar", guardar.replace("USB", "SERIE")); assertEquals("Failed requirement.", p.aviso)
        assertFalse(p.activity.bascula.configuracion().optBoolean("activa"))
        p.accion("basculaConfigGuardar", guardar)
        // A denied USB permission leaves a notice in the weight state and sends nothing.
        permisoUsb(serie, false); p.esperar()
        assertEquals("Falta autorizar el acceso USB a la báscula", hasta("USB") { JSONObject(p.activity.basculaPeso()).getString("mensaje") })
        assertEquals(0, UsbConexionVista.enviados.size())
        // Saving again asks for permission again; once it is granted, the HEX command goes out
        // followed by 13, the carriage return that cr adds.
        p.accion("basculaConfigGuardar", guardar)
        permisoUsb(serie, true); p.esperar()
        assertEquals(listOf<Byte>(2, 0x50, 13), hasta("P") { UsbConexionVista.enviados.toByteArray().texto() }.toByteArray(Charsets.ISO_8859_1).take(3))
        // The line coding sent to the device for the saved configuration.
        assertEquals(listOf<Byte>(0x00, 0x4B, 0, 0, 0, 0, 8), UsbConexionVista.lineaSerie)
        p.activity.bascula.close()
        // Closing drops the connection; a second screen then gets the canned response and reports
        // 1.25 kg.
        UsbConexionVista.respuesta = "ST,GS,  1.250KG\r\n".toByteArray()
        val otra = Prueba.abrir()
        assertEquals("""{"ok":true,"peso":"1.25000","mensaje":"Peso recibido"}""", hasta("true") { otra.activity.basculaPeso() })
        otra.activity.bascula.close()
    }

    @Test fun basculaBluetoothDaElPesoQueTomaElProductoFraccionario() {
        // bas_auto_peso_estable=1 shows up as the auto and stable flags on the fractional
        // product's detail.
        Prueba.sql("UPDATE generalescaja SET configventas2='bas_auto_peso_estable=1'")
        val (equipo) = emparejados("Bascula BT")
        val s = bascula(equipo, "ST,GS,  1.250KG")
        val p = Prueba.abrir()
        p.accion("basculaConfigGuardar", configBt(equipo))
        p.accion("basculaProducto", """{"codigo":"00001"}""")
        assertTrue(p.detalle, "data-auto='1' data-estable='1'" in p.detalle)
        assertEquals("""{"ok":true,"peso":"1.25000","mensaje":"Peso recibido"}""", hasta("true") { p.activity.basculaPeso() })
        // basculaAgregar with no quantity takes the stable 1.25 reading as the line's quantity.
        p.accion("basculaAgregar")
        // A line starting US makes the state not ok; after that, a second product cannot be added
        // until a new reading arrives.
        s.linea = "US,GS,  1.250KG"
        assertEquals("""{"ok":false,"peso":"0","mensaje":"Espera un peso válido y estable"}""", hasta("estable") { p.activity.basculaPeso() })
        p.accion("basculaProducto", """{"codigo":"00002"}""")
        p.accion("basculaAgregar", "{}"); assertEquals("Espera una lectura nueva de la báscula.", p.aviso)
        // Manual entry needs employee clave 1 and switches to touch input; the typed 0.8 is added,
        // and automatic mode then returns to the scale.
        p.accion("basculaManual", """{"clave":"1"}""")
        assertTrue(p.detalle, "Volver a la báscula" in p.detalle && "data-touch='1'" in p.detalle)
        p.accion("basculaAgregar", """{"cantidad":"0.8"}""")
        p.accion("basculaAutomatico")
        p.accion("basculaProducto", """{"codigo":"00002"}""")
        assertTrue(p.detalle, "data-auto='1'" in p.detalle)
        // A new simulated scale sends 500, which reads as 0.5 kg once unit G is saved.
        bascula(equipo, "500")
        p.accion("basculaConfigGuardar", configBt(equipo, "G"))
        assertTrue(hasta("true") { p.activity.basculaPeso() }, "\"peso\":\"0.50000\"" in p.activity.basculaPeso())
        p.activity.bascula.close()
        // Only the two accepted lines exist.
        assertEquals(listOf(mapOf("codigo" to "00001", "cantidad" to "1.25000"), mapOf("codigo" to "00002", "cantidad" to "0.80000")),
            Prueba.filas("SELECT codigo,cantidad FROM ventastemp ORDER BY id"))
    }

    @Test fun etiquetaMuestraElCodigoDelFormatoYSeImprime() {
        // The label size from generalescaja drives the preview title and the @page size loaded
        // into the print WebView.
        Prueba.sql("UPDATE generalescaja SET etiquetabasculatamano='60x40'")
        val p = Prueba.abrir()
        p.accion("basculaProducto", """{"codigo":"00001"}""")
        p.accion("basculaDetalleTab", """{"tab":"etiqueta"}""")
        assertTrue(p.detalle, "data-action='basculaEtiquetaProducto'" in p.detalle)
        p.accion("basculaEtiquetaProducto", """{"cantidad":"1.25","lote":"L-7"}""")
        // The preview shows the code built from the quantity by the warehouse format, the lot and
        // a PNG image.
        assertTrue(p.detalle, "Vista previa · 60 × 40 mm" in p.detalle && "0000001125000" in p.detalle && "Lote: L-7" in p.detalle)
        assertTrue(p.detalle, "data:image/png;base64," in p.detalle)
        p.accion("basculaEtiquetaImprimir")
        assertEquals("Etiqueta preparada. Elige tu impresora en Android.", p.aviso)
        assertTrue("@page{size:60mm 40mm" in WebViewVisto.cargas.last().second)
        p.accion("basculaEtiquetaCerrar")
        assertFalse(p.detalle, "Etiqueta de báscula" in p.detalle)
        // A second warehouse with its own formatobascula; after reconnecting to warehouse 2, the
        // same 1.25 gives a different code.
        Prueba.sql("INSERT INTO generalesbodega(idempresa,idbodega,formatobascula) VALUES(1,2,'CCCCCIIIIIIXX')", "INSERT INTO generalescaja(idempresa,idbodega,nocaja) VALUES(1,2,1)")
        p.accion("menu"); p.accion("conectar", """{"host":"127.0.0.1","usuario":"bascula","clave":"bascula","baseDatos":"${Prueba.BD}","bodega":"2","empleado":"5"}""")
        p.accion("basculaProducto", """{"codigo":"00001"}"""); p.accion("basculaEtiquetaProducto", """{"cantidad":"1.25"}""")
        assertTrue(p.detalle, "0000100500000" in p.detalle)
    }

    @Test fun ticketPorRedLlegaComoEscPos() {
        val (puerto, recibido) = escucha()
        val p = Prueba.abrir()
        // A network printer on the local listener, 80 wide, printing a QR code.
        p.accion("basculaImpresoraGuardar", """{"imprimir":true,"modo":"RED","host":"127.0.0.1","puerto":"$puerto","ancho":"80","codigo":"QR"}""")
        p.accion("basculaProducto", """{"codigo":"00010"}""")
        assertTrue("2 PZA" in p.accion("basculaAgregar", """{"cantidad":"2"}"""))
        p.accion("basculaImprimir")
        // The listener returns everything once the app closes the connection.
        val t = recibido.get(10, TimeUnit.SECONDS).texto()
        // The ticket starts with ESC @ and carries company and RFC, product and code lines, and
        // the unit price and amount for 2 pieces at $32.50.
        assertTrue(t, t.startsWith("\u001b@") && "ABARROTES DEL NORTE\n\u001bE\u0000RFC ANO010101AB1\n" in t && "Arroz 1kg\n" in t && "00010  2 PZA\n" in t && "  \$32.50  \$65.00\n" in t)
        // The QR goes as a raster image with the header checked here, and the ticket ends with
        // three line feeds and the cut.
        assertTrue(t, "TOTAL: \$65.00\n" in t && cabeceraRaster(28, 220) in t && t.endsWith("\n\n\n\u001dV\u0000"))
        // With no host saved, a reprint fails and the page shows why.
        p.accion("basculaImpresoraGuardar", """{"imprimir":true,"modo":"RED","host":"","puerto":"9100"}""")
        p.accion("basculaReimprimir")
        assertTrue(p.pagina, "No se pudo preparar la impresión: Configura la IP y puerto de la impresora" in p.pagina)
    }

    @Test fun ticketDelSistemaSeCargaEnElWebViewDeImpresion() {
        // With no printer saved in this test, the ticket is loaded into a WebView other than the
        // screen's own.
        val p = Prueba.abrir()
        p.accion("basculaProducto", """{"codigo":"00020"}""")
        p.accion("basculaAgregar", """{"cantidad":"1"}""")
        p.accion("basculaImprimir")
        val (vista, html) = WebViewVisto.cargas.single { it.first !== p.activity.web }
        // The product name is HTML-escaped.
        assertTrue(html, "<h1>ABARROTES DEL NORTE</h1><p>RFC ANO010101AB1</p>" in html && "<tr><td><b>Pan &amp; &lt;Sal&gt;</b><br>00020<br>" in html)
        // The footer holds a base64 PNG QR, then text matching E1C1S1B1E1T followed by digits.
        assertTrue(html, Regex("<img class='qr' src='data:image/png;base64,[A-Za-z0-9+/=]+'><p>E1C1S1B1E1T\\d+</p></footer>").containsMatchIn(html))
        // Finishes the load, so the page's client callbacks run.
        shadowOf(vista).performSuccessfulPageLoadClientCallbacks()
    }

    @Test fun ticketPorUsbPidePermisoYPorBluetoothUsaSpp() {
        // A printer-class (7) device with one OUT endpoint, and two paired Bluetooth devices, the
        // second of which is used as the printer.
        val impresora = usb("/dev/bus/usb/001/003", 7, 0x01)
        val (_, bt) = emparejados("Bascula BT", "Impresora BT")
        val p = Prueba.abrir()
        val lista = p.accion("basculaImpresora")
        // The printer list offers the USB printer by vendor, product and device name, and the
        // Bluetooth one by address.
        assertTrue(lista, "value='printer:${impresora.vendorId}:${impresora.productId}:${impresora.deviceName}'" in lista && "value='bt:${bt.address}'" in lista)
        p.accion("basculaImpresoraGuardar", """{"imprimir":true,"modo":"USB","dispositivo":"printer:${impresora.vendorId}:${impresora.productId}:${impresora.deviceName}","ancho":"58"}""")
        p.accion("basculaProducto", """{"codigo":"00010"}""")
        p.accion("basculaAgregar", """{"cantidad":"1"}""")
        p.accion("basculaImprimir")
        // Without USB permission the first print asks for it and sends nothing; after the grant, a
        // reprint writes the ESC/POS ticket.
        assertTrue(p.pagina, "Autoriza el permiso USB de la impresora" in p.pagina && UsbConexionVista.enviados.size() == 0)
        permisoUsb(impresora, true)
        p.accion("basculaReimprimir")
        assertTrue(UsbConexionVista.enviados.toByteArray().texto().startsWith("\u001b@\u001ba\u0001\u001bE\u0001ABARROTES DEL NORTE\n"))
        // The socket is prepared before the config is saved, so the app's RFCOMM connection gets
        // this one; reading starts on another thread before the reprint.
        val spp = socket(bt).outputStreamSink
        p.accion("basculaImpresoraGuardar", """{"imprimir":true,"modo":"BLUETOOTH","dispositivo":"bt:${bt.address}"}""")
        val porBt = hastaCorte { spp }
        p.accion("basculaReimprimir")
        assertTrue(porBt.get(10, TimeUnit.SECONDS).texto().contains("Arroz 1kg\n"))
    }

    @Test fun reglasEscPos() {
        val (puerto, recibido) = escucha()
        val ticket = JSONObject("""{"folio":"E1C1","empresa":"Panadería Ñu","rfc":"xaxx010101000","pagada":true,"total":"60","recibido":"70","cambio":"10",
            "items":[{"descripcion":"Piña €","codigo":"00001","cantidad":"1.25000","kgmpza":"KG","precio":"40","importe":"50"}],
            "pagos":[{"nombre":"Efectivo","importe":"60","cantidadmoneda":"3.5","moneda":"USD","tc":"17.14"}],
            "config":{"modo":"RED","host":"127.0.0.1","puerto":$puerto,"ancho":"58","codigo":"BARRAS"}}""")
        // The printer is called directly, with a 58-wide network config.
        assertTrue(ImpresoraBasculaAndroid(app, UsbBasculaAccess(app)).imprimir(ticket).getBoolean("ok"))
        val t = recibido.get(10, TimeUnit.SECONDS).texto()
        // The company and RFC are upper-cased and lose accents and Ñ; the item name loses ñ and
        // the euro sign; the weight shows two decimals and its unit.
        assertTrue(t, "PANADERIA NU\n" in t && "RFC XAXX010101000\n" in t && "Pina  \n" in t && "00001  1.25 KG\n  \$40.00  \$50.00\n" in t)
        // At 58 wide the separator is exactly 32 dashes, and the barcode goes as a raster image of
        // 45 by 100.
        assertTrue(t, "\n" + "-".repeat(32) + "\n" in t && "-".repeat(33) !in t && cabeceraRaster(45, 100) in t)
        // A foreign-currency payment prints its amount and rate on a second line.
        assertTrue(t, "Efectivo: \$60.00\n3.5 USD TC 17.14\n" in t && "Cambio: \$10.00\n" in t)
    }

    @Test fun reglasDelPeso() {
        // SecureStore needs AndroidKeyStoreStandIn registered first.
        AndroidKeyStoreStandIn.registrar()
        val (equipo) = emparejados("Bascula BT")
        // The scale reader runs without a screen; estado gives its JSON state.
        val b = BasculaAndroid(app, SecureStore(app), UsbBasculaAccess(app))
        // Each call starts a new simulated scale on its first case and saves a config in that
        // unit. It then feeds each line and waits for the expected text.
        fun lee(unidad: String, vararg casos: Pair<String, String>) {
            val s = bascula(equipo, casos[0].first)
            b.configurar(JSONObject(configBt(equipo, unidad)))
            casos.forEach { (linea, esperado) -> s.linea = linea; hasta(esperado) { b.estado().toString() }.let { assertTrue("$linea: $it", esperado in it) } }
        }
        // KG cases: comma decimals and framed lines are read; an OL status, an error line and a
        // negative weight are refused; a reading in LB asks to check the unit.
        lee("KG", "ST,GS,  1.250KG" to "\"peso\":\"1.25000\"", "W 2,5 kg" to "\"peso\":\"2.50000\"", "\u0002  0.750\u0003" to "\"peso\":\"0.75000\"",
            "OL,GS,  0.000KG" to "y estable", "ERR 3" to "y estable", "ST,GS,  2.000LB" to "Revisa la unidad",
            "-0.500KG" to "Esperando un peso válido", "1.000 LB" to "Revisa la unidad")
        // G cases divide by 1000: 500 gives 0.5 and 250 g gives 0.25.
        lee("G", "500" to "\"peso\":\"0.50000\"", "  250 g" to "\"peso\":\"0.25000\"", "ST,GS,  750g" to "\"peso\":\"0.75000\"")
        // Worked: 2 lb × 0.45359237 = 0.90718474 kg, shown with five decimals as 0.90718.
        lee("LB", "2 LB" to "\"peso\":\"0.90718\"")
        // Closing stops the reader.
        b.close()
    }
}
