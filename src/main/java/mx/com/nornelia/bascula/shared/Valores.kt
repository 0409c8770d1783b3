package mx.com.nornelia.bascula.shared

import java.math.BigDecimal

// Lecturas tolerantes de los valores que llegan de Json.parse, de la base o del formulario:
// texto, Json.Number u otros números y Boolean. Un valor ausente da el valor por defecto.

internal fun textoDe(v: Any?): String = when (v) {
    null -> ""
    is String -> v
    is Json.Number -> v.text
    is Decimal -> v.sql()
    is BigDecimal -> v.toPlainString()
    is Double, is Float -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
    is Map<*, *>, is Iterable<*> -> Json.stringify(v)
    else -> v.toString()
}

private fun numeroDe(v: Any?): BigDecimal? = when (v) {
    null -> null
    is Boolean -> if (v) BigDecimal.ONE else BigDecimal.ZERO
    is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((v as Number).toLong())
    else -> textoDe(v).trim().toBigDecimalOrNull()
}

fun text(m: Map<String, Any?>, k: String): String = textoDe(m[k])

fun int(m: Map<String, Any?>, k: String, def: Int = 0): Int = numeroDe(m[k])?.toInt() ?: def

fun long(m: Map<String, Any?>, k: String, def: Long = 0L): Long = numeroDe(m[k])?.toLong() ?: def

/** true, "1" (o cualquier número distinto de cero), "true", "si"/"sí" y "on"; lo demás es false. */
fun bool(m: Map<String, Any?>, k: String): Boolean = when (val v = m[k]) {
    null -> false
    is Boolean -> v
    else -> textoDe(v).trim().lowercase().let { it in setOf("true", "si", "sí", "on") || numeroDe(it)?.signum()?.let { s -> s != 0 } == true }
}

/** Las filas de una lista de objetos; un texto JSON se interpreta primero. Otro valor da una lista vacía. */
@Suppress("UNCHECKED_CAST")
fun rows(v: Any?): List<Map<String, Any?>> = when (v) {
    is List<*> -> v.filterIsInstance<Map<*, *>>() as List<Map<String, Any?>>
    is String -> if (v.isBlank()) emptyList() else rows(Json.parse(v))
    else -> emptyList()
}

/** Cantidad escrita con punto o coma; el texto vacío vale cero. */
fun d(v: String): Decimal = Decimal.parse(v.trim().replace(',', '.').ifBlank { "0" })

@JvmName("textDe") fun Map<String, Any?>.text(k: String): String = text(this, k)
@JvmName("intDe") fun Map<String, Any?>.int(k: String, def: Int = 0): Int = int(this, k, def)
@JvmName("longDe") fun Map<String, Any?>.long(k: String, def: Long = 0L): Long = long(this, k, def)
@JvmName("boolDe") fun Map<String, Any?>.bool(k: String): Boolean = bool(this, k)
@JvmName("rowsDe") fun Any?.rows(): List<Map<String, Any?>> = rows(this)
