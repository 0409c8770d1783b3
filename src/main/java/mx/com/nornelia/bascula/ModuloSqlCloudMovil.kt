/*
 * Runs SQL through an HTTP endpoint instead of a direct connection. Each call posts the settings,
 * operation, SQL and parameters built by ContratoCloud, with a 30-second timeout, and reads rows
 * or the execute result from data.
 */
package mx.com.nornelia.bascula

import org.json.JSONObject

class ModuloSqlCloudMovil(private val cfg: ConexionMovil, private val http: HttpJson) {
    fun consultar(sql: String, p: List<Any?>): List<Map<String, Any?>> =
        filasJson(enviar("CONSULTAR", sql, p).getJSONArray("data"))

    fun ejecutar(sql: String, p: List<Any?>): ResultadoEjecucionMovil =
        enviar("EJECUTAR", sql, p).getJSONObject("data").let {
            ResultadoEjecucionMovil(it.optLong("filas"), it.optLong("insertID"))
        }

    private fun enviar(op: String, sql: String, p: List<Any?>): JSONObject {
        val resp = http.post(URL_SQL, ContratoCloud.payload(cfg, op, sql, p), 30_000)
        // Any status other than success throws SqlMovilException carrying the server's message, or
        // a generic one when that message is blank.
        if (resp.optString("status") != "success") {
            throw SqlMovilException(resp.optString("message").ifBlank { "El servidor no completó la operación SQL." })
        }
        return resp
    }

    private companion object {
        const val URL_SQL = "https://pos-cloud.example/api/bascula_sql.php"
    }
}
