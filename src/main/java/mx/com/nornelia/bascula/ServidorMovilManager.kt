/*
 * Sends queries, updates and a charge operation to the chosen server. When `optimizarPhp` is on
 * and the host is one of RutaServidor's cloud hosts, requests go over HTTP. Otherwise they go
 * through `SqlDirecto`. `iniciar` must succeed first, because it stores the configuration that
 * every other operation reads. Every public operation is synchronized, so a change of server
 * cannot interleave with a request.
 */
package mx.com.nornelia.bascula

import org.json.JSONObject

class ServidorMovilManager(
    private val http: HttpJson = HttpJsonUrl(),
    private val directo: SqlDirecto = SqlDirectoAndroid(),
) {
    @Volatile private var configuracion: ConexionMovil? = null
    var optimizarPhp = true

    val estaIniciado: Boolean get() = configuracion != null

    @Synchronized
    fun iniciar(cfg: ConexionMovil): Boolean {
        // Cleared before validating, so a failed attempt leaves no earlier server active.
        configuracion = null
        return try {
            cfg.validar()
            // A probe query must return at least one row before the configuration is accepted.
            if (consultarEn(cfg, "SELECT 1 AS conexion_ok", emptyList()).isEmpty()) {
                false
            } else {
                configuracion = cfg
                true
            }
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
    }

    @Synchronized
    fun cobro(plan: JSONObject): JSONObject {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona un servidor.")
        if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) {
            val resp = http.post(
                "https://pos-cloud.example/api/bascula_cobro.php",
                ContratoCloud.payload(cfg, "COBRO", "", emptyList()).put("plan", plan),
                60_000,
            )
            // A status other than "success" throws IllegalArgumentException with the server's
            // message, or with the default text.
            require(resp.optString("status") == "success") {
                resp.optString("message", "No se confirmó el cobro. Reintenta este mismo pedido.")
            }
            return resp.getJSONObject("data")
        }
        // Strict session is turned on for the direct charge, and the `finally` block turns it off
        // even when the charge throws.
        directo.sesionEstricta(true)
        return try {
            CobroSqlSesion.ejecutar(
                plan,
                { sql, params -> directo.consultar(cfg, sql, params) },
                { sql, params -> directo.ejecutar(cfg, sql, params) },
            ) { directo.cerrar() }
        } finally {
            directo.sesionEstricta(false)
        }
    }

    @Synchronized fun detener() { configuracion = null; directo.cerrar() }

    /**
     * The previous server is dropped even when the new one fails.
     */
    @Synchronized fun cambiarConexion(cfg: ConexionMovil): Boolean = iniciar(cfg)

    private fun consultarEn(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).consultar(sql, p)
        else directo.consultar(cfg, sql, p)

    @Synchronized fun consultar(sql: String, p: List<Any?> = emptyList()): List<Map<String, Any?>> {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        return consultarEn(cfg, sql, p)
    }

    @Synchronized fun ejecutar(sql: String, p: List<Any?> = emptyList()): ResultadoEjecucionMovil {
        val cfg = configuracion ?: throw SqlMovilException("Primero selecciona e inicia un servidor.")
        return if (optimizarPhp && RutaServidor.esNorneLiaCloud(cfg.host)) ModuloSqlCloudMovil(cfg, http).ejecutar(sql, p)
        else directo.ejecutar(cfg, sql, p)
    }
}
