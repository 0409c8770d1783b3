package mx.com.nornelia.bascula.shared

/**
 * Piezas de HTML para la página de BasculaUi. Los atributos van entre comillas simples
 * (editorPrecioHtml reemplaza el texto exacto name='x'). Los botones llevan data-action y
 * data-json, y los formularios data-action con un botón type='submit', que es lo que lee el
 * script de la página.
 */
object Ui {
    fun esc(v: Any?): String = buildString {
        for (c in textoDe(v)) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /** Los botones secundarios, de icono o pequeños usan el estilo .secondary de la página. */
    fun button(
        texto: String,
        accion: String,
        json: Map<String, Any?>? = null,
        secondary: Boolean = false,
        icono: Boolean = false,
        small: Boolean = false,
    ): String {
        val clase = if (secondary || icono || small) " class='secondary'" else ""
        return "<button type='button'$clase data-action='${esc(accion)}' data-json='${esc(Json.stringify(json ?: emptyMap<String, Any?>()))}'>${esc(texto)}</button>"
    }

    fun form(accion: String, contenido: String, boton: String): String =
        "<form data-action='${esc(accion)}'>$contenido<button type='submit'>${esc(boton)}</button></form>"

    fun input(nombre: String, etiqueta: String, valor: Any? = "", tipo: String = "text"): String =
        "<label>${esc(etiqueta)}<input name='${esc(nombre)}' type='${esc(tipo)}' value='${esc(valor)}'></label>"

    fun hidden(nombre: String, valor: Any?): String = "<input type='hidden' name='${esc(nombre)}' value='${esc(valor)}'>"

    fun select(nombre: String, etiqueta: String, opciones: List<Pair<String, String>>, elegido: String): String =
        "<label>${esc(etiqueta)}<select name='${esc(nombre)}'>" + opciones.joinToString("") { (valor, texto) ->
            "<option value='${esc(valor)}'${if (valor == elegido) " selected" else ""}>${esc(texto)}</option>"
        } + "</select></label>"

    fun sw(nombre: String, etiqueta: String, activo: Boolean): String =
        "<label class='sw'><input type='checkbox' name='${esc(nombre)}'${if (activo) " checked" else ""}> ${esc(etiqueta)}</label>"

    fun card(contenido: String): String = "<div class='card'>$contenido</div>"

    fun title(texto: String): String = "<h2>${esc(texto)}</h2>"

    /** Un texto vacío no deja párrafo; los saltos de línea se muestran. */
    fun note(texto: String): String =
        if (texto.isBlank()) "" else "<p class='muted'>${esc(texto).replace("\n", "<br>")}</p>"

    /** columnas: clave del renglón a encabezado. */
    fun table(filas: List<Map<String, Any?>>, columnas: List<Pair<String, String>>): String =
        "<table><thead><tr>" + columnas.joinToString("") { "<th>${esc(it.second)}</th>" } + "</tr></thead><tbody>" +
            filas.joinToString("") { fila -> "<tr>" + columnas.joinToString("") { "<td>${esc(fila[it.first])}</td>" } + "</tr>" } +
            "</tbody></table>"
}
