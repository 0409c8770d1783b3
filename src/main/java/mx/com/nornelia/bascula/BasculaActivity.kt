/*
 * Hosts the whole app in one WebView: it builds the Android scale, printer, secure store and SQL
 * server manager, wires them into the shared Repositorio and BasculaTablet, and loads the HTML
 * they render. Page events arrive through the bridge method event, are queued on the single worker
 * thread and dispatched by atender. Results go back either as a full page reload through cargar or
 * as a script call through js, both posted to the UI thread. Until conectar succeeds,
 * repo.empleado is null and every action except conectar reloads the form built by acceso.
 * plataforma answers SQL calls from Database, and motor answers named host calls from the tablet.
 */
package mx.com.nornelia.bascula

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import mx.com.nornelia.bascula.shared.Actualizaciones
import mx.com.nornelia.bascula.shared.AppEngine
import mx.com.nornelia.bascula.shared.AppEngineCall
import mx.com.nornelia.bascula.shared.AppEngineGet
import mx.com.nornelia.bascula.shared.AppEngineSet
import mx.com.nornelia.bascula.shared.BasculaTablet
import mx.com.nornelia.bascula.shared.BasculaUi
import mx.com.nornelia.bascula.shared.Database
import mx.com.nornelia.bascula.shared.Json
import mx.com.nornelia.bascula.shared.Plataforma
import mx.com.nornelia.bascula.shared.Repositorio
import mx.com.nornelia.bascula.shared.Terminal
import mx.com.nornelia.bascula.shared.Ui
import mx.com.nornelia.bascula.shared.bool
import mx.com.nornelia.bascula.shared.int
import mx.com.nornelia.bascula.shared.text
import org.json.JSONObject

/**
 * Arranque de la app: crea las clases reales, muestra la página en un WebView y atiende el puente
 * `NorneLia`. Antes de iniciar sesión la página es el formulario de conexión y clave de empleado.
 */
class BasculaActivity : Activity() {
    /**
     * Holds the SQL connection that conectar starts; plataforma sends every query and execute to
     * it, and the menu action stops it.
     */
    val servidor = ServidorMovilManager()
    /** Un solo hilo para el trabajo con la base de datos y la pantalla; el WebView se toca en el hilo de UI. */
    val trabajo = Executors.newSingleThreadExecutor()
    /**
     * Set in onCreate before any worker task is queued; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var web: WebView
    lateinit var store: SecureStore
    lateinit var bascula: BasculaAndroid
    lateinit var impresora: ImpresoraBasculaAndroid
    lateinit var repo: Repositorio
    lateinit var tablet: BasculaTablet
    /**
     * Holds host:puerto/baseDatos of the current connection, e.g. "db.local:3306/ventas"; it stays
     * empty until conectar succeeds.
     */
    private var perfil = ""

    /**
     * Serves Database: the payload's sql and params go to servidor, and rows or a {filas,
     * insertID} object come back as JSON text. catalogQuery and query are handled the same way,
     * and a params value that is not a list becomes an empty list.
     */
    private val plataforma = object : Plataforma {
        override fun call(operation: String, payload: String): String {
            val m = Json.obj(payload)
            val params = (m["params"] as? List<*>).orEmpty()
            return when (operation) {
                "catalogQuery", "query" -> Json.stringify(servidor.consultar(m.text("sql"), params))
                "execute" -> servidor.ejecutar(m.text("sql"), params).let { Json.stringify(mapOf("filas" to it.filas, "insertID" to it.insertId)) }
                else -> throw IllegalArgumentException("Operación desconocida: $operation")
            }
        }
    }

    /**
     * Settings are read from and written to the secure store; any unknown call name throws
     * IllegalArgumentException.
     */
    private val motor = object : AppEngine {
        override fun get(key: String) = store.get(key)
        override fun set(key: String, value: String) = store.set(key, value)
        // Each branch returns JSON text. sha256Texto hashes the UTF-8 bytes and writes two
        // lowercase hex digits per byte, 64 characters in all. device falls back to the model name
        // when ANDROID_ID is null, and basculaDispositivo reports the first IPv4 address that is
        // not loopback, or an empty string.
        override fun call(name: String, params: Map<String, Any?>): String = when (name) {
            "uuid" -> Json.stringify(mapOf("uuid" to UUID.randomUUID().toString()))
            "now" -> Json.stringify(mapOf("timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())))
            "device" -> Json.stringify(mapOf("device" to (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: Build.MODEL)))
            "sha256Texto" -> Json.stringify(mapOf("hash" to MessageDigest.getInstance("SHA-256").digest(params.text("text").toByteArray())
                .joinToString("") { "%02x".format(it) }))
            "basculaNuevaLectura" -> { bascula.nuevaLectura(); "{}" }
            "basculaConfiguracion" -> bascula.configuracion().toString()
            "basculaEstado" -> bascula.estado().toString()
            "basculaConfigurar" -> bascula.configurar(JSONObject(Json.stringify(params))).toString()
            "basculaEquipos" -> bascula.equipos().toString()
            "basculaImpresoras" -> impresora.equipos().toString()
            "basculaImprimir" -> impresora.imprimir(JSONObject(Json.stringify(params))).toString()
            "basculaPermisoBluetooth" -> {
                // Asked only on API 31 and later, and on the UI thread; the answer arrives in
                // onRequestPermissionsResult, while this call returns {} at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runOnUiThread { requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2) }
                "{}"
            }
            "basculaDispositivo" -> Json.stringify(mapOf("nombre" to Build.MODEL, "ip" to NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress.orEmpty()))
            "barcode" -> Json.stringify(mapOf("data" to imagen(params.text("text"), BarcodeFormat.CODE_128, 600, 160)))
            "qr" -> Json.stringify(mapOf("data" to imagen(params.text("text"), BarcodeFormat.QR_CODE, 300, 300)))
            "cashBatch" -> servidor.cobro(JSONObject(Json.stringify(params))).toString()
            else -> throw IllegalArgumentException("Llamada desconocida: $name")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SecureStore(this)
        // One USB access object is shared by the scale and the printer.
        val usb = UsbBasculaAccess(this)
        bascula = BasculaAndroid(this, store, usb).also { it.iniciar() }
        impresora = ImpresoraBasculaAndroid(this, usb)
        repo = Repositorio(Database(plataforma))
        // The lambda reads perfil on every call, so the tablet sees the value that conectar sets
        // later.
        tablet = BasculaTablet(repo, AppEngineCall(motor), AppEngineGet(motor), AppEngineSet(motor)) { perfil }
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Exposes this activity's @JavascriptInterface methods, event and basculaPeso, to the
        // page's scripts under the given name.
        web.addJavascriptInterface(this, "NorneLia")
        setContentView(web)
        // The first page is the connection form, prefilled from the saved connection and shown
        // with no notice.
        trabajo.execute { cargar(acceso("")) }
    }

    override fun onDestroy() {
        // Drops queued tasks and interrupts the running one before the scale is closed.
        trabajo.shutdownNow()
        bascula.close()
        super.onDestroy()
    }

    /**
     * Called by the page on a WebView thread; queuing on the single worker runs events one at a
     * time in arrival order. JSON that cannot be parsed, or is not an object, becomes an empty
     * map.
     */
    @JavascriptInterface
    fun event(action: String, json: String) {
        trabajo.execute { atender(action, runCatching { Json.obj(json) }.getOrDefault(emptyMap())) }
    }

    /**
     * Runs on the bridge thread rather than the worker, and hands the scale state straight back to
     * the calling script as JSON text.
     */
    @JavascriptInterface
    fun basculaPeso(): String = bascula.estado().toString()

    @Deprecated("Back navigation of the page")
    override fun onBackPressed() {
        trabajo.execute {
            // With a session, the page is rendered again when tablet.volver returns true; without
            // a session, or when it returns false, the activity finishes.
            if (repo.empleado != null && tablet.volver()) cargar(tablet.render()) else runOnUiThread { finish() }
        }
    }

    /** Con la respuesta del permiso Bluetooth la pantalla vuelve a listar los equipos emparejados. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Renders again whatever the grant result was; without a session it does nothing.
        trabajo.execute { if (repo.empleado != null) cargar(tablet.render()) }
    }

    @Deprecated("Result of the camera scan")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val codigo = data?.getStringExtra(com.google.zxing.client.android.Intents.Scan.RESULT)
        // A non-blank scan is routed through event as basculaCodigo, so it is handled on the
        // worker like any page action; a cancelled or empty scan only clears the page's busy
        // state.
        if (requestCode == ESCANEAR && resultCode == RESULT_OK && !codigo.isNullOrBlank()) event("basculaCodigo", Json.stringify(mapOf("codigo" to codigo)))
        else js("busy(false)")
    }

    /**
     * Order matters: conectar is accepted without a session, any other action without a session
     * reloads the form, and menu ends the session and stops the SQL server. Any other action goes
     * to tablet.accion. Then a fragment with non-blank html and without recargar is injected in
     * place, e.g. {html:"<p>…</p>"}; a blank html or recargar true makes the whole page render
     * again.
     */
    private fun atender(action: String, datos: Map<String, Any?>) {
        try {
            when {
                action == "conectar" -> conectar(datos)
                repo.empleado == null -> cargar(acceso(""))
                action == "menu" -> { repo.empleado = null; servidor.detener(); cargar(acceso("")) }
                // startActivityForResult must run on the UI thread; the result comes back to
                // onActivityResult under ESCANEAR.
                action == "escanear" -> runOnUiThread { startActivityForResult(Intent(this, CapturaQrActivity::class.java), ESCANEAR) }
                // Search results go to the page's recibirCatalogo without a reload.
                action == "basculaBuscar" -> js("recibirCatalogo(${tablet.buscarFragmento(datos)})")
                else -> {
                    tablet.accion(action, datos)
                    val fragmento = tablet.fragmentoDetalle()
                    val f = Json.obj(fragmento)
                    if (f.text("html").isNotBlank() && !f.bool("recargar")) js("mostrarDetalleBascula($fragmento)") else cargar(tablet.render())
                }
            }
        } catch (e: Exception) {
            // A failed conectar clears any session that was half started.
            if (action == "conectar") repo.empleado = null
            // Without a session the form reloads with the error and, only for conectar, with the
            // fields as typed; with a session the error is shown as an aviso in the detail panel.
            if (repo.empleado == null) cargar(acceso(e.message ?: e.toString(), datos.takeIf { action == "conectar" }))
            else js("mostrarDetalleBascula(${Json.stringify(mapOf("aviso" to (e.message ?: e.toString())))})")
        }
    }

    /** Conecta con el servidor, fija la terminal e inicia la sesión del empleado. */
    private fun conectar(d: Map<String, Any?>) {
        // Missing numbers default to 3306 for the port and 1 for each terminal field.
        val cfg = ConexionMovil(d.text("host"), d.int("puerto", 3306), d.text("usuario"), d.text("clave"), d.text("baseDatos"), d.bool("tls"))
        cfg.validar()
        // A false result from iniciar becomes an exception, which atender shows as the form
        // notice.
        if (!servidor.iniciar(cfg)) throw IllegalStateException("No se pudo conectar con el servidor ${cfg.host}:${cfg.puerto}.")
        repo.terminal = Terminal(d.int("empresa", 1), d.int("bodega", 1), d.int("caja", 1), d.int("serie", 1))
        repo.iniciarSesion(d.text("empleado"))
        perfil = "${cfg.host}:${cfg.puerto}/${cfg.baseDatos}"
        cargar(tablet.render())
        // Saved only after the page rendered, and without the employee key, so the next form is
        // prefilled with everything except that key.
        store.set("conexion", Json.stringify(d - "empleado"))
    }

    /** El formulario de conexión y clave de empleado, con lo [escrito] o la última conexión guardada. */
    private fun acceso(aviso: String, escrito: Map<String, Any?>? = null): String {
        // Typed values take precedence over the saved connection; a missing or corrupt saved value
        // gives an empty map, so every field shows its default.
        val c = escrito ?: runCatching { Json.obj(store.get("conexion")) }.getOrDefault(emptyMap())
        // A blank stored value shows def, e.g. an empty puerto shows 3306 and an empty empresa
        // shows 1.
        fun campo(k: String, etiqueta: String, def: Any = "", tipo: String = "text") = Ui.input(k, etiqueta, c.text(k).ifBlank { def.toString() }, tipo)
        val cuerpo = Ui.card(Ui.title("Conexión y acceso") + Ui.form("conectar",
            Ui.title("Servidor") + campo("host", "Servidor") + campo("puerto", "Puerto", 3306, "number") + campo("usuario", "Usuario") +
                campo("clave", "Contraseña", tipo = "password") + campo("baseDatos", "Base de datos") + Ui.sw("tls", "TLS", c.bool("tls")) +
                Ui.title("Terminal") + campo("empresa", "Empresa", 1, "number") + campo("bodega", "Bodega", 1, "number") +
                campo("caja", "Caja", 1, "number") + campo("serie", "Serie", 1, "number") +
                Ui.title("Empleado") + Ui.input("empleado", "Clave de empleado", "", "password"),
            "Entrar"))
        return BasculaUi.pagina("", "", Terminal(), Actualizaciones.version, cuerpo, "", aviso)
    }

    /**
     * Replaces the whole document on the UI thread, with no base URL.
     */
    private fun cargar(html: String) = runOnUiThread { web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }

    /**
     * Runs script in the current page on the UI thread and ignores its result; callers pass JSON
     * built by Json.stringify as the argument, so it reads as a script literal.
     */
    private fun js(codigo: String) = runOnUiThread { web.evaluateJavascript(codigo, null) }

    /**
     * Encodes text as a bit matrix of the requested size, paints set cells black and the rest
     * white, and returns a PNG data: URI. Callers ask for 600x160 for CODE_128 and 300x300 for QR;
     * encoder errors reach motor's caller.
     */
    private fun imagen(texto: String, formato: BarcodeFormat, ancho: Int, alto: Int): String {
        val m = MultiFormatWriter().encode(texto, formato, ancho, alto)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (y in 0 until m.height) for (x in 0 until m.width) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the scan result.
         */
        const val ESCANEAR = 7
    }
}
