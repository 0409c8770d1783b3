package mx.com.nornelia.bascula.shared

import mx.com.nornelia.bascula.Prueba
import mx.com.nornelia.bascula.SocketMySql
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibliotecaSqlTest {
    @Before fun datos() = Prueba.reiniciar()

    /** Database over SqlDirectoNativo's socket Plataforma, as README.md shows it. */
    private fun db(): Database {
        val cliente = MySqlClient(SocketMySql())
        val cfg = """{"host":"127.0.0.1","puerto":3306,"usuario":"bascula","clave":"bascula","baseDatos":"${Prueba.BD}"}"""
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
}
