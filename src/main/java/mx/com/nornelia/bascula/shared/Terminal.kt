/*
 * Four terminal numbers, each defaulting to 1, exposed as a name-keyed map.
 */
package mx.com.nornelia.bascula.shared

data class Terminal(val empresa: Int = 1, val bodega: Int = 1, val caja: Int = 1, val serie: Int = 1) {
    fun json() = mapOf("empresa" to empresa, "bodega" to bodega, "caja" to caja, "serie" to serie)
}
