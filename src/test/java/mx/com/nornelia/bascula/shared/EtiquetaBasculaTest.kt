package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class EtiquetaBasculaTest {
    private fun codigo(formato: String, codigo: String, cantidad: String, precio: String, unidad: Int = 0) =
        runCatching { EtiquetaBasculaKotlin.codigo(formato, codigo, Decimal.parse(cantidad), Decimal.parse(precio), unidad) }.getOrElse { it.message.orEmpty() }

    @Test fun codigoLlenaCadaCampoDelFormato() {
        assertEquals("0000001125000", codigo("BBCCCCCPPPPVV", "00001", "1.25", "40"))
        // Weight in thousandths rounded half up, amount in cents; the mask is trimmed and read in capitals.
        assertEquals("0123012354938", codigo("  ccccPPPPPIIII ", "123", "1.2345", "40"))
        // With unidad 1 the quantity is in grams: 500 g at 80 is 40.00; a mask without P drops the weight.
        assertEquals("0000700400000", codigo("CCCCCIIIIIIXX", "7", "500", "80", 1))
    }

    @Test fun codigoRechazaLoQueNoCabe() {
        assertEquals("Revisa el formato de 13 posiciones de la báscula en esta bodega", codigo("BBCCCCCPPPPV", "1", "1", "1"))
        assertEquals("Revisa el formato de 13 posiciones de la báscula en esta bodega", codigo("BBCCCCCPPPPVZ", "1", "1", "1"))
        assertEquals("El código para etiqueta de báscula debe ser numérico", codigo("BBCCCCCPPPPVV", "A1", "1", "1"))
        assertEquals("El código del producto no cabe en el formato configurado", codigo("BBCCCCCPPPPVV", "123456", "1", "1"))
        assertEquals("El peso no cabe en el formato configurado", codigo("BBCCCCCPPPPVV", "1", "10", "1"))
        assertEquals("El importe no cabe en el formato configurado", codigo("CCCCCPPPPPIII", "1", "1", "10"))
        assertEquals("Failed requirement.", codigo("BBCCCCCPPPPVV", "1", "1", "-1"))
    }
}
