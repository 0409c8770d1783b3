package mx.com.nornelia.bascula.shared

/**
 * Convierte la foto o el logo guardados en la base (bytes en Base64) en un URI data: que la página
 * puede mostrar. Un valor que ya es un URI data:, https: o content: se deja igual; uno vacío o que
 * no es una imagen reconocible da "".
 */
object Imagenes {
    fun uri(valor: String): String {
        val v = valor.trim()
        if (v.isEmpty()) return ""
        if (listOf("data:", "https:", "content:").any { v.startsWith(it, true) }) return v
        val bytes = runCatching { Base64Codec.decode(v) }.getOrNull() ?: return ""
        val tipo = tipo(bytes) ?: return ""
        return "data:$tipo;base64," + Base64Codec.encode(bytes)
    }

    private fun tipo(b: ByteArray): String? {
        fun empieza(vararg firma: Int) = b.size >= firma.size && firma.indices.all { (b[it].toInt() and 0xff) == firma[it] }
        return when {
            empieza(0x89, 0x50, 0x4e, 0x47) -> "image/png"
            empieza(0xff, 0xd8, 0xff) -> "image/jpeg"
            empieza(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            empieza(0x42, 0x4d) -> "image/bmp"
            b.size >= 12 && empieza(0x52, 0x49, 0x46, 0x46) && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> null
        }
    }
}
