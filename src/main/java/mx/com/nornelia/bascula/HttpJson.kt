/*
 * Posts a JSON body to a URL and returns the JSON reply.
 */
package mx.com.nornelia.bascula

import org.json.JSONObject

interface HttpJson {
    fun post(url: String, cuerpo: JSONObject, timeout: Int): JSONObject
}
