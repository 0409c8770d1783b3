/*
 * Runs the scale screen's charge flow against the database that Prueba prepares. A sale is rung up
 * through screen actions and payments are added in the charge dialog. Confirming writes the sale
 * lines to ventas2, the payments to cajaentradas and a receipt to the tablet's store. The same
 * charge runs on the native server, the JDBC one and a cloud one served locally by NubeStandIn,
 * whose address goes in the bascula.nube system property. Each test starts from the rows datos
 * inserts, and cerrar stops any local cloud server and clears that property. The last test drives
 * the server-side plan runner directly with hand-built plans.
 */
package mx.com.nornelia.bascula

import java.net.ServerSocket
import java.sql.DriverManager
import kotlin.concurrent.thread
import mx.com.nornelia.bascula.shared.Json
import mx.com.nornelia.bascula.shared.rows
import mx.com.nornelia.bascula.shared.text
import mx.com.nornelia.bascula.stubs.NubeStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CobroTest {
    /**
     * Charge options used below: a 3 % fee on credit card, and a USD rate of 18 less 2 %, which
     * gives the 17.64 the currency test expects. Also the SAT payment keys with the names receipts
     * show, two other payment types, customer 1 with $100 credit for up to 15 days, and a $50
     * e-wallet entry for that customer.
     */
    @Before fun datos() = Prueba.reiniciar(
        "UPDATE generalescaja SET configventas2='cobro_cargo_credito_interno=1|cobro_cargo_credito_pcte=3|adv_bonificaciones_electronicas=1'",
        "INSERT INTO divisaactiva(clave,nombre,precio,pcte,fechaactualiza) VALUES('USD','Dólar',18,2,NOW())",
        "INSERT INTO clavessat(clave,descripcion) VALUES('01','Efectivo'),('03','Transferencia'),('04','Tarjeta de crédito'),('28','Tarjeta de débito'),('99','Por definir')",
        "INSERT INTO tipopagos(id,clase) VALUES(1,'Vales'),(2,'Cheque')",
        "INSERT INTO clientes(id,nombre,tcredito,montoautorizadocredito,plazodiasmax) VALUES(1,'Rosa Leal','ACTIVO',100,15)",
        "INSERT INTO cajaentradas(idcliente,importe,idorigen,idtipopago,foliounicomonedero,memo) VALUES(1,50,3,0,'1','bonificación')",
    )

    /**
     * Only the cloud tests start a server here; it stays null otherwise, so cerrar has nothing to
     * stop.
     */
    private var nube: com.sun.net.httpserver.HttpServer? = null
    @After fun cerrar() { nube?.stop(0); System.clearProperty("bascula.nube") }

    /** Charge mode on, a sale of 1.5 kg at $40 and 2 pieces at $32.50 ($125), and the charge dialog open. */
    private fun venta(p: Pantalla, cliente: Long = 0): Pantalla {
        p.accion("basculaModoCobro", """{"usar":true}""")
        if (cliente > 0) p.accion("basculaCliente", """{"id":$cliente}""")
        p.accion("basculaProducto", """{"codigo":"00001"}"""); p.accion("basculaAgregar", """{"cantidad":"1.5","precio":"40"}""")
        p.accion("basculaProducto", """{"codigo":"00010"}"""); p.accion("basculaAgregar", """{"cantidad":"2"}""")
        // Every basculaCobro action needs the dialog open; the page returned by basculaCobrar is
        // the failure message, so a failed open shows what appeared instead.
        assertTrue(p.accion("basculaCobrar"), "Cobrar venta" in p.pagina)
        return p
    }

    /**
     * A payment takes two actions: the method is chosen by its SAT key, then the amount and extras
     * go in a second action whose returned page is the result.
     */
    private fun pago(p: Pantalla, sat: Int, json: String): String { p.accion("basculaCobroMetodo", """{"sat":$sat}"""); return p.accion("basculaCobroAgregar", json) }

    /** The receipt the tablet kept, with the paid sale inside. */
    private fun recibo(p: Pantalla): Map<String, Any?> {
        // Exactly one history entry must exist, so single fails if confirmation stored none or
        // several.
        val clave = p.activity.getSharedPreferences("nornelia_secure", 0).all.keys.single { it.startsWith("bascula_historial_") }
        // The stored value is a JSON list; its first entry holds the sale as JSON text under
        // datos, which is parsed again here.
        return Json.obj(Json.parse(p.activity.store.get(clave)).rows().first().text("datos"))
    }

    /** Card $50 with its 3 % fee and $100 cash: $25.00 change. */
    private fun efectivoYTarjeta(p: Pantalla) {
        // Worked: the $50 card payment carries a 3 % fee of $1.50, which raises the total from
        // $125 to $126.50; with $100 cash on top, $151.50 is tendered and $25.00 comes back.
        pago(p, 4, """{"cantidad":"50"}""")
        assertTrue(pago(p, 1, """{"cantidad":"100"}"""), "Cambio<strong>$25.00" in p.pagina)
    }

    /** The confirmed charge: the sale with its fee line, two payments and a receipt with folio, payments and change. */
    private fun confirmado(p: Pantalla) {
        val r = p.accion("basculaCobroConfirmar")
        // All lines of one sale share one foliounico, so DISTINCT must leave a single value.
        val folio = Prueba.filas("SELECT DISTINCT foliounico f FROM ventas2").single()["f"].toString()
        assertTrue(r, "Venta cobrada" in r && folio in r && "Cambio $25.00" in r)
        // The third row, with no product code and quantity 1, is the card fee line added at
        // confirmation.
        assertEquals(listOf("00001" to "1.50000", "00010" to "2.00000", "" to "1.00000"), Prueba.filas("SELECT codigo,cantidad FROM ventas2 ORDER BY id").map { it["codigo"] to it["cantidad"] })
        // The card row keeps 51.50, the $50 plus its fee, and the cash row keeps 75, the $100
        // handed over less the $25 change.
        assertEquals(listOf("4 51.50000", "1 75.00000"), Prueba.filas("SELECT CONCAT(clavesat,' ',importe) p FROM cajaentradas WHERE foliounico='$folio' ORDER BY id").map { it["p"] })
        val pagado = recibo(p)
        assertEquals(listOf("Tarjeta de crédito", "Efectivo"), pagado["pagos"].rows().map { it.text("nombre") })
        assertEquals(folio to "25.00000", pagado.text("folio") to pagado.text("cambio"))
        // A confirmed charge leaves no pending lines in ventastemp.
        assertEquals(0, Prueba.filas("SELECT id FROM ventastemp").size)
    }

    @Test fun efectivoYTarjetaEnServidorNativoConSusRechazos() {
        val p = venta(Prueba.abrir(empleado = "1"))
        // An empty amount and a debit payment above the $125 balance are each refused with a
        // notice, and the dialog stays usable for the valid payments that follow.
        p.accion("basculaCobroAgregar", """{"cantidad":""}""")
        assertEquals("Captura un importe mayor que cero.", p.aviso)
        pago(p, 28, """{"cantidad":"200"}""")
        assertEquals("Este pago excede el saldo de la venta.", p.aviso)
        efectivoYTarjeta(p); confirmado(p)
    }

    /** 1.125 kg × $25 = $28.125, charged as $28.13; lines changed after opening the charge are refused. */
    @Test fun totalConMedioCentavoEnServidorNativo() {
        val p = Prueba.abrir(empleado = "1")
        p.accion("basculaModoCobro", """{"usar":true}""")
        p.accion("basculaProducto", """{"codigo":"00002"}"""); p.accion("basculaAgregar", """{"cantidad":"1.125"}""")
        p.accion("basculaCobrar"); pago(p, 1, """{"cantidad":"30"}""")
        // Changing the pending quantity after the dialog opened must stop confirmation, so a total
        // the cashier never saw is not charged.
        Prueba.sql("UPDATE ventastemp SET cantidad=1.2")
        p.accion("basculaCobroConfirmar"); assertEquals("Las partidas cambiaron. No se cobró la venta; revisa los productos.", p.aviso)
        // Restoring the quantity and running Revisar lets the same charge be confirmed.
        Prueba.sql("UPDATE ventastemp SET cantidad=1.125"); p.accion("basculaCobroRevisar")
        // Worked: 1.125 × 25 = 28.125 is charged as 28.13, so $30 cash gives $1.87 change.
        assertTrue(p.pagina, "Venta cobrada" in p.accion("basculaCobroConfirmar") && "Cambio $1.87" in p.pagina)
        // The memo filter leaves out the e-wallet row that datos seeded.
        assertEquals(listOf("00002 1.12500", "1 28.13000"), Prueba.filas("SELECT CONCAT(codigo,' ',cantidad) p FROM ventas2 UNION ALL SELECT CONCAT(clavesat,' ',importe) FROM cajaentradas WHERE memo LIKE 'BK%'").map { it["p"] })
    }

    @Test fun efectivoYTarjetaEnServidorJdbc() {
        // Same sale and payments, logged in as bascula_ed, which the test name ties to the JDBC
        // server.
        val p = venta(Prueba.abrir(empleado = "1", usuario = "bascula_ed")); efectivoYTarjeta(p); confirmado(p)
    }

    /**
     * Cloud server (the stand-in of stubs/). A confirm that got no answer stays pending; once the server has the plan
     * committed (sent here as the device sent it) Revisar and a second confirm give the same folio and write nothing new.
     */
    @Test fun efectivoYTarjetaEnLaNubeYRespuestaPerdida() {
        // A free port is found by opening and closing a socket, and the local cloud server then
        // listens on it.
        val puerto = ServerSocket(0).use { it.localPort }
        nube = NubeStandIn.iniciar(puerto); System.setProperty("bascula.nube", "http://127.0.0.1:$puerto")
        val p = Prueba.abrir(empleado = null)
        // Connecting to the cloud host with the full terminal data replaces the screen opened
        // without an employee.
        p.accion("conectar", """{"host":"pos-cloud.example","usuario":"bascula","clave":"bascula","baseDatos":"${Prueba.BD}","empresa":"1","bodega":"1","caja":"1","serie":"1","empleado":"1"}""")
        venta(p); efectivoYTarjeta(p)
        // With the charge endpoint removed, the confirm gets an HTTP 404 and no JSON, as if its
        // answer were lost.
        nube!!.removeContext("/api/bascula_cobro.php")
        p.accion("basculaCobroConfirmar")
        assertEquals("El servidor respondió HTTP 404 sin JSON válido.", p.aviso)
        // The unanswered charge stays pending, so opening the charge again offers to confirm that
        // same one.
        assertTrue("Confirmar mismo cobro" in p.accion("basculaCobrar"))
        // A restart on the same port brings the endpoint back.
        nube!!.stop(0); nube = NubeStandIn.iniciar(puerto)
        // The pending charge sits under a key ending in 32 hex digits; its plan is read back and
        // committed as the device sent it.
        val pendiente = p.activity.getSharedPreferences("nornelia_secure", 0).all.keys.single { it.matches(Regex("bascula_cobro_.*_[0-9a-f]{32}")) }
        val plan = JSONObject(Json.stringify(Json.obj(p.activity.store.get(pendiente))["plan"]))
        // A separate manager commits the plan on the server, as if the lost request had been
        // applied.
        ServidorMovilManager().apply { assertTrue(iniciar(Prueba.conexion().copy(host = "pos-cloud.example"))) }.cobro(plan)
        assertTrue("La venta ya está registrada" in p.accion("basculaCobroRevisar"))
        // Row counts taken before the repeated confirm must match those after it, so that confirm
        // wrote nothing new.
        val antes = Prueba.filas("SELECT (SELECT COUNT(*) FROM ventas2) v,(SELECT COUNT(*) FROM cajaentradas) c")
        confirmado(p)
        assertEquals(antes, Prueba.filas("SELECT (SELECT COUNT(*) FROM ventas2) v,(SELECT COUNT(*) FROM cajaentradas) c"))
    }

    @Test fun divisaRecordadaTransferenciaOtroPagoYQuitar() {
        val p = venta(Prueba.abrir(empleado = "1"))
        // A transfer with its reference, then a payment under key 99 with otro 2, which the table
        // shows as Cheque; Quitar at index 1 removes it.
        pago(p, 3, """{"cantidad":"20","referencia":"SPEI 123"}""")
        assertTrue(pago(p, 99, """{"cantidad":"10","otro":"2"}"""), "<td>Cheque<small>" in p.pagina)
        assertTrue("<td>Cheque<small>" !in p.accion("basculaCobroQuitar", """{"indice":1}"""))
        // Cash with the currency remembered, so the next charge dialog starts in USD.
        p.accion("basculaCobroMetodo", """{"sat":1}"""); p.accion("basculaCobroRecordar", """{"usar":true}""")
        assertTrue(p.accion("basculaCobroMoneda", """{"moneda":"USD"}"""), "1 USD = 17.64000" in p.pagina)
        // Worked: $125 less the $20 transfer leaves $105; 10 USD at 17.64 is $176.40, so the
        // change is $71.40 and the cash row keeps $105.
        assertTrue(p.accion("basculaCobroAgregar", """{"cantidad":"10"}"""), "Cambio<strong>$71.40" in p.pagina)
        p.accion("basculaCobroConfirmar")
        assertEquals(listOf("4 3 20.00000 Transferencia SPEI 123  1.00000", "0 1 105.00000 Efectivo  USD 17.64000"),
            Prueba.filas("SELECT CONCAT_WS(' ',idtipopago,clavesat,importe,nota,comentario,clavemoneda,tipocambio) p FROM cajaentradas WHERE memo LIKE 'BK%' ORDER BY id").map { it["p"] })
        // The USD amount is stored against the $105 applied.
        assertEquals("5.95240", Prueba.filas("SELECT cantidadmoneda c FROM cajaentradas WHERE clavemoneda='USD'").single()["c"])
        p.accion("basculaProducto", """{"codigo":"00002"}"""); p.accion("basculaAgregar", """{"cantidad":"1"}""")
        // A new sale reopens the dialog with USD still chosen.
        assertTrue("<option value='USD' selected>" in p.accion("basculaCobrar"))
    }

    /** Customer credit within its limit, days and active state, the rest from the e-wallet; a limit lowered before confirming stops the charge, which Revisar then frees. */
    @Test fun creditoDelClienteYMonedero() {
        val p = venta(Prueba.abrir(empleado = "1"), cliente = 1)
        // Each refusal checks one rule: suspended credit, an amount above the $100 limit, a 30-day
        // term against the 15 allowed, and a $60 e-wallet payment against its $50 balance.
        Prueba.sql("UPDATE clientes SET tcredito='SUSPENDIDO'")
        pago(p, 5000, """{"cantidad":"80","dias":"15"}""")
        assertEquals("El cliente no tiene crédito activo.", p.aviso)
        Prueba.sql("UPDATE clientes SET tcredito='ACTIVO'")
        pago(p, 5000, """{"cantidad":"120","dias":"15"}""")
        assertEquals("El importe excede el crédito disponible del cliente.", p.aviso)
        pago(p, 5000, """{"cantidad":"80","dias":"30"}""")
        assertEquals("El plazo supera los días autorizados al cliente.", p.aviso)
        // $80 on credit plus $45 from the e-wallet cover the $125 sale, with no card fee.
        pago(p, 5000, """{"cantidad":"80","dias":"15"}""")
        pago(p, 5, """{"cantidad":"60"}""")
        assertEquals("El monedero no tiene saldo suficiente.", p.aviso)
        pago(p, 5, """{"cantidad":"45"}""")
        // A limit lowered to $50 after the payments were accepted is caught again at confirmation;
        // Revisar then reports that nothing was charged.
        Prueba.sql("UPDATE clientes SET montoautorizadocredito=50")
        p.accion("basculaCobroConfirmar")
        assertEquals("El crédito disponible o su plazo cambió. No se cobró la venta.", p.aviso)
        assertTrue("No hay cobro registrado" in p.accion("basculaCobroRevisar"))
        Prueba.sql("UPDATE clientes SET montoautorizadocredito=100")
        assertTrue("Venta cobrada" in p.accion("basculaCobroConfirmar"))
        // Every sale line carries the same credit data, so the set collapses to one value.
        assertEquals(setOf("2 1 15 1"), Prueba.filas("SELECT CONCAT_WS(' ',tipopago,acredito,plazodiascredito,foliocreditos) v FROM ventas2").map { it["v"] }.toSet())
        // The credit row keeps +80 flagged in soloreferencia, and the e-wallet row keeps −45 with
        // wallet folio 1.
        assertEquals(listOf("80.00000 CREDITO OTORGADO 1 0 ", "-45.00000 CREDITO 0 1 1"),
            Prueba.filas("SELECT CONCAT_WS(' ',importe,concepto,soloreferencia,idlineaventa,foliounicomonedero) p FROM cajaentradas WHERE memo LIKE 'BK%' ORDER BY id").map { it["p"] })
    }

    /**
     * A plan that already ran returns its row again and writes nothing. A plan whose step fails is rolled back and its cleanup (committed on its own) removes what an earlier run left;
     * with the lock taken by another session it stops before any step. CobroSqlSesion runs it on the native and JDBC
     * servers, CobroLotePortable on the cloud one.
     */
    @Test fun planRepetidoConPasoFallidoYConCandadoAjeno() {
        val puerto = ServerSocket(0).use { it.localPort }
        nube = NubeStandIn.iniciar(puerto); System.setProperty("bascula.nube", "http://127.0.0.1:$puerto")
        // Each check runs on three servers: native, JDBC (user bascula_ed) and the local cloud
        // one.
        val servidores = listOf(Prueba.conexion(), Prueba.conexion("bascula_ed"), Prueba.conexion().copy(host = "pos-cloud.example"))
            .map { ServidorMovilManager().apply { assertTrue(iniciar(it)) } }
        // plan inserts one row, then runs an assert step whose query returns 0, so it fails with
        // its message; its cleanup deletes every BKX row.
        val plan = JSONObject(mapOf("lock" to "ECBK_9", "existing" to "SELECT foliounico FROM ventas2 WHERE interno='BKY'",
            "steps" to listOf(mapOf("sql" to "INSERT INTO cajaentradas(importe,memo) VALUES(%s,%s)", "params" to listOf(1, "BKX/1")),
                mapOf("sql" to "SELECT 0 ok", "kind" to "assert", "message" to "Paso fallido")),
            "cleanup" to listOf(mapOf("sql" to "DELETE FROM cajaentradas WHERE memo LIKE 'BKX/%'"))))
        fun sobrantes() = Prueba.filas("SELECT memo FROM cajaentradas WHERE memo LIKE 'BKX/%'").map { it["memo"] }
        // hecho inserts F1 and returns it as its result; on a second run its existing query finds
        // F1, and verifyExisting requires exactly one such row.
        val hecho = JSONObject(mapOf("lock" to "ECBK_9", "existing" to "SELECT foliounico FROM ventas2 WHERE interno='BKX'",
            "verifyExisting" to "SELECT COUNT(*)=1 ok FROM ventas2 WHERE interno='BKX'", "steps" to listOf(
                mapOf("sql" to "INSERT INTO ventas2(foliounico,interno) VALUES('F1','BKX')"), mapOf("sql" to "SELECT foliounico FROM ventas2 WHERE interno='BKX'", "kind" to "result"))))
        for (s in servidores) {
            Prueba.sql("DELETE FROM ventas2")
            // Two runs of the same plan give the same folio, and only one ventas2 row exists.
            assertEquals(listOf("F1", "F1"), List(2) { s.cobro(hecho).getString("foliounico") })
            assertEquals(1, Prueba.filas("SELECT id FROM ventas2").size)
        }
        for (s in servidores) {
            // A row left as if by an earlier run must be gone after the failing plan, removed by
            // its cleanup, and the lock must be free again.
            Prueba.sql("INSERT INTO cajaentradas(importe,memo) VALUES(1,'BKX/0')")
            assertEquals("Paso fallido", runCatching { s.cobro(plan) }.exceptionOrNull()?.message)
            assertEquals(emptyList<String>(), sobrantes())
            assertEquals("1", Prueba.filas("SELECT IS_FREE_LOCK('ECBK_9') l").single()["l"])
        }
        Prueba.sql("INSERT INTO cajaentradas(importe,memo) VALUES(1,'BKX/0')")
        // This connection holds ECBK_9 until the use block ends, so every server meets a lock
        // taken by another session.
        DriverManager.getConnection(Prueba.URL, "bascula", "bascula").use { c ->
            c.createStatement().use { it.execute("SELECT GET_LOCK('ECBK_9',0)") }
            // Each server runs the plan on its own thread; each thread is paired with a reader of
            // its error and joined before the error is read.
            val errores = servidores.map { s -> var e: Throwable? = null; thread { e = runCatching { s.cobro(plan) }.exceptionOrNull() } to { e } }
                .map { (h, e) -> h.join(); e()?.message }
            // All three fail with the retry message before any step, so cleanup does not run,
            // BKX/0 survives and the lock stays with the other session.
            assertEquals(List(3) { "Otra terminal está terminando un cobro. Reintenta este mismo pedido." }, errores)
            assertEquals(listOf("BKX/0"), sobrantes())
            assertEquals("0", Prueba.filas("SELECT IS_FREE_LOCK('ECBK_9') l").single()["l"])
        }
    }
}
