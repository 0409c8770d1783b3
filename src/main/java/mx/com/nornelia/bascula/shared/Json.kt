/*
 * Reads and writes JSON with no library. parse runs a recursive-descent Lector that advances a
 * single index, returning LinkedHashMap for objects, ArrayList for arrays and Json.Number for
 * numbers; obj narrows the result to a map. stringify walks values recursively, writing maps,
 * iterables and arrays as containers, numbers in plain decimal and any other object as its quoted
 * toString. A parsed number is written back with its exact original text.
 */
package mx.com.nornelia.bascula.shared

import java.math.BigDecimal

/**
 * JSON sin dependencias. Los objetos se leen como Map (en orden), los arreglos como List y los
 * números como [Json.Number], que conserva el texto recibido para no redondear importes.
 */
object Json {
    class Number(val text: String) : kotlin.Number() {
        private fun exacto() = BigDecimal(text)
        override fun toDouble() = text.toDouble()
        override fun toFloat() = text.toFloat()
        override fun toLong() = exacto().toLong()
        override fun toInt() = exacto().toInt()
        override fun toShort() = toInt().toShort()
        override fun toByte() = toInt().toByte()
        override fun toString() = text
        override fun equals(other: Any?) = other is Number && other.text == text
        override fun hashCode() = text.hashCode()
    }

    fun parse(text: String): Any? = Lector(text).documento()

    /**
     * Valid JSON that is not an object, such as an array or null, throws IllegalArgumentException.
     */
    fun obj(text: String): Map<String, Any?> {
        val valor = parse(text)
        @Suppress("UNCHECKED_CAST")
        return valor as? Map<String, Any?> ?: throw IllegalArgumentException("Se esperaba un objeto JSON")
    }

    fun stringify(value: Any?): String = StringBuilder().also { escribir(it, value) }.toString()

    private fun escribir(out: StringBuilder, v: Any?) {
        // Cases are tried in order, so String and Json.Number match before the general
        // kotlin.Number case, and Decimal is written as its sql() text.
        when (v) {
            null -> out.append("null")
            is String -> cadena(out, v)
            is Boolean -> out.append(v)
            is Number -> out.append(v.text)
            is Decimal -> out.append(v.sql())
            is BigDecimal -> out.append(v.toPlainString())
            is Double, is Float -> {
                val n = (v as kotlin.Number).toDouble()
                // NaN and infinities have no JSON form and throw here.
                require(n.isFinite()) { "Número no válido para JSON: $v" }
                // Goes through the double's toString in plain notation, e.g. 1.0E10 becomes
                // 10000000000 and 1.0E-5 becomes 0.000010.
                out.append(BigDecimal(v.toString()).toPlainString())
            }
            is kotlin.Number -> out.append(v.toString())
            is Map<*, *> -> {
                out.append('{')
                var primero = true
                for ((k, valor) in v) {
                    if (!primero) out.append(',')
                    primero = false
                    // Keys are written with toString, so a null key becomes "null".
                    cadena(out, k.toString()); out.append(':'); escribir(out, valor)
                }
                out.append('}')
            }
            is Iterable<*> -> arreglo(out, v.iterator())
            is Array<*> -> arreglo(out, v.iterator())
            else -> cadena(out, v.toString())
        }
    }

    private fun arreglo(out: StringBuilder, it: Iterator<*>) {
        out.append('[')
        var primero = true
        for (valor in it) {
            if (!primero) out.append(',')
            primero = false
            escribir(out, valor)
        }
        out.append(']')
    }

    private fun cadena(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            // U+2028 and U+2029 are valid JSON but end a line in JavaScript source.
            '\u2028', '\u2029' -> out.append("\\u").append(c.code.toString(16))
            else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
        }
        out.append('"')
    }

    private class Lector(private val s: String) {
        private var i = 0

        /**
         * The text must hold exactly one value with only whitespace after it; e.g. "{}x" fails
         * with contenido sobrante.
         */
        fun documento(): Any? {
            val v = valor(0)
            espacios()
            if (i != s.length) falla("contenido sobrante")
            return v
        }

        /**
         * Every parse error is an IllegalArgumentException that reports the current index.
         */
        private fun falla(motivo: String): Nothing = throw IllegalArgumentException("JSON inválido en la posición $i: $motivo")

        private fun espacios() { while (i < s.length && s[i] in " \t\n\r") i++ }

        private fun valor(nivel: Int): Any? {
            // Nesting deeper than 512 levels fails here instead of overflowing the stack.
            if (nivel > 512) falla("anidación excesiva")
            espacios()
            if (i >= s.length) falla("fin inesperado")
            // The first character picks the kind of value; a literal must match the whole word, so
            // "tru" fails.
            return when (val c = s[i]) {
                '{' -> objeto(nivel)
                '[' -> lista(nivel)
                '"' -> cadena()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c in '0'..'9') numero() else falla("carácter inesperado '$c'")
            }
        }

        private fun literal(texto: String, v: Any?): Any? {
            if (!s.startsWith(texto, i)) falla("se esperaba $texto")
            i += texto.length
            return v
        }

        private fun objeto(nivel: Int): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++; espacios()
            // An empty object is allowed, but a trailing comma is not, because a quoted name must
            // follow each ','.
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                espacios()
                if (i >= s.length || s[i] != '"') falla("se esperaba un nombre")
                // A repeated name keeps the last value, at the position where it first appeared.
                val k = cadena()
                espacios()
                if (i >= s.length || s[i] != ':') falla("se esperaba ':'")
                i++
                m[k] = valor(nivel + 1)
                espacios()
                if (i >= s.length) falla("fin inesperado")
                // On a bad separator the index steps back so the error points at that character.
                when (s[i++]) { ',' -> continue; '}' -> return m; else -> { i--; falla("se esperaba ',' o '}'") } }
            }
        }

        private fun lista(nivel: Int): List<Any?> {
            val l = ArrayList<Any?>()
            i++; espacios()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(valor(nivel + 1))
                espacios()
                if (i >= s.length) falla("fin inesperado")
                when (s[i++]) { ',' -> continue; ']' -> return l; else -> { i--; falla("se esperaba ',' o ']'") } }
            }
        }

        private fun cadena(): String {
            val out = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) falla("cadena sin cerrar")
                val c = s[i++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (i >= s.length) falla("escape incompleto")
                        when (val e = s[i++]) {
                            '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                            'b' -> out.append('\b'); 'f' -> out.append('\u000C'); 'n' -> out.append('\n')
                            'r' -> out.append('\r'); 't' -> out.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) falla("escape \\u incompleto")
                                val h = s.substring(i, i + 4)
                                if (!h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) falla("escape \\u inválido")
                                out.append(h.toInt(16).toChar()); i += 4
                            }
                            else -> falla("escape \\$e inválido")
                        }
                    }
                    // Raw control characters are rejected, and the index steps back to point at
                    // them.
                    c < ' ' -> { i--; falla("carácter de control en una cadena") }
                    else -> out.append(c)
                }
            }
        }

        /**
         * Follows the JSON number grammar: an optional minus, then a single 0 or digits without a
         * leading zero, then an optional fraction and exponent, each needing at least one digit.
         * E.g. "-0.5e+3" is read whole and "1." fails; in "012" only "0" is consumed, so the
         * caller then fails at the 1.
         */
        private fun numero(): Number {
            val inicio = i
            if (s[i] == '-') i++
            if (i < s.length && s[i] == '0') i++
            else if (i < s.length && s[i] in '1'..'9') while (i < s.length && s[i] in '0'..'9') i++
            else falla("número inválido")
            if (i < s.length && s[i] == '.') {
                i++
                val d = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == d) falla("número inválido")
            }
            if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
                i++
                if (i < s.length && (s[i] == '+' || s[i] == '-')) i++
                val d = i
                while (i < s.length && s[i] in '0'..'9') i++
                if (i == d) falla("número inválido")
            }
            // Only the matched text is kept; it is not converted here.
            return Number(s.substring(inicio, i))
        }
    }
}
