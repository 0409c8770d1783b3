/*
 * Direct SQL access contract; strict session and closing default to doing nothing.
 */
package mx.com.nornelia.bascula

interface SqlDirecto {
    fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>>
    fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil
    fun sesionEstricta(activa: Boolean) = Unit
    fun cerrar() = Unit
}
