package mx.com.nornelia.bascula.shared

/**
 * Screen state for the scale tablet. Every action handler changes these fields, and render()
 * rebuilds the whole page from them. A setting read through get counts as on only when it equals
 * "1".
 */
class BasculaTablet(
    private val repo: Repositorio,
    private val call: (String, Map<String, Any>) -> String,
    private val get: (String) -> String,
    private val cobro: CobroBascula,
) {
    private var confirmarBorrado = false
    private var linea = 0
    private var modelo = 0
    private val fotosDetalle = mutableMapOf<String, String>()
    private var empresa: Map<String, Any> = emptyMap()
    /**
     * Catalog level: "lineas", "modelos" or "productos". It decides what catalogSinCache lists.
     */
    private var nivel = "lineas"
    private var texto = ""
    private var pagina = 0
    private var seleccion: Map<String, Any> = emptyMap()
    /**
     * Index of the selected cart row, or -1 for none. It is checked against the current rows
     * before use because the cart can shrink.
     */
    private var accionesProducto = -1
    private var pantalla = "venta"
    private var aviso = ""
    private var recibo: Map<String, Any> = emptyMap()

    private fun catalogoSinCache(): String {
        val usarFotos = get("usarFotos") == "1"
        if (nivel == "lineas" && texto.isBlank()) {
            return repo.lineas(usarFotos).joinToString("") { r ->
                tile(
                    r.text("nombre"), "Línea", r.text("foto"), "basculaCatalogo",
                    mapOf(
                        "linea" to r.int("codigo"),
                        "nivel" to if (get("bascula_modelos") == "1") "modelos" else "productos",
                    ),
                )
            }
        }
        // Rendering changes state here. When models are off or the line has none, nivel and modelo
        // are reset, so later renders go straight to the line's products.
        if (nivel == "modelos" && texto.isBlank()) {
            val modelos = if (get("bascula_modelos") == "1") repo.modelos(linea, usarFotos) else emptyList()
            if (modelos.isNotEmpty()) {
                return modelos.joinToString("") { r ->
                    tile(
                        r.text("nombre"), "Modelo", r.text("foto"), "basculaCatalogo",
                        mapOf("linea" to linea, "modelo" to r.int("codigo"), "nivel" to "productos"),
                    )
                }
            }
            // Sin modelos disponibles se pasa directo a los productos de la línea
            nivel = "productos"
            modelo = 0
        }
        // A page counts as full at exactly 24 products. If the total is a multiple of 24, the last
        // full page still shows "Más productos", and the next page shows the empty message.
        val productos = preciosCatalogo(repo.productos(linea, modelo, texto, pagina, usarFotos))
        for (p in productos) {
            // Photo URIs are stored by product code so the detail view can reuse them. A repeated
            // code overwrites its entry, and nothing here removes entries.
            fotosDetalle[p.text("codigo")] = Imagenes.uri(p.text("foto"))
        }
        return if (productos.isEmpty()) {
            "<div class='empty'>No hay productos que coincidan con la búsqueda.</div>"
        } else {
            productos.joinToString("") { r ->
                tile(
                    r.text("nombre"), d(r.text("precio")).money(), r.text("foto"), "basculaProducto",
                    mapOf("codigo" to r.text("codigo")), r.text("codigo"),
                )
            } + if (productos.size == 24) {
                // Página completa: puede haber más productos
                Ui.button(
                    "Más productos →", "basculaCatalogo",
                    mapOf(
                        "linea" to linea, "modelo" to modelo, "nivel" to "productos",
                        "buscar" to texto, "pagina" to pagina + 1,
                    ),
                )
            } else ""
        }
    }

    private fun tile(
        titulo: String,
        precio: String,
        foto: String,
        action: String,
        args: Map<String, Any>,
        codigo: String = "",
    ): String {
        // The args are escaped as JSON because the attribute is single-quoted. A quote in a
        // product name would otherwise end data-json early.
        val json = esc(Json.stringify(args))
        // If the URI is blank, no img tag is written, so the tile shows only text.
        val imagen = Imagenes.uri(foto).ifBlank { null }?.let { "<img loading='lazy' src='${esc(it)}'>" } ?: ""
        return "<button class='product' data-action='$action' data-json='$json'>$imagen<small>" +
            esc(codigo) + "</small><b>" + esc(titulo) + "</b><span>" + esc(precio) + "</span></button>"
    }

    fun render(): String {
        // preparar() runs first so that borrador() and the rows below see its state.
        preparar()
        val b = borrador()
        val filas = items(b)
        // The configuration is fetched on every render. Both the config screen and the detail
        // overlay use it.
        val cfg = Json.obj(call("basculaConfiguracion", emptyMap()))
        val cuerpo = when (pantalla) {
            "confirmarNueva" -> Ui.card(
                Ui.title("¿Eliminar la preventa actual?") +
                    Ui.note("Los tickets ya enviados a espera se conservan.") +
                    Ui.form(
                        "basculaNuevaConfirmada",
                        if (opcion("perm_motivo_cancelacion")) Ui.input("motivo", "Motivo de cancelación") else "",
                        "Eliminar preventa",
                    ) +
                    Ui.button("Volver", "basculaAbrir", emptyMap(), true),
            )
            "config" -> configurar(cfg)
            "recibo" -> {
                // The receipt keeps the sale as a JSON string. Its "pagada" flag chooses between
                // the charged-sale text and the on-hold ticket text.
                val datos = Json.obj(recibo.text("datos"))
                val vendidos = items(datos)
                Ui.card(
                    Ui.title(if (datos.bool("pagada")) "Venta cobrada" else "Ticket enviado a espera") +
                        Ui.note(recibo.text("foliounico")) +
                        Ui.note(
                            if (datos.bool("pagada")) "Pago registrado · Cambio " + d(datos.text("cambio")).money()
                            else "Escanea el QR del ticket en VentasTouch para recuperar los productos y cobrar.",
                        ) +
                        Ui.table(
                            vendidos,
                            listOf(
                                "descripcion" to "Producto", "cantidad" to "Cantidad",
                                "precio" to "Precio", "importe" to "Importe",
                            ),
                        ) +
                        Ui.title("Total " + total(vendidos).money()) +
                        Ui.button("🖨 Reimprimir mismo folio", "basculaReimprimir") +
                        Ui.button("＋ Siguiente venta", "basculaAbrir", emptyMap(), true),
                )
            }
            "impresora" -> impresora()
            "red" -> {
                val dispositivo = Json.obj(call("basculaDispositivo", emptyMap()))
                Ui.card(
                    Ui.title("Esta terminal de báscula") +
                        Ui.note(
                            dispositivo.text("nombre") + " · " + dispositivo.text("ip") +
                                "\nEmpresa " + repo.terminal.empresa + " · Bodega " + repo.terminal.bodega +
                                " · Caja " + repo.terminal.caja + "\nTerminal " + formulario() + " · Versión 1.0.7",
                        ),
                )
            }
            "venta" -> {
                // "Modelos" is offered only when models are on and a line is chosen (linea > 0).
                val botonModelos = if (get("bascula_modelos") == "1" && linea > 0) {
                    Ui.button("◀ Modelos", "basculaCatalogo", mapOf("linea" to linea, "nivel" to "modelos"), true)
                } else ""
                val botonLineas = Ui.button("⌂ Líneas", "basculaCatalogo", mapOf("nivel" to "lineas"), true)
                val fotos = if (get("usarFotos") == "1") "checked" else ""
                val usarModelos = if (get("bascula_modelos") == "1") "checked" else ""
                val buscar = esc(texto)
                val fichas = catalogo()
                val cliente = Ui.button("Cliente: " + b.text("nombre_cliente"), "basculaClientes", emptyMap(), true)
                val modo = if (get("bascula_modo_cobro") == "1") "Venta con cobro" else "Venta en espera · sin cobro"
                // This counts cart rows, not units. Two rows of 1.5 kg each show as 2 products.
                val cantidad = filas.size
                val importe = total(filas).money()
                val camara = Ui.button("▣ Cámara", "escanear", emptyMap(), true)
                val auto = if (get("bascula_auto") == "1") "checked" else ""
                val barra = if (accionesProducto in filas.indices) barraProducto(filas[accionesProducto]) else ""
                val renglones = filas.mapIndexed { i, r ->
                    val clase = if (i == accionesProducto) "selected-line" else ""
                    val json = esc(Json.stringify(mapOf("indice" to i)))
                    val marcado = if (i == accionesProducto) "checked" else ""
                    // Confirmed rows show their temporary record id. The others are marked as
                    // pending.
                    val estado = if (r.bool("confirmada")) "Guardado · Registro " + r.long("idTemp")
                    else "Pendiente de confirmar"
                    "<tr class='$clase' data-action='basculaOpcionesProducto' data-json='$json'>" +
                        "<td><input type='checkbox' aria-label='Seleccionar línea' $marcado></td>" +
                        "<td><b>" + esc(r.text("descripcion")) + "</b><small>" + esc(r.text("codigo")) +
                        " · " + estado + " · " + esc(r.text("nota")) + "</small></td>" +
                        "<td>" + esc(qty(r.text("cantidad"))) + " " + esc(r.text("kgmpza")) + "</td>" +
                        "<td>" + d(r.text("precio")).money() + "</td>" +
                        "<td>" + d(r.text("importe")).money() + "</td>" +
                        "<td>" + Ui.button("🗑", "basculaPedirBorrar", mapOf("indice" to i), true) + "</td></tr>"
                }
                "<div class='workspace'><section class='touch'><div class='touchbar'>" + botonModelos + botonLineas +
                    "<label><input type='checkbox' " + fotos +
                    " onchange=\"send('basculaFotos',{usar:this.checked})\"> Fotos</label><label><input type='checkbox' " +
                    usarModelos +
                    " onchange=\"send('basculaModelos',{usar:this.checked})\"> Usar modelos</label></div><input id='buscar' type='search' value='" +
                    buscar +
                    "' placeholder='Buscar productos mientras escribes…' oninput='buscarProductos(this.value)'><div class='products' id='fichas'>" +
                    fichas +
                    "</div></section>\n    <section class='sale'><div class='salehead'><div>" +
                    cliente + "<small>" + modo +
                    "</small></div><div class='total'><small>VENTA ACTUAL · " + cantidad +
                    " productos</small><strong>" + importe +
                    "</strong></div></div>\n    <form data-action='basculaCodigo' class='barcode'><input name='codigo' id='codigo' placeholder='Código de barras' autocomplete='off'><button type='submit'>Agregar</button>" +
                    camara + "</form>\n    <label class='automode'><input type='checkbox' " + auto +
                    " onchange=\"send('basculaAuto',{usar:this.checked})\"> Modo automático al leer códigos</label>\n    " +
                    barra +
                    "<div class='cart'><table><thead><tr><th>✓</th><th>Producto</th><th>Cantidad</th><th>Precio</th><th>Importe</th><th></th></tr></thead><tbody>" +
                    renglones.joinToString("") + "</tbody></table>" +
                    (if (filas.isEmpty()) "<div class='empty'>Selecciona un producto para comenzar<br><strong>⚖</strong><p>NorneLia Báscula</p></div>" else "") +
                    "</div>\n    <div class='salebottom'>" +
                    Ui.button("＋ Venta nueva", "basculaNueva", emptyMap(), true) +
                    Ui.button("🧾 Mis tickets", "basculaHistorial", emptyMap(), true) +
                    "<button class='print' data-action='" +
                    (if (get("bascula_modo_cobro") == "1") "basculaCobrar" else "basculaImprimir") + "' data-json='{}' " +
                    (if (filas.isEmpty()) "disabled" else "") + ">" +
                    (if (get("bascula_modo_cobro") == "1") "💵 Cobrar venta" else "🖨 Imprimir y enviar a espera") +
                    "</button></div></section></div>"
            }
            "clientes" -> {
                // The search is capped at 100 characters. A blank search becomes the pattern "%%",
                // which lists all non-banned clients up to the 40-row limit. The text can also
                // match a client id exactly.
                val buscar = texto.take(100)
                val busqueda = Ui.card(
                    Ui.form("basculaClientes", Ui.input("buscar", "Buscar cliente", buscar), "Buscar") +
                        Ui.button("Cliente frecuente", "basculaCliente", mapOf("id" to 0)),
                )
                val db = repo.db
                busqueda + db.query(
                    "SELECT id,nombre,telefono FROM clientes WHERE IFNULL(betado,0)=0 AND (nombre LIKE %s OR CAST(id AS CHAR)=%s) ORDER BY nombre LIMIT 40",
                    "%$buscar%", buscar,
                ).joinToString("") {
                    Ui.card(
                        Ui.title(it.text("nombre")) + Ui.note(it.text("telefono")) +
                            Ui.button("Seleccionar", "basculaCliente", mapOf("id" to it.long("id"))),
                    )
                }
            }
            "historial" -> Ui.card(Ui.title("Tickets impresos en esta tableta")) +
                historial().joinToString("") {
                    Ui.card(
                        Ui.title(it.text("foliounico")) + Ui.note(it.text("creado")) +
                            Ui.button("Ver / reimprimir", "basculaVerTicket", mapOf("folio" to it.text("foliounico"))),
                    )
                }
            else -> ""
        }
        // The product detail overlay takes priority over the delete confirmation. The confirmation
        // shows only while the selected index still points to an existing row.
        val overlay = if (seleccion.isNotEmpty()) {
            detalle(cfg)
        } else if (confirmarBorrado) {
            if (accionesProducto in filas.indices) opcionesProducto(filas[accionesProducto]) else ""
        } else ""
        // The license is parsed only when it is not blank. Without it, the expiry passed to the
        // page is an empty string.
        val licencia = get("license").takeIf { it.isNotBlank() }
        return BasculaUi.pagina(
            empresa.text("empresa").uppercase(),
            repo.empleado?.nombre ?: "",
            repo.terminal,
            "1.0.7",
            cuerpo,
            overlay + cobro.render(total(filas), b.text("nombre_cliente")) + editorPrecioHtml() +
                etiquetaVistaHtml() + mayoreoHtml() + permisoHtml(),
            aviso,
            Imagenes.uri(empresa.text("logo")),
            licencia?.let { Json.obj(it).text("vence") } ?: "",
        )
    }
}
