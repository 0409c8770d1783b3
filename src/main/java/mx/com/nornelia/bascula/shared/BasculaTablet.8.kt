package mx.com.nornelia.bascula.shared

class BasculaTablet(
    private val call: (String, Map<String, Any?>) -> String,
    private val get: (String) -> String
) {
    private var lista = 0
    private var manual = false
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>? = null
    private var permisoPendiente: Pair<String, Map<String, Any?>>? = null
    private var permiteDefinitivo = false
    private var recargarCarrito = false
    private var stockVisible = false
    private val fotosDetalle: Map<String, String> = mutableMapOf()
    private var seleccion: Map<String, Any?> = emptyMap()
    /**
     * -1 means no cart line is being edited, so the form adds a new line.
     */
    private var editando = -1
    private var accionesProducto = -1
    /**
     * Must match an input id in the detail form. "cantidadDetalle" is also the value that lets the
     * quantity be recaptured.
     */
    private var focoDetalle = "cantidadDetalle"
    private var aviso = ""
    private var visiblesListas: Set<Int> = emptySet()
    private var capturaDetalle: Map<String, Any?> = emptyMap()
    private var stockDetalle = ""
    private var tabDetalle = "precios"

    private fun opcionesProducto(r: Map<String, Any?>): String {
        val indice = accionesProducto
        // The line index travels as a hidden field. A cancellation reason is requested only when
        // perm_motivo_cancelacion is enabled.
        return "<div class='modal'><section class='detail authdialog'><header class='detailtitle'><h2>Eliminar línea del carrito</h2>" +
            Ui.button("✕", "basculaCerrarOpciones", secondary = true) +
            "</header><div class='editor-content'>" + Ui.title(text(r, "descripcion")) +
            Ui.note(qty(text(r, "cantidad")) + " " + text(r, "kgmpza") + " · " + d(text(r, "importe")).money()) +
            Ui.form(
                "basculaEliminar",
                Ui.hidden("indice", indice) +
                    (if (opcion("perm_motivo_cancelacion")) Ui.input("motivo", "Motivo de cancelación") else ""),
                "🗑 Confirmar eliminación"
            ) + "</div></section></div>"
    }

    fun fragmentoDetalle(): String {
        // The scale configuration is fetched on every render, but only while a product is
        // selected. With no selection the detail HTML is empty.
        val html = if (seleccion.isNotEmpty()) detalle(Json.obj(call("basculaConfiguracion", emptyMap()))) else ""
        return Json.stringify(
            mapOf(
                "html" to html + editorPrecioHtml() + etiquetaVistaHtml() + mayoreoHtml() + permisoHtml(),
                "recargar" to (recargarCarrito || seleccion.isEmpty() && aviso.isBlank() &&
                    permisoPendiente == null && mayoreoPendiente == null),
                "aviso" to aviso
            )
        )
    }

    private fun barraProducto(r: Map<String, Any?>): String {
        // Every line button posts this same index. The campo value picks which detail field gets
        // focus.
        val indice = accionesProducto
        // Line action button that carries the line index and the field to focus
        fun boton(i: Int, texto: String, accion: String, campo: String = ""): String =
            Ui.button(texto, accion, mapOf("indice" to i, "campo" to campo), true)

        return "<section class='line-tools'><div class='line-caption'><b>" + esc(text(r, "descripcion")) +
            "</b><small>CÓDIGO " + esc(text(r, "codigo")) + " · CANTIDAD " +
            esc(qty(text(r, "cantidad"))) + " " + esc(text(r, "kgmpza")) + " · PRECIO " +
            d(text(r, "precio")).money() + " · IMPORTE " + d(text(r, "importe")).money() +
            "</small></div><div class='line-buttons'>" +
            boton(indice, "➕ Agregar", "basculaMas") +
            boton(indice, "➖ Disminuir", "basculaMenos") +
            boton(indice, "🗑 Eliminar línea", "basculaPedirBorrar") +
            Ui.button("🛒 Eliminar preventa", "basculaNueva", secondary = true) +
            boton(indice, "🏷 Listas \$", "basculaEditar", "precioDetalle") +
            boton(indice, "📄 Detalle", "basculaEditar", "cantidadDetalle") +
            boton(indice, "📝 Nota", "basculaEditar", "notaDetalle") +
            Ui.button("↻ Actualizar venta", "basculaActualizar", secondary = true) +
            Ui.button("✕ Cerrar", "basculaCerrarOpciones", secondary = true) +
            "</div></section>"
    }

    private fun detalle(cfg: Map<String, Any?>): String {
        val fraccionario = bool(seleccion, "productofraccionario")
        // Editing a line without focusing the quantity keeps the line's quantity
        val conservar = editando >= 0 && focoDetalle != "cantidadDetalle"
        // Quantity comes from the scale
        val automatico = fraccionario && bool(cfg, "activa") && !manual && !conservar
        // In automatic mode the field starts at "0" for the scale reading to fill. Otherwise a
        // typed quantity wins over the line's own. A fractional product with neither defaults to
        // "0", any other product to "1".
        val cantidad = if (automatico) {
            "0"
        } else {
            text(capturaDetalle, "cantidad").ifBlank {
                text(seleccion, "cantidad").ifBlank { if (fraccionario) "0" else "1" }
            }
        }
        // A typed price overrides the selected product's price.
        val precio = text(capturaDetalle, "precio").ifBlank { text(seleccion, "precio") }
        // A code with no stored photo shows the scale icon instead.
        val foto = fotosDetalle[text(seleccion, "codigo")] ?: ""
        val teclas = listOf("7", "8", "9", "4", "5", "6", "1", "2", "3", "0", ".", "⌫").joinToString("") { k ->
            "<button type='button' class='${if (k == ".") "decimal-key" else ""}' onclick=\"teclaDetalle('$k')\">$k</button>"
        }
        // Every variant is readonly, so input only arrives through the keypad or the scale.
        // data-estable is "1" only while no permission or mayoreo request is pending.
        val atributosCantidad = when {
            conservar -> "readonly"
            automatico -> "readonly data-auto='1' data-estable='" +
                (if (opcion("bas_auto_peso_estable") && permisoPendiente == null && mayoreoPendiente == null) "1" else "0") + "'"
            else -> "readonly data-touch='1'"
        }
        // List 0 is always shown. Lists 1..5 appear only if marked visible and priced above zero.
        // The percentage shown for list i is read from key "precio${i + 1}", so list 2 reads
        // "precio3".
        val listas = (0..5)
            .filter { it == 0 || it in visiblesListas }
            .filter { it == 0 || precioLista(it) > Decimal.ZERO }
            .joinToString("") { i ->
                "<div class='price-card ${if (i == lista) "chosen" else ""}'><button type='button' data-action='basculaLista' data-json='" +
                    esc(Json.stringify(mapOf("lista" to i))) +
                    "'><b>" + esc(listaNombre(i)) + "</b><strong>" + precioLista(i).money() + "</strong><small>" +
                    (if (i == 0) "Precio base" else esc(text(seleccion, "precio${i + 1}")) + "%") +
                    (if (i == lista) " · SELECCIONADA" else "") + "</small></button>" +
                    (if (i > 0 && opcion("perm_cambiar_precios", true))
                        Ui.button("✏", "basculaEditarLista", mapOf("lista" to i), true) else "") +
                    "</div>"
            }
        // The config panel is always built and is then replaced unless the tab is "config". Any
        // tab value other than "etiqueta" or "config" shows the price lists.
        var panel = Ui.form(
            "basculaGuardarVisibles",
            (1..5).joinToString("") { i ->
                "<label class='switch-line'><input type='checkbox' name='lista$i' " +
                    (if (i in visiblesListas) "checked" else "") + "> " + esc(listaNombre(i)) + "</label>"
            },
            "Guardar listas visibles"
        ) + "<label class='switch-line'><input type='checkbox' " + (if (stockVisible) "checked" else "") +
            " onchange=\"enviarDetalle('basculaStock',{usar:this.checked})\"> Mostrar stock del producto</label>" +
            Ui.form(
                "basculaPermitirDefinitivo",
                "<label class='switch-line'><input type='checkbox' name='usar' " + (if (permiteDefinitivo) "checked" else "") +
                    "> Permitir cambio definitivo en esta caja</label>",
                "Guardar autorización de precios"
            ) +
            Ui.note(
                if (opcion("perm_cambiar_precios", true)) "Cambio de precios habilitado por la configuración de ventas."
                else "Cambio de precios deshabilitado por la configuración de ventas."
            )
        val tab = tabDetalle
        if (tab != "config") {
            panel = if (tab == "etiqueta") {
                Ui.note("Prepara una etiqueta con el mismo formato de código de báscula de esta bodega.") +
                    Ui.form(
                        "basculaEtiquetaProducto",
                        Ui.input("lote", "Lote (opcional)") +
                            Ui.input("caducidad", "Caducidad (opcional)") +
                            Ui.input("empacado", "Fecha de empacado (opcional)"),
                        "Vista previa / imprimir etiqueta"
                    )
            } else {
                "<div id='listasDetalle' class='price-lists'>$listas</div>"
            }
        }
        // The original description is preferred over the current one for the title.
        val titulo = esc(text(seleccion, "descripcion_original").ifBlank { text(seleccion, "descripcion") })
        val codigo = esc(text(seleccion, "codigo"))
        val unidad = esc(text(seleccion, "kgmpza"))
        val cerrar = Ui.button("✕", "basculaCerrarDetalle", secondary = true)
        val foco = esc(focoDetalle)
        val imagen = if (foto.isNotBlank()) "<img src='" + esc(foto) + "'>" else "<div>⚖</div>"
        val linea = esc(text(seleccion, "linea"))
        val presentacion = esc(text(seleccion, "presentacion"))
        val stock = if (stockVisible) "<p class='stock-info'>" + esc(stockDetalle) + "</p>" else ""
        // The captured map wins whenever it holds a "nota" key, even a blank one. This keeps a
        // note the user emptied from falling back to the line's note.
        val nota = esc(text(if (capturaDetalle.containsKey("nota")) capturaDetalle else seleccion, "nota"))
        val tabPrecios = Ui.button("Listas \$", "basculaDetalleTab", mapOf("tab" to "precios"), tabDetalle != "precios")
        val tabEtiqueta = if (fraccionario)
            Ui.button("Etiqueta ⚖", "basculaDetalleTab", mapOf("tab" to "etiqueta"), tabDetalle != "etiqueta") else ""
        val tabConfig = Ui.button("Configurar ⚙", "basculaDetalleTab", mapOf("tab" to "config"), tabDetalle != "config")
        // Forms cannot be nested inside the product form
        val panelExtra = panel.replace("<form ", "<div data-subform='1' ").replace("</form>", "</div>")
        val etiquetaCantidad = if (fraccionario) "Peso / cantidad" else "Cantidad"
        val valorCantidad = esc(cantidad)
        // The minus, plus and calculate buttons share this rule: they are disabled whenever the
        // quantity comes from the scale or is being kept.
        val menosDeshabilitado = if (!automatico && !conservar) "" else "disabled"
        val estadoPeso = when {
            automatico -> "Esperando una lectura nueva de la báscula…"
            conservar -> "Se conserva la cantidad de esta línea"
            else -> "Captura con el teclado de la derecha"
        }
        val masDeshabilitado = if (!automatico && !conservar) "" else "disabled"
        val unidadPrecio = esc(text(seleccion, "kgmpza"))
        val precioTactil = if (opcion("perm_cambiar_precios", true)) "data-touch='1'" else ""
        val valorPrecio = esc(precio)
        // Amount is quantity times price, e.g. 1.5 × 40 gives 60.00. In automatic mode the
        // quantity is "0", so this shows zero until the scale fills it.
        val importe = d(cantidad).times(d(precio)).money()
        val cambiarPrecio = if (opcion("perm_cambiar_precios", true))
            Ui.button("💲 Cambiar precio", "basculaAbrirPrecio", secondary = true) else ""
        val calcularDeshabilitado = if (!automatico && !conservar) "" else "disabled"
        // The scale/manual toggle exists only for fractional products while the scale is active.
        val modoPeso = if (fraccionario && bool(cfg, "activa")) {
            "<button class='secondary mode-weight' type='button' onclick=\"enviarDetalle('" +
                (if (automatico) "basculaManual" else "basculaAutomatico") + "')\">" +
                (if (automatico) "Apagar báscula / peso manual" else "Volver a la báscula") + "</button>"
        } else {
            ""
        }
        // Submit stays disabled in automatic mode. The label depends on whether an existing line
        // (editando >= 0) is being saved.
        return "<div class='modal'><section class='detail compact-detail'><header class='detailtitle'><div><small>PRODUCTO A DETALLE</small><h2>" +
            titulo + "</h2><span>" + codigo + " · " + unidad + "</span></div>" + cerrar +
            "</header>\n   <form id='productoForm' data-focus='" + foco +
            "' data-action='basculaAgregar'><div class='detailbody'>\n    <section class='detail-left'><div class='detailphoto'>" +
            imagen + "<small>" + linea + " · " + presentacion + "</small>" + stock +
            "</div><label>Nota del producto<textarea name='nota' id='notaDetalle' rows='2'>" + nota +
            "</textarea></label>\n     <nav class='detail-tabs'>" + tabPrecios + tabEtiqueta + tabConfig +
            "</nav><div id='detallePanelExtra'>" + panelExtra +
            "</div>\n    </section><section class='detail-values'><label>" + etiquetaCantidad +
            "</label><div class='qtyrow'><input id='cantidadDetalle' name='cantidad' inputmode='none' value='" +
            valorCantidad + "' " + atributosCantidad + "><button type='button' " + menosDeshabilitado +
            " onclick='ajustarCantidad(-1)'>−</button><button type='button' " + masDeshabilitado +
            " onclick='ajustarCantidad(1)'>＋</button></div>\n     <p id='estadoPeso'>" + estadoPeso +
            "</p>\n     <div class='pricehead'><label>Precio por " + unidadPrecio +
            "</label><label>Importe</label></div><div class='pricerow'><input name='precio' id='precioDetalle' readonly " +
            precioTactil + " inputmode='none' value='" + valorPrecio + "'><div class='detailtotal' id='importeDetalle'>" + importe +
            "</div></div>\n     " + cambiarPrecio +
            "\n     <label>Calcular cantidad por importe</label><div class='quote'><input id='cotizarImporte' readonly data-touch='1' inputmode='none' placeholder='Importe deseado'><button type='button' " +
            calcularDeshabilitado + " onclick='cotizarCantidad()'>Calcular</button></div>\n     " + modoPeso +
            "\n     <p class='detail-hint'>" +
            (if (automatico) "Cantidad tomada de la báscula. Una lectura vacía o en cero nunca se convierte en una pieza."
            else "La nota, la lista y el precio se conservan al cambiar de opción.") +
            "</p>\n    </section><section class='detail-keyboard'><label>Teclado numérico</label><div class='keypad'>" +
            teclas +
            "</div><small>Toca cantidad, precio o importe para elegir dónde capturar.</small></section>\n   </div><footer class='detail-footer'><button id='aceptarPeso' type='submit' " +
            (if (automatico) "disabled" else "") + ">✓ " +
            (if (editando >= 0) "Guardar cambios de la línea" else "Agregar al carrito") +
            "</button></footer></form></section></div>"
    }
}
