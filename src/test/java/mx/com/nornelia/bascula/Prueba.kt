package mx.com.nornelia.bascula

import android.os.Looper
import java.sql.DriverManager
import mx.com.nornelia.bascula.stubs.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test data in the `bascula` database of .ci/db, and the launcher Activity driven through its bridge. */
object Prueba {
    /** The database, `bascula` unless -Dbascula.bd names another one made by .ci/db. */
    val BD: String = System.getProperty("bascula.bd", "bascula")
    val URL = "jdbc:mariadb://127.0.0.1:3306/$BD"

    fun sql(vararg sentencias: String) = DriverManager.getConnection(URL, "bascula", "bascula").use { c ->
        c.createStatement().use { s -> sentencias.forEach { s.execute(it) } }
    }

    fun filas(consulta: String): List<Map<String, Any?>> = DriverManager.getConnection(URL, "bascula", "bascula").use { c ->
        c.createStatement().use { s ->
            s.executeQuery(consulta).use { r ->
                generateSequence { if (r.next()) (1..r.metaData.columnCount).associate { r.metaData.getColumnLabel(it) to r.getString(it) } else null }.toList()
            }
        }
    }

    /** Empties every table and loads src/test/resources/datos.sql plus [extra]. */
    fun reiniciar(vararg extra: String) {
        val tablas = filas("SELECT table_name t FROM information_schema.tables WHERE table_schema='$BD' AND table_type='BASE TABLE'").map { "TRUNCATE TABLE `${it["t"]}`" }
        val datos = Prueba::class.java.getResource("/datos.sql")!!.readText().split(";\n").filter { it.isNotBlank() }
        sql(*(tablas + datos + extra).toTypedArray())
    }

    fun conexion(usuario: String = "bascula") = ConexionMovil("127.0.0.1", 3306, usuario, "bascula", BD)

    /** Starts the launcher Activity; with [empleado] it also logs in to the test database. */
    fun abrir(empleado: String? = "5", usuario: String = "bascula"): Pantalla {
        AndroidKeyStoreStandIn.registrar()
        val p = Pantalla(Robolectric.buildActivity(BasculaActivity::class.java).setup().get())
        p.esperar()
        if (empleado != null) p.accion("conectar", """{"host":"127.0.0.1","puerto":"3306","usuario":"$usuario","clave":"bascula","baseDatos":"$BD","empresa":"1","bodega":"1","caja":"1","serie":"1","empleado":"$empleado"}""")
        return p
    }
}

/** The page as the WebView shows it: the last loaded page with the last detail fragment at the end of body. */
class Pantalla(val activity: BasculaActivity) {
    private val web get() = shadowOf(activity.web)
    private var cargada: String? = null
    private var ultimoJs: String? = null
    var detalle = ""; private set
    private var fichas: String? = null
    var aviso = ""; private set

    fun esperar() {
        repeat(3) { activity.trabajo.submit {}.get(); shadowOf(Looper.getMainLooper()).idle() }
        val pagina = web.lastLoadDataWithBaseURL?.data
        if (pagina !== cargada) { cargada = pagina; detalle = ""; fichas = null }
        val js = web.lastEvaluatedJavascript
        aviso = ""
        if (js !== ultimoJs && js != null && js.startsWith("mostrarDetalleBascula(")) {
            val r = mx.com.nornelia.bascula.shared.Json.obj(js.removePrefix("mostrarDetalleBascula(").removeSuffix(")"))
            aviso = r["aviso"]?.toString().orEmpty()
            r["html"]?.toString()?.takeIf { it.isNotBlank() }?.let { detalle = it }
        }
        if (js !== ultimoJs && js != null && js.startsWith("recibirCatalogo(")) fichas = mx.com.nornelia.bascula.shared.Json.obj(js.removePrefix("recibirCatalogo(").removeSuffix(")"))["html"]?.toString()
        ultimoJs = js
    }

    /** A search answer (`recibirCatalogo`) replaces the tiles in `#fichas`, as the page's script does. */
    val pagina: String get() = cargada.orEmpty().let { p -> fichas?.let { f -> p.replace(Regex("(?s)(id='fichas'>).*?(</div></section>)")) { it.groupValues[1] + f + it.groupValues[2] } } ?: p }
        .replace("</body>", "$detalle</body>")

    /** Hands one action to the bridge as the page does and returns the page after it. */
    fun accion(action: String, json: String = "{}"): String {
        activity.event(action, json)
        esperar()
        return pagina
    }
}
