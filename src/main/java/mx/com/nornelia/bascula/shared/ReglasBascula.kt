/*
 * Parses a pipe-separated configuration string into lowercase keys, turns enabled flags into
 * permission numbers, and picks the wholesale rule that applies to a quantity of a product.
 * calcular filters rules by unit threshold and day, asks the caller to choose through ElegirRegla
 * when several tie, and prices the chosen rule from its fixed price or from a Formula evaluated
 * against the base price.
 */
package mx.com.nornelia.bascula.shared

object ReglasBascula {
    /**
     * Entries with no '=' or an empty key are dropped, and a duplicate key keeps its last value
     * because toMap overwrites.
     */
    fun config(raw: String): Map<String, String> =
        raw.trim().removePrefix("[").removeSuffix("]").removePrefix("configventas2,").split('|').mapNotNull {
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i).trim().lowercase() to it.substring(i + 1).trim().trimEnd(*charArrayOf())
        }.toMap()

    fun activa(cfg: Map<String, String>, clave: String, defecto: Boolean = false) =
        cfg[clave]?.lowercase()?.let { it in setOf("1", "", "", "", "", "") } ?: defecto

    /**
     * The manual-assignment flag is checked first, so it wins when both are on; the result is null
     * when neither is on.
     */
    fun permisoLista(cfg: Map<String, String>) = when {
        activa(cfg, "perm_asignar_listas_precios_manual") -> 58
        activa(cfg, "perm_cambiar_listas_precios") -> 57
        else -> null
    }

    fun permisoEditarLista(cfg: Map<String, String>) = when {
        activa(cfg, "perm_precios_mayoreo") -> 80
        activa(cfg, "perm_clave_cambio_precios") -> 4
        else -> null
    }

    /**
     * For base 100 and pct 15 this gives 100 × 1.15 = 115.
     */
    fun precioLista(base: Decimal, pct: Decimal) = base * (Decimal.parse("1") + pct / Decimal.parse("100"))
    fun redondear2(v: Decimal) = Decimal.parse(v.money().replace("$", ""))

    class Autorizar(val permiso: Int, val titulo: String) : RuntimeException(titulo)

    data class Promocion(val regla: Map<String, Any?>, val cantidad: Decimal, val precio: Decimal, val sobrante: Decimal, val descripcion: String)

    class ElegirRegla(val reglas: List<Map<String, Any?>>) : RuntimeException("Elige el precio de mayoreo que aplicarás")

    fun calcular(producto: Map<String, Any?>, cantidad: Decimal, reglas: List<Map<String, Any?>>, elegida: Long = 0): Promocion? {
        if (elegida < 0 || cantidad <= Decimal.ZERO) return null
        val base = Decimal.parse(producto.text("precio_base").ifBlank { "0" })
        // Only rules with a positive threshold reachable by the quantity qualify, and the largest
        // wins: thresholds 3 and 6 with quantity 7 pick 6.
        val candidatas = reglas.filter { calcularUnidades(it) > Decimal.ZERO && calcularUnidades(it) <= cantidad }
        val mejor = candidatas.maxOfOrNull(::calcularUnidades) ?: return null
        var reglasFiltradas = candidatas.filter { calcularUnidades(it) == mejor }
        // Ties are narrowed by matrizdias, a comma list indexed by the rule's dia; a blank list,
        // an index past its end or a "1" keeps the rule.
        if (reglasFiltradas.size > 1) reglasFiltradas = reglasFiltradas.filter {
            it.text("matrizdias").isBlank() ||
                it.text("matrizdias").trimEnd(',').split(',').getOrNull(it.int("dia")).let { d -> d == null || d == "1" }
        }
        if (reglasFiltradas.isEmpty()) return null
        // With several survivors and no choice, the caller must pick; the next call passes that
        // id, which must still be among the survivors.
        if (reglasFiltradas.size > 1 && elegida == 0L) throw ElegirRegla(reglasFiltradas)
        val regla = if (elegida > 0) reglasFiltradas.firstOrNull { it.long("id") == elegida }
            ?: error("La opción de mayoreo cambió. Vuelve a elegirla.") else reglasFiltradas.first()
        val unidades = calcularUnidades(regla)
        // With solopaquetes only whole packs are sold: quantity 7 in packs of 3 leaves sobrante 1
        // and processes 6, described as 2 packs.
        val sobrante = if (regla.bool("solopaquetes")) Decimal(cantidad.units % unidades.units) else Decimal.ZERO
        val aProcesar = cantidad - sobrante
        if (aProcesar <= Decimal.ZERO) return null
        val formula = regla.text("formula")
        val precio = if ((producto.int("formulacat") > 0 || regla.bool("usaformula")) && formula.isNotBlank())
            // A formula that fails yields zero, which the fallback below turns into the base
            // price.
            runCatching { Formula(formula, base).evaluar() }.getOrDefault(Decimal.ZERO)
        else Decimal.parse(regla.text("precio").ifBlank { "0" })
        val redondo = if (precio > Decimal.ZERO) precio else redondear2(base)
        require(redondo >= Decimal.ZERO) { "Revisa el precio de mayoreo" }
        val paquetes = aProcesar.units / unidades.units
        val unidad = regla.text("descripcionunid").ifBlank { "paquetes" }
        val original = producto.text("descripcion_original").ifBlank { producto.text("descripcion") }
        return Promocion(regla, aProcesar, redondo, sobrante, "($paquetes $unidad) $original")
    }

    private fun calcularUnidades(map: Map<String, Any?>) = Decimal.parse(map.text("unidades").ifBlank { "0" })

    // Evaluates a price formula with + - * / %, parentheses and B for the base price
    private class Formula(private val texto: String, private val base: Decimal) {
        // Shared cursor that every helper advances, so each instance evaluates its text once.
        private var pos = 0

        private fun espacios() { while (pos < texto.length && texto[pos].isWhitespace()) pos++ }

        private fun tomar(c: Char): Boolean {
            espacios()
            if (pos < texto.length && texto[pos] == c) { pos++; return true }
            return false
        }

        fun evaluar(): Decimal {
            require(texto.length in 1..512)
            val value = suma()
            espacios()
            // The whole text must be consumed, so trailing input such as "B 2" fails.
            require(pos == texto.length) { "Fórmula no compatible" }
            return value
        }

        private var profundidad = 0
        // Folding left to right keeps subtraction left-associative: 10-3-2 gives 5.
        private fun suma(): Decimal = generateSequence(producto()) { x ->
            when {
                tomar('+') -> x + producto()
                tomar('-') -> x - producto()
                else -> null
            }
        }.last()

        private fun producto(): Decimal = generateSequence(valor()) { x ->
            when {
                tomar('*') -> x * valor()
                tomar('/') -> x / valor()
                tomar('%') -> valor().let { y -> require(y != Decimal.ZERO); Decimal(x.units % y.units) }
                else -> null
            }
        }.last()

        private fun valor(): Decimal {
            // Each nested sign, parenthesis or value adds a level and finally removes it, capping
            // nesting below 40.
            require(++profundidad < 40) { "Fórmula demasiado compleja" }
            try {
            if (tomar('+')) return valor()
            if (tomar('-')) return Decimal.ZERO - valor()
            if (tomar('(')) return suma().also { require(tomar(')')) }
            espacios()
            // B or b returns the base price, so with base 100 "B*1.1" gives 110.
            if (pos < texto.length && texto[pos].uppercaseChar() == 'B') { pos++; return base }
            val start = pos
            while (pos < texto.length && (texto[pos].isDigit() || texto[pos] == '.')) pos++
            require(pos > start) { "Fórmula no compatible" }
            return Decimal.parse(texto.substring(start, pos))
            } finally { profundidad-- }
        }
    }
}
