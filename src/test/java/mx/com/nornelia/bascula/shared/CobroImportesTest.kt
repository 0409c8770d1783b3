/*
 * Checks CobroImportes.aplicar, which returns the applied payments and the change. Sat 3 and 4
 * payments pass through as given, sat 1 payments are cut to what is still owed, and totals that
 * don't add up are refused.
 */
package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class CobroImportesTest {
    /**
     * cantidadmoneda defaults to the amount itself, as for a payment in the sale's own currency.
     */
    private fun pago(sat: Int, importe: String, moneda: String = importe) = mapOf("sat" to sat, "importe" to importe, "cantidadmoneda" to moneda)
    private fun aplicar(total: String, vararg pagos: Map<String, Any?>) =
        CobroImportes.aplicar(CobroImportes.decimal(total), pagos.toList()).let { (fin, cambio) -> fin.map { "${it["sat"]} ${it["importe"]} ${it["cantidadmoneda"]}" } to cambio.sql() }

    @Test fun elEfectivoCubreSoloLoQueLosOtrosPagosDejanYElRestoEsCambio() {
        // Total 100: sat 4 covers 30, the first cash 50 leaves 20 owed, and the second cash 50 is
        // cut to 20, so its other 30 is change.
        assertEquals(listOf("4 30 30", "1 50.00000 50.00000", "1 20.00000 20.00000") to "30.00000", aplicar("100", pago(4, "30"), pago(1, "50"), pago(1, "50")))
        // A cut cash payment scales its cantidadmoneda in proportion: 30 cut to 10 gives 15 ×
        // 10/30 = 5.
        assertEquals(listOf("3 100 100", "1 10.00000 5.00000") to "20.00000", aplicar("110", pago(3, "100"), pago(1, "30", "15")))
        assertEquals(listOf("4 100 100") to "20.00000", aplicar("100", pago(4, "100"), pago(1, "20")))
    }

    @Test fun losPagosQueNoCuadranSeRechazan() {
        fun error(total: String, vararg pagos: Map<String, Any?>) = runCatching { aplicar(total, *pagos) }.exceptionOrNull()?.message
        assertEquals("Agrega por lo menos un pago.", error("10"))
        assertEquals("Los pagos deben ser mayores que cero.", error("10", pago(1, "0")))
        assertEquals("Los pagos con tarjeta, transferencia u otros medios exceden el total. Corrige el importe.", error("10", pago(4, "10.01")))
        // 10 − 2.50 − 5 leaves 2.50 uncovered.
        assertEquals("Falta cubrir $2.50", error("10", pago(3, "2.50"), pago(1, "5")))
    }
}
