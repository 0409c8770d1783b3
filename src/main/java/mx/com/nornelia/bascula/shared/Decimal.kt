/*
 * Holds amounts as a Long count of 0.00001 units, so 12.5 is 1250000 units. Parsing, arithmetic
 * and formatting keep that scale, and bad text or overflow throws instead of wrapping.
 */
package mx.com.nornelia.bascula.shared

import kotlin.math.abs

// Fixed-point amount with five decimals (units of 0.00001).
data class Decimal(val units: Long) : Comparable<Decimal> {
    companion object {
        val ZERO = Decimal(0)
        fun parse(text: String): Decimal {
            val value = text.trim()
            require(value.matches(Regex("[+-]?[0-9]+(\\.[0-9]+)?"))) { "Cantidad inválida: $text" }
            val sign = if (value.startsWith('-')) -1 else 1
            val parts = value.removePrefix("-").removePrefix("+").split('.')
            val whole = parts[0].toLongOrNull() ?: error("Cantidad fuera de rango")
            require(whole < Long.MAX_VALUE / 100_000L)
            val decimal = if (parts.size > 1) parts[1] else ""
            val base = decimal.take(5).padEnd(5, '0').toLong()
            // A sixth decimal digit of 5 or more adds one unit, and later digits are ignored:
            // "1.234565" gives 123457 units.
            val round = if (decimal.getOrNull(5)?.code.let { it != null && it >= '5'.code }) 1 else 0
            return Decimal(sign * (whole * 100_000L + base + round))
        }
    }

    operator fun plus(other: Decimal): Decimal {
        val result = units + other.units
        // A sum overflowed only when both operands share a sign that the result lacks.
        require((units xor result) and (other.units xor result) >= 0) { "Importe fuera de rango" }
        return Decimal(result)
    }
    operator fun minus(other: Decimal): Decimal = plus(Decimal(-other.units))
    operator fun times(other: Decimal): Decimal {
        require(units != Long.MIN_VALUE && other.units != Long.MIN_VALUE)
        val left = abs(units); val right = abs(other.units)
        require(right == 0L || left <= Long.MAX_VALUE / right) { "Importe fuera de rango" }
        // Both operands carry the scale, so the product is divided by 100000 and rounded half up:
        // 1.5 × 2 is 150000 × 200000 / 100000 = 300000, which is 3.
        val product = left * right; val quotient = product / 100_000L; val remainder = product % 100_000L
        val rounded = quotient + if (remainder >= 50_000L) 1 else 0
        return Decimal(if ((units < 0) != (other.units < 0)) -rounded else rounded)
    }
    operator fun div(other: Decimal): Decimal {
        require(other.units != 0L) { "No se puede dividir entre cero" }
        require(units != Long.MIN_VALUE && other.units != Long.MIN_VALUE)
        val left = abs(units); val right = abs(other.units)
        val whole = left / right; val remainder = left % right
        require(whole < Long.MAX_VALUE / 100_000L && remainder <= Long.MAX_VALUE / 100_000L) { "Importe fuera de rango" }
        // The fraction comes from the remainder scaled by 100000, rounded half up: 1/3 gives whole
        // 0, remainder 100000, scaled 10^10 / 300000 = 33333, so 0.33333.
        val scaled = remainder * 100_000L; val quotient = scaled / right; val rest = scaled % right
        val rounded = quotient + if (rest >= right / 2 + right % 2) 1 else 0
        val result = whole * 100_000L + rounded
        return Decimal(if ((units < 0) != (other.units < 0)) -result else result)
    }
    override fun compareTo(other: Decimal) = units.compareTo(other.units)
    fun sql(): String {
        val v = abs(units); val c = if (units < 0) "-" else ""
        return "$c${v / 100_000L}.${(v % 100_000L).toString().padStart(5, '0')}"
    }
    fun money(): String {
        val v = abs(units)
        // Rounds half up to cents: 500 units gives 1 cent, shown as "$0.01".
        val cents = v / 1_000L + if (v % 1_000L >= 500L) 1L else 0L
        val c = if (units < 0) "-" else ""
        return "$c\$${cents / 100L}.${(cents % 100L).toString().padStart(2, '0')}"
    }
}
