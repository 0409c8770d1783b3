package mx.com.nornelia.bascula

import org.json.JSONArray
import org.json.JSONObject

/** Cuerpo de cada petición a la API de la nube: la conexión, la operación, el SQL y sus parámetros. */
object ContratoCloud {
    fun payload(cfg: ConexionMovil, op: String, sql: String, params: List<Any?>): JSONObject = JSONObject()
        .put("op", op)
        .put("host", cfg.host)
        .put("puerto", cfg.puerto)
        .put("usuario", cfg.usuario)
        .put("clave", cfg.clave)
        .put("baseDatos", cfg.baseDatos)
        .put("tls", cfg.tls)
        .put("sql", sql)
        .put("params", JSONArray().apply { params.forEach { put(it ?: JSONObject.NULL) } })
}
