/*
 * Declares one call taking an operation name and payload, returning text.
 */
package mx.com.nornelia.bascula.shared

interface Plataforma {
    @Throws(Exception::class)
    fun call(operation: String, payload: String): String
}
