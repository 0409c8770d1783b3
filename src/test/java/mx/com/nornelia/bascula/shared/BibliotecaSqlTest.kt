package mx.com.nornelia.bascula.shared

import mx.com.nornelia.bascula.Prueba
import mx.com.nornelia.bascula.SocketMySql
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibliotecaSqlTest {
    @Before fun datos() = Prueba.reiniciar()

    private val cfg = """{"host":"127.0.0.1","puerto":3306,"usuario":"bascula","clave":"bascula","baseDatos":"${Prueba.BD}"}"""

    /** Database over SqlDirectoNativo's socket Plataforma, as README.md shows it. */
    private fun db(): Database {
        val cliente = MySqlClient(SocketMySql())
        return Database(object : Plataforma {
            override fun call(operation: String, payload: String): String {
                val p = Json.obj(payload)
                return cliente.execute(cfg, p.text("sql"), Json.stringify(p["params"]), operation == "execute")
            }
        })
    }

    @Test fun elAltaTemporalDeOrigenSqlLlevaUnValorPorColumna() {
        val valores = List(40) { "1" }
        assertEquals("1", db().execute(OrigenSql.get("VentaTouchTemporalMovilService_0"), *valores.toTypedArray()).text("filas"))
        assertEquals(listOf(mapOf("codigo" to "1", "interno" to "1")), Prueba.filas("SELECT codigo, interno FROM ventastemp"))
    }

    /** A cash plan runs once on its own connection; while a session is kept it is refused and the session goes on; a committed plan frees its locks. */
    @Test fun planDeCobroEnUnaConexionYNuncaConSesionConservada() {
        val cliente = MySqlClient(SocketMySql())
        val plan = """{"lock":"ECBK_1","params":["BK1"],"existing":"SELECT folioventa FROM ventas2 WHERE interno=%s",
            "verifyExisting":"SELECT COUNT(*)=1 ok FROM ventas2 WHERE interno=%s","steps":[{"sql":"INSERT INTO ventas2(folioventa,interno) VALUES(41,'BK1')"},
            {"sql":"SET @c=CONNECTION_ID()"},{"kind":"result","sql":"SELECT folioventa,@c=CONNECTION_ID() misma FROM ventas2 WHERE interno='BK1'"}]}"""
        assertEquals(listOf("""{"folioventa":"41","misma":"1"}""", """{"folioventa":"41"}"""), List(2) { cliente.executeCash(cfg, plan) })
        cliente.conservarSesion(true)
        cliente.execute(cfg, "SET @s=CONNECTION_ID()", "[]", true)
        assertThrows(IllegalStateException::class.java) { cliente.executeCash(cfg, plan) }
        assertEquals("""[{"misma":"1"}]""", cliente.execute(cfg, "SELECT @s=CONNECTION_ID() misma", "[]", false))
        // Run on the kept session itself, a committed plan releases its table locks and its named lock.
        CobroLotePortable.ejecutar(Json.obj(plan)) { s, p, w -> cliente.execute(cfg, s, Json.stringify(p), w) }
        assertEquals("""[{"libre":"1"}]""", cliente.execute(cfg, "SELECT IS_FREE_LOCK('ECBK_1') libre FROM generales", "[]", false))
        cliente.conservarSesion(false)
    }
}
