/*
 * Runs SQL directly over a socket by driving the shared MySqlClient. SqlDirectoNativo turns each
 * query or execute into a client call, passing the settings and parameters as JSON. The client
 * speaks the wire protocol through SocketMySql, which answers its platform operations one at a
 * time. SocketMySql keeps a single socket and its streams between calls, so the client can open,
 * read, write, upgrade to TLS and close in the order the protocol requires. Every method of
 * SqlDirectoNativo is synchronized, so only one statement at a time uses the socket.
 */
package mx.com.nornelia.bascula

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import mx.com.nornelia.bascula.shared.Base64Codec
import mx.com.nornelia.bascula.shared.Json
import mx.com.nornelia.bascula.shared.MySqlClient
import mx.com.nornelia.bascula.shared.Plataforma
import mx.com.nornelia.bascula.shared.int
import mx.com.nornelia.bascula.shared.long
import mx.com.nornelia.bascula.shared.rows
import mx.com.nornelia.bascula.shared.text

/**
 * The shared MySqlClient over a java.net socket. Its errors pass unchanged, so SqlDirectoAndroid
 * finds "autenticación SQL no compatible" or "exige TLS" in their messages.
 */
class SqlDirectoNativo : SqlDirecto {
    private val red = SocketMySql()
    /**
     * The client gets red as its platform, so all of its socket traffic and digests go through
     * SocketMySql.
     */
    private val cliente = MySqlClient(red)

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        rows(Json.parse(cliente.execute(config(cfg), sql, Json.stringify(p), false)))

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        // Passes true here and false in consultar; the reply's filas and insertID become the
        // result, e.g. {filas:1, insertID:42}.
        val r = Json.obj(cliente.execute(config(cfg), sql, Json.stringify(p), true))
        return ResultadoEjecucionMovil(r.long("filas"), r.long("insertID"))
    }

    /**
     * Both only pass a flag to conservarSesion; cerrar calls no socket method directly.
     */
    @Synchronized override fun sesionEstricta(activa: Boolean) = cliente.conservarSesion(activa)
    @Synchronized override fun cerrar() = cliente.conservarSesion(false)

    private fun config(cfg: ConexionMovil) = Json.stringify(mapOf(
        "host" to cfg.host, "puerto" to cfg.puerto, "usuario" to cfg.usuario,
        "clave" to cfg.clave, "baseDatos" to cfg.baseDatos, "tls" to cfg.tls,
    ))
}

/** The socket MySqlClient opens, reads, writes, upgrades to TLS and closes. */
class SocketMySql : Plataforma {
    private var socket: Socket? = null
    private var entrada: InputStream? = null
    private var salida: OutputStream? = null

    /**
     * Payloads and replies are JSON text, with bytes carried as Base64 in data; operations that
     * have no result answer {}.
     */
    override fun call(operation: String, payload: String): String {
        val p = Json.obj(payload)
        val respuesta: Map<String, Any?> = when (operation) {
            "mysqlOpen" -> { abrir(p.text("host"), p.int("port")); emptyMap() }
            "mysqlRead" -> mapOf("data" to Base64Codec.encode(leer(p.int("count"))))
            "mysqlWrite" -> { escribir(Base64Codec.decode(p.text("data"))); emptyMap() }
            "mysqlTls" -> { tls(p.text("host")); emptyMap() }
            "mysqlClose" -> { cerrarSocket(); emptyMap() }
            "digest" -> mapOf("data" to Base64Codec.encode(
                MessageDigest.getInstance(p.text("algorithm")).digest(Base64Codec.decode(p.text("data"))),
            ))
            else -> throw IllegalArgumentException("Operación de plataforma desconocida: $operation")
        }
        return Json.stringify(respuesta)
    }

    private fun abrir(host: String, puerto: Int) {
        // Any earlier socket is closed first, so at most one is held.
        cerrarSocket()
        val nuevo = Socket()
        try {
            // Connecting waits up to 10 seconds, and each later read blocks for at most 60
            // seconds.
            nuevo.connect(InetSocketAddress(host, puerto), 10_000)
            nuevo.soTimeout = 60_000
        } catch (e: IOException) {
            // The fields stay null after a failed connect, so later reads and writes report the
            // connection as closed.
            nuevo.close()
            throw IOException("No se pudo conectar al servidor SQL $host:$puerto.", e)
        }
        socket = nuevo; entrada = nuevo.getInputStream(); salida = nuevo.getOutputStream()
    }

    /** Up to n bytes; fewer only when the server closed the connection, which MySqlClient reports. */
    private fun leer(n: Int): ByteArray {
        val flujo = checkNotNull(entrada) { "La conexión SQL está cerrada." }
        return enRed {
            val datos = ByteArray(n)
            var i = 0
            // Loops because read may return fewer bytes than asked; e.g. a request for 4 that gets
            // 3 and then end of stream returns those 3 bytes.
            while (i < n) {
                val r = flujo.read(datos, i, n - i)
                if (r < 0) break
                i += r
            }
            datos.copyOf(i)
        }
    }

    private fun escribir(datos: ByteArray) {
        val flujo = checkNotNull(salida) { "La conexión SQL está cerrada." }
        enRed { flujo.write(datos); flujo.flush() }
    }

    private fun tls(host: String) {
        val actual = checkNotNull(socket) { "La conexión SQL está cerrada." }
        enRed {
            // Wraps the connected socket in TLS on the same port, with autoClose true so that
            // closing the TLS socket also closes the plain one. HTTPS endpoint identification
            // makes the handshake check the certificate against host.
            val seguro = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(actual, host, actual.port, true) as SSLSocket
            seguro.sslParameters = seguro.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            seguro.startHandshake()
            // The streams are swapped only after the handshake, so every later read and write is
            // encrypted.
            socket = seguro; entrada = seguro.inputStream; salida = seguro.outputStream
        }
    }

    /** A failed read or write leaves the protocol out of step, so the socket is dropped. */
    private inline fun <T> enRed(bloque: () -> T): T = try {
        bloque()
    } catch (e: Exception) {
        // Closes the socket before rethrowing; MySqlClient receives the exception unchanged.
        cerrarSocket()
        throw e
    }

    private fun cerrarSocket() {
        // Close errors are ignored; the fields are nulled so that later calls fail with the
        // closed-connection message.
        runCatching { socket?.close() }
        socket = null; entrada = null; salida = null
    }
}
