/*
 * Drives sale actions through the bridge and checks their effect on the ventastemp, almacen,
 * precios, generalescaja and bitacora rows, as well as on the page. Each test first sets settings
 * by writing SQL directly, then acts through Pantalla, then reads rows back with Prueba.filas. The
 * helpers shorten adding a product and read prices and messages from the page. Cart indices in the
 * JSON follow the ventastemp id order that venta() returns.
 */
package mx.com.nornelia.bascula

import mx.com.nornelia.bascula.shared.AccesoLegado
import mx.com.nornelia.bascula.shared.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sale screen's jobs through the Activity and its bridge, against the test database. */
@RunWith(RobolectricTestRunner::class)
class VentaTest {
    /**
     * Employee 8 is the non-master key that autorizacionConClaves expects to pass. Client 4 is
     * vetoed (betado=1), and clients 3 and 6 differ in tomarprecionum, which clientesSinBetados
     * relies on.
     */
    @Before fun datos() = Prueba.reiniciar(
        "INSERT INTO empleados(id,nombre,nivacc,permisos) VALUES(8,'Eva Sosa',3,'3, 51')",
        "INSERT INTO clientes(id,nombre,telefono,betado,tomarprecionum) VALUES(3,'Maria Lopez','555',0,1),(4,'Mario Ruiz','556',1,0),(6,'Marta Diaz','557',0,0)",
    )

    /**
     * Overwrites configventas2 on every generalescaja row with pipe-separated key=value text, so
     * each test sets every key it needs in one call.
     */
    private fun config(c: String) = Prueba.sql("UPDATE generalescaja SET configventas2='$c'")
    /**
     * extra is spliced raw after cantidad, so it must begin with a comma, e.g. ,"precio":"38".
     */
    private fun agregar(p: Pantalla, codigo: String, cantidad: String, extra: String = "") {
        p.accion("basculaProducto", """{"codigo":"$codigo"}"""); p.accion("basculaAgregar", """{"cantidad":"$cantidad"$extra}""")
    }
    /** codigo/cantidad/precio of this terminal's open lines, in cart order. */
    private fun venta(donde: String = "folioespera=0") =
        Prueba.filas("SELECT codigo,cantidad,preciovendido FROM ventastemp WHERE $donde ORDER BY id")
            .map { it["codigo"].toString() + listOf("cantidad", "preciovendido").joinToString("") { k -> "/" + it[k].toString().toBigDecimal().stripTrailingZeros().toPlainString() } }
    /**
     * Transient notices come in aviso, while results that replace the page show in its message
     * div. This checks both.
     */
    private fun mensaje(p: Pantalla) = p.aviso.ifEmpty { Regex("<div class='message'>(.*?)</div>").find(p.pagina)?.groupValues?.get(1).orEmpty() }
    /**
     * The !! makes a missing price field fail the test instead of matching an empty string.
     */
    private fun precio(p: Pantalla) = Regex("id='precioDetalle'[^>]*value='([^']*)'").find(p.detalle)!!.groupValues[1]
    /**
     * Store-key suffix built from the connection and the values Prueba.abrir posts, with employee
     * 5, as used by the bascula_historial_ and bascula_borrador_ entries.
     */
    private val scope = "127.0.0.1:3306/${Prueba.BD}_1_1_1_1_5"

    @Test fun lineasDeVentaSiguenAVentastemp() {
        // Requires a cancellation reason before any line is deleted.
        config("perm_motivo_cancelacion=1")
        val p = Prueba.abrir()
        agregar(p, "1", "1.5"); agregar(p, "10", "2")
        p.accion("basculaMas", """{"indice":0}"""); p.accion("basculaMenos", """{"indice":1}""")
        assertEquals(listOf("00001/2.5/40", "00010/1/32.5"), venta())
        // Minus on a quantity of 1 asks for confirmation instead of deleting.
        p.accion("basculaMenos", """{"indice":1}""")
        assertTrue("Eliminar línea del carrito" in p.pagina); assertEquals(2, venta().size)
        // A reason that is only a space is rejected and both lines remain.
        p.accion("basculaEliminar", """{"indice":1,"motivo":" "}""")
        assertEquals("Captura el motivo de cancelación", p.aviso); assertEquals(2, venta().size)
        p.accion("basculaPedirBorrar", """{"indice":1}""")
        p.accion("basculaEliminar", """{"indice":1,"motivo":"Cliente desistió"}""")
        assertEquals(listOf("00001/2.5/40"), venta())
        // Editing the note goes through basculaAgregar. The 9 sent as cantidad leaves 2.5
        // unchanged, while price and note are saved.
        p.accion("basculaEditar", """{"indice":0,"campo":"notaDetalle"}""")
        p.accion("basculaAgregar", """{"cantidad":"9","precio":"38","nota":"sin hojas"}""")
        assertEquals(listOf("00001/2.5/38"), venta()); assertEquals("sin hojas", Prueba.filas("SELECT notaderestaurant n FROM ventastemp")[0]["n"])
        p.accion("basculaEditar", """{"indice":0,"campo":"cantidadDetalle"}"""); p.accion("basculaAgregar", """{"cantidad":"3","precio":"38"}""")
        p.accion("basculaActualizar")
        assertEquals("Venta actualizada desde ventastemp.", mensaje(p)); assertEquals(listOf("00001/3/38"), venta())
    }

    @Test fun listasDePrecios() {
        val p = Prueba.abrir()
        // List 1 is a percentage off the base price: 32.5 with 5% off gives 30.875.
        p.accion("basculaProducto", """{"codigo":"10"}"""); p.accion("basculaLista", """{"lista":1}""")
        assertEquals("30.87500", precio(p))
        p.accion("basculaAgregar", """{"cantidad":"2","precio":"30.87500"}""")
        p.accion("basculaProducto", """{"codigo":"1"}"""); p.accion("basculaLista", """{"lista":7}""")
        // List 7 fails a Kotlin require, whose default message reaches the page unchanged.
        assertEquals("Failed requirement.", p.aviso)
        p.accion("basculaLista", """{"lista":1}"""); assertEquals("36.00000", precio(p))
        p.accion("basculaEditarLista", """{"lista":1}"""); assertTrue("Editar Lista 1" in p.detalle)
        // Changes precio2 behind the screen's back, so saving must detect that the price it read
        // is stale.
        Prueba.sql("UPDATE almacen SET precio2=-12 WHERE codigo='00001'")
        p.accion("basculaListaGuardar", """{"lista":1,"porcentaje":"-20"}""")
        assertEquals("El precio cambió en otra pantalla. Actualiza antes de guardar.", p.aviso)
        // Setting -10 again restores what the screen read (40 less 10% is 36), so the save goes
        // through. Saving -20 gives 40 × 0.8 = 32.
        Prueba.sql("UPDATE almacen SET precio2=-10 WHERE codigo='00001'")
        p.accion("basculaListaGuardar", """{"lista":1,"porcentaje":"-20"}""")
        assertEquals("-20.00000", Prueba.filas("SELECT precio2 FROM almacen WHERE codigo='00001'")[0]["precio2"]); assertEquals("32.00000", precio(p))
        p.accion("basculaGuardarVisibles", """{"lista1":true,"lista2":false,"lista3":true}""")
        // All five visibility flags are written, and lists not sent are stored as 0.
        assertEquals("ver_lista1=1|ver_lista2=0|ver_lista3=1|ver_lista4=0|ver_lista5=0", Prueba.filas("SELECT configlistasprecios c FROM generalescaja")[0]["c"])
        assertTrue("<b>Lista 3</b>" in p.detalle); assertFalse("<b>Lista 2</b>" in p.detalle)
        p.accion("basculaAgregar", """{"cantidad":"1","precio":"32.00000"}""")
        // Each line keeps the price it was added with.
        assertEquals(listOf("00010/2/30.875", "00001/1/32"), venta())
    }

    @Test fun cambiosDePrecioQuedanEnBitacora() {
        config("perm_clave_cambio_precios=1")
        val p = Prueba.abrir()
        p.accion("basculaProducto", """{"codigo":"10"}"""); p.accion("basculaAbrirPrecio")
        assertTrue("Cambio de precio" in p.detalle && "El cambio definitivo no está habilitado" in p.detalle)
        // A temporary price applies without a key. The bitácora logs it under session employee 5.
        p.accion("basculaPrecioTemporal", """{"precio_nuevo":"30"}""")
        assertEquals("30.00000", precio(p)); p.accion("basculaAgregar", """{"cantidad":"1","precio":"30.00000"}""")
        p.accion("basculaProducto", """{"codigo":"1"}"""); p.accion("basculaPermitirDefinitivo", """{"usar":true}""")
        // Turning on definitive changes needs a key and is saved in generalescaja.
        p.accion("basculaAutorizar", """{"clave":"1"}""")
        assertEquals("1", Prueba.filas("SELECT permisocambiopreciodefinitivo d FROM generalescaja")[0]["d"])
        p.accion("basculaLista", """{"lista":1}"""); p.accion("basculaAbrirPrecio")
        // A definitive change without confirmar is refused.
        p.accion("basculaPrecioDefinitivo", """{"precio_nuevo":"45"}"""); p.accion("basculaAutorizar", """{"clave":"1"}""")
        assertEquals("Confirma el cambio al catálogo antes de guardar.", p.aviso)
        p.accion("basculaPrecioDefinitivo", """{"precio_nuevo":"45","confirmar":true}"""); p.accion("basculaAutorizar", """{"clave":"1"}""")
        // 45 was typed while list 1 (10% off) was active, so the catalog base becomes 45 / 0.9 =
        // 50.
        assertEquals("50.00000", Prueba.filas("SELECT precio FROM almacen WHERE codigo='00001'")[0]["precio"])
        Prueba.sql("UPDATE generalesbodega SET usapreciolocal=1")
        p.accion("basculaProducto", """{"codigo":"1"}"""); p.accion("basculaLista", """{"lista":1}""")
        p.accion("basculaPrecioDefinitivo", """{"precio_nuevo":"54","confirmar":true}"""); p.accion("basculaAutorizar", """{"clave":"1"}""")
        // With usapreciolocal the base goes to precios for the bodega instead: 54 / 0.9 = 60.
        assertEquals("60.00000", Prueba.filas("SELECT precio FROM precios WHERE codigo='00001' AND idbodega=1")[0]["precio"])
        assertEquals("54.00000", precio(p))
        // Authorized changes are logged under the authorizing employee (1), and the temporary one
        // under the session employee.
        assertEquals(listOf("5 Cambio de precio temporal 00010 · 30.00000", "1 Cambio de precio definitivo 00001 · 45.00000", "1 Cambio de precio definitivo 00001 · 54.00000"),
            Prueba.filas("SELECT idempleado,accion,detalle FROM bitacora ORDER BY id").map { it.values.joinToString(" ") })
    }

    @Test fun mayoreoPorUnidadesDiasYListaAutomatica() {
        // Offer 1 sells packs of 3 at 30, and solopaquetes=1 limits it to whole packs.
        Prueba.sql("INSERT INTO catalogopreciosmd(id,idempresa,codigo,descripcion,unidades,precio,descripcionunid,solopaquetes) VALUES(1,1,'00010','Caja',3,30,'cajas',1)")
        val p = Prueba.abrir()
        agregar(p, "10", "2"); agregar(p, "10", "2")
        // Four units: three make up a pack at 30 across the first two adds, and the fourth stays
        // at 32.5. The second add is split, which gives three lines with distinct interno values.
        assertEquals(listOf("00010/2/30", "00010/1/30", "00010/1/32.5"), venta())
        assertEquals(3, Prueba.filas("SELECT DISTINCT interno FROM ventastemp").size)
        Prueba.sql("INSERT INTO catalogopreciosmd(id,idempresa,codigo,descripcion,unidades,precio,descripcionunid) VALUES(2,1,'00010','Caja dos',3,29,'cajas')")
        // With two offers that can apply, plus asks which one to use.
        p.accion("basculaMas", """{"indice":0}"""); assertTrue("Elegir mayoreo" in p.detalle)
        // Cancelling the choice drops the pending increment, leaving 4 units.
        p.accion("basculaCancelarMayoreo"); assertFalse("Elegir mayoreo" in p.pagina); assertEquals(4, venta().sumOf { it.split("/")[1].toInt() })
        p.accion("basculaMas", """{"indice":0}"""); p.accion("basculaElegirMayoreo", """{"id":2}""")
        // Offer 2 has no pack restriction, so all 5 units take 29.
        assertEquals(listOf("00010/3/29", "00010/1/29", "00010/1/29"), venta())
        val hoy = Prueba.filas("SELECT DAYOFWEEK(CURDATE())-1 d")[0]["d"].toString().toInt()
        // matrizdias is seven comma flags indexed by DAYOFWEEK-1. A 0 at today's index turns offer
        // 2 off for today.
        Prueba.sql("UPDATE catalogopreciosmd SET matrizdias='${(0..6).joinToString(",") { if (it == hoy) "0" else "1" }}' WHERE id=2")
        p.accion("basculaMas", """{"indice":1}"""); assertFalse("Elegir mayoreo" in p.pagina)
        // Six units with only offer 1 left make two packs, so every line returns to 30.
        assertEquals(listOf("00010/3/30", "00010/2/30", "00010/1/30"), venta())
        // From 8 units in the cart, every line switches to list 1.
        config("mayoreo_auto_sw=1|mayoreo_auto_cantidad=8|mayoreo_auto_lista=1")
        agregar(p, "1", "2")
        // Adding 2 brings the total to 8. 30.875 is stored rounded to 30.88, and 00001 takes 36.
        assertEquals(listOf("00010/3/30.88", "00010/2/30.88", "00010/1/30.88", "00001/2/36"), venta())
        p.accion("basculaMenos", """{"indice":3}""")
        // Going below the threshold is refused and the line keeps its list price.
        assertTrue(p.aviso.startsWith("La lista automática por cantidad está configurada")); assertEquals("00001/2/36", venta()[3])
    }

    @Test fun autorizacionConClaves() {
        config("perm_eliminar_disminuir_productos_carrito=1")
        val p = Prueba.abrir()
        agregar(p, "10", "3"); agregar(p, "1", "2")
        // With the permission setting on, minus waits for a key.
        p.accion("basculaMenos", """{"indice":0}""")
        assertTrue("Disminuir o eliminar productos del carrito" in p.detalle)
        p.accion("basculaAutorizar", """{"clave":"7"}""")
        // A rejected key changes nothing in the cart.
        assertTrue("La clave no es válida o no tiene este permiso." in p.detalle); assertEquals(listOf("00010/3/32.5", "00001/2/40"), venta())
        p.accion("basculaAutorizar", """{"clave":"8"}""")
        assertFalse("Autorización" in p.pagina); assertEquals("00010/2/32.5", venta()[0])
        // The master key authorizes through the same prompt.
        p.accion("basculaMenos", """{"indice":1}"""); p.accion("basculaAutorizar", """{"clave":"${AccesoLegado.claveMaestra}"}""")
        assertEquals("00001/1/40", venta()[1])
        p.accion("basculaMenos", """{"indice":0}"""); p.accion("basculaAutorizar", """{"clave":"1"}""")
        assertEquals("00010/1/32.5", venta()[0])
        p.accion("basculaMenos", """{"indice":0}"""); p.accion("basculaCancelarPermiso")
        // Cancelling the prompt leaves both quantities as they were.
        assertFalse("Autorización" in p.pagina); assertEquals(listOf("00010/1/32.5", "00001/1/40"), venta())
    }

    @Test fun stockDelDia() {
        config("detalle_mostrar_stock=1|perm_mostrar_existencias=1")
        // Stock is the base plus today's moves minus the cart: 100 + 5 − 2 − 1.5 = 101.5.
        // Yesterday's 9 is ignored.
        Prueba.sql("INSERT INTO inventario_concentrado_global_d1 VALUES('00001',1,1,100,NOW()),('00002',1,1,50,NOW())",
            "INSERT INTO movbodega(idempresa,idalmacen,codigo,cantidad,movalta,fecha) VALUES(1,1,'00001',5,1,CURDATE()),(1,1,'00001',2,0,CURDATE()),(1,1,'00001',9,0,CURDATE()-INTERVAL 1 DAY)")
        val p = Prueba.abrir()
        agregar(p, "1", "1.5")
        p.accion("basculaProducto", """{"codigo":"1"}"""); assertTrue("Existencia disponible: 101.5<" in p.detalle)
        p.accion("basculaProducto", """{"codigo":"2"}"""); assertTrue("Existencia disponible: 50<" in p.detalle)
        p.accion("basculaStock", """{"usar":false}""")
        // Only detalle_mostrar_stock is rewritten, and the other keys stay.
        assertEquals("Vista ligera activada", p.aviso); assertEquals("detalle_mostrar_stock=0|perm_mostrar_existencias=1", Prueba.filas("SELECT configventas2 c FROM generalescaja")[0]["c"])
        // A base dated two days back is treated as out of date.
        Prueba.sql("UPDATE inventario_concentrado_global_d1 SET fechahora=NOW()-INTERVAL 2 DAY")
        p.accion("basculaStock", """{"usar":true}""")
        assertTrue("Existencias no disponibles: El inventario base no está actualizado." in p.detalle)
    }

    @Test fun clientesSinBetados() {
        val p = Prueba.abrir()
        val c = p.accion("basculaClientes", """{"buscar":"Mar"}""")
        // The search for "Mar" lists clients 3 and 6 but not 4, which is vetoed.
        assertEquals(listOf("Maria Lopez", "Marta Diaz"), Regex("<h2>([^<]*)</h2>").findAll(c).map { it.groupValues[1] }.toList().filter { it.startsWith("Mar") })
        // The vetoed client is not found. The message is Kotlin's first() on an empty list.
        p.accion("basculaCliente", """{"id":4}"""); assertEquals("List is empty.", p.aviso)
        assertTrue("Cliente: Maria Lopez" in p.accion("basculaCliente", """{"id":3}"""))
        agregar(p, "1", "1"); agregar(p, "10", "2")
        // Client 3's lines take list 1 prices: 36 and 30.875.
        assertEquals(listOf("00001/1/36", "00010/2/30.875"), venta())
        assertEquals(listOf("3"), Prueba.filas("SELECT DISTINCT clavecliente FROM ventastemp").map { it["clavecliente"] })
        // The client cannot be switched once the cart holds products.
        p.accion("basculaCliente", """{"id":6}"""); assertEquals("Selecciona al cliente antes de agregar productos, para aplicar su lista de precios.", p.aviso)
    }

    @Test fun esperaHistorialYVentaNueva() {
        val p = Prueba.abrir()
        // System printing with printing off, so Imprimir only sends the sale to the wait list.
        p.accion("basculaImpresoraGuardar", """{"modo":"SISTEMA","imprimir":false}""")
        p.accion("basculaImprimir"); assertEquals("Agrega productos antes de imprimir.", p.aviso)
        agregar(p, "1", "1.5"); agregar(p, "10", "2")
        p.accion("basculaImprimir")
        val folio = Prueba.filas("SELECT DISTINCT foliounico f FROM ventastemp WHERE folioespera=1").single()["f"].toString()
        // The folio must match the fixed prefix followed by six digits.
        assertTrue(folio, folio.matches(Regex("E1C1S1B1E1T\\d{6}")))
        assertEquals("Venta enviada a espera · Folio $folio. Impresión deshabilitada. Lista para la siguiente venta.", mensaje(p))
        assertEquals(2, venta("folioespera=1").size); assertEquals(0, venta().size)
        assertTrue(folio in p.accion("basculaHistorial"))
        val t = p.accion("basculaVerTicket", """{"folio":"$folio"}""")
        // 1.5 × 40 + 2 × 32.5 = 60 + 65 = 125.
        assertTrue("Ticket enviado a espera" in t && "Total \$125.00" in t)
        p.accion("basculaReimprimir"); assertEquals("La venta está en espera. La impresión está deshabilitada.", mensaje(p))
        p.accion("basculaAbrir"); agregar(p, "2", "1")
        assertTrue("¿Eliminar la preventa actual?" in p.accion("basculaNueva"))
        // Confirming deletes only the open lines, and the sale on hold stays.
        p.accion("basculaNuevaConfirmada")
        assertEquals(0, venta().size); assertEquals(2, venta("folioespera=1").size)
    }

    @Test fun recuperaUnEnvioInterrumpido() {
        val p = Prueba.abrir()
        p.accion("basculaImpresoraGuardar", """{"modo":"SISTEMA","imprimir":false}""")
        fun enviar(): String {
            agregar(p, "1", "1.5"); agregar(p, "10", "2"); p.accion("basculaImprimir")
            // Returns the draft saved in the newest history entry, which is at index 0.
            return Json.obj(Json.stringify((Json.parse(p.activity.store.get("bascula_historial_$scope")) as List<*>)[0]))["datos"].toString()
        }
        // Puts a draft back in the store as if sending had stopped partway. basculaAbrir then
        // starts the recovery.
        fun interrumpido(b: String) { p.activity.store.set("bascula_borrador_$scope", b); p.accion("basculaAbrir") }
        val enviado = enviar()
        interrumpido(enviado)
        assertTrue(mensaje(p), mensaje(p).endsWith("ya estaba guardado en espera. Se recuperó su comprobante en Mis tickets, sin duplicarlo. Puedes iniciar otra venta."))
        // Recovery reuses the existing history entry and rows without inserting them again.
        assertEquals(1, (Json.parse(p.activity.store.get("bascula_historial_$scope")) as List<*>).size); assertEquals(2, venta("folioespera=1").size)
        // Clearing the wait marks leaves the sale looking open, so it is resumed for editing.
        Prueba.sql("UPDATE ventastemp SET folioespera=0,foliounico=''")
        interrumpido(enviado)
        assertEquals("La venta seguía abierta. Ya puedes modificar cantidades, quitar productos o imprimir.", mensaje(p))
        p.accion("basculaMas", """{"indice":1}"""); assertEquals(listOf("00001/1.5/40", "00010/3/32.5"), venta())
        Prueba.sql("DELETE FROM ventastemp")
        val otro = enviar()
        // Moving the rows to caja 2 makes them look as if they had left this terminal.
        Prueba.sql("UPDATE ventastemp SET nocaja=2")
        interrumpido(otro)
        assertTrue(mensaje(p), mensaje(p).endsWith("ya salió de esta terminal. Se conserva en Mis tickets; no se volvió a insertar."))
        Prueba.sql("DELETE FROM ventastemp")
        val tomado = enviar()
        Prueba.sql("DELETE FROM ventastemp")
        // With its rows deleted, the draft recovers nothing and the cart is empty.
        interrumpido(tomado)
        p.accion("basculaImprimir"); assertEquals("Agrega productos antes de imprimir.", p.aviso)
        agregar(p, "2", "1"); assertTrue("¿Eliminar la preventa actual?" in p.accion("basculaNueva"))
        // 1=1 counts rows both open and on hold.
        assertEquals(listOf("00002/1/25"), venta("1=1"))
    }

    @Test fun ajustesRedYVolver() {
        val p = Prueba.abrir()
        p.accion("basculaAuto", """{"usar":true}"""); p.accion("basculaFotos", """{"usar":true}"""); p.accion("basculaModelos", """{"usar":true}""")
        // Each switch is stored as "1".
        assertEquals("111", listOf("bascula_auto", "usarFotos", "bascula_modelos").joinToString("") { p.activity.store.get(it) })
        // The modelos level appears in the HTML-escaped data-json.
        assertTrue("\"nivel\":\"modelos\"" in p.pagina.replace("&quot;", "\""))
        p.accion("basculaProducto", """{"codigo":"10"}"""); p.accion("basculaProducto", """{"codigo":"1"}""")
        // Only 00010 is added, with 1 unit, while 00001 stays open in the detail layer.
        assertEquals(listOf("00010/1/32.5"), venta()); assertTrue("Manzana roja" in p.detalle)
        p.activity.onBackPressed(); p.esperar(); assertFalse("PRODUCTO A DETALLE" in p.pagina)
        assertTrue("Esta terminal de báscula" in p.accion("basculaRed"))
        // Back from the network screen returns to the current sale.
        p.activity.onBackPressed(); p.esperar(); assertTrue("VENTA ACTUAL" in p.pagina)
    }
}
