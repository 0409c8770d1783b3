/*
 * Immutable record of an employee's id, name, level and permissions.
 */
package mx.com.nornelia.bascula.shared

data class Empleado(val id: Long, val nombre: String, val nivel: Int, val permisos: String)
