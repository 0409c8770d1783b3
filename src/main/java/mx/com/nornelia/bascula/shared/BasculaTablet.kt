/*
 * Runs a touch sales screen for a weighing scale. accion takes an action name and its form values,
 * changes private screen state and a JSON sale draft stored through get and set, and render,
 * fragmentoDetalle and buscarFragmento rebuild HTML from that state. accion, render and
 * buscarFragmento first call preparar, which resets the state whenever the profile, terminal or
 * employee changes. sincronizarBorrador mirrors each cart line into ventastemp, keyed by the
 * draft's mark plus a line token, and publicar puts those rows on hold under one folio; an
 * "enviando" flag lets an interrupted send be recovered. Authorization prompts and wholesale-rule
 * choices arrive as ReglasBascula exceptions, which accion catches and keeps so the action can be
 * run again.
 */
package mx.com.nornelia.bascula.shared

/**
 * Holds the state of the scale screen between actions. get and set read and write the screen's
 * settings as strings, with "1" meaning on. call runs a named host command and returns its reply
 * as a string, which is parsed with Json.obj where needed.
 *
 * Screen state for the scale tablet. Every action handler changes these fields, and render()
 * rebuilds the whole page from them. A setting read through get counts as on only when it equals
 * "1".
 */
class BasculaTablet(
    private val repo: Repositorio,
    private val call: (String, Map<String, Any?>) -> String,
    private val get: (String) -> String,
    private val set: (String, String) -> Unit,
    private val perfil: () -> String,
) {
    /**
     * When this is true and a cart line index is set, render shows the delete-confirmation dialog
     * as its overlay. An open product detail takes precedence over it.
     */
    private var confirmarBorrado = false
    /**
     * Price list 1..5 whose percentage is being edited in the price editor dialog. 0 means that
     * editor is closed; volver and basculaCerrarEditorPrecio reset it to 0.
     */
    private var editarLista = 0
    /**
     * True while the price change dialog is open. editorPrecioHtml renders it, and volver closes
     * it before the list editor and the layers below.
     */
    private var editorPrecio = false
    /**
     * Catalog line code used by catalogo and by the models button. 0 means no line is chosen.
     */
    private var linea = 0
    /**
     * Price list index 0..5 chosen for the open product, where 0 is the base price. agregar copies
     * it into the cart line, and detalle marks that card as chosen.
     */
    private var lista = 0
    /**
     * When true, agregar and detalle take the quantity from the keypad instead of the scale, even
     * for a fractional product with an active scale.
     */
    private var manual = false
    /**
     * Action name and parameters held back while the user picks a wholesale rule.
     * basculaElegirMayoreo runs them again with regla_mayoreo added.
     */
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>? = null
    /**
     * Catalog model code inside the current line. It is 0 when no model is chosen, and it is reset
     * to 0 when the catalog falls back to products.
     */
    private var modelo = 0
    /**
     * Action name and parameters waiting for an authorization key. basculaAutorizar runs them
     * again with the typed clave. While it is not null, permisoHtml shows the prompt and detalle
     * turns off the stable-weight flag.
     */
    private var permisoPendiente: Pair<String, Map<String, Any?>>? = null
    private var permisoSolicitado = 0
    /**
     * Mirrors permisocambiopreciodefinitivo of the register row. It gates both the definitive
     * price form and the basculaPrecioDefinitivo action.
     */
    private var permiteDefinitivo = false
    /**
     * Set once a temporary price has been applied to the open product. agregar then stores the
     * line as precio_manual, and recalcularMayoreo leaves such lines untouched.
     */
    private var precioManualDetalle = false
    /**
     * Set when the cart changed during the action. fragmentoDetalle reports it as "recargar".
     */
    private var recargarCarrito = false
    /**
     * Whether the detail dialog shows stock text. stockDetalle holds that text, or the error
     * message when the lookup failed.
     */
    private var stockVisible = false
    /**
     * Employee id returned by repo.autorizar for the current action, reset to 0 at the start of
     * each action. The bitacora calls record this id instead of the session employee when it is
     * above 0.
     */
    private var ultimoAutor = 0L
    /**
     * Key of the last rendered catalog. catalogo returns cacheCatalogoHtml when the new key
     * matches, so emptying this key forces a rebuild after a price or rule change.
     */
    private var cacheCatalogoClave = ""
    private var cacheCatalogoHtml = ""
    /**
     * Image URI per product code. It is filled only while catalogoSinCache builds product tiles
     * and is cleared by preparar, so detalle shows no photo for a code not yet shown as a tile.
     */
    private val fotosDetalle = mutableMapOf<String, String>()
    /**
     * Identity of profile, terminal and employee, built in preparar. It also suffixes the storage
     * keys of the draft and of the ticket history, so each combination keeps its own sale.
     */
    private var scope = ""
    /**
     * Holds "id" and "dispositivo" for this device. formulario() returns the id, which scopes
     * every ventastemp query and write.
     */
    private var registro: Map<String, Any?> = emptyMap()
    private var empresa: Map<String, Any?> = emptyMap()
    /**
     * Raw configventas2 text of the register. ReglasBascula.config parses it again on every opcion
     * call.
     */
    private var configuracion = ""
    /**
     * Catalog level: "lineas", "modelos" or "productos". catalogoSinCache shows lines or models
     * only while the search text is blank.
     */
    private var nivel = "lineas"
    private var texto = ""
    private var pagina = 1
    /**
     * Product row open in the detail dialog, built by producto and, when editing, overlaid with
     * the cart line. An empty map means the dialog is closed.
     */
    private var seleccion: Map<String, Any?> = emptyMap()
    /**
     * Cart index being edited, or -1 when the detail dialog adds a new line. agregar checks it
     * against the current rows before using it.
     */
    private var editando = -1
    /**
     * accionesProducto is -1 when no cart line has its options open; otherwise it is an index into
     * the sale items.
     * Index of the selected cart row, or -1 for none. It is checked against the current rows
     * before use because the cart can shrink.
     */
    private var accionesProducto = -1
    /**
     * Id of the detail field to focus. While a line is being edited, any value other than
     * cantidadDetalle makes agregar and detalle keep the line's stored quantity instead of reading
     * a new one.
     */
    private var focoDetalle = "cantidadDetalle"
    /**
     * Main screen chosen in render: venta, confirmarNueva, config, recibo, impresora, red,
     * clientes or historial. Any other value renders an empty body.
     */
    private var pantalla = "venta"
    /**
     * Message shown on the page. accion clears it first, so it only reports the latest action.
     */
    private var aviso = ""
    /**
     * Last published or viewed ticket, shaped by reciboDelBorrador with the whole draft as JSON
     * under "datos". imprimir and the recibo screen read the sale from it.
     */
    private var recibo: Map<String, Any?> = emptyMap()
    /**
     * Payment flow that shares the same host callbacks. While it has a pending charge for the
     * current draft, accion runs only payment actions.
     */
    private val cobro = CobroBascula(repo, call, get, set)
    private val datosDetalle = BasculaDatosDetalle(repo)
    /**
     * Configured price list names by number. The map is empty when the lookup in preparar fails,
     * and listaNombre then falls back to "Lista n".
     */
    private var nombresListas: Map<Int, String> = emptyMap()
    /**
     * Price lists 1..5 shown in the detail dialog, recomputed from configlistasprecios by
     * recargarReglas.
     */
    private var visiblesListas: Set<Int> = setOf(1)
    /**
     * Raw configlistasprecios text, passed back to guardarVisibilidad when the visible lists are
     * saved.
     */
    private var configuracionListas = ""
    /**
     * Values typed for cantidad, precio and nota while the detail dialog stays open, so they
     * survive tab switches and list changes. abrirProducto clears them.
     */
    private var capturaDetalle: Map<String, Any?> = emptyMap()
    private var stockDetalle = ""
    /**
     * Active tab of the detail dialog: precios, nota, config or etiqueta. basculaDetalleTab checks
     * the value against these four.
     */
    private var tabDetalle = "precios"
    /**
     * Title of the authorization prompt. errorPermiso holds the message of the last rejected key
     * and is cleared on success or on cancel.
     */
    private var permisoTitulo = ""
    private var errorPermiso = ""
    /**
     * Wholesale rules offered by the last ElegirRegla; mayoreoHtml renders each one as a card.
     */
    private var reglasPendientes: List<Map<String, Any?>> = emptyList()
    private var accionActual = ""
    /**
     * Parameters of the action being run. abrirProducto reads the typed clave from them for the
     * stock authorization.
     */
    private var parametrosActuales: Map<String, Any?> = emptyMap()
    /**
     * Label preview HTML. A non-blank value shows the preview dialog and is required before the
     * label can be printed.
     */
    private var etiquetaHtml = ""
    private var etiquetaCodigo = ""
    /**
     * Label format and size settings that cargarConfigEtiqueta loads once per scope; preparar
     * empties the map.
     */
    private var etiquetaConfig: Map<String, Any?> = emptyMap()
    private val categoriaTodas = "Todas"
    private var categoriaActiva = categoriaTodas
    private var categoriasAbiertas = false
    private var cobrarAlRecibir = false

    private fun esc(v: Any?) = Ui.esc(v)
    /**
     * Asks the host for a UUID and removes its dashes. The result serves as draft id and as line
     * token.
     */
    private fun uuid() = Json.obj(call("uuid", emptyMap())).text("uuid").replace("-", "")
    /**
     * Blank text counts as zero and a comma is read as the decimal point, so "1,5" parses as 1.5.
     */
    private fun parseDecimal(v: String) = Decimal.parse(v.ifBlank { "0" }.replace(',', '.'))
    /**
     * Strips trailing zeros and then a trailing point from the sql form for display, so a text
     * like 1.500 shows as 1.5 and 2.000 as 2. An emptied result becomes "0".
     */
    private fun qty(v: String) = parseDecimal(v).sql().trimEnd('0').trimEnd('.').ifEmpty { "0" }
    private fun ahora() = Json.obj(call("now", emptyMap())).text("timestamp")
    /**
     * Storage key of the sale draft, one per scope.
     */
    private fun clave() = "bascula_borrador_$scope"
    /**
     * Reads the stored draft, or builds a new one with a fresh UUID and the default customer. A
     * new draft is not saved here, so until preparar stores it, each call yields a different UUID
     * and therefore a different mark.
     */
    private fun borrador() = get(clave()).takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: mapOf(
        "uuid" to uuid(), "items" to emptyList<Any>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")
    /**
     * Each entry is cast to a map. A draft without an items list yields no rows.
     */
    private fun items(b: Map<String, Any?> = borrador()) = (b["items"] as? List<*>)?.map { it as Map<String, Any?> } ?: emptyList()
    private fun guardar(b: Map<String, Any?>) { set(clave(), Json.stringify(b)) }
    /**
     * Reads a switch from configventas2, using def when the key is absent.
     */
    private fun opcion(k: String, def: Boolean = false) = ReglasBascula.activa(ReglasBascula.config(configuracion), k, def)
    /**
     * Rereads the register row through datosDetalle.caja, so permissions and list settings reflect
     * the database at the time of the action. List 1 stays visible unless ver_lista1 turns it off;
     * lists 2..5 appear only when their ver_listaN is on. For example, ver_lista3 on alone gives
     * {1, 3}.
     */
    private fun recargarReglas() {
        val caja = datosDetalle.caja()
        configuracion = caja.text("configventas2")
        configuracionListas = caja.text("configlistasprecios")
        permiteDefinitivo = caja.bool("permisocambiopreciodefinitivo")
        val cfg = ReglasBascula.config(configuracionListas)
        visiblesListas = (1..5).filter { ReglasBascula.activa(cfg, "ver_lista$it", it == 1) }.toSet()
    }
    /**
     * A blank key throws Autorizar, so accion stores the action and shows the key prompt. A
     * rejected key puts its exception message in errorPermiso and throws again, which reopens the
     * prompt. An accepted key records the authorizing employee in ultimoAutor.
     */
    private fun autorizarRegla(id: Int, titulo: String, clave: String = "") {
        if (clave.isBlank()) throw ReglasBascula.Autorizar(id, titulo)
        ultimoAutor = try { repo.autorizar(id, clave) }
        catch (e: Exception) { errorPermiso = e.message.orEmpty(); throw ReglasBascula.Autorizar(id, titulo) }
    }

    /** Acumula la cantidad, el precio y la nota capturados para el artículo seleccionado. */
    private fun capturarDetalle(p: Map<String, Any?>) {
        // Ignored while no product is open. Only cantidad, precio and nota are kept, and later
        // values replace earlier ones.
        if (seleccion.isEmpty()) return
        capturaDetalle = capturaDetalle + p.filterKeys { it == "cantidad" || it == "precio" || it == "nota" }
    }
    /**
     * List 0 is named "Precio normal"; the others use the configured name, or "Lista n" when none
     * is set.
     */
    private fun listaNombre(n: Int) = if (n == 0) "Precio normal" else nombresListas[n].orEmpty().ifBlank { "Lista $n" }
    /**
     * List n reads its percentage from column precio{n+1}, so list 2 uses precio3, and list 0
     * passes zero. ReglasBascula.precioLista combines that percentage with precio_base.
     */
    private fun precioLista(n: Int, r: Map<String, Any?> = seleccion): Decimal =
        ReglasBascula.precioLista(parseDecimal(r.text("precio_base")), if (n == 0) Decimal.ZERO else parseDecimal(r.text("precio${n + 1}")))
    /**
     * True only when mayoreo_auto_sw is on, mayoreo_auto_cantidad is a positive integer and
     * mayoreo_auto_lista is a list from 1 to 5. A missing or non-numeric value counts as 0 and
     * disables the rule.
     */
    private fun bloqueoMayoreoAutomatico(): Boolean {
        if (!opcion("mayoreo_auto_sw")) return false
        val cantidad = ReglasBascula.config(configuracion)["mayoreo_auto_cantidad"]?.toIntOrNull() ?: 0
        if (cantidad <= 0) return false
        val lista = ReglasBascula.config(configuracion)["mayoreo_auto_lista"]?.toIntOrNull() ?: 0
        return lista in 1..5
    }
    /**
     * Throws while the automatic wholesale list is configured. Decreasing or removing a line is
     * then refused, and only adding to the sale is allowed.
     */
    private fun impedirReducirConListaAuto() {
        require(!bloqueoMayoreoAutomatico()) {
            "La lista automática por cantidad está configurada. Puedes aumentar unidades; " +
                "para corregir elimina toda la preventa, como en VentasTouch."
        }
    }

    /** Reinicia el estado de la venta cuando cambia el perfil, la terminal o el empleado. */
    private fun preparar() {
        val t = repo.terminal
        // Joins profile, company, warehouse, register, series and employee id. A change in any of
        // them starts a fresh session state.
        val cambio = "${perfil()}_${t.empresa}_${t.bodega}_${t.caja}_${t.serie}_${repo.empleado?.id}"
        // Within the same scope, state from earlier calls is kept, so the queries below run only
        // when the scope changes.
        if (scope == cambio) return
        // Drops the open product, the ticket, the screen and the label settings that belonged to
        // the previous scope.
        seleccion = emptyMap(); recibo = emptyMap(); pantalla = "venta"; etiquetaConfig = emptyMap()
        accionesProducto = -1
        // Device identifier from the host. The hash below turns it into a stable per-device
        // terminal number.
        val d = Json.obj(call("device", emptyMap())).text("device")
        // Número derivado de los primeros 7 dígitos hexadecimales del hash del dispositivo
        val hash = Json.obj(call("sha256Texto", mapOf("text" to d))).text("hash")
        // Seven hex digits are at most 268,435,455, which is below 900,000,000, so the modulo
        // never changes the value. The id therefore falls between 1,000,000 and 269,435,455, and
        // the same device yields the same id each time.
        registro = mapOf("id" to ((hash.take(7).toLong(16) % 900_000_000L).toInt() + 1_000_000), "dispositivo" to d)
        empresa = repo.datosEmpresa()
        // Register row for this company, warehouse and register. A missing row yields an empty
        // map, so the texts read from it are empty.
        val caja = repo.db.query(
            "SELECT IFNULL(configventas2,'') configventas2,IFNULL(configcuadricula,'') configcuadricula FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            t.empresa, t.bodega, t.caja,
        ).firstOrNull().orEmpty()
        configuracion = caja.text("configventas2")
        recargarReglas()
        // A failing lookup leaves no list names; it does not raise an error.
        nombresListas = runCatching { datosDetalle.nombres() }.getOrDefault(emptyMap())
        // Seeds the models switch only when it was never set, from the register's configcuadricula
        // equal to modelos=1 in any case. A later choice by the user is kept.
        if (get("bascula_modelos").isBlank()) {
            set(
                "bascula_modelos",
                if (caja.text("configcuadricula").trim().equals("modelos=1", true)) "1" else "0",
            )
        }
        // Stored only after the reads above succeed. If one of them throws, the next call runs
        // preparar again.
        scope = cambio
        // A scope change invalidates the cached catalog, since its prices depend on the terminal
        // and the customer.
        cacheCatalogoClave = ""
        fotosDetalle.clear()
        // Gives every saved line a token before any sync. sincronizarBorrador identifies each
        // ventastemp row by the draft mark plus the first 12 characters of that token.
        val guardado = borrador()
        guardar(guardado + mapOf("items" to items(guardado).map {
            if (it.text("token").isBlank()) it + mapOf("token" to uuid()) else it
        }))
        // Resolves an interrupted send of this scope's draft before any action runs.
        recuperarPublicacionPendiente()
    }

    /**
     * Codes of one to four digits are padded to five with leading zeros, so "42" becomes "00042".
     * Longer codes, or codes with other characters, pass through trimmed.
     */
    private fun normalizar(c: String): String {
        val codigo = c.trim()
        return if (codigo.length in 1..4 && codigo.all(Char::isDigit)) codigo.padStart(5, '0') else codigo
    }

    /**
     * Loads one active product by code together with its price for the current customer's list,
     * and throws when no row matches.
     */
    private fun producto(codigo: String): Map<String, Any?> {
        val t = repo.terminal
        val normalizado = normalizar(codigo)
        // Matches either the padded or the raw code and orders the padded match first. The list is
        // the customer's tomarprecionum when not zero, else listaprecios of generales, and rows
        // come back only for lists 0..5. precio is the base price (the local warehouse price when
        // enabled and positive) times the exchange rate times 1 plus the list percentage over 100,
        // rounded to 4 places: base 100, rate 1 and list 2 with precio3 of 10 give 110.
        return repo.db.query(
            """SELECT a.codigo,a.nombre descripcion,a.nombre descripcion_original,a.kgmpza,a.productofraccionario,a.codigodesactivado,a.codigodescontinuado,a.formulacat,a.clavemoneda,a.precio precio_global,IFNULL(g.usapreciolocal,0) usa_local,IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio) precio_base_moneda,COALESCE((SELECT IF(COALESCE(d.costo,0)=0 AND COALESCE(da.precio,0)=0,1,IF(da.actualizar=0 AND COALESCE(da.precio,0)>0,da.precio,COALESCE(d.costo,1))) FROM divisa d LEFT JOIN divisaactiva da ON da.clave=d.clavemoneda WHERE d.clavemoneda=a.clavemoneda ORDER BY d.id DESC LIMIT 1),1) tc_producto,CASE cfg.lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END porcentaje_actual,
   (IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio))*(COALESCE((SELECT IF(COALESCE(d.costo,0)=0 AND COALESCE(da.precio,0)=0,1,IF(da.actualizar=0 AND COALESCE(da.precio,0)>0,da.precio,COALESCE(d.costo,1))) FROM divisa d LEFT JOIN divisaactiva da ON da.clave=d.clavemoneda WHERE d.clavemoneda=a.clavemoneda ORDER BY d.id DESC LIMIT 1),1)) precio_base,ROUND((IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio))*(COALESCE((SELECT IF(COALESCE(d.costo,0)=0 AND COALESCE(da.precio,0)=0,1,IF(da.actualizar=0 AND COALESCE(da.precio,0)>0,da.precio,COALESCE(d.costo,1))) FROM divisa d LEFT JOIN divisaactiva da ON da.clave=d.clavemoneda WHERE d.clavemoneda=a.clavemoneda ORDER BY d.id DESC LIMIT 1),1))*(1+(CASE cfg.lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END)/100),4) precio,cfg.lista,
   a.precio2,a.precio3,a.precio4,a.precio5,a.precio6,IFNULL(a.tiva,0) tiva,IFNULL(a.ieps,0) ieps,IFNULL(a.isr,0) isr,IFNULL(a.tasaisr,0) tasaisr,IFNULL(a.tipoiva,1) tipoiva,a.proveedor,
   a.claveproductosat,a.clavedeunidadsat,a.entregarenventanilla,
   ROUND(IFNULL(a.preciocto,0)*(1+IFNULL(a.ieps,0)/100)*(1+IFNULL(a.tiva,0)/100),4) costo,
   IFNULL(l.nombre,'') linea,IFNULL(m.nombre,'') modelo,IFNULL(p.nombre,'') presentacion
   FROM almacen a CROSS JOIN (SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s),(SELECT listaprecios FROM generales WHERE id=%s),0) lista) cfg
   LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s
   LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa=%s AND pr.idbodega=%s
   LEFT JOIN linea l ON l.id=a.linea LEFT JOIN modelo m ON m.id=a.modelo LEFT JOIN presentacion p ON p.id=a.presentacion
   WHERE cfg.lista BETWEEN 0 AND 5 AND (a.codigo=%s OR a.codigo=%s) AND COALESCE(a.codigodesactivado,0)=0 AND COALESCE(a.codigodescontinuado,0)=0
   ORDER BY (a.codigo=%s) DESC LIMIT 1""",
            borrador().long("cliente"),
            t.empresa, t.empresa, t.bodega, t.empresa, t.bodega,
            normalizado, codigo.trim(), normalizado
        ).firstOrNull() ?: error("No se encontró un producto disponible con ese código.")
    }

    /**
     * Opens the detail dialog for a code, either fresh or over an existing cart line, and resets
     * every per-product editor state.
     */
    private fun abrirProducto(codigo: String, indice: Int = -1) {
        // Refused while the draft is being sent, so a held ticket cannot change under its folio.
        require(!borrador().bool("enviando")) { "Termina de guardar el ticket pendiente antes de editarlo." }
        // Opening from the cart keeps that line's options bar selected. Opening from the catalog
        // or a barcode clears it with -1.
        accionesProducto = indice
        seleccion = producto(codigo)
        editando = indice
        // The list is taken from the fresh product row, before the cart line is merged in.
        lista = seleccion.int("lista")
        manual = false
        // Merging the cart line over the fresh product keeps the line's quantity, price, list,
        // note and token, while catalog fields are refreshed.
        if (indice >= 0) seleccion = seleccion + items()[indice]
        capturaDetalle = emptyMap()
        // A line that already has a manual price keeps that mark when it is edited.
        precioManualDetalle = seleccion.bool("precio_manual")
        stockDetalle = ""
        stockVisible = false
        tabDetalle = "precios"
        editorPrecio = false
        editarLista = 0
        // With the stock switch on, seeing stock needs authorization unless
        // perm_mostrar_existencias is on. The key comes from the current action's parameters, and
        // a failed lookup shows its message instead of aborting.
        if (opcion("detalle_mostrar_stock")) {
            if (!opcion("perm_mostrar_existencias")) autorizarRegla(2, "Consultar existencias del producto", parametrosActuales.text("clave"))
            stockVisible = true
            stockDetalle = runCatching { BasculaStock(repo).consultar(seleccion.text("codigo")) }
                .getOrElse { "Existencias no disponibles: ${it.message.orEmpty()}" }
        }
        // Asks the host for a fresh scale reading, so the weight from the previous product is not
        // reused.
        call("basculaNuevaLectura", emptyMap())
    }

    /**
     * Closes the topmost open layer, one per call, in this order: payment, authorization,
     * wholesale choice, price editor, list editor, label preview, line options, product detail,
     * other screen. Returns false when the sale screen has nothing left to close.
     */
    fun volver(): Boolean {
        if (cobro.abierta) { cobro.cerrar(); return true }
        if (permisoPendiente != null) { permisoPendiente = null; return true }
        if (mayoreoPendiente != null) { mayoreoPendiente = null; return true }
        if (editorPrecio) { editorPrecio = false; editarLista = 0; return true }
        if (editarLista > 0) { editarLista = 0; return true }
        if (etiquetaHtml.isNotBlank()) { etiquetaHtml = ""; return true }
        if (accionesProducto >= 0) { accionesProducto = -1; confirmarBorrado = false; return true }
        if (seleccion.isNotEmpty()) { seleccion = emptyMap(); return true }
        if (pantalla != "venta") { pantalla = "venta"; return true }
        return false
    }

    /**
     * Runs one action of the scale screen: checks permissions and the state of the sale, then applies
     * the matching change. A missing authorization or an open wholesale rule choice leaves the action pending.
     */
    @Throws(Exception::class)
    fun accion(action: String, datos: Map<String, Any?>) {
        // Each action starts with no message and no reload flag, after preparar has checked the
        // scope.
        aviso = ""; recargarCarrito = false; preparar()
        // A charge still pending for this draft locks the sale. Any action that is not a payment
        // action reopens the payment dialog instead of running.
        val cobrar = cobro.pendiente(scope + "_" + borrador().text("uuid"))
        if (cobrar && !action.startsWith("basculaCobro") && action != "basculaCobrar") {
            cobro.abrir(scope + "_" + borrador().text("uuid"), borrador().long("cliente"), configuracion)
            aviso = "Confirma este mismo cobro antes de modificar la venta. No vuelvas a cobrar al cliente."
            return
        }
        if (action == "basculaCancelarPermiso") {
            permisoPendiente = null; errorPermiso = ""; return
        }
        // Runs the stored action again with the typed key. If that key is rejected again, the
        // catch below stores the action as pending once more.
        if (action == "basculaAutorizar") {
            val anterior = permisoPendiente ?: return
            accion(anterior.first, anterior.second + mapOf("clave" to datos.text("clave")))
            return
        }
        // The chosen rule id is added as regla_mayoreo before the stored action runs again; -1
        // means keep the normal price.
        if (action == "basculaElegirMayoreo") {
            val anterior = mayoreoPendiente ?: return
            mayoreoPendiente = null
            accion(anterior.first, anterior.second + mapOf("regla_mayoreo" to datos.long("id")))
            return
        }
        if (action == "basculaCancelarMayoreo") {
            mayoreoPendiente = null; return
        }
        // Per-action state. The author and the pending authorization are cleared, so a key given
        // for an earlier action is not reused.
        accionActual = action
        parametrosActuales = datos
        ultimoAutor = 0L
        permisoPendiente = null
        capturarDetalle(datos)
        // Skipped for printing, because publicar itself continues a send that is already marked
        // enviando.
        if (action != "basculaImprimir") recuperarPublicacionPendiente()
        // Actions that check price, cart or scale permissions reread the register settings first.
        if (action in setOf("basculaAgregar", "basculaLista", "basculaManual", "basculaMenos",
            "basculaEliminar", "basculaNuevaConfirmada",
            "basculaPrecioTemporal", "basculaPrecioDefinitivo", "basculaListaGuardar", "basculaGuardarVisibles",
            "basculaPermitirDefinitivo")) recargarReglas()
        try { when (action) {
            "basculaModoCobro" -> {
                // Only an employee with nivel 1 can switch the mode, and only while the cart is
                // empty.
                require(repo.empleado?.nivel == 1) { "El administrador debe configurar el modo de trabajo." }
                require(items().isEmpty()) { "Termina la venta actual antes de cambiar el modo." }
                set("bascula_modo_cobro", if (datos.bool("usar")) "1" else "0")
                return
            }
            "basculaCobrar" -> {
                // Charging needs cobro mode and products in the cart. The draft is synced unless a
                // charge is already pending, because a pending charge must not see the sale
                // change.
                require(get("bascula_modo_cobro") == "1")
                require(items().isNotEmpty()) { "Agrega productos antes de cobrar." }
                if (!cobrar) sincronizarBorrador(borrador())
                seleccion = emptyMap(); accionesProducto = -1
                cobro.abrir(scope + "_" + borrador().text("uuid"), borrador().long("cliente"), configuracion)
                return
            }
            "basculaCobroConfirmar" -> {
                require(cobro.abierta)
                // Stores the map returned by confirmar as the ticket. A fresh draft replaces the
                // charged one before the payment flow is closed.
                val pago = cobro.confirmar(borrador(), formulario(), configuracion)
                recibo = reciboDelBorrador(pago); guardarRecibo(recibo); nuevoTrasPublicar(); cobro.terminar()
                seleccion = emptyMap(); accionesProducto = -1; pantalla = "recibo"
                aviso = "Venta cobrada · ${recibo.text("foliounico")} · Cambio ${d(pago.text("cambio")).money()}"
                if (imprimirHabilitada()) imprimirSeguro()
                return
            }
            "basculaCodigo", "basculaProducto" -> try {
                // A scanned or tapped product opens the detail dialog. With bascula_auto on, a
                // product that is not fractional is added at once with quantity 1 at its own
                // price, and the dialog closes.
                abrirProducto(datos.text("codigo"))
                if (!seleccion.bool("productofraccionario") && get("bascula_auto") == "1") {
                    agregar(mapOf("cantidad" to "1", "precio" to seleccion.text("precio")))
                    seleccion = emptyMap()
                }
            } catch (e: Exception) {
                // Authorization and rule-choice requests must reach the outer catch to be stored
                // as pending. Any other error becomes the message and closes the product.
                if (e is ReglasBascula.Autorizar) throw e; if (e is ReglasBascula.ElegirRegla) throw e
                aviso = e.message ?: ""; seleccion = emptyMap()
            }
            "basculaAgregar" -> {
                // After adding, the dialog closes and focus returns to the quantity field for the
                // next product.
                agregar(datos); seleccion = emptyMap(); editando = -1; focoDetalle = "cantidadDetalle"
            }
            "basculaPrecioTemporal", "basculaPrecioDefinitivo" -> {
                // Both kinds of price change need perm_cambiar_precios, which is on by default. A
                // definitive change also needs the register's permission and the confirm checkbox.
                // Either kind asks for a key when its perm_clave option is on.
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                val definitivo = action == "basculaPrecioDefinitivo"; val nuevo = d(datos.text("precio_nuevo"))
                require(nuevo >= Decimal.ZERO) { "Revisa el precio" }
                require(!definitivo || permiteDefinitivo) { "El cambio definitivo no está habilitado en esta caja." }
                if (opcion(if (definitivo) "perm_clave_cambio_precios" else "perm_clave_precios_temporales"))
                    autorizarRegla(if (definitivo) 4 else 126, if (definitivo) "Cambiar precio del catálogo" else "Cambiar precio sólo en esta venta", datos.text("clave"))
                // A definitive change saves to the catalog, reloads the product so it carries the
                // stored price, and clears the catalog cache so the tiles show the new price.
                if (definitivo) {
                    require(datos.bool("confirmar")) { "Confirma el cambio al catálogo antes de guardar." }
                    datosDetalle.guardarPrecioDefinitivo(seleccion, nuevo)
                    seleccion = producto(seleccion.text("codigo")); cacheCatalogoClave = ""
                } else precioManualDetalle = true
                // The new price goes into both the product and the captured values, so the detail
                // form shows it.
                seleccion = seleccion + mapOf("precio" to nuevo.sql()); capturaDetalle = capturaDetalle + mapOf("precio" to nuevo.sql())
                editorPrecio = false
                // The log entry is best effort. Its author is the employee who authorized, or the
                // session employee when no key was needed.
                runCatching { repo.bitacora(if (definitivo) "Cambio de precio definitivo" else "Cambio de precio temporal", seleccion.text("codigo") + " · ${nuevo.sql()}", ultimoAutor.takeIf { it > 0L } ?: repo.empleado!!.id) }
                aviso = "Precio actualizado"
            }
            "basculaCerrarEditorPrecio" -> { editorPrecio = false; editarLista = 0 }
            "basculaListaGuardar" -> {
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                // A key is needed only when ReglasBascula.permisoEditarLista returns a permission
                // for this configuration.
                ReglasBascula.permisoEditarLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Configurar precios de las listas", datos.text("clave")) }
                datosDetalle.guardarLista(seleccion, datos.int("lista"), d(datos.text("porcentaje")))
                // After the percentage is saved, the product is reloaded and its price recomputed
                // for the list currently selected, which may differ from the list that was edited.
                seleccion = producto(seleccion.text("codigo"))
                val precio = precioLista(lista)
                seleccion = seleccion + mapOf("precio" to precio.sql())
                capturaDetalle = capturaDetalle + mapOf("precio" to precio.sql())
                editarLista = 0; cacheCatalogoClave = ""
                runCatching { repo.bitacora("Configurar lista de precios", seleccion.text("codigo") + " · Lista ${datos.int("lista")} · ${datos.text("porcentaje")}%", ultimoAutor.takeIf { it > 0L } ?: repo.empleado!!.id) }
            }
            "basculaGuardarVisibles" -> {
                require(opcion("perm_cambiar_precios", true)) { "La edición de precios no está habilitada en esta caja." }
                ReglasBascula.permisoEditarLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Configurar listas visibles", datos.text("clave")) }
                // The checked boxes lista1..lista5 become the new visible set, and the rules are
                // then reloaded to apply it.
                datosDetalle.guardarVisibilidad(configuracionListas, (1..5).filter { datos.bool("lista$it") }.toSet())
                recargarReglas(); aviso = "Listas visibles actualizadas"
            }
            "basculaLista" -> {
                // Lists outside 0..5 are rejected.
                val indice = datos.int("lista"); require(indice in 0..5)
                val precio = precioLista(indice)
                // Only a real change of list or price needs authorization and updates state.
                // Choosing the current list again changes nothing.
                if (lista != indice || d(seleccion.text("precio")) != precio) {
                    ReglasBascula.permisoLista(ReglasBascula.config(configuracion))?.let { autorizarRegla(it, "Seleccionar una lista de precios en esta venta", datos.text("clave")) }
                    lista = indice
                    // porcentaje_actual keeps the percentage of the chosen list, and "0" for the
                    // base price.
                    seleccion = seleccion + mapOf("precio" to precio.sql(), "lista" to indice, "porcentaje_actual" to if(indice==0)"0" else seleccion.text("precio${indice + 1}"))
                    capturaDetalle = capturaDetalle + mapOf("precio" to precio.sql())
                    // Picking a list replaces any temporary price, so the line is no longer
                    // manual.
                    precioManualDetalle = false
                }
            }
            "basculaMas", "basculaMenos" -> {
                // The index must name an existing line of the stored draft, and a draft that is
                // being sent cannot change.
                val indice = datos.int("indice", -1); val actual = borrador()
                require(indice >= 0 && indice < items(actual).size) { "Selecciona una línea de la venta actual." }
                require(!actual.bool("enviando")) {
                    "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio; no se generará otro."
                }
                val linea = items(actual).toMutableList(); val item = linea[indice]
                // Decreasing is blocked while the automatic wholesale list is configured, and it
                // needs a key when perm_eliminar_disminuir_productos_carrito is on.
                if (action == "basculaMenos") impedirReducirConListaAuto()
                if (action == "basculaMenos" && opcion("perm_eliminar_disminuir_productos_carrito"))
                    autorizarRegla(51, "Disminuir o eliminar productos del carrito", datos.text("clave"))
                // Steps by one unit. A line of 0.4 that is decreased gives -0.6, which is not
                // above zero.
                val cantidad = d(item.text("cantidad")) + d(if (action == "basculaMas") "1" else "-1")
                val eliminar = cantidad <= Decimal.ZERO
                // A line that would reach zero or less is not changed; the delete confirmation
                // opens for it instead.
                if (eliminar) accionesProducto = indice
                else {
                    // Writes the new quantity and importe, then recomputes wholesale prices and
                    // the automatic list across the whole cart before saving and syncing.
                    linea[indice] = item + mapOf("cantidad" to cantidad.sql(), "importe" to (cantidad * d(item.text("precio"))).sql())
                    val filas = aplicarListaAutomatica(recalcularMayoreo(
                        linea, item.text("codigo"), datos))
                    val actualizado = actual + mapOf("items" to filas)
                    guardar(actualizado); sincronizarBorrador(actualizado); accionesProducto = indice
                }
                confirmarBorrado = eliminar
            }
            "basculaPedirBorrar" -> {
                // Opens the delete confirmation for a valid line index.
                accionesProducto = datos.int("indice", -1)
                require(accionesProducto in items().indices) { "Selecciona una línea de la venta actual." }
                confirmarBorrado = true
            }
            "basculaCerrarOpciones" -> { accionesProducto = -1; confirmarBorrado = false }
            "basculaEliminar" -> {
                // Removing a line has the same guards as decreasing one, plus a required reason
                // when perm_motivo_cancelacion is on.
                impedirReducirConListaAuto()
                if (opcion("perm_motivo_cancelacion")) require(datos.text("motivo").isNotBlank()) { "Captura el motivo de cancelación" }
                if (opcion("perm_eliminar_disminuir_productos_carrito")) autorizarRegla(51, "Disminuir o eliminar productos del carrito", datos.text("clave"))
                accionesProducto = -1; confirmarBorrado = false
                val actual = borrador(); require(!actual.bool("enviando")) { "El ticket ya está en proceso de guardado." }
                // The removed line's code lets the remaining lines of that product get their
                // wholesale price recomputed. An index outside the cart removes nothing and yields
                // a blank code, which skips the recalculation.
                val codigoBorrado = items(actual).getOrNull(datos.int("indice"))?.text("codigo").orEmpty()
                val pend = actual + mapOf("items" to recalcularMayoreo(items(actual).filterIndexed { i, _ -> i != datos.int("indice") }, codigoBorrado, datos))
                guardar(pend); sincronizarBorrador(pend)
            }
            "basculaNueva" -> {
                // Only asks for confirmation; basculaNuevaConfirmada clears the draft.
                require(!borrador().bool("enviando")) { "Recupera primero el ticket que se está guardando." }
                pantalla = "confirmarNueva"
            }
            "basculaNuevaConfirmada" -> {
                // Syncing the old draft with no items deletes its ventastemp rows that are not on
                // hold. A new draft with a new UUID then replaces it.
                if (opcion("perm_motivo_cancelacion")) require(datos.text("motivo").isNotBlank()) { "Captura el motivo de cancelación" }
                if (opcion("perm_eliminar_venta_carrito") || opcion("perm_eliminar_disminuir_productos_carrito")) autorizarRegla(52, "Eliminar toda la preventa", datos.text("clave"))
                accionesProducto = -1
                sincronizarBorrador(borrador() + mapOf("items" to emptyList<Map<String, Any?>>())); guardar(mapOf("uuid" to uuid(), "items" to emptyList<Map<String, Any?>>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")); pantalla = "venta"; recibo = emptyMap()
            }
            "basculaImprimir" -> {
                // publicar puts the sale on hold and returns the ticket. Printing runs only when
                // enabled; otherwise the sale screen comes back ready for the next sale.
                recibo = publicar(); accionesProducto = -1; seleccion = emptyMap(); editando = -1; confirmarBorrado = false
                if (imprimirHabilitada()) { pantalla = "recibo"; imprimirSeguro() }
                else { pantalla = "venta"; aviso = "Venta enviada a espera · Folio ${recibo.text("foliounico")}. Impresión deshabilitada. Lista para la siguiente venta." }
            }
            "basculaReimprimir" -> { require(recibo.isNotEmpty()) { "Selecciona el ticket guardado que deseas reimprimir." }; imprimirSeguro() }
            "basculaCliente" -> {
                // The customer can change only while the cart is empty, because the customer's
                // list sets the prices of the products added.
                val actual = borrador(); require(!actual.bool("enviando")) {
                    "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio; no se generará otro."
                }
                // Products already in the cart were priced for the previous customer, so a change
                // of customer is refused once any line exists.
                require(items(actual).isEmpty()) {
                    "Selecciona al cliente antes de agregar productos, para aplicar su lista de precios."
                }
                val id = datos.long("id")
                // Id 0 selects the default customer. A positive id must match exactly one customer
                // that is not blocked; otherwise single throws and its message is shown.
                val cliente = if (id > 0) repo.db.query("SELECT id,nombre FROM clientes WHERE id=%s AND IFNULL(betado,0)=0", id).single() else mapOf("id" to 0, "nombre" to "Cliente frecuente")
                guardar(actual + mapOf("cliente" to cliente.long("id"), "nombre_cliente" to cliente.text("nombre"))); pantalla = "venta"
            }
            "basculaAbrir" -> pantalla = "venta"; "basculaConfig" -> { pantalla = "config"; call("basculaPermisoBluetooth", emptyMap()) }
            "basculaImpresora" -> pantalla = "impresora"; "basculaHistorial" -> pantalla = "historial"
            "basculaVerTicket" -> { recibo = historial().first { it.text("foliounico") == datos.text("folio") }; pantalla = "recibo" }
            "basculaActualizar" -> {
                // Rereads the rules, clears the catalog cache and resolves a pending send, then
                // syncs the draft with ventastemp again unless it is still sending.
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
                // Only the four known printer modes are stored. Bluetooth first asks the host for
                // its permission.
                require(datos.text("modo") in listOf("SISTEMA", "RED", "USB", "BLUETOOTH"))
                if (datos.text("modo") == "BLUETOOTH") call("basculaPermisoBluetooth", emptyMap())
                set("bascula_impresora", Json.stringify(datos)); pantalla = "venta"
            }
            "basculaManual" -> {
                // While perm_desactivar_bascula_peso_manual is off, typing the weight by hand
                // needs a key.
                if (!opcion("perm_desactivar_bascula_peso_manual")) autorizarRegla(46, "Autorizar captura manual del peso", datos.text("clave"))
                manual = true
            }
            "basculaAutomatico" -> { manual = false; call("basculaNuevaLectura", emptyMap()) }
            "basculaPermitirDefinitivo" -> {
                // Writing the register flag needs a key, and the rules are reloaded afterwards so
                // permiteDefinitivo follows the flag.
                autorizarRegla(4, "Habilitar cambio definitivo de precios", datos.text("clave"))
                val terminal = repo.terminal
                repo.db.execute("UPDATE generalescaja SET permisocambiopreciodefinitivo=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s", if(datos.bool("usar"))1 else 0, terminal.empresa, terminal.bodega, terminal.caja)
                recargarReglas()
            }
            "basculaConfigGuardar" -> {
                // The baud rate defaults to 9600 and must lie between 300 and 115200 before the
                // host reconfigures the scale.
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
                // Opening the label tab loads the label settings, once per scope.
                if (tabDetalle == "etiqueta") cargarConfigEtiqueta()
            }
            "basculaEtiquetaProducto" -> {
                cargarConfigEtiqueta()
                val conf = Json.obj(call("basculaConfiguracion", emptyMap()))
                // A fractional product with an active scale and manual mode off takes its weight
                // from a valid reading. Otherwise the quantity is the typed one, then the
                // product's own, then "0", which the next check rejects.
                val peso = if (seleccion.bool("productofraccionario") && conf.bool("activa") && !manual) {
                    val estado = Json.obj(call("basculaEstado", emptyMap()))
                    require(estado.bool("ok")) { "Espera un peso válido de la báscula" }; estado.text("peso")
                } else datos.text("cantidad").ifBlank { seleccion.text("cantidad").ifBlank { "0" } }
                val cantidad = d(peso); require(cantidad > Decimal.ZERO) { "Captura un peso mayor que cero para la etiqueta" }
                val precioCapturado = datos.text("precio").ifBlank { seleccion.text("precio") }
                val precio = d(precioCapturado)
                // A label price that differs from the product's price needs price changes enabled,
                // and also a key when perm_clave_precios_temporales is on.
                if (precio != d(seleccion.text("precio"))) {
                    require(opcion("perm_cambiar_precios", true)) { "No se permite cambiar precios en esta caja" }
                    if (opcion("perm_clave_precios_temporales"))
                        autorizarRegla(126, "Cambiar precio de la etiqueta", datos.text("clave"))
                }
                // Builds the scale code from the warehouse format, product code, quantity, price
                // and unit. The host turns it into barcode image data, and an empty result stops
                // the preview.
                etiquetaCodigo = EtiquetaBasculaKotlin.codigo(etiquetaConfig.text("formato"), seleccion.text("codigo"), cantidad, precio, etiquetaConfig.int("unidad"))
                val barras = Json.obj(call("barcode", mapOf("text" to etiquetaCodigo))).text("data")
                require(barras.isNotBlank()) { "No se pudo generar el código de barras" }
                etiquetaHtml = EtiquetaBasculaKotlin.html(seleccion, empresa, cantidad, precio, etiquetaCodigo, barras, etiquetaConfig, datos)
            }
            "basculaEtiquetaImprimir" -> {
                require(etiquetaHtml.isNotBlank())
                // The label is always sent in SISTEMA mode with the configured size, which
                // defaults to 50 by 30. The host's message, or a default text, becomes the notice.
                val estado = Json.obj(call("basculaImprimir", mapOf("etiqueta" to true, "folio" to etiquetaCodigo, "html" to etiquetaHtml, "anchoEtiqueta" to etiquetaConfig.int("ancho", 50), "altoEtiqueta" to etiquetaConfig.int("alto", 30), "config" to mapOf("modo" to "SISTEMA"))))
                aviso = estado.text("mensaje").ifBlank { "Etiqueta preparada para imprimir" }
            }
            "basculaEtiquetaCerrar" -> etiquetaHtml = ""
            "basculaCatalogo" -> {
                // Navigation sets line, model, level, page and search, and closes the line options
                // bar. A request for models falls back to products when models are off or the line
                // has none.
                linea = datos.int("linea"); modelo = datos.int("modelo")
                nivel = datos.text("nivel").ifBlank { "productos" }; pagina = datos.int("pagina", 1)
                texto = datos.text("buscar"); pantalla = "venta"; accionesProducto = -1
                if (nivel == "modelos" && (get("bascula_modelos") != "1" || repo.modelos(linea, false).isEmpty())) nivel = "productos"
            }
            "basculaBuscar" -> { texto = datos.text("buscar"); pagina = 1; nivel = "productos" }
            "basculaStock" -> {
                val usar = datos.bool("usar")
                // Switching stock on needs a key unless perm_mostrar_existencias is on. Switching
                // it off needs no key.
                if (usar && !opcion("perm_mostrar_existencias")) autorizarRegla(2, "Consultar existencias del producto", datos.text("clave"))
                val terminal = repo.terminal
                val anterior = datosDetalle.caja().text("configventas2")
                // Only detalle_mostrar_stock changes. All parsed pairs are written back as
                // key=value joined by "|", in the order the parsed map returns them.
                val config = ReglasBascula.config(anterior).toMutableMap()
                config["detalle_mostrar_stock"] = if (usar) "1" else "0"
                val nueva = config.entries.joinToString("|") { "${it.key}=${it.value}" }
                // Only writes while configventas2 still holds the value read above.
                repo.db.execute("UPDATE generalescaja SET configventas2=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s AND BINARY IFNULL(configventas2,'')=BINARY %s",
                    nueva, terminal.empresa, terminal.bodega, terminal.caja, anterior)
                // Reading the value back confirms the write. If another terminal changed the text
                // in between, the update matched no row and this check fails.
                require(datosDetalle.caja().text("configventas2") == nueva) { "Cambió la configuración. Actualiza antes de repetir." }
                configuracion = nueva
                // A failed stock lookup becomes a message instead of failing the action.
                stockVisible = usar; stockDetalle = if (usar) try { BasculaStock(repo).consultar(seleccion.text("codigo")) } catch (e: Throwable) { "Existencias no disponibles: ${e.message.orEmpty()}" } else ""
                aviso = if (usar) "Stock activado" else "Vista ligera activada"
            }
            else -> {
                // Other payment actions go to the payment flow together with the cart total. Any
                // other unknown name fails.
                if (!action.startsWith("basculaCobro")) error("Acción de báscula no disponible")
                cobro.accion(action, datos, total(items()))
                return
            }
        }
            // Reached only after an action completes, so the prompt and its error are cleared.
            permisoPendiente = null; errorPermiso = ""
        } catch (a: ReglasBascula.Autorizar) {
            // A missing or rejected key stores the action and its parameters, so basculaAutorizar
            // can run them again.
            permisoSolicitado = a.permiso; permisoTitulo = a.titulo; permisoPendiente = action to datos
        } catch (r: ReglasBascula.ElegirRegla) {
            // A wholesale rule choice stores the offered rules and the action, so
            // basculaElegirMayoreo can run it again.
            reglasPendientes = r.reglas; mayoreoPendiente = action to datos
        }
    }

    /**
     * Adds the open product to the cart, or updates the line being edited, then reprices the cart,
     * saves the draft and mirrors it to ventastemp. A product must be open, and the draft must not
     * be sending.
     */
    private fun agregar(p: Map<String, Any?>) {
        require(seleccion.isNotEmpty())
        val b = borrador()
        require(!bool(b, "enviando")) {
            "Esta venta tiene un envío pendiente. Pulsa Imprimir para confirmar el mismo folio."
        }
        // Editing a line with focus outside the quantity field keeps that line's quantity rather
        // than asking the scale or the keypad.
        val actual = editando in items(b).indices && focoDetalle != "cantidadDetalle"
        val cfg = Json.obj(call("basculaConfiguracion", emptyMap()))
        // The scale is read only for a fractional product while the scale is active, manual mode
        // is off and the quantity is not being kept.
        val pidiendoPeso = bool(seleccion, "productofraccionario") && bool(cfg, "activa") &&
            !manual && !actual
        val cantidadTexto = when {
            pidiendoPeso -> {
                val estado = Json.obj(call("basculaEstado", emptyMap()))
                // A reading that is not ok aborts, so a missing or stale weight never becomes a
                // quantity.
                require(bool(estado, "ok")) { "Espera una lectura nueva de la báscula." }
                text(estado, "peso")
            }

            actual -> text(items(b)[editando], "cantidad")
            else -> text(p, "cantidad").ifBlank { "0" }
        }
        var cantidad = d(cantidadTexto)
        require(cantidad >= Decimal.ZERO) { "La cantidad no puede ser negativa." }
        if (!bool(seleccion, "productofraccionario")) {
            // A product that is not fractional gets its quantity rounded half up in integer
            // arithmetic on the units: 50_000 is added before dividing by 100_000.
            cantidad = d(((cantidad.units + 50_000) / 100_000).toString())
        }
        // A zero quantity closes the dialog without adding or changing anything and asks for a
        // cart reload. It is not an error.
        if (cantidad == Decimal.ZERO) {
            seleccion = emptyMap()
            editando = -1
            recargarCarrito = true
            return
        }
        // An empty price falls back to the product's price. Any other value is a price change,
        // which needs price changes enabled and, with perm_clave_precios_temporales on, a key.
        val precioTexto = text(p, "precio").ifBlank { text(seleccion, "precio") }
        val precio = d(precioTexto)
        require(precio >= Decimal.ZERO)
        val cambioPrecio = precio != d(text(seleccion, "precio"))
        if (cambioPrecio) {
            require(opcion("perm_cambiar_precios", true)) {
                "El cambio de precios no está habilitado en esta caja."
            }
            if (opcion("perm_clave_precios_temporales")) {
                autorizarRegla(126, "Cambiar precio sólo en esta venta", text(p, "clave"))
            }
        }
        // Lowering the quantity of an existing line has the same guards as basculaMenos.
        if (editando in items(b).indices &&
            cantidad < d(text(items(b)[editando], "cantidad"))
        ) {
            impedirReducirConListaAuto()
            if (opcion("perm_eliminar_disminuir_productos_carrito")) {
                autorizarRegla(51, "Disminuir cantidad de una partida", text(p, "clave"))
            }
        }
        // A new product gets its token here, so adding the same open product again finds the same
        // line.
        if (text(seleccion, "token").isBlank()) {
            seleccion = seleccion + ("token" to uuid())
        }

        // The note is cut to 250 characters. precio_sin_mayoreo keeps the price from before any
        // wholesale pricing: normally the product's stored value or the chosen price, and the
        // chosen price when it was set by hand.
        val fila = seleccion + mapOf(
            "cantidad" to cantidad.sql(),
            "precio" to precio.sql(),
            "importe" to (cantidad * precio).sql(),
            "nota" to text(p, "nota").take(250),
            "lista" to lista,
            "precio_manual" to (precioManualDetalle || cambioPrecio),
            "precio_sin_mayoreo" to if (!cambioPrecio && !precioManualDetalle) {
                text(seleccion, "precio_sin_mayoreo").ifBlank { precio.sql() }
            } else {
                precio.sql()
            },
            "descripcion_original" to text(seleccion, "descripcion_original").ifBlank {
                text(seleccion, "descripcion")
            },
            "token" to text(seleccion, "token").ifBlank(::uuid)
        )
        // The edited index wins. Otherwise a line with the same token is replaced, and only a new
        // token appends a line, up to 300 lines.
        val filas = items(b).toMutableList()
        val index = if (editando in filas.indices) {
            editando
        } else {
            filas.indexOfFirst { text(it, "token") == text(fila, "token") }
        }
        if (index >= 0) {
            filas[index] = fila
        } else {
            require(filas.size < 300) { "Imprime este ticket antes de agregar más productos." }
            filas += fila
        }
        // Recomputes wholesale prices for this product's lines, then the automatic list for the
        // whole cart, before the draft is saved and mirrored to ventastemp.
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

    /**
     * Reprices the lines of one product that are not manual, using the wholesale rule for their
     * combined quantity. A line is split when the promotion covers only part of it.
     */
    private fun recalcularMayoreo(
        filas: List<Map<String, Any?>>,
        codigo: String,
        p: Map<String, Any?>
    ): List<Map<String, Any?>> {
        // Nothing changes for a blank code or when metodo_venta_simple is on.
        if (codigo.isBlank() || opcion("metodo_venta_simple")) return filas
        val grupo = filas.filter {
            text(it, "codigo") == codigo && !bool(it, "precio_manual")
        }
        if (grupo.isEmpty()) return filas

        val producto = producto(codigo)
        // The rule is chosen for the sum of all non-manual lines of the code, not for a single
        // line.
        val total = grupo.fold(Decimal.ZERO) { acc, fila ->
            acc + d(text(fila, "cantidad"))
        }
        val promocion = ReglasBascula.calcular(
            producto,
            total,
            datosDetalle.reglas(producto, total),
            long(p, "regla_mayoreo")
        )
        // Units still to be priced at the promotion, handed out to lines in cart order.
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
                // Without a promotion, each line returns to its normal price.
                if (promocion == null) {
                    listOf(partida(fila, precioNormal, null, producto, cantidad, precioNormal, false))
                } else {
                    // Example: lines of 3 and 4 with a promotion covering 5. The first line gets 3
                    // at the promotion price; the second becomes 2 at the promotion price plus 2
                    // at precio_base as a separate line.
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
                        // The leftover gets a derived token only when the line was actually split.
                        // A line with no promoted units keeps its own token.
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

    /**
     * Returns a copy of a cart line with the given quantity and price, its description and
     * wholesale markers, and a token.
     */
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
            // Hashing the base token with "|sobrante" gives the same token each time the same line
            // is split. Syncing again then updates that part's ventastemp row instead of adding a
            // new one.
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
                // Promoted units show the rule's description; the others return to the original
                // description.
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

    /**
     * Moves every line to the configured list once the cart's total quantity reaches the minimum,
     * and keeps the lines there afterwards.
     */
    private fun aplicarListaAutomatica(
        filas: List<Map<String, Any?>>
    ): List<Map<String, Any?>> {
        if (!bloqueoMayoreoAutomatico()) return filas
        val config = ReglasBascula.config(configuracion)
        // A blank minimum parses as zero. bloqueoMayoreoAutomatico has already ensured a positive
        // count and a list from 1 to 5.
        val minimo = d(config["mayoreo_auto_cantidad"] ?: "")
        val lista = config["mayoreo_auto_lista"]!!.toInt()
        val total = filas.fold(Decimal.ZERO) { acc, fila ->
            acc + d(text(fila, "cantidad"))
        }
        // Once any line carries the automatic flag, every line keeps getting the list, even if the
        // total falls below the minimum.
        val automatica = filas.any { bool(it, "mayoreo_lista_auto") }
        if (!automatica) {
            if (total < minimo) return filas
            // Si alguna partida ya tiene movpcte distinto de cero, no se cambia la lista.
            if (filas.any { d(text(it, "movpcte")) != Decimal.ZERO }) {
                return filas
            }
        }
        // Each line gets the list price rounded to 2 places, and movpcte as its percent difference
        // from precio_base: a base of 100 and a list price of 90 give -10. A base of 0 gives 0.
        return filas.map { fila ->
            val base = d(text(fila, "precio_base"))
            val precio = ReglasBascula.redondear2(precioLista(lista, fila))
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

    /**
     * Key prompt shown while an action waits for authorization. Its form posts basculaAutorizar.
     */
    private fun permisoHtml() = if (permisoPendiente == null) "" else
        "<div class='modal permiso-modal'><section class='detail authdialog'>" +
            "<header class='detailtitle'><h2>🔐 Autorización</h2>${Ui.button("✕", "basculaCancelarPermiso", null, true)}</header>" +
            "<div class='editor-content'>${Ui.title(permisoTitulo)}${Ui.note("Ingresa una clave administrativa, una clave con este permiso o la clave maestra.")}${Ui.note(errorPermiso)}${Ui.form("basculaAutorizar", Ui.input("clave", "Clave de autorización", "", "password"), "Autorizar y continuar")}</div>" +
            "</section></div>"

    /**
     * One card per offered rule. "Conservar precio normal" sends id -1.
     */
    private fun mayoreoHtml() = if (mayoreoPendiente == null) "" else
        "<div class='modal'><section class='detail authdialog'>" +
            "<header class='detailtitle'><h2>Elegir mayoreo / volumen</h2>${Ui.button("✕", "basculaCancelarMayoreo", null, true)}</header>" +
            "<div class='editor-content'>${
                reglasPendientes.joinToString("") { regla ->
                    Ui.card(
                        Ui.title(text(regla, "descripcion")) +
                            Ui.note("Desde ${text(regla, "unidades")} · ${text(regla, "descripcionunid")}") +
                            Ui.button(
                                "Aplicar este precio",
                                "basculaElegirMayoreo",
                                mapOf("id" to long(regla, "id"))
                            )
                    )
                }
            }${Ui.button(
                "Conservar precio normal",
                "basculaElegirMayoreo",
                mapOf("id" to -1),
                true
            )}</div></section></div>"

    /**
     * Builds either the list percentage form or the temporary and definitive price forms. Returns
     * nothing when both editors are closed.
     */
    private fun editorPrecioHtml(): String {
        if(!editorPrecio && editarLista == 0)return ""
        val titulo = if(editarLista>0)"Editar ${listaNombre(editarLista)}" else "Cambio de precio"
        // The percentage field starts with the list's current precio{n+1} value, so list 2 shows
        // precio3.
        val contenido = if(editarLista>0)Ui.form("basculaListaGuardar",Ui.hidden("lista",editarLista)+Ui.input("porcentaje","Porcentaje (+ aumento / − descuento)",seleccion.text("precio${editarLista+1}")),"Guardar lista")
        else{
            // The captured price, or else the product's price, fills both price inputs.
            val actual = capturaDetalle.text("precio").ifBlank{seleccion.text("precio")}
            (Ui.note("Temporal: sólo esta venta. Definitivo: modifica el catálogo de esta empresa y bodega, como en VentasTouch.")
                + """<label>Porcentaje auxiliar<input id='precioPorcentajeAux' inputmode='decimal' value='0' oninput='calcularPrecioAuxiliar(this)'></label>"""
                + Ui.form("basculaPrecioTemporal",Ui.input("precio_nuevo","Precio sólo para esta venta",actual),"Aplicar temporal")
                + if(permiteDefinitivo)Ui.form("basculaPrecioDefinitivo",Ui.input("precio_nuevo","Precio definitivo",actual)+"<label class='switch-line'><input type='checkbox' name='confirmar'> Confirmo actualizar el precio del catálogo</label>","Guardar definitivo")
                else Ui.note("El cambio definitivo no está habilitado en esta caja."))
        }
        // The editable fields are driven by the on-screen keypad instead of the system keyboard.
        return "<div class='modal'><section class='detail authdialog'><header class='detailtitle'><h2>${esc(titulo)}</h2>${Ui.button("✕","basculaCerrarEditorPrecio",icono = true)}</header><div class='editor-content'>${contenido
            .replace("name='precio_nuevo'","name='precio_nuevo' readonly data-touch='1' inputmode='none'")
            .replace("name='porcentaje'","name='porcentaje' readonly data-touch='1' inputmode='none'")}<div class='keypad'>${listOf("7","8","9","4","5","6","1","2","3","0",".","⌫").joinToString("") { """<button type='button' onclick="teclaDetalle('$it')">$it</button>""" }}</div></div></section></div>"
    }
    /**
     * Terminal number derived from the device hash in preparar.
     */
    private fun formulario() = registro.int("id")
    /**
     * Prefix of the interno column for this draft: "BK" followed by the first 16 characters of its
     * UUID.
     */
    private fun marca(b: Map<String,Any?>) = "BK" + b.text("uuid").take(16)
    /**
     * Saved tickets of this scope, newest first.
     */
    private fun historial(): List<Map<String,Any?>> = get("bascula_historial_$scope").takeIf(String::isNotBlank)?.let(Json::parse)?.rows().orEmpty()
    /**
     * Puts the ticket first, drops any older entry with the same folio, and keeps at most 60
     * tickets.
     */
    private fun guardarRecibo(r: Map<String,Any?>) = set("bascula_historial_$scope", Json.stringify((listOf(r)+historial().filterNot{it.text("foliounico")==r.text("foliounico")}).take(60)))
    /**
     * Stores the whole draft as JSON under "datos", so a ticket can be shown and reprinted later
     * from local storage.
     */
    private fun reciboDelBorrador(b: Map<String,Any?>): Map<String,Any?> {
        val e = repo.empleado!!
        return mapOf("id" to b.text("folio"),"foliounico" to b.text("folio"),"creado" to b.text("fecha_publicacion"),"empleado" to e.id,"datos" to Json.stringify(b))
    }
    // Rows of ventastemp that belong to this draft, recognised by the draft's mark as prefix of "interno".
    private fun filasTemporales(b: Map<String,Any?>): List<Map<String,Any?>> {
        val t = repo.terminal
        // Matches rows of this register, terminal, warehouse and company whose interno starts with
        // the draft mark, ordered by id.
        return repo.db.query("SELECT id,interno,codigo,cantidad,preciovendido,importe,notaderestaurant,folioespera,foliounico FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND interno LIKE %s ORDER BY id", t.caja,formulario(),t.bodega,t.empresa,"${marca(b)}%")
    }
    /**
     * Makes ventastemp hold exactly one row per cart line, then writes the stored values back into
     * the draft.
     */
    private fun sincronizarBorrador(b: Map<String,Any?>) {
        // A draft that is being sent must not change; publicar resumes it instead.
        require(!b.bool("enviando")){"El ticket se está enviando a espera. Reintenta Imprimir para confirmar el mismo folio."}
        val t = repo.terminal;val e = checkNotNull(repo.empleado){"Inicia sesión"};val partidas = items(b);val filas = filasTemporales(b)
        // Once any row of this draft is on hold, the draft can no longer sync.
        require(filas.isEmpty()||filas.none{it.int("folioespera")>0}){"Este ticket ya está en espera. Reimprime el mismo folio."}
        // Each line maps to interno = mark + the first 12 characters of its token. internosVivos
        // lists the rows that should remain.
        val porInterno = filas.associateBy{it.text("interno")};val internosVivos=partidas.map{marca(b)+it.text("token").take(12)}
        for(p in partidas){
            val cantidad=d(p.text("cantidad"));val precio=d(p.text("precio"));val interno=marca(b)+p.text("token").take(12)
            // Column values for the row. "precio" carries precio_operacion when it is set, else
            // the sold price, while preciovendido is the sold price. tc and nombremoneda are fixed
            // values.
            val datos=linkedMapOf<String,Any?>("clavecliente" to b.long("cliente"),"clavevendedor" to e.id,"claveencturno" to e.id,"cantidad" to cantidad.sql(),"codigo" to p.text("codigo"),"unidad" to p.text("kgmpza"),"descripcion" to p.text("descripcion"),"precio" to p.text("precio_operacion").ifBlank{precio.sql()},"preciovendido" to precio.sql(),"movpcte" to p.text("movpcte").ifBlank{"0"},"importe" to (cantidad*precio).sql(),"linea" to p.text("linea"),"presentacion" to p.text("presentacion"),"clavecajero" to e.id,"nocaja" to t.caja,"tiva" to p.text("tiva"),"nomproveedor" to p.text("proveedor"),"modelo" to p.text("modelo"),"pcto" to 0,"productofraccionario" to p.int("productofraccionario"),"formulario" to formulario(),"serieticket" to t.serie,"numeroalmacen" to t.bodega,"idempresa" to t.empresa,"numeroclientemesa" to 0,"pcostoultimo" to p.text("costo"),"entregarenventanilla" to p.int("entregarenventanilla"),"ieps" to p.text("ieps"),"tasaieps" to p.text("ieps"),"claveproductosat" to p.text("claveproductosat"),"claveunidadmedidasat" to p.text("clavedeunidadsat"),"tipoiva" to p.int("tipoiva",1),"isr" to p.text("isr"),"tasaisr" to p.text("tasaisr"),"tc" to 1,"nombremoneda" to "MXN","descriplarga" to p.text("descripcionlarga"),"interno" to interno,"mesaocupada" to 0,"pcosto" to p.text("costo"),"notaderestaurant" to p.text("nota"))
            val existente=porInterno[interno]
            // An existing row is left alone when its code, quantity, sold price and note all match
            // the line.
            val igual=existente!=null&&existente.text("codigo")==p.text("codigo")&&d(existente.text("cantidad"))==cantidad&&d(existente.text("preciovendido"))==precio&&existente.text("notaderestaurant")==p.text("nota")
            // Inserting only when no row with that interno exists keeps a repeated sync from
            // duplicating a line. Updates touch only rows not yet on hold.
            if(!igual)if(existente==null)repo.db.execute("INSERT INTO ventastemp(fecha,hora,${datos.keys.joinToString(",")}) SELECT CURDATE(),CURTIME(),${datos.keys.joinToString(",") { "%s" }} FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM ventastemp WHERE interno=%s AND nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s)",*(datos.values.toList()+listOf(interno,t.caja,formulario(),t.bodega,t.empresa)).toTypedArray())
            else repo.db.execute("UPDATE ventastemp SET ${datos.keys.joinToString(",") { "$it=%s" }} WHERE id=%s AND nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND folioespera=0",*(datos.values.toList()+listOf(existente.long("id"),t.caja,formulario(),t.bodega,t.empresa)).toTypedArray())
        }
        // Deletes this draft's rows whose interno no longer matches a cart line, except rows
        // already on hold.
        if(filas.isNotEmpty()&&filas.any{it.text("interno") !in internosVivos})repo.db.execute("DELETE FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND folioespera=0 AND interno LIKE %s${if(internosVivos.isEmpty())"" else " AND interno NOT IN (${internosVivos.joinToString(",") { "%s" }})"}",*(listOf(t.caja,formulario(),t.bodega,t.empresa,"${marca(b)}%")+internosVivos).toTypedArray())
        val guardadas = filasTemporales(b).associateBy{it.text("interno")}
        // Every line must now have a row. Otherwise the draft stays as it was, and the user can
        // try again.
        require(guardadas.size==partidas.size){"No se confirmaron todas las partidas en ventastemp. Pulsa Actualizar venta para revisar la conexión."}
        // Writes the stored values back together with idTemp and confirmada, which render shows as
        // "Guardado · Registro".
        guardar(b + mapOf("items" to partidas.map{val guardada=checkNotNull(guardadas[marca(b)+it.text("token").take(12)]){"No se encontró una partida guardada. Actualiza la venta."};it+mapOf("idTemp" to guardada.long("id"),"cantidad" to guardada.text("cantidad"),"precio" to guardada.text("preciovendido"),"importe" to guardada.text("importe"),"nota" to guardada.text("notaderestaurant"),"confirmada" to true)}))
    }

    /**
     * Si el borrador quedó con un envío interrumpido, revisa sus temporales:
     * todas con espera y un solo folio => se recupera el comprobante en Mis tickets
     * sin duplicarlo; todas sin espera => la venta sigue abierta; sin filas => se
     * libera el borrador o, si el folio ya está en ventastemp, se conserva en Mis tickets.
     */
    private fun recuperarPublicacionPendiente() {
        val b = borrador()
        // Nothing to do unless the draft was left marked enviando.
        if (!b.bool("enviando")) return
        val rows = filasTemporales(b)
        if (rows.isNotEmpty() && rows.all { it.int("folioespera") > 0 } &&
            rows.map { it.text("foliounico") }.distinct().size == 1) {
            // The ticket is rebuilt from the draft with the folio and hold number found in the
            // rows, and a new draft then starts.
            val folio = rows.first().text("foliounico")
            guardarRecibo(reciboDelBorrador(b + mapOf(
                "folio" to folio, "folioespera" to rows.first().int("folioespera")
            )))
            nuevoTrasPublicar(); accionesProducto = -1; confirmarBorrado = false
            aviso = "El folio $folio ya estaba guardado en espera. Se recuperó su comprobante en Mis tickets, sin duplicarlo. Puedes iniciar otra venta."
            return
        }
        if (rows.isNotEmpty() && rows.all { it.int("folioespera") == 0 }) {
            // No row is on hold, so the send never happened. The sending mark and the folio are
            // cleared, and the sale stays editable.
            guardar(b + mapOf("enviando" to false, "folio" to "", "folioespera" to 0))
            aviso = "La venta seguía abierta. Ya puedes modificar cantidades, quitar productos o imprimir."
        } else if (rows.isEmpty() && b.text("folio").isBlank()) {
            guardar(b + mapOf("enviando" to false))
        } else if (rows.isEmpty()) {
            // With no rows but a folio set, rows with that folio are searched for across the
            // company and warehouse, not only this register.
            val t = repo.terminal
            val yaRecuperado = repo.db.query(
                "SELECT id FROM ventastemp WHERE idempresa=%s AND numeroalmacen=%s AND foliounico=%s LIMIT 1",
                t.empresa, t.bodega, b.text("folio")
            ).isNotEmpty()
            if (yaRecuperado) {
                guardarRecibo(reciboDelBorrador(b)); nuevoTrasPublicar(); accionesProducto = -1; confirmarBorrado = false
                aviso = "El folio ${b.text("folio")} ya salió de esta terminal. Se conserva en Mis tickets; no se volvió a insertar."
            } else { nuevoTrasPublicar(); accionesProducto = -1; confirmarBorrado = false }
        }
    }

    // Asigna un folio no usado y lo guarda en el borrador (marcado como "enviando")
    // antes de poner en espera los temporales de esta venta; así un envío
    // interrumpido puede recuperarse sin generar otro folio.
    private fun publicar(): Map<String, Any?> {
        // Sends the draft to hold and returns its ticket.
        val t = repo.terminal; var b = borrador(); val items = items(b)
        require(items.isNotEmpty()) { "Agrega productos antes de imprimir." }
        // Only the first attempt syncs and picks a folio. An attempt with enviando already set
        // reuses the folio stored in the draft.
        if (!b.bool("enviando")) {
            sincronizarBorrador(b)
            val filas = filasTemporales(b)
            // The rows must match the cart in count, and the sum of their importe must equal the
            // cart total.
            require(filas.size == items.size &&
                filas.fold(Decimal.ZERO) { acc, r -> acc + d(r.text("importe")) } == total(items)) { "Las partidas no se confirmaron completas. Reintenta; se conserva el mismo borrador." }
            // The hold number starts at one more than the highest hold of this register and
            // terminal.
            val last = repo.db.query(
                "SELECT IFNULL(MAX(folioespera),0)+1 folio FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s",
                t.caja, formulario(), t.bodega, t.empresa
            ).single().int("folio", 1)
            // Server time as HHMMSS and as full text, used for the folio and for the publication
            // date.
            val ahora = repo.db.query("SELECT DATE_FORMAT(NOW(),'%H%i%s') hora,CAST(NOW() AS CHAR) fecha").single()
            // Example: hold 7, register 2, no series, warehouse 1, company 3 at 14:25:30 gives
            // E7C2B1E3T142530. A series of 4 adds S4 after the register.
            fun compuesto(i: Int) = "E${i}C${t.caja}" + (if (t.serie > 0) "S${t.serie}" else "") +
                "B${t.bodega}E${t.empresa}T${ahora.text("hora")}"
            var siguiente = last
            // Skips hold numbers whose composed folio is already held anywhere.
            while (repo.db.query("SELECT id FROM ventastemp WHERE foliounico=%s AND folioespera>0 LIMIT 1", compuesto(siguiente)).isNotEmpty()) siguiente++
            b = b + mapOf("folio" to compuesto(siguiente), "folioespera" to siguiente,
                "fecha_publicacion" to ahora.text("fecha"), "enviando" to true)
            // The folio is saved with enviando before any row changes, so an interrupted send
            // reuses it.
            guardar(b)
        }
        val marcados = filasTemporales(b)
        // No rows left means the sale was taken elsewhere, and no new ticket is created.
        require(marcados.isNotEmpty()) { "El ticket ya no está en esta terminal: pudo recuperarse en caja. No se generó otro ticket; revisa la espera o los tickets impresos." }
        require(marcados.size == items.size) { "El ticket cambió fuera de esta terminal. No se publicaron partidas incompletas." }
        val cliente = if (b.long("cliente") > 0L) b.text("nombre_cliente") else ""
        // Only rows not yet on hold are updated. A foliounicoorigen that is not empty is kept as
        // the row's folio.
        repo.db.execute(
            "UPDATE ventastemp SET nombreespera=%s,clavecajero=%s,clavevendedor=%s,claveencturno=%s,\n" +
                "   foliounico=IF(foliounicoorigen<>'',foliounicoorigen,%s),folioespera=%s\n" +
                "   WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND folioespera=0 AND interno LIKE %s",
            cliente, repo.empleado!!.id, repo.empleado!!.id, repo.empleado!!.id, b.text("folio"), b.int("folioespera"),
            t.caja, formulario(), t.bodega, t.empresa, marca(b) + "%"
        )
        // La confirmación exige las mismas partidas del borrador, todas con el
        // folio y la espera asignados.
        val confirmadas = filasTemporales(b)
        require(confirmadas.size == items.size &&
            confirmadas.all { it.int("folioespera") == b.int("folioespera") && it.text("foliounico") == b.text("folio") }) {
            "No se confirmó la espera. Reintenta Imprimir para confirmar este mismo folio."
        }
        // The local ticket, the history entry and a fresh draft follow only after confirmation.
        val recibo = reciboDelBorrador(b)
        guardarRecibo(recibo)
        nuevoTrasPublicar()
        return recibo
    }

    /**
     * Starts an empty draft with a new UUID. The old draft's ventastemp rows keep their hold.
     */
    private fun nuevoTrasPublicar() { guardar(mapOf("uuid" to uuid(), "items" to emptyList<Any?>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")) }

    /**
     * Sums quantity times price for each line rather than using the stored importe.
     */
    private fun total(items: List<Map<String, Any?>>) = items.fold(Decimal.ZERO) { acc, item -> acc + d(item.text("cantidad")) * d(item.text("precio")) }

    // La impresión se permite si la opción ticket_imprimir está activa y la
    // configuración de impresora no la desactiva ni indica que no hay impresora.
    private fun imprimirHabilitada(): Boolean {
        val c = get("bascula_impresora").takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: emptyMap()
        // A stored "imprimir" flag overrides the option only when present. The modes NINGUNA,
        // SIN_IMPRESORA and NO disable printing.
        return opcion("ticket_imprimir", true) && (!c.containsKey("imprimir") || c.bool("imprimir")) &&
            c.text("modo") !in listOf("NINGUNA", "SIN_IMPRESORA", "NO")
    }

    /**
     * The sale is already on hold when this runs, so a print failure only becomes a message
     * pointing to reprint.
     */
    private fun imprimirSeguro() {
        try {
            imprimir()
        } catch (e: Exception) {
            aviso = "La venta ya está guardada · Folio ${recibo.text("foliounico")}. " +
                "No se pudo preparar la impresión: ${e.message ?: ""}. Usa Reimprimir mismo folio o Mis tickets; no vuelvas a enviar esta venta."
        }
    }

    /**
     * Prints the current ticket from its stored draft, using the saved printer settings or else
     * SISTEMA mode, width 80 and a QR code.
     */
    private fun imprimir() {
        if (!imprimirHabilitada()) {
            aviso = "La venta está en espera. La impresión está deshabilitada."
            return
        }
        val venta = Json.obj(recibo.text("datos"))
        val items = items(venta)
        val cfg = get("bascula_impresora").takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: mapOf("modo" to "SISTEMA", "ancho" to 80, "codigo" to "QR")
        // El recibo guarda la clave del empleado; para imprimir se resuelve su
        // nombre. Para la sesión iniciada se usa su nombre sin consultar la base.
        val claveEmpleado = recibo.long("empleado")
        // The name comes from the session employee first, then from a fixed key with a fixed name,
        // then from a database lookup. A name that cannot be resolved shows as "Empleado" plus the
        // key.
        val nombreEmpleado = when {
            claveEmpleado == repo.empleado?.id -> repo.empleado?.nombre ?: ""
            claveEmpleado == 10000L -> "NorneLia"
            // Si el nombre no se resuelve, se muestra la clave.
            else -> runCatching { repo.db.query("SELECT nombre FROM empleados WHERE id=%s LIMIT 1", claveEmpleado).firstOrNull()?.text("nombre") }
                .getOrNull().orEmpty().ifBlank { "Empleado $claveEmpleado" }
        }
        val ticket = mapOf("folio" to recibo.text("foliounico"), "fecha" to recibo.text("creado"),
            "empresa" to empresa.text("empresa"), "rfc" to empresa.text("rfc"),
            "logo" to empresa.text("logo"), "cliente" to venta.text("nombre_cliente"),
            "empleado" to nombreEmpleado, "items" to items,
            "total" to total(items).sql(), "config" to cfg,
            "pagada" to venta.bool("pagada"), "pagos" to venta["pagos"],
            "cambio" to venta.text("cambio"), "recibido" to venta.text("recibido"))
        // The QR code holds the ticket's folio.
        val qr = Json.obj(call("qr", mapOf("text" to recibo.text("foliounico")))).text("data")
        val html = BasculaTicketHtml.crear(ticket, qr)
        val resultado = Json.obj(call("basculaImprimir", ticket + mapOf("html" to html)))
        // Sin mensaje del servicio, se avisa que el ticket quedó guardado.
        aviso = resultado.text("mensaje").ifBlank {
            "Ticket guardado. Puedes volver a imprimirlo sin generar otro folio."
        }
    }

    /** Búsqueda incremental: vuelve a la primera página de productos y devuelve el catálogo con la secuencia recibida. */
    fun buscarFragmento(p: Map<String, Any?>): String {
        // The search text is limited to 200 characters and restarts at page 1 of the product
        // level.
        preparar(); texto = p.text("buscar").take(200)
        pagina = 1; nivel = "productos"
        // seq is returned unchanged alongside the HTML.
        return Json.stringify(mapOf("html" to catalogo(), "seq" to p.int("seq")))
    }

    /**
     * Obtiene el precio de cada código: precio local de la bodega si aplica,
     * convertido con la divisa activa y ajustado por la lista de precios del
     * cliente. Las filas sin precio se omiten.
     */
    private fun preciosCatalogo(rows: List<Map<String, Any?>>): List<Map<String, Any?>> {
        // With no rows there are no codes to look up, and no query runs.
        if (rows.isEmpty()) return rows
        val t = repo.terminal
        val cliente = borrador().long("cliente")
        val codigos = rows.map { it.text("codigo") }.distinct()
        // Uses the same price formula as producto, for all codes at once.
        val sql = "SELECT a.codigo,ROUND((IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio))*(COALESCE((SELECT IF(COALESCE(d.costo,0)=0 AND COALESCE(da.precio,0)=0,1,IF(da.actualizar=0 AND COALESCE(da.precio,0)>0,da.precio,COALESCE(d.costo,1))) FROM divisa d LEFT JOIN divisaactiva da ON da.clave=d.clavemoneda WHERE d.clavemoneda=a.clavemoneda ORDER BY d.id DESC LIMIT 1),1))*(1+(CASE cfg.lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END)/100),4) precio FROM almacen a CROSS JOIN (SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s),(SELECT listaprecios FROM generales WHERE id=%s),0) lista) cfg LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa=%s AND pr.idbodega=%s WHERE cfg.lista BETWEEN 0 AND 5 AND a.codigo IN (" + codigos.joinToString(",") { "%s" } + ")"
        val exactos = repo.db.query(sql, cliente, t.empresa, t.empresa, t.bodega, t.empresa, t.bodega, *codigos.toTypedArray()).associateBy { it.text("codigo") }
        // Rows whose code got no price are dropped, which is every row when the customer's list
        // lies outside 0..5.
        return rows.mapNotNull { fila -> exactos[fila.text("codigo")]?.let { fila + mapOf("precio" to it.text("precio")) } }
    }

    private fun catalogo(): String {
        // The key covers every value the catalog HTML depends on. On a cache hit, fotosDetalle is
        // not refilled.
        val clave = listOf(scope, linea, modelo, nivel, texto, pagina, get("usarFotos"), get("bascula_modelos"), borrador().long("cliente")).joinToString("|")
        if (clave == cacheCatalogoClave) return cacheCatalogoHtml
        return catalogoSinCache().also { cacheCatalogoClave = clave; cacheCatalogoHtml = it }
    }

    private fun catalogoSinCache(): String {
        // Lines show only at the lineas level with no search text. Each line tile leads to models
        // or to products, depending on bascula_modelos.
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
        if (nivel == "modelos" && texto.isBlank()) {
            // Models are listed only while the switch is on. An empty list falls through to the
            // line's products.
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
            // Changing navigation state during rendering makes the next cache key differ, so the
            // catalog is built once more.
            modelo = 0
        }
        // Products are priced for the current customer, and products without a price disappear.
        val productos = preciosCatalogo(repo.productos(linea, modelo, texto, pagina, usarFotos))
        for (p in productos) {
            // Remembers each product's image for the detail dialog.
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
        // Arguments travel as escaped JSON in data-json. No image tag is written when the URI is
        // blank.
        val json = esc(Json.stringify(args))
        val imagen = Imagenes.uri(foto).ifBlank { null }?.let { "<img loading='lazy' src='${esc(it)}'>" } ?: ""
        return "<button class='product' data-action='$action' data-json='$json'>$imagen<small>" +
            esc(codigo) + "</small><b>" + esc(titulo) + "</b><span>" + esc(precio) + "</span></button>"
    }

    /**
     * Builds the full page: one body per screen, plus overlays for the detail or delete
     * confirmation, payment, price editor, label, wholesale choice and authorization, in that
     * order.
     */
    fun render(): String {
        preparar()
        val b = borrador()
        val filas = items(b)
        // Scale configuration from the host, used by the config screen and the detail dialog.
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
                // The recibo screen reads the sale from the stored draft, so it does not need the
                // database.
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
                                " · Caja " + repo.terminal.caja + "\nTerminal " + formulario() + " · Versión " + Actualizaciones.version,
                        ),
                )
            }
            "venta" -> {
                // The models button appears only while models are on and a line is chosen.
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
                val cantidad = filas.size
                val importe = total(filas).money()
                val camara = Ui.button("▣ Cámara", "escanear", emptyMap(), true)
                val auto = if (get("bascula_auto") == "1") "checked" else ""
                // The line options bar shows only while the selected index is still inside the
                // cart.
                val barra = if (accionesProducto in filas.indices) barraProducto(filas[accionesProducto]) else ""
                val renglones = filas.mapIndexed { i, r ->
                    val clase = if (i == accionesProducto) "selected-line" else ""
                    val json = esc(Json.stringify(mapOf("indice" to i)))
                    val marcado = if (i == accionesProducto) "checked" else ""
                    // A line confirmed by sincronizarBorrador shows its ventastemp id; any other
                    // line shows as pending.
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
                // The search is cut to 100 characters and matches part of a name or an exact id,
                // returning at most 40 customers that are not blocked.
                val buscar = texto.take(100)
                val busqueda = Ui.card(
                    Ui.form("basculaClientes", Ui.input("buscar", "Buscar cliente", buscar), "Buscar") +
                        Ui.button("Cliente frecuente", "basculaCliente", mapOf("id" to 0)),
                )
                busqueda + repo.db.query(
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
        // An open product takes precedence over the delete confirmation, which also needs a valid
        // line index.
        val overlay = if (seleccion.isNotEmpty()) {
            detalle(cfg)
        } else if (confirmarBorrado) {
            if (accionesProducto in filas.indices) opcionesProducto(filas[accionesProducto]) else ""
        } else ""
        // Expiry of the stored license JSON; empty when no license is stored.
        val licencia = get("license").takeIf { it.isNotBlank() }
        return BasculaUi.pagina(
            empresa.text("empresa").uppercase(),
            repo.empleado?.nombre ?: "",
            repo.terminal,
            Actualizaciones.version,
            cuerpo,
            overlay + cobro.render(total(filas), b.text("nombre_cliente")) + editorPrecioHtml() +
                etiquetaVistaHtml() + mayoreoHtml() + permisoHtml(),
            aviso,
            Imagenes.uri(empresa.text("logo")),
            licencia?.let { Json.obj(it).text("vence") } ?: "",
        )
    }

    /**
     * Delete confirmation for the selected line. It asks for a reason when perm_motivo_cancelacion
     * is on.
     */
    private fun opcionesProducto(r: Map<String, Any?>): String {
        val indice = accionesProducto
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
        // Detail dialog and its overlays for a partial update. preparar is not run here.
        val html = if (seleccion.isNotEmpty()) detalle(Json.obj(call("basculaConfiguracion", emptyMap()))) else ""
        // "recargar" is true when the cart changed, or when the dialog is closed with no message
        // and no pending prompt.
        return Json.stringify(
            mapOf(
                "html" to html + editorPrecioHtml() + etiquetaVistaHtml() + mayoreoHtml() + permisoHtml(),
                "recargar" to (recargarCarrito || seleccion.isEmpty() && aviso.isBlank() &&
                    permisoPendiente == null && mayoreoPendiente == null),
                "aviso" to aviso
            )
        )
    }

    /**
     * Action bar for the selected cart line. Each button carries the line index, and the edit
     * buttons also carry the field that the detail dialog should focus.
     */
    private fun barraProducto(r: Map<String, Any?>): String {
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

    /**
     * Builds the product detail dialog from the open product, the captured values and the scale
     * settings.
     */
    private fun detalle(cfg: Map<String, Any?>): String {
        val fraccionario = bool(seleccion, "productofraccionario")
        // Editing a line without focusing the quantity keeps the line's quantity
        val conservar = editando >= 0 && focoDetalle != "cantidadDetalle"
        // Quantity comes from the scale
        val automatico = fraccionario && bool(cfg, "activa") && !manual && !conservar
        // An automatic quantity starts at "0" until the scale reading arrives. Otherwise the
        // captured value wins, then the line's quantity, then "0" for a fractional product or "1"
        // for pieces.
        val cantidad = if (automatico) {
            "0"
        } else {
            text(capturaDetalle, "cantidad").ifBlank {
                text(seleccion, "cantidad").ifBlank { if (fraccionario) "0" else "1" }
            }
        }
        val precio = text(capturaDetalle, "precio").ifBlank { text(seleccion, "precio") }
        val foto = fotosDetalle[text(seleccion, "codigo")] ?: ""
        val teclas = listOf("7", "8", "9", "4", "5", "6", "1", "2", "3", "0", ".", "⌫").joinToString("") { k ->
            "<button type='button' class='${if (k == ".") "decimal-key" else ""}' onclick=\"teclaDetalle('$k')\">$k</button>"
        }
        // data-estable is "1" only when bas_auto_peso_estable is on and no prompt is pending.
        val atributosCantidad = when {
            conservar -> "readonly"
            automatico -> "readonly data-auto='1' data-estable='" +
                (if (opcion("bas_auto_peso_estable") && permisoPendiente == null && mayoreoPendiente == null) "1" else "0") + "'"
            else -> "readonly data-touch='1'"
        }
        // The base price always shows. Lists 1..5 show only when they are visible and have a
        // positive price.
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
        // Configuration panel: visible lists, stock switch, definitive-change permission and the
        // status of price changes.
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
        // The other tabs replace the configuration panel, with the label form or with the list
        // cards.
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
        val titulo = esc(text(seleccion, "descripcion_original").ifBlank { text(seleccion, "descripcion") })
        val codigo = esc(text(seleccion, "codigo"))
        val unidad = esc(text(seleccion, "kgmpza"))
        val cerrar = Ui.button("✕", "basculaCerrarDetalle", secondary = true)
        val foco = esc(focoDetalle)
        val imagen = if (foto.isNotBlank()) "<img src='" + esc(foto) + "'>" else "<div>⚖</div>"
        val linea = esc(text(seleccion, "linea"))
        val presentacion = esc(text(seleccion, "presentacion"))
        val stock = if (stockVisible) "<p class='stock-info'>" + esc(stockDetalle) + "</p>" else ""
        // A captured note, even a blank one, wins over the product's note.
        val nota = esc(text(if (capturaDetalle.containsKey("nota")) capturaDetalle else seleccion, "nota"))
        val tabPrecios = Ui.button("Listas \$", "basculaDetalleTab", mapOf("tab" to "precios"), tabDetalle != "precios")
        val tabEtiqueta = if (fraccionario)
            Ui.button("Etiqueta ⚖", "basculaDetalleTab", mapOf("tab" to "etiqueta"), tabDetalle != "etiqueta") else ""
        val tabConfig = Ui.button("Configurar ⚙", "basculaDetalleTab", mapOf("tab" to "config"), tabDetalle != "config")
        // Forms cannot be nested inside the product form
        val panelExtra = panel.replace("<form ", "<div data-subform='1' ").replace("</form>", "</div>")
        val etiquetaCantidad = if (fraccionario) "Peso / cantidad" else "Cantidad"
        val valorCantidad = esc(cantidad)
        // Keypad-driven buttons are disabled while the quantity comes from the scale or is being
        // kept.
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
        // Preview of the importe, which stays 0 while the quantity comes from the scale.
        val importe = (d(cantidad) * d(precio)).money()
        val cambiarPrecio = if (opcion("perm_cambiar_precios", true))
            Ui.button("💲 Cambiar precio", "basculaAbrirPrecio", secondary = true) else ""
        val calcularDeshabilitado = if (!automatico && !conservar) "" else "disabled"
        // Toggle between scale and manual weight, shown only for a fractional product with an
        // active scale.
        val modoPeso = if (fraccionario && bool(cfg, "activa")) {
            "<button class='secondary mode-weight' type='button' onclick=\"enviarDetalle('" +
                (if (automatico) "basculaManual" else "basculaAutomatico") + "')\">" +
                (if (automatico) "Apagar báscula / peso manual" else "Volver a la báscula") + "</button>"
        } else {
            ""
        }
        // The submit button stays disabled while the dialog waits for the scale.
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

    /**
     * Loads only once per terminal (preparar() clears it). After the first call the map is never empty, because the
     * default sizes are always merged in, even when no warehouse row exists.
     */
    private fun cargarConfigEtiqueta() {
        if (etiquetaConfig.isNotEmpty()) return
        // Warehouse label format, with a default pattern when it is blank, and the scale unit, 0
        // when null.
        val bodega = repo.db.query(
            "SELECT COALESCE(NULLIF(TRIM(formatobascula),''),'BBCCCCCPPPPVV') formato," +
                "COALESCE(basculaunidad,0) unidad FROM generalesbodega " +
                "WHERE idempresa=%s AND idbodega=%s LIMIT 1",
            repo.terminal.empresa, repo.terminal.bodega).firstOrNull() ?: emptyMap()
        // Default size is 50 by 30, with both display options off.
        etiquetaConfig = bodega + mapOf(
            "ancho" to 50, "alto" to 30, "mostrarlogo" to false, "mostrarnombre" to false)
        val columnas = repo.db.query(
            "SELECT COLUMN_NAME nombre FROM information_schema.COLUMNS " +
                "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='generalescaja' " +
                "AND COLUMN_NAME IN('etiquetabasculatamano','etiquetabasculamostrarlogo'," +
                "'etiquetabasculamostrarnombre')").map { text(it, "nombre").lowercase() }.toSet()
        // Per-register label settings are read only when all three columns exist.
        if (columnas.size == 3) {
            val caja = repo.db.query(
                "SELECT IFNULL(etiquetabasculatamano,'') tamano," +
                    "IFNULL(etiquetabasculamostrarlogo,0) mostrarlogo," +
                    "IFNULL(etiquetabasculamostrarnombre,0) mostrarnombre FROM generalescaja " +
                    "WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
                repo.terminal.empresa, repo.terminal.bodega, repo.terminal.caja).firstOrNull()
                ?: emptyMap()
            // A tamano of 60x40 gives 60 by 40. A missing or non-numeric part falls back to 50 or
            // 30, so 62.5x gives 62 by 30.
            val partes = text(caja, "tamano").lowercase().split('x')
            etiquetaConfig = etiquetaConfig + caja + mapOf(
                "ancho" to (partes.getOrNull(0)?.toDoubleOrNull()?.toInt() ?: 50),
                "alto" to (partes.getOrNull(1)?.toDoubleOrNull()?.toInt() ?: 30))
        }
    }

    private fun etiquetaVistaHtml(): String {
        if (etiquetaHtml.isBlank()) return ""
        // The preview iframe is sandboxed with no permissions and receives the escaped HTML
        // through srcdoc.
        return "<div class='modal'><section class='detail authdialog'>" +
            "<header class='detailtitle'><h2>Etiqueta de báscula</h2>" +
            Ui.button("✕", "basculaEtiquetaCerrar", small = true) + "</header>" +
            "<div class='editor-content'>" +
            Ui.note("Vista previa · ${int(etiquetaConfig, "ancho", 50)} × ${int(etiquetaConfig, "alto", 30)} mm. No agrega el producto ni envía la venta a espera.") +
            "<iframe title='Vista previa de etiqueta' sandbox='' style='width:100%;height:260px;background:white;border:1px solid #d4e6d9' srcdoc='" +
            esc(etiquetaHtml) + "'></iframe>" +
            Ui.button("🖨 Imprimir etiqueta", "basculaEtiquetaImprimir") +
            Ui.note("Usa el servicio de impresión de Android o AirPrint; el comprobante de la venta conserva su impresión habitual.") +
            "</div></section></div>"
    }

    private fun configurar(cfg: Map<String, Any?>): String {
        // Scale devices reported by the host, listed in the device selector.
        val dispositivos = rows(Json.parse(call("basculaEquipos", emptyMap())))
        return Ui.card(Ui.title("Modo de trabajo") + Ui.note("Por defecto esta terminal imprime y envía a espera. El administrador puede activar el cobro directo en esta tableta.") + "<label><input type='checkbox' ${if (get("bascula_modo_cobro")=="1") "checked" else ""} onchange=\"send('basculaModoCobro',{usar:this.checked})\">Cobrar ventas en esta tableta</label>") +
            Ui.card(Ui.title("Conexión de la báscula · USB / OTG") +
                Ui.note("Conecta la báscula con OTG y acepta el permiso USB. Conserva baudios y comando de Windows. Si no hay báscula puedes trabajar en captura manual.") +
                Ui.form("basculaConfigGuardar", Ui.sw("activa", "Usar báscula", bool(cfg,"activa")) +
                    Ui.select("tipo", "Conexión", listOf("USB" to "USB / OTG", "BLUETOOTH" to "Bluetooth serie"), text(cfg, "tipo").ifBlank { "USB" }) +
                    Ui.select("dispositivo", "Equipo detectado", dispositivos.map { text(it,"id") to text(it,"nombre") }, text(cfg,"dispositivo")) +
                    Ui.input("baudios", "Baudios", int(cfg, "baudios", 9600), "number") +
                    Ui.input("comando", "Comando (P, W, HEX:57 00, o vacío para lectura continua)", text(cfg,"comando").ifBlank{"P"}) +
                    Ui.input("intervalo", "Intervalo en milisegundos", int(cfg, "intervalo", 300), "number") +
                    Ui.input("espera", "Espera de respuesta en milisegundos", int(cfg, "espera", 700), "number") +
                    Ui.select("unidad", "Unidad recibida", listOf("KG" to "Kilogramos", "G" to "Gramos (convertir a kg)", "LB" to "Libras (convertir a kg)"), text(cfg,"unidad").ifBlank{"KG"}) +
                    Ui.sw("cr", "Agregar retorno CR", bool(cfg,"cr")) +
                    Ui.sw("lf", "Agregar salto LF", bool(cfg,"lf")), "Guardar y conectar"))
    }

    private fun impresora(): String {
        // Saved printer settings. When none are stored, the form shows its defaults.
        val cfg = get("bascula_impresora").ifBlank { null }?.let { Json.obj(it) } ?: emptyMap()
        val dispositivos = rows(Json.parse(call("basculaImpresoras", emptyMap())))
        return Ui.card(Ui.title("Impresora del ticket") + Ui.form("basculaImpresoraGuardar",
            Ui.sw("imprimir", "Imprimir ticket al enviar a espera", when {
                // The print switch shows the stored choice, or else the ticket_imprimir option.
                cfg.containsKey("imprimir") -> bool(cfg, "imprimir")
                else -> opcion("ticket_imprimir", true)
            }) +
            (if (!opcion("ticket_imprimir", true)) Ui.note("La configuración de ventas tiene deshabilitada la impresión. La venta se envía a espera y se limpia sin abrir la impresora.") else "") +
            Ui.select("modo", "Conexión", listOf("SISTEMA" to "Impresión de Android / PDF", "RED" to "Impresora de red (IP)", "USB" to "USB / OTG", "BLUETOOTH" to "Bluetooth"), text(cfg,"modo").ifBlank{"SISTEMA"}) +
            Ui.input("host", "IP de la impresora", text(cfg,"host")) +
            Ui.input("puerto", "Puerto de red", int(cfg, "puerto", 9100), "number") +
            Ui.select("dispositivo", "USB / Bluetooth detectados", dispositivos.map { text(it,"id") to text(it,"nombre") }, text(cfg,"dispositivo")) +
            Ui.select("ancho", "Ancho del ticket", listOf("58" to "58 mm", "80" to "80 mm"), text(cfg,"ancho").ifBlank{"80"}) +
            Ui.select("codigo", "Código para recuperar en Ventas", listOf("QR" to "QR", "BARRAS" to "Código de barras CODE128"), text(cfg,"codigo").ifBlank{"QR"}), "Guardar impresora"))
    }
}
