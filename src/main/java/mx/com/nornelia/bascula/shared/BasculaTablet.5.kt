package mx.com.nornelia.bascula.shared

class BasculaTablet(
    private val repo: Repositorio,
    private val get: (String) -> String,
    private val set: (String, String) -> Unit,
) {
    private var editarLista = 0
    private var editorPrecio = false
    private var permiteDefinitivo = false
    private var scope = ""
    private var registro: Map<String, Any?> = emptyMap()
    private var seleccion: Map<String, Any?> = emptyMap()
    private var capturaDetalle: Map<String, Any?> = emptyMap()
    private fun editorPrecioHtml(): String {
        // No dialog is rendered unless a price change or a list edit is open.
        if(!editorPrecio && editarLista == 0)return ""
        val titulo = if(editarLista>0)"Editar ${listaNombre(editarLista)}" else "Cambio de precio"
        // Lista n is prefilled from precio{n+1}, e.g. lista 1 reads precio2.
        val contenido = if(editarLista>0)Ui.form("basculaListaGuardar",Ui.hidden("lista",editarLista)+Ui.input("porcentaje","Porcentaje (+ aumento / − descuento)",seleccion.text("precio${editarLista+1}")),"Guardar lista")
        else{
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
    private fun formulario() = registro.int("id")
    private fun marca(b: Map<String,Any?>) = "BK" + b.text("uuid").take(16)
    /**
     * A blank stored value gives an empty history instead of a parse attempt.
     */
    private fun historial(): List<Map<String,Any?>> = get("bascula_historial_$scope").takeIf(String::isNotBlank)?.let(Json::parse)?.rows().orEmpty()
    /**
     * Newest receipt goes first, and any older entry with the same foliounico is dropped, so
     * reprinting a folio replaces it. Only 60 receipts are kept per scope.
     */
    private fun guardarRecibo(r: Map<String,Any?>) = set("bascula_historial_$scope", Json.stringify((listOf(r)+historial().filterNot{it.text("foliounico")==r.text("foliounico")}).take(60)))
    private fun reciboDelBorrador(b: Map<String,Any?>): Map<String,Any?> {
        val e = repo.empleado!!
        return mapOf("id" to b.text("folio"),"foliounico" to b.text("folio"),"creado" to b.text("fecha_publicacion"),"empleado" to e.id,"datos" to Json.stringify(b))
    }
    // Rows of ventastemp that belong to this draft, recognised by the draft's mark as prefix of "interno".
    private fun filasTemporales(b: Map<String,Any?>): List<Map<String,Any?>> {
        val t = repo.terminal
        return repo.db.query("SELECT id,interno,codigo,cantidad,preciovendido,importe,notaderestaurant,folioespera,foliounico FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND interno LIKE %s ORDER BY id", t.caja,formulario(),t.bodega,t.empresa,"${marca(b)}%")
    }
    private fun sincronizarBorrador(b: Map<String,Any?>) {
        require(!b.bool("enviando")){"El ticket se está enviando a espera. Reintenta Imprimir para confirmar el mismo folio."}
        val t = repo.terminal;val e = checkNotNull(repo.empleado){"Inicia sesión"};val partidas = items(b);val filas = filasTemporales(b)
        // Any row already holding a folioespera means the ticket was parked, so it is not
        // resynced.
        require(filas.isEmpty()||filas.none{it.int("folioespera")>0}){"Este ticket ya está en espera. Reimprime el mismo folio."}
        val porInterno = filas.associateBy{it.text("interno")};val internosVivos=partidas.map{marca(b)+it.text("token").take(12)}
        for(p in partidas){
            // interno is the draft mark plus 12 token characters. With 2 + 16 + 12 characters it
            // is at most 30 long.
            val cantidad=d(p.text("cantidad"));val precio=d(p.text("precio"));val interno=marca(b)+p.text("token").take(12)
            // importe is cantidad × precio, e.g. 1.5 × 40 = 60. "precio" falls back to the sold
            // price when precio_operacion is blank.
            val datos=linkedMapOf<String,Any?>("clavecliente" to b.long("cliente"),"clavevendedor" to e.id,"claveencturno" to e.id,"cantidad" to cantidad.sql(),"codigo" to p.text("codigo"),"unidad" to p.text("kgmpza"),"descripcion" to p.text("descripcion"),"precio" to p.text("precio_operacion").ifBlank{precio.sql()},"preciovendido" to precio.sql(),"movpcte" to p.text("movpcte").ifBlank{"0"},"importe" to (cantidad*precio).sql(),"linea" to p.text("linea"),"presentacion" to p.text("presentacion"),"clavecajero" to e.id,"nocaja" to t.caja,"tiva" to p.text("tiva"),"nomproveedor" to p.text("proveedor"),"modelo" to p.text("modelo"),"pcto" to 0,"productofraccionario" to p.int("productofraccionario"),"formulario" to formulario(),"serieticket" to t.serie,"numeroalmacen" to t.bodega,"idempresa" to t.empresa,"numeroclientemesa" to 0,"pcostoultimo" to p.text("costo"),"entregarenventanilla" to p.int("entregarenventanilla"),"ieps" to p.text("ieps"),"tasaieps" to p.text("ieps"),"claveproductosat" to p.text("claveproductosat"),"claveunidadmedidasat" to p.text("clavedeunidadsat"),"tipoiva" to p.int("tipoiva",1),"isr" to p.text("isr"),"tasaisr" to p.text("tasaisr"),"tc" to 1,"nombremoneda" to "MXN","descriplarga" to p.text("descripcionlarga"),"interno" to interno,"mesaocupada" to 0,"pcosto" to p.text("costo"),"notaderestaurant" to p.text("nota"))
            val existente=porInterno[interno]
            // Only codigo, cantidad, preciovendido and nota are compared. A change in any other
            // field does not trigger an update of an existing row.
            val igual=existente!=null&&existente.text("codigo")==p.text("codigo")&&d(existente.text("cantidad"))==cantidad&&d(existente.text("preciovendido"))==precio&&existente.text("notaderestaurant")==p.text("nota")
            // The NOT EXISTS guard skips the insert when a row with this interno already exists,
            // so a retried sync does not duplicate a line. Updates only touch rows with
            // folioespera=0, so lines already sent to espera are never rewritten.
            if(!igual)if(existente==null)repo.db.execute("INSERT INTO ventastemp(fecha,hora,${datos.keys.joinToString(",")}) SELECT CURDATE(),CURTIME(),${datos.keys.joinToString(",") { "%s" }} FROM DUAL WHERE NOT EXISTS(SELECT 1 FROM ventastemp WHERE interno=%s AND nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s)",*(datos.values.toList()+listOf(interno,t.caja,formulario(),t.bodega,t.empresa)).toTypedArray())
            else repo.db.execute("UPDATE ventastemp SET ${datos.keys.joinToString(",") { "$it=%s" }} WHERE id=%s AND nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND folioespera=0",*(datos.values.toList()+listOf(existente.long("id"),t.caja,formulario(),t.bodega,t.empresa)).toTypedArray())
        }
        // Removes this draft's unsent rows whose interno no longer matches an item. With no items
        // left, every unsent row of the draft is deleted.
        if(filas.isNotEmpty()&&filas.any{it.text("interno") !in internosVivos})repo.db.execute("DELETE FROM ventastemp WHERE nocaja=%s AND formulario=%s AND numeroalmacen=%s AND idempresa=%s AND folioespera=0 AND interno LIKE %s${if(internosVivos.isEmpty())"" else " AND interno NOT IN (${internosVivos.joinToString(",") { "%s" }})"}",*(listOf(t.caja,formulario(),t.bodega,t.empresa,"${marca(b)}%")+internosVivos).toTypedArray())
        val guardadas = filasTemporales(b).associateBy{it.text("interno")}
        // Re-reading after the writes confirms that each item has a matching row. A skipped insert
        // or update fails here instead of being saved as confirmed.
        require(guardadas.size==partidas.size){"No se confirmaron todas las partidas en ventastemp. Pulsa Actualizar venta para revisar la conexión."}
        // Items take back the values as stored in ventastemp, plus the row id, so the draft
        // mirrors the database.
        guardar(b + mapOf("items" to partidas.map{val guardada=checkNotNull(guardadas[marca(b)+it.text("token").take(12)]){"No se encontró una partida guardada. Actualiza la venta."};it+mapOf("idTemp" to guardada.long("id"),"cantidad" to guardada.text("cantidad"),"precio" to guardada.text("preciovendido"),"importe" to guardada.text("importe"),"nota" to guardada.text("notaderestaurant"),"confirmada" to true)}))
    }
}
