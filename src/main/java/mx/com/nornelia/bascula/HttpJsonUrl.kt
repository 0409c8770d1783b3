/*
 * Implements HttpJson with HttpURLConnection. It sends the body as UTF-8 JSON, uses one timeout
 * for both connecting and reading, reads the reply body even on an error status, and parses that
 * body as a JSON object.
 */
package mx.com.nornelia.bascula

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import org.json.JSONException
import org.json.JSONObject

class HttpJsonUrl : HttpJson {
    override fun post(url: String, cuerpo: JSONObject, timeout: Int): JSONObject {
        // The system property bascula.nube, when set, replaces the cloud origin of the URL.
        val destino = System.getProperty("bascula.nube")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url
        val conexion = URI(destino).toURL().openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = "POST"
            conexion.connectTimeout = timeout
            conexion.readTimeout = timeout
            conexion.doOutput = true
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conexion.setRequestProperty("Accept", "application/json")
            conexion.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            val codigo = conexion.responseCode
            // An error status may still carry the server's JSON with its message.
            val texto = (if (codigo >= 400) conexion.errorStream else conexion.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // A reply that is not a JSON object, an empty body included, becomes an IOException
            // that names the status, e.g. "HTTP 502".
            return try {
                JSONObject(texto)
            } catch (e: JSONException) {
                throw IOException("El servidor respondió HTTP $codigo sin JSON válido.", e)
            }
        } finally {
            // Disconnects on every path, including write and parse failures.
            conexion.disconnect()
        }
    }
}
