/*
 * Runs the payment dialog of a scale sale: it keeps a list of payments, renders it as HTML, and on
 * confirmation turns the sale into one batch of SQL steps sent through call("cashBatch"). abrir
 * must run first, because it loads currencies with their rates, the SAT catalog and the other
 * payment types, and restores saved payments from the get/set store. accion edits the payment list
 * and saves it through guardar after each change. confirmar builds the plan and freezes the dialog
 * until terminar runs. While frozen, payments cannot change, and a retry resends the stored plan
 * instead of building a new one.
 */
package mx.com.nornelia.bascula.shared

import kotlin.math.abs

/**
 * call sends a named request with a parameter map and returns JSON text; get and set read and
 * write string values by key, and the dialog state is saved through them.
 */
class CobroBascula(
    private val repo: Repositorio,
    private val call: (String, Map<String, Any?>) -> String,
    private val get: (String) -> String,
    private val set: (String, String) -> Unit,
) {
    /**
     * True between abrir and cerrar/terminar; while it is false, render returns an empty string.
     */
    var abierta = false
        private set
    private var cliente = 0L
    /**
     * Set once a confirmation plan is built and cleared only by terminar or by a review that finds
     * nothing sent; while true, adding, removing and closing are refused.
     */
    private var congelado = false
    private var pagos = emptyList<Map<String, Any?>>()
    private var monedas = emptyList<Map<String, Any?>>()
    /**
     * Code of the selected payment method: 1 is cash, 5000 is customer credit, 5 is wallet, 99 is
     * other payment types, and other values are SAT catalog keys.
     */
    private var sat = 1
    private var moneda = ""
    private var mensaje = ""
    private var catalogo = emptyList<Map<String, Any?>>()
    private var otros = emptyList<Map<String, Any?>>()
    private var ambito = ""
    private var config = ""
    /**
     * The plan sent by the last confirmar, saved with the payments so a retry or review after a
     * restart reuses it.
     */
    private var ultimoPlan = emptyMap<String, Any?>()

    fun abrir(id: String, clienteId: Long, configuracion: String) {
        cliente = clienteId; config = configuracion; ambito = id; mensaje = ""; sat = 1
        // The first entry has an empty key and rate 1, and it is also the fallback whenever moneda
        // matches nothing.
        monedas = listOf(mapOf("clave" to "", "nombre" to "Pesos mexicanos", "tc" to "1", "vigente" to 1)) +
            repo.db.query(
                """SELECT UPPER(TRIM(clave)) clave,nombre,CAST(IFNULL(precio,0) AS CHAR) precio,CAST(IFNULL(pcte,0) AS CHAR) pcte,DATE_FORMAT(fechaactualiza,'%d/%m/%Y') fecha,DATE(fechaactualiza)=CURDATE() vigente FROM divisaactiva WHERE interno=0 ORDER BY clave"""
            ).map {
                // Rate is price less the pcte percentage, e.g. price 20 and pcte 2 gives 20 × (1 −
                // 2/100) = 19.6, passed through red with 4; any parse failure makes it null.
                val tc = runCatching {
                    // The sign of pcte is dropped, so −2 and 2 give the same discount.
                    val p = parseDecimal(it.text("precio")); val pc = Decimal(abs(parseDecimal(it.text("pcte")).units))
                    if (p > Decimal.ZERO && pc < parseDecimal("100")) CobroImportes.red(p * (parseDecimal("1") - pc / parseDecimal("100")), 4) else null
                }.getOrNull()
                // Rows with no rate, a non-positive rate or a blank key are dropped, so every
                // currency offered has a usable rate.
                if (tc == null || tc <= Decimal.ZERO || it.text("clave") == "") null else it + mapOf("tc" to tc.sql())
            }.filterNotNull()
        catalogo = repo.db.query("SELECT clave,descripcion FROM clavessat ORDER BY clave"); otros = repo.db.query("SELECT id,clase FROM tipopagos ORDER BY clase")
        // The last currency is reused only when the remember flag is "1", and it is reset below if
        // that currency is no longer listed.
        moneda = if (get("bascula_cobro_recordar") == "1") get("bascula_cobro_moneda") else ""
        if (monedas.none { it.text("clave") == moneda }) moneda = ""
        // Saved state lives under bascula_cobro_<id>, in the same shape guardar writes; a blank
        // value starts an empty dialog.
        val m = get("bascula_cobro_$ambito").takeUnless { it.isBlank() }?.let { Json.obj(it) } ?: emptyMap()
        pagos = m["pagos"]?.let { it.rows() }.orEmpty(); congelado = m.bool("pendiente"); ultimoPlan = m["plan"] as? Map<String, Any?> ?: emptyMap(); abierta = true
    }

    /**
     * Adds each payment's cargo surcharge to the base, e.g. base 200 with one card payment
     * carrying cargo 6 gives 206.
     */
    fun totalConCargos(base: Decimal) = base + pagos.fold(Decimal.ZERO) { total, pago -> total + parseDecimal(pago.text("cargo")) }

    fun render(baseTotal: Decimal, cliente: String): String {
        // The total is computed before the open check, so a closed dialog still returns an empty
        // string.
        val total = totalConCargos(baseTotal); if (!abierta) return ""
        // Both are clamped at zero, so only one of them is non-zero: total 100 and received 120
        // give falta 0 and cambio 20.
        val recibido = CobroImportes.red(CobroImportes.suma(pagos)); val falta = maxOf(Decimal.ZERO, CobroImportes.red(total) - recibido); val cambio = maxOf(Decimal.ZERO, recibido - CobroImportes.red(total))
        val seleccionada = monedas.firstOrNull { it.text("clave") == moneda } ?: monedas.first(); val tc = parseDecimal(seleccionada.text("tc"))
        // For cash, the amount offered in the input is what is missing, converted to the chosen
        // currency, e.g. falta 196 at rate 19.6 gives 10. Other methods offer the missing peso
        // amount.
        val importeMxn = if (sat == 1) CobroImportes.red(falta / tc, 4).sql() else falta.sql()
        // The index passed to basculaCobroQuitar is the row's position in pagos, which is the same
        // order accion filters by.
        val filas = pagos.mapIndexed { index, pago -> "<tr><td>${esc(pago.text("nombre"))}<small>${esc(pago.text("referencia"))}</small></td><td>${esc(parseDecimal(pago.text("cantidadmoneda")).sql())} ${esc(pago.text("moneda"))}<small>Tipo de cambio ${esc(pago.text("tc"))}</small></td><td>${parseDecimal(pago.text("importe")).money()}</td><td>${if (!congelado) Ui.button("✕ Quitar", "basculaCobroQuitar", mapOf("indice" to index), true) else ""}</td></tr>" }.joinToString("")
        val aviso = if (congelado) Ui.button("↻ Revisar cobro pendiente", "basculaCobroRevisar", null, true) + Ui.note("Confirmando el mismo cobro. No vuelvas a cobrar al cliente ni cambies la venta. Si se perdió la conexión, vuelve a pulsar Confirmar; no se genera otro folio.") else ""
        // Each button carries its method code; the wallet button appears only when
        // adv_bonificaciones_electronicas is active in the config.
        val metodos = "${boton("💵 Efectivo", 1)}${boton("💳 Tarjeta de crédito", 4)}${boton("💳 Tarjeta de débito", 28)}${boton("🏦 Transferencia", 3)}${boton("⋯ Otros medios", 99)}${boton("🧾 Crédito del cliente", 5000)}${if (activa("adv_bonificaciones_electronicas")) boton("🎁 Monedero", 5) else ""}"
        // While frozen, no entry form is shown, so no payment can be added from the dialog.
        val entrada = if (!congelado) {
            // The currency picker appears only for cash. The stale-quote warning shows only for a
            // foreign currency whose rate was not updated today.
            val selector = if (sat == 1) "<label>Moneda<select onchange=\"send('basculaCobroMoneda',{moneda:this.value})\">${monedas.joinToString("") { "<option value='${esc(it.text("clave"))}' ${if (it.text("clave") == moneda) "selected" else ""}>${esc(it.text("clave"))}${esc(it.text("nombre"))}</option>" }}</select></label><label><input type='checkbox' ${if (get("bascula_cobro_recordar") == "1") "checked" else ""} onchange=\"send('basculaCobroRecordar',{usar:this.checked})\">Recordar última moneda</label>${Ui.note("1 $moneda = ${tc.sql()}" + if (!seleccionada.bool("vigente") && moneda != "") " · Cotización del ${seleccionada.text("fecha")}. Verifica el tipo de cambio." else "")}" else ""
            "<div class='cashentry'>$selector${Ui.form("basculaCobroAgregar", "<label>Importe recibido ${if (sat == 1) esc(moneda) else ""}<input id='importeCobro' name='cantidad' value='${esc(importeMxn)}' data-touch='1' inputmode='none' readonly></label>${if (sat == 99) Ui.select("otro", "Tipo de pago", otros.map { it.text("id") to it.text("clase") }, "") else ""}${if (sat == 5000) Ui.input("dias", "Días de crédito", 30, "number") else ""}${Ui.input("referencia", "Referencia / observaciones (opcional)")}", "＋ Agregar pago")}</div>"
        } else ""
        // The keypad writes into the field with id importeCobro, which is the read-only amount
        // input of the entry form.
        val teclas = listOf("7", "8", "9", "4", "5", "6", "1", "2", "3", "0", ".", "⌫").joinToString("") { "<button type='button' onclick=\"campoDetalle='importeCobro';teclaDetalle('$it')\">$it</button>" }
        // The close button is hidden while frozen, and the confirm button changes its label to
        // make clear it repeats the same charge.
        return "<div class='modal'><section class='detail cashdialog'><header class='detailtitle'><div><h2>Cobrar venta</h2><small>${esc(cliente)}</small></div>${if (!congelado) Ui.button("✕ Cerrar", "basculaCobroCerrar", null, true) else ""}</header><div class='cashbody'><div class='cashnumbers'><div>Total<strong>${CobroImportes.red(total).money()}</strong></div><div>Recibido<strong>${recibido.money()}</strong></div><div>Falta<strong>${falta.money()}</strong></div><div>Cambio<strong>${cambio.money()}</strong></div></div>\n   $aviso\n   <div class='cashmethods'>$metodos</div>\n   $entrada\n   <div class='cashkeys'>$teclas</div><div class='cart cashpayments'><table><thead><tr><th>Medio de pago</th><th>Recibido</th><th>Recibido MXN</th><th></th></tr></thead><tbody>$filas</tbody></table></div>$mensaje</div><footer class='cashfooter'>${Ui.button(if (congelado) "✓ Confirmar mismo cobro" else "✓ Cobrar e imprimir", "basculaCobroConfirmar")}</footer></section></div>"
    }

    /**
     * Applies one dialog action. Rule failures throw from require or IllegalArgumentException, and
     * action names that are not handled change nothing.
     */
    fun accion(a: String, p: Map<String, Any?>, total: Decimal) {
        // Any earlier status note is dropped on every action, so a note appears only right after
        // the action that set it.
        mensaje = ""
        // Choosing a non-cash method clears the currency, because only cash can be in a foreign
        // currency. Credit and wallet need a customer on the sale. Turning on the remember flag
        // also stores the current currency. Removing a payment is refused while frozen.
        when (a) {
            "basculaCobroOtro" -> { sat = p.int("sat", 99); moneda = "" }
            "basculaCobroMetodo" -> { sat = p.int("sat", 1); if (sat != 1) moneda = ""; if (sat in listOf(5, 5000) && cliente <= 0) throw IllegalArgumentException("Selecciona al cliente en la venta antes de usar su crédito o monedero.") }
            "basculaCobroMoneda" -> { moneda = p.text("moneda"); require(monedas.any { it.text("clave") == moneda }); if (get("bascula_cobro_recordar") == "1") set("bascula_cobro_moneda", moneda) }
            "basculaCobroRecordar" -> { set("bascula_cobro_recordar", if (p.bool("usar")) "1" else "0"); set("bascula_cobro_moneda", moneda) }
            "basculaCobroQuitar" -> { require(!congelado) { "Confirma primero el cobro pendiente." }; pagos = pagos.filterIndexed { index, _ -> index != p.int("indice") }; guardar() }
            "basculaCobroAgregar" -> {
                require(!congelado) { "Confirma primero el cobro pendiente." }
                val cantidad = parseDecimal(p.text("cantidad")); require(cantidad > Decimal.ZERO) { "Captura un importe mayor que cero." }
                // Cash must match exactly one listed currency, otherwise single throws. Other
                // methods use the first entry at rate 1, so the amount is taken as pesos.
                val m = if (sat == 1) monedas.single { it.text("clave") == moneda } else monedas.first(); val tc = parseDecimal(m.text("tc")); val equivalente = CobroImportes.red(cantidad * tc)
                val clave = if (sat == 5000) "cobro_cargo_venta_credito" else "cobro_cargo_credito_interno"; val clavePct = if (sat == 5000) "cobro_cargo_venta_credito_pcte" else "cobro_cargo_credito_pcte"
                // Only cards (4, 28) and customer credit (5000) can carry a surcharge, and only
                // when their flag is active. The percent comes from the config key, with defaults
                // of 10 for credit and 3 for cards.
                val pct = if (sat in listOf(4, 28, 5000) && activa(clave)) parseDecimal(ReglasBascula.config(config)[clavePct] ?: if (sat == 5000) "10" else "3") else Decimal.ZERO
                // The surcharge is added on top of the amount, e.g. 200 at 3% gives cargo 6 and
                // final 206; percents outside 0 to 100 are rejected.
                require(pct >= Decimal.ZERO && pct <= parseDecimal("100")) { "Revisa el porcentaje de cargo configurado." }; val cargo = CobroImportes.red(equivalente * pct / parseDecimal("100")); val final = equivalente + cargo
                val tipo = when (sat) {1 -> 0; 3 -> 4; 4 -> 1; 28 -> 1; 5 -> 7; 5000 -> 8; else -> 5}
                val nombre = when (sat) {1 -> "Efectivo"; 3 -> "Transferencia"; 4 -> "Tarjeta de crédito"; 28 -> "Tarjeta de débito"; 5 -> "Monedero electrónico"; 5000 -> "Crédito del cliente"; 99 -> otros.firstOrNull { it.long("id") == p.long("otro") }?.text("clase").orEmpty().ifBlank { "Otro pago" }; else -> catalogo.firstOrNull { it.int("clave") == sat }?.text("descripcion").orEmpty().ifBlank { "Otro medio" }}
                // Codes outside the fixed list pass only if the SAT catalog holds them.
                require(sat in listOf(1, 3, 4, 28, 5, 5000) || catalogo.any { it.int("clave") == sat }) { "Selecciona una forma de pago válida." }
                require(pagos.size < 40) { "La venta admite hasta 40 pagos." }; require(sat != 99 || otros.any { it.long("id") == p.long("otro") }) { "Elige un tipo de pago registrado." }
                // A missing, zero or negative day count becomes 30.
                val dias = p.int("dias", 30).let { if (it > 0) it else 30 }
                if (sat == 5000) {
                    // A sale can hold only one credit payment.
                    require(cliente > 0) { "Selecciona un cliente." }; require(pagos.none { it.int("sat") == 5000 }) { "Ya agregaste crédito a esta venta." }
                    val credito = repo.db.query("SELECT IFNULL(betado,0) betado,UPPER(TRIM(tcredito)) tcredito,CAST(IFNULL(montoautorizadocredito,0) AS CHAR) limite,IFNULL(plazodiasmax,30) dias,${saldoCredito(cliente)} deuda FROM clientes WHERE id=%s", cliente).single()
                    require(!credito.bool("betado") && credito.text("tcredito") == "ACTIVO") { "El cliente no tiene crédito activo." }
                    // Available credit is limit minus current debt, floored at zero, e.g. limit
                    // 5000 and debt 4200 leave 800.
                    val disponible = maxOf(Decimal.ZERO, parseDecimal(credito.text("limite")) - parseDecimal(credito.text("deuda")))
                    require(final <= disponible) { "El importe excede el crédito disponible del cliente." }
                    // A customer maximum of zero or less is treated as 30 days.
                    val maximo = credito.int("dias", 30).let { if (it > 0) it else 30 }; require(dias <= maximo) { "El plazo supera los días autorizados al cliente." }
                }
                if (sat == 5) {
                    require(cliente > 0 && activa("adv_bonificaciones_electronicas")) { "El monedero no está habilitado para esta venta." }
                    val saldo = repo.db.query("SELECT ${saldoMonedero(cliente)} saldo").single()
                    // The new amount plus wallet payments already in the list must fit within the
                    // current wallet balance.
                    require(final + CobroImportes.suma(pagos.filter { it.int("sat") == 5 }) <= parseDecimal(saldo.text("saldo"))) { "El monedero no tiene saldo suficiente." }
                }
                // Non-cash payments together cannot exceed the total with surcharges, counting
                // this payment's own surcharge. Cash is exempt, which is how change arises: total
                // 100 and card 60 allow at most 40 more by card, but any cash amount.
                if (sat != 1) require(CobroImportes.red(CobroImportes.suma(pagos.filter { it.int("sat") != 1 }) + final) <= CobroImportes.red(totalConCargos(total) + cargo)) { "Este pago excede el saldo de la venta." }
                // For non-cash payments, the amount in currency equals the peso amount including
                // the surcharge. The reference is cut to 250 characters, and the list is saved
                // right away.
                pagos = pagos + mapOf("sat" to sat, "tipo" to tipo, "nombre" to nombre, "importe" to final.sql(), "moneda" to m.text("clave"), "cantidadmoneda" to if (sat == 1) cantidad.sql() else final.sql(), "tc" to tc.sql(), "referencia" to p.text("referencia").take(250), "dias" to dias, "cargo" to cargo.sql(), "cargo_pcte" to pct.sql()); guardar()
            }
            "basculaCobroRevisar" -> {
                // Review only makes sense for a frozen dialog that still holds the plan it sent.
                require(congelado && ultimoPlan.isNotEmpty())
                // The same plan goes out with onlyInspect set, and the reply's estado decides
                // whether the dialog can be unfrozen.
                val estado = Json.obj(call("cashBatch", ultimoPlan + mapOf("onlyInspect" to true)))
                // Only the no_enviado state unfreezes the dialog and drops the plan; any other
                // state keeps it frozen so the user repeats the same confirmation.
                if (estado.text("estado") == "no_enviado") { congelado = false; ultimoPlan = emptyMap(); guardar(); mensaje = Ui.note("No hay cobro registrado ni una operación en curso. Puedes corregir los pagos o cerrar esta ventana.") }
                else mensaje = Ui.note("La venta ya está registrada. Pulsa Confirmar mismo cobro para recuperar su comprobante.")
            }
            "basculaCobroCerrar" -> cerrar()
        }
    }

    /**
     * Clears the payments but keeps ultimoPlan; only terminar drops it.
     */
    fun cerrar() { require(!congelado) { "Confirma este mismo cobro antes de modificar la venta. No vuelvas a cobrar al cliente." }; abierta = false; pagos = emptyList(); guardar() }

    /**
     * Builds the SQL plan for the sale, saves it in frozen state, sends it, and returns the sale
     * with its folio. Steps run in list order, and assert steps are placed before the inserts they
     * guard.
     */
    fun confirmar(original: Map<String, Any?>, form: Int, config: String): Map<String, Any?> {
        val cargos = pagos.filter { parseDecimal(it.text("cargo")) > Decimal.ZERO }
        // Each payment with a surcharge becomes an extra service line priced at that surcharge,
        // with a description stating the percent.
        val lineas = cargos.mapIndexed { i,c -> mapOf("codigo" to "","descripcion" to "${if(c.int("sat")==5000)"Cargo por venta a crédito" else "Cargo por tarjeta"} ${c.text("cargo_pcte")}%","cantidad" to "1","kgmpza" to "SERV","precio" to c.text("cargo"),"importe" to c.text("cargo"),"nota" to "","token" to "cargo$i") }
        val venta = original + mapOf("items" to (original["items"].rows() + lineas))
        // The subtotal includes the surcharge lines, e.g. items 200 plus a cargo line of 6 gives
        // 206.
        val subtotal = venta["items"].rows().fold(Decimal.ZERO){acc,r->acc + parseDecimal(r.text("cantidad"))*parseDecimal(r.text("precio"))}
        // aplicar splits the payments against the subtotal into final payments and change;
        // totalFinal is the sum of the final payments.
        val (pagosFinales, cambio) = CobroImportes.aplicar(subtotal, pagos); val totalFinal = CobroImportes.red(CobroImportes.suma(pagosFinales))
        // dias comes from the credit payment and is 0 when the sale has none.
        val t = repo.terminal; val emp = checkNotNull(repo.empleado) { "Inicia sesión" }; val cred = pagosFinales.firstOrNull { it.int("sat")==5000 }; val dias = cred?.int("dias",30) ?: 0
        // The prefix is BK plus the first 16 uuid characters; a shorter uuid or any other
        // character fails the match, and nothing is sent.
        val prefijo = "BK${venta.text("uuid").take(16)}"; require(Regex("BK[0-9A-Za-z]{16}").matches(prefijo))
        // The same filter selects this sale's rows in ventastemp and ventas2, so rows of both
        // tables must carry interno starting with the prefix.
        val where = "nocaja=${t.caja} AND numeroalmacen=${t.bodega} AND idempresa=${t.empresa} AND interno LIKE '$prefijo%'"
        val columnasTemp = repo.db.query("SHOW COLUMNS FROM ventastemp").map { it.text("Field") }.toSet()
        val columnasVentas = repo.db.query("SHOW COLUMNS FROM ventas2").map { it.text("Field") }.toSet()
        val columnasCaja = repo.db.query("SHOW COLUMNS FROM cajaentradas").map { it.text("Field") }.toSet()
        // These columns are required by the inserts and checks below; the plan is abandoned before
        // any call if they are missing.
        require(setOf("interno","foliounico","cantidad","preciovendido").all(columnasVentas::contains) && setOf("memo","foliounico","importe").all(columnasCaja::contains)) { "La estructura de ventas no es compatible. No se enviaron pagos." }
        // Each step records its SQL, its %s parameters, a kind ("assert" or "result") and a
        // message for when the check fails.
        val pasos = mutableListOf<Map<String, Any?>>(); fun paso(sql: String, params: List<Any?> = emptyList(), kind: String = "", message: String = "") { pasos += mapOf("sql" to sql, "params" to params, "kind" to kind, "message" to message) }
        fun comprobar(sql: String, params: List<Any?> = emptyList(), message: String) = paso(sql, params, "assert", message)
        // The sale's temp rows must still match count and total within 0.005, and none of them may
        // be on hold.
        val comprobacion = "SELECT (COUNT(*)=%s AND ABS(COALESCE(SUM(cantidad*preciovendido),0)-%s)<=0.005 AND COALESCE(MAX(folioespera),0)=0) ok FROM ventastemp WHERE $where AND formulario=$form"
        // Surcharge lines are not in ventastemp, so they are taken out before comparing, e.g. 206
        // − 6 = 200.
        val totalSinCargos = totalFinal - lineas.fold(Decimal.ZERO){acc,l->acc+parseDecimal(l.text("importe"))}
        comprobar(comprobacion, listOf(original["items"].rows().size, totalSinCargos.sql()), "Las partidas cambiaron. No se cobró la venta; revisa los productos.")
        // Credit status, available amount and term are checked again when the batch runs, not only
        // when the payment was added.
        if (cred != null) { require(venta.long("cliente")>0); paso("SELECT (IFNULL(betado,0)=0 AND UPPER(TRIM(tcredito))='ACTIVO' AND IFNULL(montoautorizadocredito,0)-${saldoCredito(venta.long("cliente"))}>=%s AND IF(IFNULL(plazodiasmax,0)>0,plazodiasmax,30)>=%s) ok FROM clientes WHERE id=%s", listOf(cred.text("importe"), dias, venta.long("cliente")), "assert", "El crédito disponible o su plazo cambió. No se cobró la venta.") }
        val monedero = CobroImportes.suma(pagosFinales.filter { it.int("sat")==5 })
        if (monedero > Decimal.ZERO) paso("SELECT (${saldoMonedero(venta.long("cliente"))}>=%s) ok", listOf(monedero.sql()), "assert", "El saldo del monedero cambió. Revisa el pago antes de continuar.")

        // Next cash ticket number for this register, series, store and company.
        paso("SET @ec_num=(SELECT COALESCE(MAX(folioventa),0)+1 FROM ventas2 WHERE nocaja=${t.caja} AND serieticket=${t.serie} AND numeroalmacen=${t.bodega} AND idempresa=${t.empresa} AND tipopago=1)")
        // A credit sale replaces it with the next credit number, which ignores the payment type.
        if(cred!=null) paso("SET @ec_num=(SELECT COALESCE(MAX(foliocreditoconsecutivo),0)+1 FROM ventas2 WHERE nocaja=${t.caja} AND serieticket=${t.serie} AND numeroalmacen=${t.bodega} AND idempresa=${t.empresa})")
        // The SERIE token is replaced by the series when it is above zero and dropped otherwise,
        // e.g. register 2, series 5, store 1, company 3 at 14:05:09 gives 25B13T140509.
        paso("SET @ec_folio=CONCAT('${if(cred==null)"" else ""}${t.caja}'+SERIE+'B${t.bodega}${t.empresa}T',DATE_FORMAT(NOW(),'%H%i%s'))".replace("'+SERIE+'", if(t.serie>0)"${t.serie}" else ""))
        // The time-based folio can collide within one second, so the batch stops if it is already
        // taken.
        comprobar("SELECT NOT EXISTS(SELECT 1 FROM ventas2 WHERE foliounico=@ec_folio AND idempresa=${t.empresa} AND numeroalmacen=${t.bodega} AND nocaja=${t.caja}) ok", message = "El folio ya está ocupado. Reintenta el mismo cobro.")
        // Copia las columnas conocidas que existen tanto en ventastemp como en ventas2.
        val conocidas = "idcaduca idmedicodirigir fechavence codigobasculaconcentrado conceptocontrollista listaprecioscontrol idfotoreceta foliointernoreceta idcitas moneda tc nombremoneda periodo1 periodo2 idpropiedadcoto contrato requierereceta foliofisc esmovil tasaisr isr tipoiva claveproductosat claveunidadmedidasat foliounicogarantia fuefirmada tarjetaprepago importebonifica requierefirma identrega electronica seriefacturaelect fechafactura horafactura foliofacturaelect clavecliente clavevendedor claveencturno fecha hora cantidad codigo numeroalmacen precio preciovendido folioventa clavecajero nocaja interno facturadook serieticket pcosto iva noidingred nombreytel numbascula movpcte tipopago servicioespecial idempresa idconsignatario origen0clien1emple fechaconsignacioncvl marcakit cantidadkit foliokit horascobradas idconvenio comisionpcte acredito pagos pcostoultimo fecharef lineaserv foliounico plazodiascredito entregarenventanilla foliounicoorigen foliocreditos bonificacion movpctebonifica idmonederobonificado claveorigenunica tasaactual controlcopias foliocreditoconsecutivo memo notaderestaurant terminal ieps tasaieps autorenovabledias tipohorario tiposesion numerosesiones idnumerolocker idhorarios idpreciosgym pagarlosdias listaprecios bonificarfid".split(' ').toSet()
        // Target column name mapped to the SELECT expression that fills it from ventastemp.
        val mapa = linkedMapOf<String, String>()
        (columnasVentas intersect columnasTemp intersect conocidas).forEach { mapa[it] = "`$it`" }
        // Fixed values and renamed source columns replace the plain copies. A backticked source is
        // used only when that column exists in ventastemp.
        linkedMapOf("fecha" to "CURDATE()","hora" to "CURTIME()","fecharef" to "CURDATE()","folioventa" to "@ec_num","foliounico" to "@ec_folio","tipopago" to "1","acredito" to "0","clavecliente" to "${venta.long("cliente")}","clavecajero" to "${emp.id}","clavevendedor" to "${emp.id}","claveencturno" to "${emp.id}","esmovil" to "1","terminal" to "$form","pcosto" to "`pcosto`","" to "`grabado`","noidingred" to "`numeroidingred`","nombreytel" to "`nombreteltarjcred`","numbascula" to "`nobascula`","servicioespecial" to "`descripcion`","lineaserv" to "`linea`","plazodiascredito" to "`diascredito`","tasaactual" to "`tiva`","foliofisc" to "0","pagos" to "0","ticketcancelado" to "0","idcorte" to "0","idcortefinal" to "0","facturadook" to "0","foliofacturaelect" to "''").forEach { (c,v) -> if (c in columnasVentas && (!v.startsWith('`') || v.trim('`') in columnasTemp)) mapa[c] = v }
        // For credit, the ticket number moves into the credit folio columns, and the due date is
        // today plus the credit days.
        if(cred!=null) linkedMapOf("tipopago" to "2","acredito" to "1","folioventa" to "0","foliocreditos" to "@ec_num","foliocreditoconsecutivo" to "@ec_num","plazodiascredito" to "$dias","fechavence" to "DATE_ADD(CURDATE(),INTERVAL $dias DAY)").forEach { (c,v)-> if(c in columnasVentas)mapa[c]=v }
        // One ventas2 row per temp row of this sale, in id order.
        paso("INSERT INTO ventas2 (${mapa.keys.joinToString(","){"`$it`"}}) SELECT ${mapa.values.joinToString(",")} FROM ventastemp WHERE $where AND formulario=$form AND folioespera=0 ORDER BY id")
        // Each surcharge line reuses the sale mapping but takes its own code, text, price and
        // prefix-numbered interno as parameters; LIMIT 1 below uses a single temp row as the
        // template.
        lineas.forEachIndexed { i,l->val copia=mapa.toMutableMap(); val valores=ArrayList<Any?>(); listOf("codigo" to l.text("codigo"),"servicioespecial" to l.text("descripcion"),"precio" to l.text("precio"),"preciovendido" to l.text("precio"),"cantidad" to "1","claveproductosat" to "","claveunidadmedidasat" to "","interno" to "$prefijo$i","notaderestaurant" to "").forEach { (k,_)-> if(k in columnasVentas) copia[k]="%s" }
            listOf("iva","tasaactual","ieps","tasaieps","isr","tasaisr","pcosto","pcostoultimo","movpcte","plazodiascredito").forEach { k-> if(k in columnasVentas&&k!="plazodiascredito") copia[k]="0" }; if("importe" in columnasVentas) copia["importe"]="%s"
            val datos = mapOf("codigo" to l.text("codigo"),"servicioespecial" to l.text("descripcion"),"precio" to l.text("precio"),"preciovendido" to l.text("precio"),"cantidad" to "1","importe" to l.text("importe"),"claveproductosat" to "","claveunidadmedidasat" to "","interno" to "$prefijo$i","notaderestaurant" to "")
            // Parameters are gathered in the column order of copia, which matches the order of its
            // %s placeholders.
            copia.forEach { (k,v)-> if(v=="%s") valores += datos[k] }
            paso("INSERT INTO ventas2 (${copia.keys.joinToString(","){"`$it`"}}) SELECT ${copia.values.joinToString(",")} FROM ventastemp WHERE $where AND formulario=$form AND folioespera=0 ORDER BY id LIMIT 1",valores) }
        // One cash-entry row per final payment. Wallet amounts are stored negative, concept and
        // origin depend on whether the sale is on credit, and the memo starts with prefix/index so
        // later checks and cleanup can find it.
        pagosFinales.forEachIndexed { i,p->
            val valores=linkedMapOf("idempresa" to t.empresa,"idbodega" to t.bodega,"idcaja" to t.caja,"idserie" to t.serie,"idcajero" to emp.id,"idresponsable" to emp.id,"idvendedor" to emp.id,"idcliente" to venta.long("cliente"),"importe" to if(p.int("sat")==5) (Decimal.ZERO - parseDecimal(p.text("importe"))).sql() else p.text("importe"),"concepto" to if(cred==null)"VENTAS" else if(p.int("sat")==5000)"CREDITO OTORGADO" else "CREDITO","idtipopago" to p.int("tipo"),"clavesat" to p.int("sat"),"idorigen" to if(cred==null)1 else 4,"idlineaventa" to if(cred!=null&&p.int("sat")!=5000)1 else 0,"soloreferencia" to if(cred!=null&&p.int("sat")==5000)1 else 0,"idmonedero" to if(p.int("sat")==5)venta.long("cliente") else 0L,"foliounicomonedero" to if(p.int("sat")==5)"${venta.long("cliente")}" else "","entradasalida" to 0,"" to 1,"provienemobil" to 1,"nota" to p.text("nombre").take(100),"comentario" to p.text("referencia"),"referenciaalfanumerica" to p.text("referencia").take(50),"memo" to "$prefijo/$i ${p.text("cantidadmoneda")} ${p.text("moneda")}${p.text("tc")}","clavemoneda" to p.text("moneda"),"cantidadmoneda" to p.text("cantidadmoneda"),"tipocambio" to p.text("tc"))
            // Only columns present in cajaentradas are sent; dates and folios are SQL expressions,
            // while the rest are parameters.
            val col=valores.filterKeys{it in columnasCaja}; val exp=mapOf("fecha" to "CURDATE()","hora" to "CURTIME()","fecharef" to "CURDATE()","foliounico" to "@ec_folio","folioventa" to if(cred==null)"@ec_num" else "0","foliopago" to "@ec_num").filterKeys{it in columnasCaja}
            paso("INSERT INTO cajaentradas (${(col.keys+exp.keys).joinToString(",") { "`$it`" }}) VALUES (${(col.keys.map{"%s"}+exp.values).joinToString(",")})",col.values.toList()) }
        // The final check requires ventas2 rows to equal the items including surcharge lines and
        // their total, and cash entries to equal the final payments, summed by absolute value so
        // wallet rows count positive.
        val verificacion = "SELECT (v.n=${venta["items"].rows().size} AND ABS(v.total-${totalFinal.sql()})<=0.005 AND c.n=${pagosFinales.size} AND ABS(c.total-${totalFinal.sql()})<0.005) ok FROM (SELECT COUNT(*) n,COALESCE(SUM(cantidad*preciovendido),0) total FROM ventas2 WHERE $where) v CROSS JOIN (SELECT COUNT(*) n,COALESCE(SUM(ABS(importe)),0) total FROM cajaentradas WHERE memo LIKE '$prefijo/%' AND idempresa=${t.empresa} AND idbodega=${t.bodega} AND idcaja=${t.caja}) c"
        comprobar(verificacion, message = "No se confirmó completa la venta. No vuelvas a cobrar al cliente; confirma este mismo pedido.")
        paso("SELECT MAX(foliounico) foliounico,MAX(folioventa) numero,CAST(MAX(fecha) AS CHAR) fecha,CAST(MAX(hora) AS CHAR) hora FROM ventas2 WHERE $where", kind="result")
        // The plan also carries a lock name per register and series, a query for an already
        // recorded sale, the final check for that case, and cleanup deletes keyed by the prefix.
        val plan = mapOf("lock" to "ECBK_${t.empresa}_${t.bodega}_${t.caja}_${t.serie}","params" to emptyList<Any>(),"existing" to "SELECT foliounico,folioventa numero,CAST(fecha AS CHAR) fecha,CAST(hora AS CHAR) hora FROM ventas2 WHERE $where LIMIT 1","verifyExisting" to verificacion,"steps" to pasos,"cleanup" to listOf(mapOf("sql" to "DELETE FROM cajaentradas WHERE idempresa=${t.empresa} AND idbodega=${t.bodega} AND idcaja=${t.caja} AND memo LIKE '$prefijo/%'"),mapOf("sql" to "DELETE FROM ventas2 WHERE $where")))
        // A frozen dialog keeps its first plan, so a retry sends the same prefix. The state is
        // saved as frozen before the call, so it stays pending if the reply is lost.
        if (!congelado || ultimoPlan.isEmpty()) ultimoPlan = plan; congelado = true; guardar()
        // Without a folio the dialog stays frozen, and the next confirmar resends the same plan.
        val r = Json.obj(call("cashBatch", ultimoPlan)); if (r.text("foliounico").isBlank()) throw IllegalArgumentException("No se recibió el folio confirmado. Reintenta este mismo cobro.")
        // Temp rows are removed after a confirmed folio; a failure here is ignored, so the sale is
        // still returned.
        runCatching { repo.db.execute("DELETE FROM ventastemp WHERE $where AND formulario=$form AND folioespera=0") }
        // recibido and pagos reflect the payments as entered, not the adjusted final payments.
        return venta + mapOf("folio" to r.text("foliounico"),"fecha_publicacion" to "${r.text("fecha")} ${r.text("hora")}","pagada" to true,"pagos" to pagos,"cambio" to cambio.sql(),"recibido" to CobroImportes.suma(pagos).sql())
    }

    /**
     * The only path that drops the plan together with the frozen flag, ending the pending state.
     */
    fun terminar() { ultimoPlan = emptyMap(); abierta = false; pagos = emptyList(); congelado = false; guardar() }
    /**
     * Reads the saved pending flag for an id without opening the dialog; no saved state means
     * false.
     */
    fun pendiente(id: String) = get("bascula_cobro_$id").takeUnless { it.isBlank() }?.let { Json.obj(it).bool("pendiente") } ?: false

    private fun activa(k: String, def: Boolean = false) = ReglasBascula.activa(ReglasBascula.config(config), k, def)
    private fun esc(v: Any?) = Ui.esc(v)
    private fun parseDecimal(s: String) = CobroImportes.decimal(s)
    /**
     * Debt is credit sales that are not cancelled, minus the matching payment entries counted by
     * absolute value.
     */
    private fun saldoCredito(id: Long) = "(COALESCE((SELECT SUM(cantidad*preciovendido) FROM ventas2 WHERE clavecliente=$id AND tipopago=2 AND IFNULL(ticketcancelado,0)=0),0)-COALESCE((SELECT SUM(ABS(importe)) FROM cajaentradas WHERE idcliente=$id AND idorigen IN(4,5,21) AND idlineaventa>0 AND IFNULL(soloreferencia,0)=0 AND IFNULL(fuebonificado,0)=0 AND IFNULL(ingresocancelado,0)=0 AND LOWER(IFNULL(concepto,''))<>'bonificacion'),0))"
    /**
     * Balance is the credited wallet entries minus the spent ones, over rows whose wallet folio is
     * the customer id.
     */
    private fun saldoMonedero(id: Long) = "(SELECT COALESCE(SUM(CASE WHEN idorigen IN(3,21) AND IF(idtipopago<>11,importe>0,importe<0) THEN ABS(importe) ELSE 0 END),0)-COALESCE(SUM(CASE WHEN IF(idtipopago<>7,entradasalida=1,importe<0) AND IFNULL(soloreferencia,0)=0 AND IFNULL(ingresocancelado,0)=0 THEN ABS(importe) ELSE 0 END),0) FROM cajaentradas WHERE foliounicomonedero='$id')"
    /**
     * Same key and shape that abrir and pendiente read back.
     */
    private fun guardar() = set("bascula_cobro_$ambito", Json.stringify(mapOf("pagos" to pagos, "pendiente" to congelado, "plan" to ultimoPlan)))
    /**
     * The button of the current method is drawn without the secondary class, so it stands out.
     */
    private fun boton(texto: String, metodo: Int) = "<button type='button' class='${if (sat == metodo) "" else "secondary"}' data-action='basculaCobroMetodo' data-json='${esc(Json.stringify(mapOf("sat" to metodo)))}'>$texto</button>"

}
