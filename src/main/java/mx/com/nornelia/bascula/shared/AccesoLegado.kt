/*
 * Holds one compile-time string constant, claveMaestra, for shared use.
 */
package mx.com.nornelia.bascula.shared

object AccesoLegado {
  const val claveMaestra: String = "CLAVE_MAESTRA_PLACEHOLDER"
}
