/*
 * Renders a scale sale ticket as a standalone HTML page for a 58 mm or 80 mm printer. It takes a
 * map describing the ticket plus a QR image source. The header, item rows, total and footer come
 * from map fields, and text values are escaped through Ui.esc. Money fields are formatted after a
 * blank is read as zero. The payment breakdown and the thank-you wording appear only when the
 * ticket is paid.
 */
package mx.com.nornelia.bascula.shared

object BasculaTicketHtml {
    fun crear(t: Map<String, Any?>, qr: String): String {
        // Only the exact string "58" selects 58 mm. A missing config or missing width renders as
        // "null" and falls back to 80. The body is capped at ancho − 8 mm, which is 50 or 72.
        val ancho = if ("${(t["config"] as? Map<String, Any?>).orEmpty()["ancho"]}" == "58") 58 else 80
        // Each element must be a map. Anything else fails the cast while the list is being built.
        val items = (t["items"] as? List<*>)?.map { it as Map<String, Any?> }.orEmpty()
        val filas = items.joinToString("") {
            "<tr><td><b>${e(text(it, "descripcion"))}</b><br>${e(text(it, "codigo"))}<br>${e(text(it, "cantidad"))} ${e(text(it, "kgmpza"))} × ${text(it, "precio").dinero()}<br>${e(text(it, "nota"))}</td><td>${text(it, "importe").dinero()}</td></tr>"
        }
        // The `+` belongs to the paid branch, so the received and change lines are shown together
        // with the payments, and unpaid tickets get an empty string.
        val pagos = if (bool(t, "pagada")) t["pagos"]?.let { rows(it) }.orEmpty().joinToString("") {
            "<p>${e(text(it, "nombre"))}: ${text(it, "importe").dinero()}<br>${e(text(it, "cantidadmoneda"))} ${e(text(it, "moneda"))} · TC ${e(text(it, "tc"))}<br>${e(text(it, "referencia"))}</p>"
        } + "<p>Recibido: ${text(t, "recibido").dinero()}<br><b>Cambio: ${text(t, "cambio").dinero()}</b></p>" else ""
        // When Imagenes.uri returns a blank value, no img tag is emitted.
        val logo = Imagenes.uri(text(t, "logo")).takeIf { it.isNotBlank() }?.let { "<img class='logo' src='${e(it)}'>" }.orEmpty()
        return """<!doctype html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>@page{size:${ancho}mm auto;margin:3mm}*{box-sizing:border-box}body{width:100%;max-width:${ancho - 8}mm;margin:0 auto;font:12px Arial;color:#111}header,footer{text-align:center}h1{font-size:18px}table{width:100%;border-collapse:collapse}td{padding:8px 2px;border-bottom:1px dashed #aaa;vertical-align:top}td:last-child{text-align:right;white-space:nowrap}.logo{max-width:45mm;max-height:22mm}tr{break-inside:avoid}.qr{max-width:100%;width:42mm}.total{text-align:right;font-size:19px;font-weight:bold}p{overflow-wrap:anywhere}</style></head><body><header>$logo<h1>${e(text(t, "empresa").uppercase())}</h1><p>RFC ${e(text(t, "rfc").uppercase())}</p><b>TICKET DE BÁSCULA</b><p>${if (bool(t, "pagada")) "VENTA PAGADA" else "VENTA EN ESPERA · NO PAGADO"}</p></header><p>Folio: ${e(text(t, "folio"))}<br>${e(text(t, "fecha"))}<br>Cliente: ${e(text(t, "cliente"))}<br>Atendió: ${e(text(t, "empleado"))}</p><table>$filas</table><p class='total'>TOTAL ${text(t, "total").dinero()}</p><footer>$pagos<p>${if (bool(t, "pagada")) "Gracias por su compra" else "Paga en caja presentando este ticket"}</p><img class='qr' src='${e(qr)}'><p>${e(text(t, "folio"))}</p></footer></body></html>"""
    }

    private fun e(value: Any?) = Ui.esc(value)
    /**
     * A blank amount is parsed as "0" so it still prints as money.
     */
    private fun String.dinero() = Decimal.parse(ifBlank { "0" }).money()
}
