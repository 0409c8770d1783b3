/*
 * Holds the SQL server settings typed on the form. validar throws IllegalArgumentException for a
 * blank host, user or database, or for a port outside 1..65535; an empty password passes.
 */
package mx.com.nornelia.bascula

data class ConexionMovil(
    val host: String,
    val puerto: Int = 3306,
    val usuario: String,
    val clave: String,
    val baseDatos: String,
    val tls: Boolean = false,
) {
    fun validar() {
        require(host.isNotBlank()) { "Escribe el servidor." }
        require(puerto in 1..65535) { "El puerto debe estar entre 1 y 65535." }
        require(usuario.isNotBlank()) { "Escribe el usuario SQL." }
        require(baseDatos.isNotBlank()) { "Escribe la base de datos." }
    }
}
