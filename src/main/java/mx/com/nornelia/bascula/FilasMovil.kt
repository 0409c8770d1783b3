package mx.com.nornelia.bascula

import org.json.JSONArray
import org.json.JSONObject

/** Un arreglo JSON de filas como mapas en el orden de sus columnas; JSON null pasa a null. */
internal fun filasJson(datos: JSONArray): List<Map<String, Any?>> = List(datos.length()) { i ->
    val fila = datos.getJSONObject(i)
    fila.keys().asSequence().associateWith { k -> fila.get(k).takeUnless { it == JSONObject.NULL } }
}

/** El valor como entero, sea número o texto ("1" del driver nativo o de JDBC); null o ilegible da 0. */
internal fun Map<String, Any?>.entero(clave: String): Int = when (val v = this[clave]) {
    is Number -> v.toInt()
    else -> v?.toString()?.trim()?.toBigDecimalOrNull()?.toInt() ?: 0
}
