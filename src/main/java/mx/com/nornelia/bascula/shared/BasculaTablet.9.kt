package mx.com.nornelia.bascula.shared

// This file shows part of the class BasculaTablet. This part loads the label settings,
// builds the label preview markup, and builds the scale and printer settings forms.
// Members used here but declared in other parts of the class:
//   private fun esc(v: Any?): String
//   private fun opcion(k: String, def: Boolean): Boolean
class BasculaTablet(
    private val repo: Repositorio,
    private val call: (String, Map<String, Any?>) -> String,
    private val get: (String) -> String
){
    private var etiquetaHtml: String = ""
    private var etiquetaConfig: Map<String, Any?> = emptyMap()

    /**
     * Loads only once per instance. After the first call the map is never empty, because the
     * default sizes are always merged in, even when no warehouse row exists.
     */
    private fun cargarConfigEtiqueta() {
        if (etiquetaConfig.isNotEmpty()) return
        val bodega = repo.db.query(
            "SELECT COALESCE(NULLIF(TRIM(formatobascula),''),'BBCCCCCPPPPVV') formato," +
                "COALESCE(basculaunidad,0) unidad FROM generalesbodega " +
                "WHERE idempresa=%s AND idbodega=%s LIMIT 1",
            repo.terminal.empresa, repo.terminal.bodega).firstOrNull() ?: emptyMap()
        // With `+` the right-hand map wins, so these defaults replace any same-named keys from the
        // warehouse row. Only ancho/alto are later replaced by per-register values.
        etiquetaConfig = bodega + mapOf(
            "ancho" to 50, "alto" to 30, "mostrarlogo" to false, "mostrarnombre" to false)
        // Looks up the columns in the current schema (DATABASE()). Names are lowercased so the
        // count below matches whatever case information_schema returns.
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
            // Size is stored as "<ancho>x<alto>" in mm. It is lowercased so "60X40" also splits.
            // "62.5x40" gives 62 × 40; a blank or non-numeric part falls back to 50 or 30.
            val partes = text(caja, "tamano").lowercase().split('x')
            // Register values (mostrarlogo, mostrarnombre, tamano) override the warehouse
            // defaults. ancho/alto are replaced again with the parsed size.
            etiquetaConfig = etiquetaConfig + caja + mapOf(
                "ancho" to (partes.getOrNull(0)?.toDoubleOrNull()?.toInt() ?: 50),
                "alto" to (partes.getOrNull(1)?.toDoubleOrNull()?.toInt() ?: 30))
        }
    }

    private fun etiquetaVistaHtml(): String {
        // With no generated label there is no modal at all.
        if (etiquetaHtml.isBlank()) return ""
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
        // A blank stored setting means no printer is configured yet, so every field uses its
        // default.
        val cfg = get("bascula_impresora").ifBlank { null }?.let { Json.obj(it) } ?: emptyMap()
        val dispositivos = rows(Json.parse(call("basculaImpresoras", emptyMap())))
        return Ui.card(Ui.title("Impresora del ticket") + Ui.form("basculaImpresoraGuardar",
            Ui.sw("imprimir", "Imprimir ticket al enviar a espera", when {
                // A saved per-printer choice wins. Without one, the sales option ticket_imprimir
                // decides, and it defaults to printing.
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
