package mx.com.nornelia.bascula

import android.util.Base64

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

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
    private val cliente = MySqlClient(red)

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        rows(Json.parse(cliente.execute(config(cfg), sql, Json.stringify(p), false)))

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil {
        val r = Json.obj(cliente.execute(config(cfg), sql, Json.stringify(p), true))
        return ResultadoEjecucionMovil(r.long("filas"), r.long("insertID"))
    }

    @Synchronized override fun sesionEstricta(activa: Boolean) = red.conservar(activa)
    @Synchronized override fun cerrar() = red.conservar(false)

    private fun config(cfg: ConexionMovil) = Json.stringify(mapOf(
        "host" to cfg.host, "puerto" to cfg.puerto, "usuario" to cfg.usuario,
        "clave" to cfg.clave, "baseDatos" to cfg.baseDatos, "tls" to cfg.tls,
    ))
}

/**
 * MySqlClient opens, authenticates and closes a connection for every statement. In a strict
 * session the socket stays open instead, so a cash plan keeps its locks and @variables: each later
 * open is answered here with a greeting and an OK for the handshake it sends, and the statements
 * themselves go to the same server session.
 */
private class SocketMySql : Plataforma {
    private var socket: Socket? = null
    private var entrada: InputStream? = null
    private var salida: OutputStream? = null
    private var estricta = false
    private var enSesion = false
    private var local = ByteArray(0)

    fun conservar(activa: Boolean) {
        if (!activa) cerrarSocket()
        estricta = activa
        enSesion = false
    }

    override fun call(operation: String, payload: String): String {
        val p = Json.obj(payload)
        val respuesta: Map<String, Any?> = when (operation) {
            "mysqlOpen" -> { abrir(p.text("host"), p.int("port")); emptyMap() }
            "mysqlRead" -> mapOf("data" to base64(leer(p.int("count"))))
            "mysqlWrite" -> { escribir(Base64.decode(p.text("data"), Base64.NO_WRAP)); emptyMap() }
            "mysqlTls" -> { tls(p.text("host")); emptyMap() }
            "mysqlClose" -> { if (!estricta) cerrarSocket(); emptyMap() }
            "digest" -> mapOf("data" to base64(
                MessageDigest.getInstance(p.text("algorithm")).digest(Base64.decode(p.text("data"), Base64.NO_WRAP)),
            ))
            else -> throw IllegalArgumentException("Operación de plataforma desconocida: $operation")
        }
        return Json.stringify(respuesta)
    }

    private fun abrir(host: String, puerto: Int) {
        if (estricta && enSesion) {
            // Reopening would lose the session's locks and variables.
            checkNotNull(socket) { "Se interrumpió la conexión SQL del cobro." }
            local = SALUDO
            return
        }
        cerrarSocket()
        val nuevo = Socket()
        try {
            nuevo.connect(InetSocketAddress(host, puerto), 10_000)
            nuevo.soTimeout = 60_000
        } catch (e: IOException) {
            nuevo.close()
            throw IOException("No se pudo conectar al servidor SQL $host:$puerto.", e)
        }
        socket = nuevo; entrada = nuevo.getInputStream(); salida = nuevo.getOutputStream()
        enSesion = estricta
    }

    /** Up to n bytes; fewer only when the server closed the connection, which MySqlClient reports. */
    private fun leer(n: Int): ByteArray {
        if (local.isNotEmpty()) return local.copyOfRange(0, n).also { local = local.copyOfRange(n, local.size) }
        val flujo = checkNotNull(entrada) { "La conexión SQL está cerrada." }
        return enRed {
            val datos = ByteArray(n)
            var i = 0
            while (i < n) {
                val r = flujo.read(datos, i, n - i)
                if (r < 0) break
                i += r
            }
            datos.copyOf(i)
        }
    }

    private fun escribir(datos: ByteArray) {
        // While the local greeting is being answered, the handshake MySqlClient sends stays here.
        if (local.isNotEmpty()) return
        val flujo = checkNotNull(salida) { "La conexión SQL está cerrada." }
        enRed { flujo.write(datos); flujo.flush() }
    }

    private fun tls(host: String) {
        if (local.isNotEmpty()) return
        val actual = checkNotNull(socket) { "La conexión SQL está cerrada." }
        enRed {
            val seguro = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(actual, host, actual.port, true) as SSLSocket
            seguro.sslParameters = seguro.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            seguro.startHandshake()
            socket = seguro; entrada = seguro.inputStream; salida = seguro.outputStream
        }
    }

    /** A failed read or write leaves the protocol out of step, so the socket is dropped. */
    private inline fun <T> enRed(bloque: () -> T): T = try {
        bloque()
    } catch (e: Exception) {
        cerrarSocket()
        throw e
    }

    private fun cerrarSocket() {
        runCatching { socket?.close() }
        socket = null; entrada = null; salida = null; local = ByteArray(0)
    }

    private fun base64(datos: ByteArray) = Base64.encodeToString(datos, Base64.NO_WRAP)

    private companion object {
        fun paquete(secuencia: Int, datos: ByteArray) =
            byteArrayOf(datos.size.toByte(), (datos.size shr 8).toByte(), (datos.size shr 16).toByte(), secuencia.toByte()) + datos

        /** Protocol 10 greeting (TLS offered, mysql_native_password) followed by the OK for the login. */
        val SALUDO: ByteArray = paquete(
            0,
            byteArrayOf(10) + "sesion\u0000".encodeToByteArray() + ByteArray(4) + ByteArray(8) { 1 } +
                byteArrayOf(0, 0xff.toByte(), 0xff.toByte(), 45, 2, 0, 0, 0, 21) + ByteArray(10) +
                ByteArray(12) { 1 } + byteArrayOf(0) + "mysql_native_password\u0000".encodeToByteArray(),
        ) + paquete(2, byteArrayOf(0, 0, 0, 2, 0, 0, 0))
    }
}
