// Stand-in for the cloud API that RutaServidor's cloud hosts use (`/api/bascula_sql.php` and
// `/api/bascula_cobro.php` of https://pos-cloud.example), which cannot be had here: a small HTTP server on
// 127.0.0.1 that answers the same JSON from the MariaDB server of this machine, with the request's usuario, clave
// and baseDatos (its host and puerto name the cloud, whose database stands behind it). CONSULTAR and EJECUTAR run
// one statement; COBRO runs the cash plan on one connection through the project's CobroLotePortable (lock,
// existing/verifyExisting, steps, cleanup). The app reaches it only when the system property `bascula.nube` names
// its origin (HttpJsonUrl). Tests start it with [iniciar]; alone: `java … mx.com.nornelia.bascula.stubs.NubeStandIn [port]`.
package mx.com.nornelia.bascula.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import mx.com.nornelia.bascula.ConexionMovil
import mx.com.nornelia.bascula.SqlDirectoJdbc
import mx.com.nornelia.bascula.shared.CobroLotePortable
import mx.com.nornelia.bascula.shared.Json
import mx.com.nornelia.bascula.shared.bool
import mx.com.nornelia.bascula.shared.text

object NubeStandIn {
    fun iniciar(puerto: Int = 0, mysql: String = "127.0.0.1:3306"): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
            for (api in listOf("bascula_sql.php", "bascula_cobro.php")) createContext("/api/$api") { x ->
                val respuesta = try {
                    mapOf("status" to "success", "data" to atender(api, Json.obj(x.requestBody.readBytes().decodeToString()), mysql))
                } catch (e: Exception) {
                    mapOf("status" to "error", "message" to (e.message ?: e.toString()))
                }
                val cuerpo = Json.stringify(respuesta).encodeToByteArray()
                x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                x.sendResponseHeaders(200, cuerpo.size.toLong())
                x.responseBody.use { it.write(cuerpo) }
            }
            start()
        }

    @Suppress("UNCHECKED_CAST")
    private fun atender(api: String, p: Map<String, Any?>, mysql: String): Any? {
        val cfg = ConexionMovil(mysql.substringBefore(':'), mysql.substringAfter(':').toInt(), p.text("usuario"), p.text("clave"), p.text("baseDatos"), p.bool("tls"))
        val jdbc = SqlDirectoJdbc()
        // The answer MySqlClient gives: rows with values as text, or {filas, insertID}.
        fun sql(s: String, params: List<Any?>, escribir: Boolean): String =
            if (escribir) jdbc.ejecutar(cfg, s, params).let { Json.stringify(mapOf("filas" to it.filas, "insertID" to it.insertId)) }
            else Json.stringify(jdbc.consultar(cfg, s, params))
        // Closing the connection also drops the plan's table locks and its GET_LOCK.
        try {
            val params = p["params"] as? List<Any?> ?: emptyList()
            return when ("$api ${p.text("op")}") {
                "bascula_sql.php CONSULTAR" -> Json.parse(sql(p.text("sql"), params, false))
                "bascula_sql.php EJECUTAR" -> Json.parse(sql(p.text("sql"), params, true))
                "bascula_cobro.php COBRO" -> Json.parse(CobroLotePortable.ejecutar(p["plan"] as Map<String, Any?>, ::sql))
                else -> throw IllegalArgumentException("Operación no disponible: ${p.text("op")}")
            }
        } finally {
            jdbc.cerrar()
        }
    }

    @JvmStatic fun main(args: Array<String>) {
        val servidor = iniciar(args.firstOrNull()?.toInt() ?: 8089)
        println("NubeStandIn: -Dbascula.nube=http://127.0.0.1:${servidor.address.port}")
    }
}
