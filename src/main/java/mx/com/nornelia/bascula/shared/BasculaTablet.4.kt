package mx.com.nornelia.bascula.shared

class BasculaTablet(
    private val call: (String, Map<String, Any?>) -> String,
    private val datosDetalle: BasculaDatosDetalle
) {
    private val ui = Ui
    private val categoriaTodas = "Todas"
    private var categoriaActiva = categoriaTodas
    private var categoriasAbiertas = false
    private var lista = 0
    private var manual = false
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>? = null
    private var permisoPendiente: Pair<String, Map<String, Any?>>? = null
    private var precioManualDetalle = false
    private var recargarCarrito = false
    private var cobrarAlRecibir = false

    private var configuracion = ""
    private var seleccion = emptyMap<String, Any?>()
    private var editando = -1
    private var focoDetalle = ""
    private var aviso = ""
    private var permisoTitulo = ""
    private var errorPermiso = ""
    private var reglasPendientes: List<Map<String, Any?>> = emptyList()

    private fun agregar(p: Map<String, Any?>) {
        require(seleccion.isNotEmpty())
        val b = borrador()
        require(!bool(b, "enviando")) {
            "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio."
        }
        // When an existing row is being edited and focus is not on its quantity field, the row
        // keeps its current quantity and the scale is not read.
        val actual = editando in items(b).indices && focoDetalle != "cantidadDetalle"
        val cfgRaw = call("basculaConfiguracion", emptyMap())
        val cfg = Json.obj(cfgRaw)
        // The scale is only read for fractional products with an active scale, outside manual mode
        // and when no existing row is being edited.
        val pidiendoPeso = bool(seleccion, "productofraccionario") && bool(cfg, "activa") &&
            !manual && !actual
        val cantidadTexto = when {
            pidiendoPeso -> {
                val estadoRaw = call("basculaEstado", emptyMap())
                val estado = Json.obj(estadoRaw)
                // Rejects the add when the scale does not report a valid reading.
                require(bool(estado, "ok")) { "Espera una lectura nueva de la báscula." }
                text(estado, "peso")
            }

            actual -> text(items(b)[editando], "cantidad")
            else -> text(p, "cantidad").ifBlank { "0" }
        }
        var cantidad = d(cantidadTexto)
        require(cantidad >= Decimal.ZERO) { "La cantidad no puede ser negativa." }
        if (!bool(seleccion, "productofraccionario")) {
            // Adds half of 100_000 to the units before the integer division, so whole-unit
            // products round half up. For example, 249_999 units becomes 2 and 250_000 becomes 3.
            cantidad = d(((cantidad.units + 50_000) / 100_000).toString())
        }
        // A zero quantity only clears the selection and refreshes the cart; nothing is saved.
        if (cantidad == Decimal.ZERO) {
            seleccion = emptyMap()
            editando = -1
            recargarCarrito = true
            return
        }
        val precioTexto = text(p, "precio").ifBlank { text(seleccion, "precio") }
        val precio = d(precioTexto)
        require(precio >= Decimal.ZERO)
        // A price differing from the selected product's price counts as a price change and needs
        // the price permissions.
        val cambioPrecio = precio != d(text(seleccion, "precio"))
        if (cambioPrecio) {
            require(opcion("perm_cambiar_precios", true)) {
                "El cambio de precios no está habilitado en esta caja."
            }
            if (opcion("perm_clave_precios_temporales")) {
                autorizarRegla(126, "Cambiar precio sólo en esta venta", text(p, "clave"))
            }
        }
        // Lowering the quantity of the edited row goes through the automatic-list check and
        // possibly authorization.
        if (editando in items(b).indices &&
            cantidad < d(text(items(b)[editando], "cantidad"))
        ) {
            impedirReducirConListaAuto()
            if (opcion("perm_eliminar_disminuir_productos_carrito")) {
                autorizarRegla(51, "Disminuir cantidad de una partida", text(p, "clave"))
            }
        }
        if (text(seleccion, "token").isBlank()) {
            // The token is fixed before building the row so that adding the same selection again
            // replaces its row instead of appending one.
            seleccion = seleccion + ("token" to uuid())
        }

        val fila = seleccion + mapOf(
            "cantidad" to cantidad.sql(),
            "precio" to precio.sql(),
            "importe" to (cantidad * precio).sql(),
            "nota" to text(p, "nota").take(250),
            "lista" to lista,
            "precio_manual" to (precioManualDetalle || cambioPrecio),
            "precio_sin_mayoreo" to if (!cambioPrecio && !precioManualDetalle) {
                // Keeps the first pre-wholesale price unless the price was set by hand, so
                // wholesale can later be undone.
                text(seleccion, "precio_sin_mayoreo").ifBlank { precio.sql() }
            } else {
                precio.sql()
            },
            "descripcion_original" to text(seleccion, "descripcion_original").ifBlank {
                text(seleccion, "descripcion")
            },
            "token" to text(seleccion, "token").ifBlank(::uuid)
        )
        val filas = items(b).toMutableList()
        val index = if (editando in filas.indices) {
            editando
        } else {
            filas.indexOfFirst { text(it, "token") == text(fila, "token") }
        }
        if (index >= 0) {
            filas[index] = fila
        } else {
            // The 300-row limit applies only to new rows; replacing an existing row is always
            // allowed.
            require(filas.size < 300) { "Imprime este ticket antes de agregar más productos." }
            filas += fila
        }
        // Wholesale runs before the automatic list, so list prices override wholesale prices.
        val recalculadas = recalcularMayoreo(
            filas,
            text(fila, "codigo"),
            p
        )
        val listaAplicada = aplicarListaAutomatica(recalculadas)
        val final = b + ("items" to listaAplicada)
        guardar(final)
        sincronizarBorrador(final)
        recargarCarrito = true
        aviso = "Producto agregado"
    }

    @Suppress("UNCHECKED_CAST")
    private fun recalcularMayoreo(
        filas: List<Map<String, Any?>>,
        codigo: String,
        p: Map<String, Any?>
    ): List<Map<String, Any?>> {
        if (codigo.isBlank() || opcion("metodo_venta_simple")) return filas
        // Rows with a manual price are excluded from the wholesale total and are never repriced.
        val grupo = filas.filter {
            text(it, "codigo") == codigo && !bool(it, "precio_manual")
        }
        if (grupo.isEmpty()) return filas

        val producto = producto(codigo)
        val total = grupo.fold(Decimal.ZERO) { acc, fila ->
            acc + d(text(fila, "cantidad"))
        }
        val promocion = ReglasBascula.calcular(
            producto,
            total,
            datosDetalle.reglas(producto, total),
            long(p, "regla_mayoreo")
        )
        // Wholesale quantity is handed out across the matching rows in cart order, so earlier rows
        // get the promotion price first. For example, with 5 promoted units and rows of 3 and 4,
        // the first row stays whole and the second splits into 2 promoted and 2 at precio_base.
        var pendienteMayoreo = promocion?.cantidad ?: Decimal.ZERO

        return filas.flatMap { fila ->
            if (text(fila, "codigo") != codigo || bool(fila, "precio_manual")) {
                listOf(fila)
            } else {
                val cantidad = d(text(fila, "cantidad"))
                val precioBase = d(text(producto, "precio_base"))
                val precioNormal = d(
                    text(fila, "precio_sin_mayoreo").ifBlank {
                        precioLista(int(fila, "lista"), producto).sql()
                    }
                )
                // Without a promotion, rows go back to their normal price and description.
                if (promocion == null) {
                    listOf(partida(fila, precioNormal, null, producto, cantidad, precioNormal, false))
                } else {
                    val aplicar = cantidad.coerceAtMost(pendienteMayoreo)
                    pendienteMayoreo -= aplicar
                    val sobrante = cantidad - aplicar
                    buildList {
                        if (aplicar > Decimal.ZERO) {
                            add(
                                partida(
                                    fila,
                                    precioNormal,
                                    promocion,
                                    producto,
                                    aplicar,
                                    promocion.precio,
                                    true
                                )
                            )
                        }
                        // The leftover of a split row is priced at precio_base, not at the row's
                        // normal price.
                        if (sobrante > Decimal.ZERO) {
                            add(
                                partida(
                                    fila,
                                    precioNormal,
                                    promocion,
                                    producto,
                                    sobrante,
                                    precioBase,
                                    false,
                                    sufijo = aplicar > Decimal.ZERO
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    private fun partida(
        original: Map<String, Any?>,
        precioNormal: Decimal,
        promocion: ReglasBascula.Promocion?,
        producto: Map<String, Any?>,
        cantidad: Decimal,
        precio: Decimal,
        mayoreo: Boolean,
        sufijo: Boolean = false
    ): Map<String, Any?> {
        val tokenBase = text(original, "token")
        // El sobrante de una partida dividida necesita su propio token.
        val token = if (sufijo) {
            // The leftover token is a hash of the base token, so each recalculation gives the same
            // token and the split row is matched again instead of duplicated.
            text(Json.obj(call("sha256Texto", mapOf("text" to "$tokenBase|sobrante"))), "hash")
        } else {
            tokenBase
        }
        return original + mapOf(
            "cantidad" to cantidad.sql(),
            "precio" to precio.sql(),
            "precio_operacion" to precio.sql(),
            "movpcte" to "0",
            "importe" to (cantidad * precio).sql(),
            "precio_sin_mayoreo" to precioNormal.sql(),
            "descripcion" to if (mayoreo) {
                promocion!!.descripcion
            } else {
                text(original, "descripcion_original").ifBlank {
                    text(producto, "descripcion")
                }
            },
            "mayoreo" to mayoreo,
            "regla_mayoreo" to if (mayoreo) long(promocion!!.regla, "id") else 0L,
            "token" to token
        )
    }

    private fun aplicarListaAutomatica(
        filas: List<Map<String, Any?>>
    ): List<Map<String, Any?>> {
        // Returns the rows unchanged when bloqueoMayoreoAutomatico() is false.
        if (!bloqueoMayoreoAutomatico()) return filas
        val config = ReglasBascula.config(configuracion)
        val minimo = d(config["mayoreo_auto_cantidad"] ?: "")
        val lista = config["mayoreo_auto_lista"]!!.toInt()
        // The total adds up the quantities of all rows, whatever their product code.
        val total = filas.fold(Decimal.ZERO) { acc, fila ->
            acc + d(text(fila, "cantidad"))
        }
        // Once any row carries mayoreo_lista_auto, the list is reapplied to every row even if the
        // total later falls below the minimum.
        val automatica = filas.any { bool(it, "mayoreo_lista_auto") }
        if (!automatica) {
            // Without an automatic list already in place, it starts only when the total reaches
            // the minimum and no row has a discount.
            if (total < minimo) return filas
            // Si alguna partida ya tiene movpcte distinto de cero, no se cambia la lista.
            if (filas.any { d(text(it, "movpcte")) != Decimal.ZERO }) {
                return filas
            }
        }
        return filas.map { fila ->
            val base = d(text(fila, "precio_base"))
            val precio = ReglasBascula.redondear2(precioLista(lista, fila))
            // The discount is the percentage of the list price relative to base. For example, base
            // 100 and price 90 give -10.
            val descuento = if (base > Decimal.ZERO) {
                ((precio - base) / base) * d("100")
            } else {
                Decimal.ZERO
            }
            fila + mapOf(
                "precio" to precio.sql(),
                "precio_operacion" to base.sql(),
                "movpcte" to descuento.sql(),
                "importe" to (d(text(fila, "cantidad")) * precio).sql(),
                "lista" to lista,
                "mayoreo_lista_auto" to true,
                "descripcion" to text(fila, "descripcion_original").ifBlank {
                    text(fila, "descripcion")
                }
            )
        }
    }

    private fun permisoHtml() = if (permisoPendiente == null) "" else
        "<div class='modal permiso-modal'><section class='detail authdialog'>" +
            "<header class='detailtitle'><h2>🔐 Autorización</h2>${ui.button("✕", "basculaCancelarPermiso", null, true)}</header>" +
            "<div class='editor-content'>${ui.title(permisoTitulo)}${ui.note("Ingresa una clave administrativa, una clave con este permiso o la clave maestra.")}${ui.note(errorPermiso)}${ui.form("basculaAutorizar", ui.input("clave", "Clave de autorización", "", "password"), "Autorizar y continuar")}</div>" +
            "</section></div>"

    private fun mayoreoHtml() = if (mayoreoPendiente == null) "" else
        "<div class='modal'><section class='detail authdialog'>" +
            "<header class='detailtitle'><h2>Elegir mayoreo / volumen</h2>${ui.button("✕", "basculaCancelarMayoreo", null, true)}</header>" +
            "<div class='editor-content'>${
                reglasPendientes.joinToString("") { regla ->
                    ui.card(
                        ui.title(text(regla, "descripcion")) +
                            ui.note("Desde ${text(regla, "unidades")} · ${text(regla, "descripcionunid")}") +
                            ui.button(
                                "Aplicar este precio",
                                "basculaElegirMayoreo",
                                mapOf("id" to long(regla, "id"))
                            )
                    )
                }
            }${ui.button(
                "Conservar precio normal",
                "basculaElegirMayoreo",
                mapOf("id" to -1),
                true
            )}</div></section></div>"

}
