package mx.com.nornelia.bascula.shared

class BasculaTablet(private val repo: Repositorio, private val call: (String, Map<String, Any?>) -> String, private val get: (String) -> String) {
    private val cobro: CobroBascula
    private var accionesProducto: Int
    private var capturaDetalle: Map<String, Any?>
    private var confirmarBorrado: Boolean
    private var editando: Int
    private var editarLista: Int
    private var editorPrecio: Boolean
    private var etiquetaHtml: String

    private var manual: Boolean
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>?
    private var pantalla: String
    private var parametrosActuales: Map<String, Any?>
    private var permisoPendiente: Pair<String, Map<String, Any?>>?
    private var precioManualDetalle: Boolean
    private var seleccion: Map<String, Any?>
    private var stockDetalle: String
    private var stockVisible: Boolean
    private var tabDetalle: String
    private var lista: Int

    /**
     * Loads one active product (not disabled or discontinued) with its price for the current price
     * list. Throws when no row matches.
     */
    private fun producto(codigo: String): Map<String, Any?> {
        val t = repo.terminal
        val normalizado = normalizar(codigo)
        // The list is the client's tomarprecionum (0 counts as unset), else
        // generales.listaprecios, else 0. Lists 1 to 5 add precio2 to precio6 as a percent. Any
        // other list returns no row. Example: base 100, rate 1, list 2 with precio3 = 10 gives
        // 110.0000.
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
     * indice -1 opens the product as a new line. Otherwise it edits items()[indice].
     */
    private fun abrirProducto(codigo: String, indice: Int = -1) {
        // Editing is blocked while the ticket is being sent, so its lines can't change mid-save.
        require(!borrador().bool("enviando")) { "Termina de guardar el ticket pendiente antes de editarlo." }
        accionesProducto = indice
        seleccion = producto(codigo)
        editando = indice
        // The list comes from the catalog query, before the saved line is merged in.
        lista = seleccion.int("lista")
        manual = false
        // The saved line's fields override the catalog's, so a stored price or flag wins over
        // current catalog data.
        if (indice >= 0) seleccion = seleccion + (items()[indice] as Map<String, Any?>)
        capturaDetalle = emptyMap()
        precioManualDetalle = seleccion.bool("precio_manual")
        stockDetalle = ""
        stockVisible = false
        tabDetalle = "precios"
        editorPrecio = false
        editarLista = 0
        if (opcion("detalle_mostrar_stock")) {
            // The permission check runs before the stock query.
            if (!opcion("perm_mostrar_existencias")) autorizarRegla(2, "Consultar existencias del producto", parametrosActuales.text("clave"))
            stockVisible = true
            // A stock lookup failure becomes a message instead of aborting the product dialog.
            stockDetalle = runCatching { BasculaStock(repo).consultar(seleccion.text("codigo")) }
                .getOrElse { "Existencias no disponibles: ${it.message.orEmpty()}" }
        }
        call("basculaNuevaLectura", emptyMap())
    }

    /**
     * Closes only the topmost open layer per call, in this order. Returns false when nothing is
     * left, so the caller can handle back itself.
     */
    fun volver(): Boolean {
        if (cobro.abierta) { cobro.cerrar(); return true }
        if (permisoPendiente != null) { permisoPendiente = null; return true }
        if (mayoreoPendiente != null) { mayoreoPendiente = null; return true }
        if (editorPrecio) { editorPrecio = false; editarLista = 0; return true }
        if (editarLista > 0) { editarLista = 0; return true }
        if (etiquetaHtml.isNotBlank()) { etiquetaHtml = ""; return true }
        // Leaving the actions menu also cancels any pending delete confirmation.
        if (accionesProducto >= 0) { accionesProducto = -1; confirmarBorrado = false; return true }
        if (seleccion.isNotEmpty()) { seleccion = emptyMap(); return true }
        if (pantalla != "venta") { pantalla = "venta"; return true }
        return false
    }
}
