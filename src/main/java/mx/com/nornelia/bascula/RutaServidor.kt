package mx.com.nornelia.bascula

import java.net.URI
import java.util.Locale

object RutaServidor {
    private val cloud = setOf(
        "pos-cloud.example",
        "www.pos-cloud.example",
        "pos-cloud-mx.example",
        "www.pos-cloud-mx.example",
        "203.0.113.93",
    )

    fun host(host: String): String {
        // Sin esquema, URI no separa el host; se antepone uno para poder leerlo.
        val origen = host.trim().let { if ("://" in it) it else "mysql://$it" }
        // A value that cannot be parsed, or has no host, throws instead of returning null.
        return URI(origen).host
            ?: throw IllegalArgumentException("Servidor inválido.")
    }

    /**
     * Lowercased so host matching ignores case.
     */
    fun esNorneLiaCloud(host: String): Boolean = host(host).lowercase(Locale.ROOT) in cloud
}
