/*
 * Chooses between a native driver and JDBC for each configuration and remembers the choice. The
 * first query tries the native driver and falls back to JDBC only on the two messages checked
 * below. A different configuration closes both drivers and forgets the choice.
 */
package mx.com.nornelia.bascula

class SqlDirectoAndroid : SqlDirecto {
    private val nativo = SqlDirectoNativo()
    private val jdbc = SqlDirectoJdbc()
    private var elegido: SqlDirecto? = null
    private var config: ConexionMovil? = null

    override fun sesionEstricta(activa: Boolean) { elegido?.sesionEstricta(activa) }
    @Synchronized override fun cerrar() { nativo.cerrar(); jdbc.cerrar(); elegido = null; config = null }

    @Synchronized override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> {
        if (config != cfg) {
            cerrar()
            config = cfg
        }
        elegido?.let { return it.consultar(cfg, sql, p) }
        return try {
            nativo.consultar(cfg, sql, p).also { elegido = nativo }
        } catch (e: Exception) {
            nativo.cerrar()
            // Solo se recurre a JDBC cuando el driver nativo no admite la autenticación o el TLS del servidor.
            val mensaje = e.message.orEmpty()
            // Any other error, such as bad SQL or a network failure, is rethrown without trying
            // JDBC.
            if (!("autenticación SQL no compatible" in mensaje || "exige TLS" in mensaje)) throw e
            jdbc.consultar(cfg, sql, p).also { elegido = jdbc }
        }
    }

    /**
     * Updates need a driver already chosen by a successful query for this same configuration.
     */
    @Synchronized override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>) =
        if (config == cfg) elegido?.ejecutar(cfg, sql, p) ?: error("Inicia la conexión antes de guardar")
        else error("Inicia la conexión antes de guardar")
}
