package mx.com.nornelia.bascula.shared

import kotlin.math.abs

object CobroImportes {
    /**
     * Accepts a comma as decimal separator, and blank text counts as zero instead of failing to
     * parse.
     */
    fun decimal(s: String) = Decimal.parse(s.trim().replace(',', '.').ifBlank { "0" })

    // Rounds half away from zero to the given number of decimals (2 or 4; any other value leaves the amount as is).
    fun red(n: Decimal, digits: Int = 2): Decimal {
        // Units are 0.00001, so 2 decimals step by 1000 units. Example: 1.23456 gives q=123 and
        // r=456, which rounds down to 1.23.
        val unit = when (digits) { 2 -> 1_000L; 4 -> 10L; else -> 1L }
        val q = abs(n.units) / unit; val r = abs(n.units) % unit
        val out = (q + if (r * 2 >= unit) 1 else 0) * unit
        return Decimal(if (n.units < 0) -out else out)
    }
    fun suma(p: List<Map<String, Any?>>) = p.fold(Decimal.ZERO) { a, b -> a + decimal(b.text("importe")) }

    // Caps the "sat" payments so they only cover what the other payments leave open; returns the payments and the change.
    fun aplicar(total: Decimal, pagos: List<Map<String, Any?>>): Pair<List<Map<String, Any?>>, Decimal> {
        val t = red(total); require(t > Decimal.ZERO) { "El total debe ser mayor que cero." }
        require(pagos.isNotEmpty()) { "Agrega por lo menos un pago." }
        require(pagos.all { decimal(it.text("importe")) > Decimal.ZERO }) { "Los pagos deben ser mayores que cero." }
        val otros = red(suma(pagos.filterNot { it.int("sat") == 1 }))
        require(otros <= t) { "Los pagos con tarjeta, transferencia u otros medios exceden el total. Corrige el importe." }
        val recibido = red(suma(pagos)); require(recibido >= t) { "Falta cubrir ${(t - recibido).money()}" }
        // The amount still open for "sat" payments. It is consumed in list order, so later ones
        // may get zero and are dropped.
        var aplicar = t - otros
        val fin = pagos.mapNotNull { pago ->
            if (pago.int("sat") != 1) pago else {
                val importe = decimal(pago.text("importe")); val aplicado = minOf(importe, aplicar)
                aplicar -= aplicado; if (aplicado <= Decimal.ZERO) null else pago + mapOf(
                    "importe" to aplicado.sql(),
                    "cantidadmoneda" to red(decimal(pago.text("cantidadmoneda")) * (aplicado / importe), 4).sql(),
                )
            }
        }
        require(red(suma(fin)) == t) { "No se pudo conciliar el pago." }
        // Change comes from the uncapped sum. Example: a total of 100 with card 30 and sat 50 and
        // 50 returns sat 50 and 20, with change 30.
        return fin to (recibido - t)
    }
}
