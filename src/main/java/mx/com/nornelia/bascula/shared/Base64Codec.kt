package mx.com.nornelia.bascula.shared

import java.util.Base64

/** Base64 estándar; al leer se ignoran los saltos de línea que agregan algunas plataformas. */
object Base64Codec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decode(text: String): ByteArray = Base64.getMimeDecoder().decode(text)
}
