/*
 * Builds the digit string encoded in a scale label's barcode and the HTML page that prints that
 * label. codigo checks a 13-position mask, turns the product code, the weight and the price total
 * into zero-padded digit strings through fit and entero, then places them at the mask's positions.
 * html clamps the label size taken from config and escapes the text it shows through Ui.esc. The
 * two methods share no state; a caller passes the codigo result and a barcode image source into
 * html.
 */
package mx.com.nornelia.bascula.shared

object EtiquetaBasculaKotlin {
    fun codigo(
        formato: String,
        codigo: String,
        cantidad: Decimal,
        precio: Decimal,
        unidad: Int,
    ): String {
        val mask = formato.trim().uppercase()
        require(mask.length == 13 && mask.all { it in "BCPIVEX" }) {
            "Revisa el formato de 13 posiciones de la báscula en esta bodega"
        }
        require(codigo.isNotBlank() && codigo.all { it in '0'..'9' }) {
            "El código para etiqueta de báscula debe ser numérico"
        }
        require(cantidad >= Decimal.ZERO && precio >= Decimal.ZERO)
        val productDigits = mask.count { it == 'C' }
        val codeDigits = fit(codigo, productDigits, "código del producto")
        // Weight is the quantity times 1000, rounded; e.g. 1.5 gives "1500", which fit pads to
        // "01500" for five P positions.
        val weight = (cantidad * Decimal.parse("1000")).entero()
        val weightDigits = fit(weight, mask.count { it == 'P' }, "peso")
        // When unidad is 1, quantity is divided by 1000 before pricing; the total is rounded to
        // two places and scaled by 100, e.g. 2 × 12.345 gives 24.69 and then "2469".
        val baseTotal = if (unidad == 1) cantidad / Decimal.parse("1000") else cantidad
        val total = (ReglasBascula.redondear2(baseTotal * precio) * Decimal.parse("100")).entero()
        val totalDigits = fit(total, mask.count { it == 'I' }, "importe")
        val digits = ArrayList<Char>(mask.length)
        var cIndex = 0
        var iIndex = 0
        var pIndex = 0
        // Each letter takes the next digit of its own field from left to right, so a field's
        // positions need not be contiguous; widths equal the letter counts, so the indices never
        // overrun.
        for (char in mask) {
            digits.add(
                when (char) {
                    'C' -> codeDigits[cIndex++]
                    'P' -> weightDigits[pIndex++]
                    'I' -> totalDigits[iIndex++]
                    else -> '0'
                },
            )
        }
        return digits.joinToString("")
    }

    private fun fit(value: String, width: Int, field: String): String {
        // A width of 0 drops the field even when its value is nonzero; a value longer than the
        // width throws instead of being truncated.
        if (width == 0) return ""
        require(value.length <= width) { "El $field no cabe en el formato configurado" }
        return value.padStart(width, '0')
    }

    // Redondea al entero más cercano
    private fun Decimal.entero(): String = ((units + 50_000) / 100_000).toString()

    fun html(
        producto: Map<String, Any?>,
        empresa: Map<String, Any?>,
        cantidad: Decimal,
        precio: Decimal,
        codigo: String,
        barcode: String,
        config: Map<String, Any?>,
        campos: Map<String, Any?>,
    ): String {
        fun esc(s: String): String = Ui.esc(s)

        // Out-of-range sizes are clamped rather than rejected, e.g. an ancho of 200 prints at 150
        // mm.
        val width = config.int("ancho", 50).coerceIn(20, 150)
        val height = config.int("alto", 30).coerceIn(15, 100)
        val logo = if (config.bool("mostrarlogo")) Imagenes.uri(empresa.text("logo")) else ""
        val description = producto.text("descripcion_original").ifBlank { producto.text("descripcion") }
        val brand = buildString {
            if (logo.isNotBlank() || config.bool("mostrarnombre")) {
                append("<div class='negocio'>")
                if (logo.isNotBlank()) append("<img src='${esc(logo)}'>")
                if (config.bool("mostrarnombre")) append(esc(empresa.text("empresa").uppercase()))
                append("</div>")
            }
        }
        // Trailing zeros and then a trailing dot are stripped, so a text like 1.500 shows as 1.5
        // and 2.000 as 2.
        val qty = esc(cantidad.sql().trimEnd('0').trimEnd('.'))
        val unit = esc(producto.text("kgmpza"))
        val prc = esc(precio.money())
        val amount = esc((cantidad * precio).money())
        // Only fields with non-blank text in campos are listed, joined by " · ".
        val fields = listOf("lote" to "Lote", "empacado" to "Empacado", "caducidad" to "Caducidad")
            .filter { campos.text(it.first).isNotBlank() }
        return """<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>
   @page{size:${width}mm ${height}mm;margin:0}*{box-sizing:border-box}html,body{margin:0;background:white;color:black;font-family:Arial,sans-serif}.etiqueta{width:${width}mm;height:${height}mm;padding:1.2mm;overflow:hidden;display:flex;flex-direction:column;gap:.3mm}.negocio{display:flex;align-items:center;gap:1mm;font-size:7pt;line-height:1}.negocio img{max-width:12mm;max-height:4mm}.producto{font-size:10pt;line-height:1.05;font-weight:bold;max-height:8mm;overflow:hidden}.valores{display:flex;justify-content:space-between;gap:1mm;font-size:8pt}.valores strong{font-size:12pt}.datos{font-size:6pt;line-height:1.05}.barras{margin-top:auto;text-align:center}.barras img{width:100%;height:7mm;object-fit:fill;image-rendering:pixelated}.codigo{font-size:6pt;line-height:1;text-align:center}
  </style></head><body><article class='etiqueta'>
  $brand
  <div class='producto'>${esc(description)}</div><div class='valores'><span>$qty $unit<br>$prc / $unit</span><strong>$amount</strong></div>
  <div class='datos'>${fields.joinToString(" · ") { "${esc(it.second)}: ${esc(campos.text(it.first))}" }}</div>
  <div class='barras'><img src='${esc(barcode)}'></div><div class='codigo'>${esc(codigo)}</div></article></body></html>"""
    }
}
