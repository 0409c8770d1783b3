package mx.com.nornelia.bascula.shared

class BasculaTablet(
    private val repo: Repositorio,
    private val get: (String) -> String,
    private val call: (String, Map<String, Any?>) -> String,
) {
    private var confirmarBorrado = false
    private var linea = 0
    private var modelo = 0
    private var scope = ""
    private var empresa: Map<String, Any?> = emptyMap()
    private var nivel = ""
    private var texto = ""
    private var pagina = 0
    private var accionesProducto = -1
    private var aviso = ""
    private var recibo: Map<String, Any?> = emptyMap()

    /**
     * Si el borrador quedó con un envío interrumpido, revisa sus temporales:
     * todas con espera y un solo folio => se recupera el comprobante en Mis tickets
     * sin duplicarlo; todas sin espera => la venta sigue abierta; sin filas => se
     * libera el borrador o, si el folio ya está en ventastemp, se conserva en Mis tickets.
     */
    private fun recuperarPublicacionPendiente() {
        val b = borrador()
        if (!b.bool("enviando")) return
        val rows = filasTemporales(b)
        if (rows.isNotEmpty() && rows.all { it.int("folioespera") > 0 } &&
            rows.map { it.text("foliounico") }.distinct().size == 1) {
            val folio = rows.first().text("foliounico")
            guardarRecibo(reciboDelBorrador(b + mapOf(
                "folio" to folio, "folioespera" to rows.first().int("folioespera")
            )))
            // A new empty borrador with a fresh uuid replaces the published one, and the product
            // actions and the delete confirmation are reset.
            nuevoTrasPublicar(); accionesProducto = -1; confirmarBorrado = false
            aviso = "El folio $folio ya estaba guardado en espera. Se recuperó su comprobante en Mis tickets, sin duplicarlo. Puedes iniciar otra venta."
            return
        }
        // When every row is still at espera 0, the folio is cleared so the next Imprimir assigns a
        // new one.
        if (rows.isNotEmpty() && rows.all { it.int("folioespera") == 0 }) {
            guardar(b + mapOf("enviando" to false, "folio" to "", "folioespera" to 0))
            aviso = "La venta seguía abierta. Ya puedes modificar cantidades, quitar productos o imprimir."
        } else if (rows.isEmpty() && b.text("folio").isBlank()) {
            guardar(b + mapOf("enviando" to false))
        } else if (rows.isEmpty()) {
            val t = repo.terminal
            val yaRecuperado = repo.db.query(
                "SELECT id FROM ventastemp WHERE idempresa=%s AND numeroalmacen=%s AND foliounico=%s LIMIT 1",
                t.empresa, t.bodega, b.text("folio")
            ).isNotEmpty()
            if (yaRecuperado) {
                guardarRecibo(reciboDelBorrador(b)); nuevoTrasPublicar(); accionesProducto = -1; confirmarBorrado = false
                aviso = "El folio ${b.text("folio")} ya salió de esta terminal. Se conserva en Mis tickets; no se volvió a insertar."
            }
        }
    }

    // Asigna un folio no usado y lo guarda en el borrador (marcado como "enviando")
    // antes de poner en espera los temporales de esta venta; así un envío
    // interrumpido puede recuperarse sin generar otro folio.
    private fun publicar(): Map<String, Any?> {
        val t = repo.terminal; var b = borrador(); val items = items(b)
        require(items.isNotEmpty()) { "Agrega productos antes de imprimir." }
        // Once the borrador is marked "enviando", a retry reuses the folio and folioespera already
        // saved in it, so no second folio is generated.
        if (!b.bool("enviando")) {
            sincronizarBorrador(b)
            val filas = filasTemporales(b)
            // Before any folio is assigned, every item must have a temporary row, and the sum of
            // their importe must equal the sum of cantidad × precio.
            require(filas.size == items.size &&
                filas.fold(Decimal.ZERO) { acc, r -> acc + d(r.text("importe")) } == total(items)) { "Las partidas no se confirmaron completas. Reintenta; se conserva el mismo borrador." }
            // The number starts at 1 when this caja, form, bodega and empresa have no rows.
            val last = repo.db.query(
                "SELECT IFNULL(MAX(folioespera),0)+1 folio FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s",
                t.caja, formulario(), t.bodega, t.empresa
            ).single().int("folio", 1)
            val ahora = repo.db.query("SELECT DATE_FORMAT(NOW(),'%H%i%s') hora,CAST(NOW() AS CHAR) fecha").single()
            fun compuesto(i: Int) = "E${i}C${t.caja}" + (if (t.serie > 0) "S${t.serie}" else "") +
                "B${t.bodega}E${t.empresa}T${ahora.text("hora")}"
            var siguiente = last
            // Each candidate folio embeds the database time to the second, so with caja 3, serie
            // 2, bodega 1, empresa 7 at 14:30:02 and next number 5 it reads E5C3S2B1E7T143002.
            // Numbers whose folio already has rows in espera are skipped.
            while (repo.db.query("SELECT id FROM ventastemp WHERE foliounico=%s AND folioespera>0 LIMIT 1", compuesto(siguiente)).isNotEmpty()) siguiente++
            b = b + mapOf("folio" to compuesto(siguiente), "folioespera" to siguiente,
                "fecha_publicacion" to ahora.text("fecha"), "enviando" to true)
            guardar(b)
        }
        val marcados = filasTemporales(b)
        require(marcados.isNotEmpty()) { "El ticket ya no está en esta terminal: pudo recuperarse en caja. No se generó otro ticket; revisa la espera o los tickets impresos." }
        require(marcados.size == items.size) { "El ticket cambió fuera de esta terminal. No se publicaron partidas incompletas." }
        val cliente = if (b.long("cliente") > 0L) b.text("nombre_cliente") else ""
        // Only rows still at folioespera 0 that carry this borrador's marca are updated. Rows with
        // a foliounicoorigen keep that value as foliounico.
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
        val recibo = reciboDelBorrador(b)
        guardarRecibo(recibo)
        nuevoTrasPublicar()
        return recibo
    }

    private fun nuevoTrasPublicar() { guardar(mapOf("uuid" to uuid(), "items" to emptyList<Any?>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")) }

    /**
     * A cantidad of 1.5 at a precio of 20 adds 30.
     */
    private fun total(items: List<Map<String, Any?>>) = items.fold(Decimal.ZERO) { acc, item -> acc + d(item.text("cantidad")) * d(item.text("precio")) }

    // La impresión se permite si la opción ticket_imprimir está activa y la
    // configuración de impresora no la desactiva ni indica que no hay impresora.
    private fun imprimirHabilitada(): Boolean {
        val c = get("bascula_impresora").takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: emptyMap()
        return opcion("ticket_imprimir", true) && (!c.containsKey("imprimir") || c.bool("imprimir")) &&
            c.text("modo") !in listOf("NINGUNA", "SIN_IMPRESORA", "NO")
    }

    /**
     * The sale is already stored when this runs, so a print failure only sets a notice. It tells
     * the user to reprint the same folio and not to send the sale again.
     */
    private fun imprimirSeguro() {
        try {
            imprimir()
        } catch (e: Exception) {
            aviso = "La venta ya está guardada · Folio ${recibo.text("foliounico")}. " +
                "No se pudo preparar la impresión: ${e.message ?: ""}. Usa Reimprimir mismo folio o Mis tickets; no vuelvas a enviar esta venta."
        }
    }

    private fun imprimir() {
        if (!imprimirHabilitada()) {
            aviso = "La venta está en espera. La impresión está deshabilitada."
            return
        }
        val venta = Json.obj(recibo.text("datos"))
        val items = items(venta)
        // With no printer configuration, printing uses SISTEMA at width 80 with a QR code.
        val cfg = get("bascula_impresora").takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: mapOf("modo" to "SISTEMA", "ancho" to 80, "codigo" to "QR")
        // El recibo guarda la clave del empleado; para imprimir se resuelve su
        // nombre. Para la sesión iniciada se usa su nombre sin consultar la base.
        val claveEmpleado = recibo.long("empleado")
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
        // The search text is cut to 200 characters, and seq is returned unchanged alongside the
        // HTML.
        preparar(); texto = p.text("buscar").take(200)
        pagina = 1; nivel = "productos"
        return Json.stringify(mapOf("html" to catalogo(), "seq" to p.int("seq")))
    }

    /**
     * Obtiene el precio de cada código: precio local de la bodega si aplica,
     * convertido con la divisa activa y ajustado por la lista de precios del
     * cliente. Las filas sin precio se omiten.
     */
    private fun preciosCatalogo(rows: List<Map<String, Any?>>): List<Map<String, Any?>> {
        // Returning early avoids building an IN () clause with no placeholders.
        if (rows.isEmpty()) return rows
        val t = repo.terminal
        val cliente = borrador().long("cliente")
        val codigos = rows.map { it.text("codigo") }.distinct()
        // The price list comes from the client's tomarprecionum when it is non-zero, then from
        // generales, then 0. A list outside 0..5 returns no rows, so every product drops out. List
        // 1 adds precio2 as a percentage, so 100 with precio2 = 10 gives 110. With no divisa row
        // the factor is 1.
        val sql = "SELECT a.codigo,ROUND((IF(COALESCE(g.usapreciolocal,0)=1 AND pr.precio>0,pr.precio,a.precio))*(COALESCE((SELECT IF(COALESCE(d.costo,0)=0 AND COALESCE(da.precio,0)=0,1,IF(da.actualizar=0 AND COALESCE(da.precio,0)>0,da.precio,COALESCE(d.costo,1))) FROM divisa d LEFT JOIN divisaactiva da ON da.clave=d.clavemoneda WHERE d.clavemoneda=a.clavemoneda ORDER BY d.id DESC LIMIT 1),1))*(1+(CASE cfg.lista WHEN 1 THEN IFNULL(a.precio2,0) WHEN 2 THEN IFNULL(a.precio3,0) WHEN 3 THEN IFNULL(a.precio4,0) WHEN 4 THEN IFNULL(a.precio5,0) WHEN 5 THEN IFNULL(a.precio6,0) ELSE 0 END)/100),4) precio FROM almacen a CROSS JOIN (SELECT COALESCE((SELECT NULLIF(tomarprecionum,0) FROM clientes WHERE id=%s),(SELECT listaprecios FROM generales WHERE id=%s),0) lista) cfg LEFT JOIN generalesbodega g ON g.idempresa=%s AND g.idbodega=%s LEFT JOIN precios pr ON pr.codigo=a.codigo AND pr.idempresa=%s AND pr.idbodega=%s WHERE cfg.lista BETWEEN 0 AND 5 AND a.codigo IN (" + codigos.joinToString(",") { "%s" } + ")"
        val exactos = repo.db.query(sql, cliente, t.empresa, t.empresa, t.bodega, t.empresa, t.bodega, *codigos.toTypedArray()).associateBy { it.text("codigo") }
        return rows.mapNotNull { fila -> exactos[fila.text("codigo")]?.let { fila + mapOf("precio" to it.text("precio")) } }
    }

    private var cacheCatalogoClave: String? = null
    private var cacheCatalogoHtml = ""
    private fun catalogo(): String {
        // The client is part of the key because prices depend on its price list. Settings are read
        // again on every call, so a change to them misses the cache.
        val clave = listOf(scope, linea, modelo, nivel, texto, pagina, get("usarFotos"), get("bascula_modelos"), borrador().long("cliente")).joinToString("|")
        if (clave == cacheCatalogoClave) return cacheCatalogoHtml
        return catalogoSinCache().also { cacheCatalogoClave = clave; cacheCatalogoHtml = it }
    }

}
