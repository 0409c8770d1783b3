/*
 * Covers the option string parser, the choice of a wholesale rule by units reached, day and
 * explicit pick, the price formula, list price adjustment and the five-decimal Decimal arithmetic
 * all of these compute with.
 */
package mx.com.nornelia.bascula.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the sale screen rests on: options, wholesale rules and their formula, list prices and Decimal. */
class ReglasBasculaTest {
    private fun d(v: String) = Decimal.parse(v)
    private val manzana = mapOf("precio_base" to "40", "descripcion" to "Manzana")
    /**
     * Builds a rule on day 2; extra pairs are added last, so they override any default key.
     */
    private fun regla(id: Int, unidades: String, precio: String, vararg extra: Pair<String, Any?>) =
        mapOf("id" to id, "unidades" to unidades, "precio" to precio, "descripcionunid" to "cajas", "dia" to 2) + extra

    @Test fun configuracionYOpcionesActivas() {
        // Keys are lower-cased, the bracketed prefix up to the comma is dropped, and an entry
        // without "=" is skipped.
        val cfg = ReglasBascula.config("[configventas2,Perm_A=1|perm_b=0|sin_igual]")
        assertEquals(mapOf("perm_a" to "1", "perm_b" to "0"), cfg)
        assertEquals(listOf(true, false), listOf("perm_a", "perm_b").map { ReglasBascula.activa(cfg, it) })
        // The third argument is the answer for a key that is absent, so an unknown key with no
        // default is off.
        assertTrue(ReglasBascula.activa(cfg, "perm_cambiar_precios", true)); assertFalse(ReglasBascula.activa(cfg, "otra"))
        // Both list permissions give 58. A config with none of these keys gives null.
        assertEquals(58, ReglasBascula.permisoLista(ReglasBascula.config("perm_cambiar_listas_precios=1|perm_asignar_listas_precios_manual=1")))
        assertEquals(4, ReglasBascula.permisoEditarLista(ReglasBascula.config("perm_clave_cambio_precios=1")))
        assertNull(ReglasBascula.permisoLista(cfg))
    }

    @Test fun mayoreoEligeLaReglaDeMasUnidadesAlcanzadas() {
        val reglas = listOf(regla(1, "3", "30"), regla(3, "5", "27"))
        // 2.5 reaches neither 3 nor 5 units, so there is no wholesale price.
        assertNull(ReglasBascula.calcular(manzana, d("2.5"), reglas))
        ReglasBascula.calcular(manzana, d("4"), reglas)!!.let {
            // Four units hold one whole box of 3, which the description shows as "(1 cajas)".
            assertEquals(listOf(1L, d("4"), d("30"), Decimal.ZERO, "(1 cajas) Manzana"), listOf(it.regla.long("id"), it.cantidad, it.precio, it.sobrante, it.descripcion))
        }
        assertEquals(d("27"), ReglasBascula.calcular(manzana, d("6"), reglas)!!.precio)
        // With solopaquetes only whole boxes take the rule: 7.5 gives 2 boxes = 6 units, and 1.5
        // is left over.
        val paquetes = ReglasBascula.calcular(manzana, d("7.5"), listOf(regla(1, "3", "30", "solopaquetes" to 1)))!!
        assertEquals(listOf(d("6"), d("1.5"), "(2 cajas) Manzana"), listOf(paquetes.cantidad, paquetes.sobrante, paquetes.descripcion))
    }

    @Test fun reglasIgualesPidenElegirSalvoPorLaMatrizDeDias() {
        val iguales = listOf(regla(1, "3", "30"), regla(2, "3", "29"))
        // Two rules with the same units throw ElegirRegla carrying both candidates.
        assertEquals(2, assertThrows(ReglasBascula.ElegirRegla::class.java) { ReglasBascula.calcular(manzana, d("4"), iguales) }.reglas.size)
        // The fourth argument picks a rule by id; −1 declines wholesale, and an id not among the
        // candidates is refused.
        assertEquals(d("29"), ReglasBascula.calcular(manzana, d("4"), iguales, 2)!!.precio)
        assertNull(ReglasBascula.calcular(manzana, d("4"), iguales, -1))
        assertEquals("La opción de mayoreo cambió. Vuelve a elegirla.",
            assertThrows(IllegalStateException::class.java) { ReglasBascula.calcular(manzana, d("4"), iguales, 9) }.message)
        // The matrix entry at zero-based position dia (2 here) is 0, so rule 2 drops out; on day 3
        // both rules apply again.
        val sinMartes = listOf(regla(1, "3", "30"), regla(2, "3", "29", "matrizdias" to "1,1,0,1,1,1,1,"))
        assertEquals(1L, ReglasBascula.calcular(manzana, d("4"), sinMartes)!!.regla.long("id"))
        assertThrows(ReglasBascula.ElegirRegla::class.java) { ReglasBascula.calcular(manzana, d("4"), sinMartes.map { it + ("dia" to 3) }) }
    }

    @Test fun formulaDePrecio() {
        fun precio(formula: String, usa: Int = 1, producto: Map<String, Any?> = manzana) =
            ReglasBascula.calcular(producto, d("3"), listOf(regla(1, "3", "31", "usaformula" to usa, "formula" to formula)))!!.precio
        // B is precio_base 40: 40 × 0.9 = 36, and (40 − 4)/2 + 10 % 3 = 18 + 1 = 19.
        assertEquals(d("36"), precio("B*0.9"))
        assertEquals(d("19"), precio("(B - 4) / 2 + 10 % 3"))
        assertEquals(d("60"), precio("-B+100"))
        assertEquals(d("14"), precio("2+3*4"))
        assertEquals(d("40"), precio("B**2"))
        // With usaformula 0 the rule's own price 31 stands.
        assertEquals(d("31"), precio("B*0.9", 0))
        // A formulacat of 4 on the product applies the formula even with usaformula 0, and b is
        // read like B.
        assertEquals(d("36"), precio("b*0.9", 0, manzana + ("formulacat" to 4)))
    }

    @Test fun preciosDeListaYRedondeo() {
        // The percentage adjusts the base: 32.5 × 0.95 = 30.875.
        assertEquals(d("36"), ReglasBascula.precioLista(d("40"), d("-10")))
        assertEquals(d("30.875"), ReglasBascula.precioLista(d("32.5"), d("-5")))
        assertEquals(d("30.88"), ReglasBascula.redondear2(d("30.875")))
        // Halves round away from zero on both signs.
        assertEquals(d("-1.01"), ReglasBascula.redondear2(d("-1.005")))
    }

    @Test fun decimalConCincoDecimales() {
        // Parsing keeps five decimals and rounds the sixth half up: 0.000015 is 2 units.
        assertEquals(listOf(2L, 123456L, -50000L), listOf(d("0.000015").units, d("+1.234564").units, d("-0.5").units))
        assertEquals("-0.50000", d("-0.5").sql())
        listOf("1e5", ",5", ".5", "").forEach { v -> assertThrows(IllegalArgumentException::class.java) { d(v) } }
        // Products round to the fifth decimal away from zero, so half a unit becomes ±1.
        assertEquals(listOf(d("3"), Decimal(1), Decimal(-1)), listOf(d("1.5") * d("2"), d("0.00001") * d("0.5"), d("-0.00001") * d("0.5")))
        assertEquals(listOf(d("0.33333"), d("0.66667"), d("-0.66667")), listOf(d("1") / d("3"), d("2") / d("3"), d("-2") / d("3")))
        assertThrows(IllegalArgumentException::class.java) { d("1") / Decimal.ZERO }
        assertThrows(IllegalArgumentException::class.java) { Decimal(Long.MAX_VALUE) + Decimal(1) }
        // money rounds to cents, putting any minus sign before the dollar sign.
        assertEquals(listOf("$1.01", "$1.00", "-$0.01"), listOf(d("1.005").money(), d("1.00499").money(), d("-0.005").money()))
    }
}
