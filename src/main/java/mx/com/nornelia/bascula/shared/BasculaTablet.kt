package mx.com.nornelia.bascula.shared

class BasculaTablet(
    private val repo: Repositorio,
    private val call: (String, Map<String, Any?>) -> String,
    private val get: (String) -> String,
    private val set: (String, String) -> Unit,
    private val perfil: () -> String,
) {
    private var confirmarBorrado = false
    private var editarLista = 0
    private var editorPrecio = false
    private var linea = 0
    private var lista = 0
    private var manual = false
    private var mayoreoPendiente: Pair<String, Map<String, Any?>>? = null
    private var modelo = 0
    private var permisoPendiente: Pair<String, Map<String, Any?>>? = null
    private var permisoSolicitado = 0
    private var permiteDefinitivo = false
    private var precioManualDetalle = false
    private var recargarCarrito = false
    private var stockVisible = false
    private var ultimoAutor = 0L
    private var cacheCatalogoClave = ""
    private var cacheCatalogoHtml = ""
    private val fotosDetalle = mutableMapOf<String, String>()
    private var scope = ""
    private var registro: Map<String, Any?> = emptyMap()
    private var empresa: Map<String, Any?> = emptyMap()
    private var configuracion = ""
    private var nivel = "lineas"
    private var texto = ""
    private var pagina = 1
    private var seleccion: Map<String, Any?> = emptyMap()
    private var editando = -1
    private var accionesProducto = -1
    private var focoDetalle = "cantidadDetalle"
    private var pantalla = "venta"
    private var aviso = ""
    private var recibo: Map<String, Any?> = emptyMap()
    private val cobro = CobroBascula(repo, call, get, set)
    private val datosDetalle = BasculaDatosDetalle(repo)
    private var nombresListas: Map<Int, String> = emptyMap()
    private var visiblesListas: Set<Int> = setOf(1)
    private var configuracionListas = ""
    private var capturaDetalle: Map<String, Any?> = emptyMap()
    private var stockDetalle = ""
    private var tabDetalle = "precios"
    private var permisoTitulo = ""
    private var errorPermiso = ""
    private var reglasPendientes: List<Map<String, Any?>> = emptyList()
    private var accionActual = ""
    private var parametrosActuales: Map<String, Any?> = emptyMap()
    private var etiquetaHtml = ""
    private var etiquetaCodigo = ""
    private var etiquetaConfig: Map<String, Any?> = emptyMap()

    private fun esc(v: Any?) = Ui.esc(v)
    private fun uuid() = Json.obj(call("uuid", emptyMap())).text("").replace("-", "")
    private fun parseDecimal(v: String) = Decimal.parse(v.ifBlank { "0" }.replace(',', '.'))
    private fun qty(v: String) = parseDecimal(v).sql().trimEnd('0').ifEmpty { "0" }
    private fun ahora() = Json.obj(call("now", emptyMap())).text("timestamp")
    private fun clave() = "bascula_borrador_$scope"
    private fun borrador() = get(clave()).takeIf { it.isNotBlank() }?.let { Json.obj(it) } ?: mapOf(
        "uuid" to uuid(), "items" to emptyList<Any>(), "cliente" to 0, "nombre_cliente" to "Cliente frecuente")
    private fun items(b: Map<String, Any?> = borrador()) = (b["items"] as? List<*>)?.map { it as Map<String, Any?> } ?: emptyList()
    private fun guardar(b: Map<String, Any?>) { set(clave(), Json.stringify(b)) }
    private fun opcion(k: String, def: Boolean = false) = ReglasBascula.activa(ReglasBascula.config(configuracion), k, def)
    private fun recargarReglas() {
        val caja = datosDetalle.caja()
        configuracion = caja.text("configventas2")
        configuracionListas = caja.text("configlistasprecios")
        permiteDefinitivo = caja.bool("permisocambiopreciodefinitivo")
        val cfg = ReglasBascula.config(configuracionListas)
        visiblesListas = (1..5).filter { ReglasBascula.activa(cfg, "ver_lista$it", it == 1) }.toSet()
    }
    private fun autorizarRegla(id: Int, titulo: String, clave: String = "") {
        if (clave.isBlank()) throw ReglasBascula.Autorizar(id, titulo)
        ultimoAutor = try { repo.autorizar(id, clave) }
        catch (e: Exception) { errorPermiso = e.message.orEmpty(); throw ReglasBascula.Autorizar(id, titulo) }
    }

    /** Acumula la cantidad, el precio y la nota capturados para el artículo seleccionado. */
    private fun capturarDetalle(p: Map<String, Any?>) {
        if (seleccion.isEmpty()) return
        capturaDetalle = capturaDetalle + p.filterKeys { it == "cantidad" || it == "precio" || it == "nota" }
    }
    private fun listaNombre(n: Int) = if (n == 0) "Precio normal" else nombresListas[n].orEmpty().ifBlank { "Lista $n" }
    private fun precioLista(n: Int, r: Map<String, Any?> = seleccion): Decimal =
        ReglasBascula.precioLista(parseDecimal(r.text("precio_base")), if (n == 0) Decimal.ZERO else parseDecimal(r.text("precio${n + 1}")))
    private fun bloqueoMayoreoAutomatico(): Boolean {
        if (!opcion("mayoreo_auto_sw")) return false
        val cantidad = ReglasBascula.config(configuracion)["mayoreo_auto_cantidad"]?.toIntOrNull() ?: 0
        if (cantidad <= 0) return false
        val lista = ReglasBascula.config(configuracion)["mayoreo_auto_lista"]?.toIntOrNull() ?: 0
        return lista in 1..5
    }
    private fun impedirReducirConListaAuto() {
        require(!bloqueoMayoreoAutomatico()) {
            "La lista automática por cantidad está configurada. Puedes aumentar unidades; " +
                "para corregir elimina toda la preventa, como en VentasTouch."
        }
    }

    /** Reinicia el estado de la venta cuando cambia el perfil, la terminal o el empleado. */
    private fun preparar() {
        val t = repo.terminal
        val cambio = "${perfil()}_${t.empresa}_${t.bodega}_${t.caja}_${t.serie}_${repo.empleado?.id}"
        if (scope == cambio) return
        seleccion = emptyMap(); recibo = emptyMap(); pantalla = "venta"
        accionesProducto = -1
        val d = Json.obj(call("device", emptyMap())).text("")
        // Número derivado de los primeros 7 dígitos hexadecimales del hash del dispositivo
        val hash = Json.obj(call("sha256Texto", mapOf("text" to d))).text("hash")
        registro = mapOf("" to ((hash.take(7).toLong(16) % 900_000_000L).toInt() + 1_000_000), "dispositivo" to d)
        empresa = repo.datosEmpresa()
        val caja = repo.db.query(
            "SELECT IFNULL(configventas2,'') configventas2,IFNULL(configcuadricula,'') configcuadricula FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1",
            t.empresa, t.bodega, t.caja,
        ).firstOrNull().orEmpty()
        configuracion = caja.text("configventas2")
        recargarReglas()
        nombresListas = runCatching { datosDetalle.nombres() }.getOrDefault(emptyMap())
        if (get("bascula_modelos").isBlank()) {
            set(
                "bascula_modelos",
                if (caja.text("configcuadricula").trim().equals("modelos=1", true)) "1" else "0",
            )
        }
        scope = cambio
        cacheCatalogoClave = ""
        fotosDetalle.clear()
        val guardado = borrador()
        guardar(guardado + mapOf("items" to items(guardado).map {
            if (it.text("token").isBlank()) it + mapOf("token" to uuid()) else it
        }))
        recuperarPublicacionPendiente()
    }

    private fun normalizar(c: String): String {
        val codigo = c.trim()
        return if (codigo.length in 1..4 && codigo.all(Char::isDigit)) codigo.padStart(5, '0') else codigo
    }
}
