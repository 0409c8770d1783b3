/*
 * Decides whether an update is mandatory by comparing dotted numeric version strings from server
 * metadata with the built-in version.
 */
package mx.com.nornelia.bascula.shared

object Actualizaciones {
  const val version: String = "1.0.7"

  private fun parts(s: String): List<Int> {
    val p = s.trim().split('.')
    // Accepts two to four non-negative integer parts; anything else throws.
    if (p.size !in 2..4 || p.any { it.toIntOrNull() == null || it.toInt() < 0 })
      throw IllegalArgumentException("El servidor devolvió una versión inválida")
    return p.map { it.toInt() }
  }

  fun comparar(a: String, b: String): Int {
    val x = parts(a); val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
      // Missing parts count as 0, so 1.0 equals 1.0.0.
      val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 }); if (c != 0) return c
    }
    return 0
  }

  fun obligatoria(metadata: Map<String, Any?>): Boolean {
    // A forced update counts only when the offered version is newer; otherwise a min_version above
    // the current one makes it mandatory.
    if (bool(metadata, "force") && text(metadata, "version").takeIf(String::isNotBlank)?.let { comparar(it, version) > 0 } == true) return true
    val minimo = text(metadata, "min_version").takeIf(String::isNotBlank)
    return minimo != null && comparar(version, minimo) < 0
  }
}
