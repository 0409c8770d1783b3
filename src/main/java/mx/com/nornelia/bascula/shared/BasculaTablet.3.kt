package mx.com.nornelia.bascula.shared

/**
 * Holds the state of the scale screen between actions. get and set read and write the screen's
 * settings as strings, with "1" meaning on. call runs a named host command and returns its reply
 * as a string, which is parsed with Json.obj where needed.
 */
class BasculaTablet(private val repo: Repositorio,
                    private val get: (String) -> String,
                    private val set: (String, String) -> Unit,
                    private val call: (String, Map<String, Any?>) -> String) {
    var linea = 0; var modelo = 0; var nivel = "productos"; var pagina = 1; var texto = ""
    /**
     * accionesProducto is -1 when no cart line has its options open; otherwise it is an index into
     * the sale items.
     */
    var pantalla = "venta"; var seleccion: Map<String, Any?> = emptyMap(); var accionesProducto = -1
    var confirmarBorrado = false
    var aviso = ""; var recibo: Map<String, Any?> = emptyMap()
    /**
     * editarLista is 0 when no list is being edited; basculaEditarLista only accepts 1..5.
     */
    var manual = false; var recargarCarrito = false; var editando = -1; var editarLista = 0
    var editorPrecio = false
    private var lista = 0
    private var permiteDefinitivo = false
    private var precioManualDetalle = false
    private var ultimoAutor = 0L
    private var scope = ""
    private var empresa: Map<String, Any?> = emptyMap()
    private var configuracion = ""
    private var accionActual = ""
    private var parametrosActuales: Map<String, Any?> = emptyMap()
    private var configuracionListas = ""
    var tabDetalle = "config"; private var capturaDetalle: Map<String, Any> = emptyMap()
    private var cacheCatalogoClave = ""
    var stockVisible = false; var stockDetalle = ""; var focoDetalle = "cantidadDetalle"
    val cobro = CobroBascula(repo, get, set, call)
    val datosDetalle = BasculaDatosDetalle(repo, get)
    var etiquetaHtml = ""; private var etiquetaCodigo = ""
    private var etiquetaConfig: Map<String, Any?> = emptyMap()
    private var permisoPendiente: Pair<String, Map<String, Any?>>? = null
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>? = null
    var permisoSolicitado = 0; var permisoTitulo = ""; var errorPermiso = ""; var reglasPendientes = emptyList<Map<String, Any>>()

    /**
     * Runs one action of the scale screen: checks permissions and the state of the sale, then applies
     * the matching change. A missing authorization or an open wholesale rule choice leaves the action pending.
     */
    @Throws(Exception::class)
    fun accion(action: String, datos: Map<String, Any?>) {
        aviso = ""; recargarCarrito = false; preparar()
        // The pending-charge key is scope plus "_" plus the draft uuid, so each draft has its own
        // charge.
        val cobrar = cobro.pendiente(scope + "_" + borrador().text("uuid"))
        // While a charge for this draft waits for confirmation, every action except basculaCobrar
        // and the basculaCobro* actions reopens that charge and stops. This keeps the cart from
        // changing after the customer was asked to pay.
        if (cobrar && !action.startsWith("basculaCobro") && action != "basculaCobrar") {
            cobro.abrir(scope + "_" + borrador().text("uuid"), borrador().long("cliente"), configuracion)
            aviso = "Confirma este mismo cobro antes de modificar la venta. No vuelvas a cobrar al cliente."
            return
        }
        if (action == "basculaCancelarPermiso") {
            permisoPendiente = null; errorPermiso = ""; return
        }
        if (action == "basculaAutorizar") {
            val anterior = permisoPendiente ?: return
            // Replays the parked action with the typed key added; "+" replaces any earlier clave.
            // If the key is refused again, the catch below parks the action once more.
            accion(anterior.first, anterior.second + mapOf("clave" to datos.text("clave")))
            return
        }
        if (action == "basculaElegirMayoreo") {
            val anterior = mayoreoPendiente ?: return
            // Cleared before the replay so that another rule choice raised by the replay can park
            // the action again.
            mayoreoPendiente = null
            accion(anterior.first, anterior.second + mapOf("regla_mayoreo" to datos.long("id")))
            return
        }
        if (action == "basculaCancelarMayoreo") {
            mayoreoPendiente = null; return
        }
        accionActual = action
        parametrosActuales = datos
        // Reset for every action so a bitacora entry only names someone authorized during this
        // action. Otherwise it falls back to the logged-in employee.
        ultimoAutor = 0L
        permisoPendiente = null
        capturarDetalle(datos)
        if (action != "basculaImprimir") recuperarPublicacionPendiente()
        // Actions that change prices, lines or visible lists reload the rules first, so they check
        // the current configuration.
        if (action in setOf("basculaAgregar", "basculaLista", "basculaManual", "basculaMenos",
            "basculaEliminar", "basculaNuevaConfirmada",
            "basculaPrecioTemporal", "basculaPrecioDefinitivo", "basculaListaGuardar", "basculaGuardarVisibles",
            "basculaPermitirDefinitivo")) recargarReglas()
        // Only Autorizar and ElegirRegla are caught here; they park the action for a retry. Any
        // other exception reaches the caller. Branches that return skip the clearing after the
        // when.
        try { when (action) {
            "basculaModoCobro" -> {
                // Only an employee of nivel 1 can switch modes, and only with an empty cart.
                require(repo.empleado?.nivel == 1) { "El administrador debe configurar el modo de trabajo." }
                require(items().isEmpty()) { "Termina la venta actual antes de cambiar el modo." }
                set("bascula_modo_cobro", if (datos.bool("usar")) "1" else "0")
                return
            }
            "basculaCobrar" -> {
                require(get("bascula_modo_cobro") == "1")
                require(items().isNotEmpty()) { "Agrega productos antes de cobrar." }
                // When a charge was already pending, the draft is not synced again.
                if (!cobrar) sincronizarBorrador(borrador())
                seleccion = emptyMap(); accionesProducto = -1
                cobro.abrir(scope + "_" + borrador().text("uuid"), borrador().long("cliente"), configuracion)
                return
            }
            "basculaCobroConfirmar" -> {
                require(cobro.abierta)
                val pago = cobro.confirmar(borrador(), formulario(), configuracion)
                // The receipt is built and saved from the paid draft, a new draft is started, and
                // only then is the charge closed.
                recibo = reciboDelBorrador(pago); guardarRecibo(recibo); nuevoTrasPublicar(); cobro.terminar()
                seleccion = emptyMap(); accionesProducto = -1; pantalla = "recibo"
                aviso = "Venta cobrada · ${recibo.text("foliounico")} · Cambio ${d(pago.text("cambio")).money()}"
                if (imprimirHabilitada()) imprimirSeguro()
                return
            }
            "basculaCodigo", "basculaProducto" -> try {
                abrirProducto(datos.text("codigo"))
                // Automatic add only for non-fractional products with bascula_auto "1": one unit
                // at the catalog price, then the detail closes.
                if (!seleccion.bool("productofraccionario") && get("bascula_auto") == "1") {
                    agregar(mapOf("cantidad" to "1", "precio" to seleccion.text("precio")))
                    seleccion = emptyMap()
                }
            } catch (e: Exception) {
                // Rule exceptions are rethrown so the outer catch can park the action. Other
                // lookup errors only become a notice.
                if (e is ReglasBascula.Autorizar) throw e; if (e is ReglasBascula.ElegirRegla) throw e
                aviso = e.message ?: ""; seleccion = emptyMap()
            }
            "basculaAgregar" -> {
                agregar(datos); seleccion = emptyMap(); editando = -1; focoDetalle = "cantidadDetalle"
            }
            "basculaPrecioTemporal", "basculaPrecioDefinitivo" -> {
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                val definitivo = action == "basculaPrecioDefinitivo"; val nuevo = d(datos.text("precio_nuevo"))
                require(nuevo >= Decimal.ZERO) { "Revisa el precio" }
                require(!definitivo || permiteDefinitivo) { "El cambio definitivo no está habilitado en esta caja." }
                // The definitive and temporary changes each have their own option and
                // authorization rule.
                if (opcion(if (definitivo) "perm_clave_cambio_precios" else "perm_clave_precios_temporales"))
                    autorizarRegla(if (definitivo) 4 else 126, if (definitivo) "Cambiar precio del catálogo" else "Cambiar precio sólo en esta venta", datos.text("clave"))
                if (definitivo) {
                    // Checked after the authorization, so a missing confirmation fails even when
                    // the key was accepted.
                    require(datos.bool("confirmar")) { "Confirma el cambio al catálogo antes de guardar." }
                    datosDetalle.guardarPrecioDefinitivo(seleccion, nuevo)
                    // Reloads the product so the selection shows the stored catalog row, and
                    // empties the catalog cache key.
                    seleccion = producto(seleccion.text("codigo")); cacheCatalogoClave = ""
                } else precioManualDetalle = true
                seleccion = seleccion + mapOf("precio" to nuevo.sql()); capturaDetalle = capturaDetalle + mapOf("precio" to nuevo.sql())
                editorPrecio = false
                // A failed log write, or a missing employee, is swallowed and the price change
                // stands.
                runCatching { repo.bitacora(if (definitivo) "Cambio de precio definitivo" else "Cambio de precio temporal", seleccion.text("codigo") + " · ${nuevo.sql()}", ultimoAutor.takeIf { it > 0L } ?: repo.empleado!!.id) }
                aviso = "Precio actualizado"
            }
            "basculaCerrarEditorPrecio" -> { editorPrecio = false; editarLista = 0 }
            "basculaListaGuardar" -> {
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                ReglasBascula.permisoEditarLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Configurar precios de las listas", datos.text("clave")) }
                datosDetalle.guardarLista(seleccion, datos.int("lista"), d(datos.text("porcentaje")))
                seleccion = producto(seleccion.text("codigo"))
                // Reprices with the list chosen for this sale, which may differ from the list just
                // edited.
                val precio = precioLista(lista)
                seleccion = seleccion + mapOf("precio" to precio.sql())
                capturaDetalle = capturaDetalle + mapOf("precio" to precio.sql())
                editarLista = 0; cacheCatalogoClave = ""
                runCatching { repo.bitacora("Configurar lista de precios", seleccion.text("codigo") + " · Lista ${datos.int("lista")} · ${datos.text("porcentaje")}%", ultimoAutor.takeIf { it > 0L } ?: repo.empleado!!.id) }
            }
            "basculaGuardarVisibles" -> {
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                ReglasBascula.permisoEditarLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Configurar listas visibles", datos.text("clave")) }
                // Only lists 1..5 can be switched on or off; list 0 is never in the set.
                datosDetalle.guardarVisibilidad(configuracionListas, (1..5).filter { datos.bool("lista$it") }.toSet())
                recargarReglas(); aviso = "Listas visibles actualizadas"
            }
            "basculaLista" -> {
                val indice = datos.int("lista"); require(indice in 0..5)
                val precio = precioLista(indice)
                // Selecting the list already in use at the same price asks no authorization and
                // changes nothing.
                if (lista != indice || d(seleccion.text("precio")) != precio) {
                    ReglasBascula.permisoLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Seleccionar una lista de precios en esta venta", datos.text("clave")) }
                    lista = indice
                    // List n reads its percentage from "precio" + (n+1). For example, list 2 reads
                    // precio3. List 0 always records "0".
                    seleccion = seleccion + mapOf("precio" to precio.sql(), "lista" to indice, "porcentaje_actual" to if(indice==0)"0" else seleccion.text("precio${indice + 1}"))
                    capturaDetalle = capturaDetalle + mapOf("precio" to precio.sql())
                    precioManualDetalle = false
                }
            }
            "basculaMas", "basculaMenos" -> {
                val indice = datos.int("indice", -1); val actual = borrador()
                require(indice >= 0 && indice < items(actual).size) { "Selecciona una línea de la venta actual." }
                require(!actual.bool("enviando")) {
                    "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio; no se generará otro."
                }
                val linea = items(actual).toMutableList(); val item = linea[indice]
                // Runs before the authorization, so a reduction it refuses never asks for a key.
                if (action == "basculaMenos") impedirReducirConListaAuto()
                if (action == "basculaMenos" && opcion("perm_eliminar_disminuir_productos_carrito"))
                    autorizarRegla(51, "Disminuir o eliminar productos del carrito", datos.text("clave"))
                // A quantity below one unit also drops to zero or less. For example, 0.350 - 1 =
                // -0.650, which opens the delete confirmation instead of removing the line.
                val cantidad = d(item.text("cantidad")) + d(if (action == "basculaMas") "1" else "-1")
                val eliminar = cantidad <= Decimal.ZERO
                if (eliminar) accionesProducto = indice
                else {
                    // The amount is recalculated from the line price. For example, 3 × 12.50 =
                    // 37.50.
                    linea[indice] = item + mapOf("cantidad" to cantidad.sql(), "importe" to (cantidad * d(item.text("precio"))).sql())
                    // After the change, wholesale rules are recalculated for this product code,
                    // then the automatic list is applied to the result.
                    val filas = aplicarListaAutomatica(recalcularMayoreo(
                        linea, item.text("codigo"), datos))
                    val actualizado = actual + mapOf("items" to filas)
                    guardar(actualizado); sincronizarBorrador(actualizado); accionesProducto = indice
                }
                confirmarBorrado = eliminar
            }
            "basculaPedirBorrar" -> {
                accionesProducto = datos.int("indice", -1)
                require(accionesProducto in items().indices) { "Selecciona una línea de la venta actual." }
                confirmarBorrado = true
            }
            "basculaCerrarOpciones" -> { accionesProducto = -1; confirmarBorrado = false }
            "basculaEliminar" -> {
                impedirReducirConListaAuto()
                if (opcion("perm_motivo_cancelacion")) require(datos.text("motivo").isNotBlank()) { "Captura el motivo de cancelación" }
                if (opcion("perm_eliminar_disminuir_productos_carrito")) autorizarRegla(51, "Disminuir o eliminar productos del carrito", datos.text("clave"))
                accionesProducto = -1; confirmarBorrado = false
                val actual = borrador(); require(!actual.bool("enviando")) { "El ticket ya está en proceso de guardado." }
                // With an index out of range nothing is removed and the code stays empty.
                val codigoBorrado = items(actual).getOrNull(datos.int("indice"))?.let { it.text("codigo") }.orEmpty()
                val pend = actual + mapOf("items" to recalcularMayoreo(items(actual).filterIndexed { i, _ -> i != datos.int("indice") }, codigoBorrado, datos))
                guardar(pend); sincronizarBorrador(pend)
            }
            "basculaNueva" -> {
                require(!borrador().bool("enviando")) { "Recupera primero el ticket que se está guardando." }
                pantalla = "confirmarNueva"
            }
            "basculaNuevaConfirmada" -> {
                if (opcion("perm_motivo_cancelacion")) require(datos.text("motivo").isNotBlank()) { "Captura el motivo de cancelación" }
                if (opcion("perm_eliminar_venta_carrito") || opcion("perm_eliminar_disminuir_productos_carrito")) autorizarRegla(52, "Eliminar toda la preventa", datos.text("clave"))
                accionesProducto = -1
                // The old uuid is synced with no items before a new draft with a fresh uuid and
                // the default customer replaces it.
                sincronizarBorrador(borrador() + mapOf("items" to emptyList<Map<String, Any?>>())); guardar(mapOf("uuid" to uuid(), "items" to emptyList<Map<String, Any?>>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")); pantalla = "venta"; recibo = emptyMap()
            }
            "basculaImprimir" -> {
                recibo = publicar(); accionesProducto = -1; seleccion = emptyMap(); editando = -1; confirmarBorrado = false
                if (imprimirHabilitada()) { pantalla = "recibo"; imprimirSeguro() }
                else { pantalla = "venta"; aviso = "Venta enviada a espera · Folio ${recibo.text("foliounico")}. Impresión deshabilitada. Lista para la siguiente venta." }
            }
            "basculaReimprimir" -> { require(recibo.isNotEmpty()) { "Selecciona el ticket guardado que deseas reimprimir." }; imprimirSeguro() }
            "basculaCliente" -> {
                val actual = borrador(); require(!actual.bool("enviando")) {
                    "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio; no se generará otro."
                }
                // The customer can only change on an empty sale, because the customer decides the
                // price list.
                require(items(actual).isEmpty()) {
                    "Selecciona al cliente antes de agregar productos, para aplicar su lista de precios."
                }
                val id = datos.long("id")
                // single() fails the action when the id does not exist or the customer is marked
                // betado.
                val cliente = if (id > 0) repo.db.query("SELECT id,nombre FROM clientes WHERE id=%s AND IFNULL(betado,0)=0", id).single() else mapOf("id" to 0, "nombre" to "Cliente frecuente")
                guardar(actual + mapOf("cliente" to cliente.long("id"), "nombre_cliente" to cliente.text("nombre"))); pantalla = "venta"
            }
            "basculaAbrir" -> pantalla = "venta"; "basculaConfig" -> pantalla = "config"
            "basculaImpresora" -> pantalla = "impresora"; "basculaHistorial" -> pantalla = "historial"
            "basculaVerTicket" -> { recibo = historial().first { it.text("foliounico") == datos.text("folio") }; pantalla = "recibo" }
            "basculaActualizar" -> {
                recargarReglas(); cacheCatalogoClave = ""
                recuperarPublicacionPendiente(); val actual = borrador()
                if (!actual.bool("enviando")) sincronizarBorrador(actual)
                aviso = "Venta actualizada desde ventastemp."
            }
            "basculaClientes" -> { pantalla = "clientes"; texto = datos.text("buscar") }
            "basculaRed" -> pantalla = "red"
            "basculaModelos" -> {
                set("bascula_modelos", if (datos.bool("usar")) "1" else "0")
                nivel = "lineas"; linea = 0; modelo = 0; texto = ""
            }
            "basculaFotos" -> set("usarFotos", if (datos.bool("usar")) "1" else "0")
            "basculaAuto" -> set("bascula_auto", if (datos.bool("usar")) "1" else "0")
            "basculaImpresoraGuardar" -> {
                require(datos.text("modo") in listOf("SISTEMA", "RED", "USB", "BLUETOOTH"))
                if (datos.text("modo") == "BLUETOOTH") call("basculaPermisoBluetooth", emptyMap())
                set("bascula_impresora", Json.stringify(datos)); pantalla = "venta"
            }
            "basculaManual" -> {
                // Authorization is asked when perm_desactivar_bascula_peso_manual is off.
                if (!opcion("perm_desactivar_bascula_peso_manual")) autorizarRegla(46, "Autorizar captura manual del peso", datos.text("clave"))
                manual = true
            }
            "basculaAutomatico" -> { manual = false; call("basculaNuevaLectura", emptyMap()) }
            "basculaPermitirDefinitivo" -> {
                autorizarRegla(4, "Habilitar cambio definitivo de precios", datos.text("clave"))
                val terminal = repo.terminal
                repo.db.execute("UPDATE generalescaja SET permisocambiopreciodefinitivo=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s", if(datos.bool("usar"))1 else 0, terminal.empresa, terminal.bodega, terminal.caja)
                recargarReglas()
            }
            "basculaConfigGuardar" -> {
                // Defaults to 9600 baud; values outside 300..115200 are refused before the scale
                // is configured.
                val baudios = datos.int("baudios", 9600); require(baudios in 300..115200)
                call("basculaConfigurar", datos); pantalla = "venta"
            }
            "basculaAbrirPrecio" -> require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }.let { editorPrecio = true }
            "basculaCerrarDetalle" -> { seleccion = emptyMap(); editando = -1 }
            "basculaOpcionesProducto" -> {
                accionesProducto = datos.int("indice", -1)
                require(accionesProducto in items().indices) { "Selecciona una línea de la venta actual." }
                confirmarBorrado = false
            }
            "basculaEditar" -> {
                val indice = datos.int("indice", -1); require(indice >= 0 && indice < items().size) { "Selecciona una línea de la venta actual." }
                focoDetalle = datos.text("campo").ifBlank { "cantidadDetalle" }; abrirProducto(items()[indice].text("codigo"), indice)
            }
            "basculaEditarLista" -> { require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }.let { editarLista = datos.int("lista"); require(editarLista in 1..5) } }
            "basculaDetalleTab" -> {
                tabDetalle = datos.text("tab"); require(tabDetalle in setOf("precios", "nota", "config", "etiqueta"))
                if (tabDetalle == "etiqueta") cargarConfigEtiqueta()
            }
            "basculaEtiquetaProducto" -> {
                cargarConfigEtiqueta()
                val conf = Json.obj(call("basculaConfiguracion", emptyMap()))
                // The weight comes from the scale only for fractional products with an active
                // scale outside manual mode. Otherwise it comes from the typed quantity, then the
                // selection quantity, then "0", which the next check rejects.
                val peso = if (seleccion.bool("productofraccionario") && conf.bool("activa") && !manual) {
                    val estado = Json.obj(call("basculaEstado", emptyMap()))
                    require(estado.bool("ok")) { "Espera un peso válido de la báscula" }; estado.text("peso")
                } else datos.text("cantidad").ifBlank { seleccion.text("cantidad").ifBlank { "0" } }
                val cantidad = d(peso); require(cantidad > Decimal.ZERO) { "Captura un peso mayor que cero para la etiqueta" }
                val precioCapturado = datos.text("precio").ifBlank { seleccion.text("precio") }
                val precio = d(precioCapturado)
                // Authorization is only involved when the label price differs from the selected
                // price.
                if (precio != d(seleccion.text("precio"))) {
                    require(opcion("perm_cambiar_precios", true)) { "No se permite cambiar precios en esta caja" }
                    if (opcion("perm_clave_precios_temporales"))
                        autorizarRegla(126, "Cambiar precio de la etiqueta", datos.text("clave"))
                }
                etiquetaCodigo = EtiquetaBasculaKotlin.codigo(etiquetaConfig.text("formato"), seleccion.text("codigo"), cantidad, precio, etiquetaConfig.int("unidad"))
                val barras = Json.obj(call("barcode", mapOf("text" to etiquetaCodigo))).text("data")
                require(barras.isNotBlank()) { "No se pudo generar el código de barras" }
                etiquetaHtml = EtiquetaBasculaKotlin.html(seleccion, empresa, cantidad, precio, etiquetaCodigo, barras, etiquetaConfig, datos)
            }
            "basculaEtiquetaImprimir" -> {
                require(etiquetaHtml.isNotBlank())
                val estado = Json.obj(call("basculaImprimir", mapOf("etiqueta" to true, "folio" to etiquetaCodigo, "html" to etiquetaHtml, "anchoEtiqueta" to etiquetaConfig.int("ancho", 50), "altoEtiqueta" to etiquetaConfig.int("alto", 30), "config" to mapOf("modo" to "SISTEMA"))))
                aviso = estado.text("mensaje").ifBlank { "Etiqueta preparada para imprimir" }
            }
            "basculaEtiquetaCerrar" -> etiquetaHtml = ""
            "basculaCatalogo" -> {
                linea = datos.int("linea"); modelo = datos.int("modelo")
                nivel = datos.text("nivel").ifBlank { "productos" }; pagina = datos.int("pagina", 1)
                texto = datos.text("buscar"); pantalla = "venta"; accionesProducto = -1
                // Falls back to products when models are off or the line has none.
                if (nivel == "modelos" && (get("bascula_modelos") != "1" || repo.modelos(linea, false).isEmpty())) nivel = "productos"
            }
            "basculaBuscar" -> { texto = datos.text("buscar"); pagina = 1; nivel = "productos" }
            "basculaStock" -> {
                val usar = datos.bool("usar")
                if (usar && !opcion("perm_mostrar_existencias")) autorizarRegla(2, "Consultar existencias del producto", datos.text("clave"))
                val terminal = repo.terminal
                val anterior = datosDetalle.caja().text("configventas2")
                val config = ReglasBascula.config(anterior).toMutableMap()
                config["detalle_mostrar_stock"] = if (usar) "1" else "0"
                // Stored as key=value pairs joined by "|".
                val nueva = config.entries.joinToString("|") { "${it.key}=${it.value}" }
                // Only writes while configventas2 still holds the value read above.
                repo.db.execute("UPDATE generalescaja SET configventas2=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s AND BINARY IFNULL(configventas2,'')=BINARY %s",
                    nueva, terminal.empresa, terminal.bodega, terminal.caja, anterior)
                // A write by another terminal makes the guarded UPDATE match no row. This re-read
                // then fails instead of keeping a stale setting.
                require(datosDetalle.caja().text("configventas2") == nueva) { "Cambió la configuración. Actualiza antes de repetir." }
                // The local copy changes only after the stored value is confirmed.
                configuracion = nueva
                // A stock lookup failure, including any Throwable, is shown as text and does not
                // undo the setting.
                stockVisible = usar; stockDetalle = if (usar) try { BasculaStock(repo).consultar(seleccion.text("codigo")) } catch (e: Throwable) { "Existencias no disponibles: ${e.message.orEmpty()}" } else ""
                aviso = if (usar) "Stock activado" else "Vista ligera activada"
            }
            else -> {
                // Unknown actions fail. The basculaCobro* actions go to the charge with the
                // current cart total and return before the pending authorization is cleared.
                if (!action.startsWith("basculaCobro")) error("Acción de báscula no disponible")
                cobro.accion(action, datos, total(items()))
                return
            }
        }
            permisoPendiente = null; errorPermiso = ""
        } catch (a: ReglasBascula.Autorizar) {
            // The action is parked with its own data, so basculaAutorizar replays it with the same
            // inputs.
            permisoSolicitado = a.permiso; permisoTitulo = a.titulo; permisoPendiente = action to datos
        } catch (r: ReglasBascula.ElegirRegla) {
            reglasPendientes = r.reglas; mayoreoPendiente = action to datos
        }
    }

}
