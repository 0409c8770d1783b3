/*
 * Works out the stock on hand today for one product code at the terminal's company and warehouse,
 * and returns it as a display message. It first checks that the base inventory table exists and
 * was refreshed today, and fails with a user-facing message if not. It then reads the base total
 * and runs a single query that sums today's movements, sales, returns and reservations. Inbound
 * movements are added to the base total and outbound ones are subtracted.
 */
package mx.com.nornelia.bascula.shared

class BasculaStock(private val repo: Repositorio) {
    fun consultar(codigo: String): String {
        val t = repo.terminal
        val columnas = repo.db.query(
            "SELECT COLUMN_NAME nombre FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='inventario_concentrado_global_d1'"
        )
        // With no columns, the table is absent from the current schema. `require` then throws
        // IllegalArgumentException carrying the message meant for the user.
        require(columnas.isNotEmpty()) { "El inventario base aún no está listo. Actualízalo desde el sistema de Windows." }
        // Matching is case-insensitive and prefers fechahora when both columns exist. The result
        // can only be one of two literals, because it is spliced straight into the next query's
        // text. If neither column exists, `error` throws IllegalStateException.
        val campoFecha = when {
            columnas.any { text(it, "nombre").equals("fechahora", true) } -> "fechahora"
            columnas.any { text(it, "nombre").equals("ultimavta", true) } -> "ultimavta"
            else -> error("No se pudo comprobar la fecha del inventario base")
        }
        // On an empty table, MAX returns NULL, so the comparison is not true and listo is 0. The
        // require below then rejects it just like a table last refreshed on an earlier day.
        val estado = repo.db.query(
            "SELECT IF(MAX(DATE($campoFecha))=CURDATE(),1,0) listo FROM inventario_concentrado_global_d1"
        ).firstOrNull()
        require(estado != null && bool(estado, "listo")) {
            "El inventario base no está actualizado. Actualízalo desde el sistema de Windows."
        }
        // A missing row and a blank total both become "0", so a product that is absent from the
        // base still gets a result.
        val base = repo.db.query(
            "SELECT total FROM inventario_concentrado_global_d1 WHERE codigo=%s AND empresa=%s AND bodega=%s LIMIT 1",
            codigo,
            t.empresa,
            t.bodega
        ).firstOrNull()?.let { text(it, "total") }.orEmpty().ifBlank { "0" }

        // SQL holds 14 subqueries, and each one takes codigo, empresa and bodega in that order,
        // which makes 42 arguments. Adding or removing a subquery means changing this count, or
        // every later placeholder shifts.
        val params = buildList {
            repeat(14) {
                add(codigo)
                add(t.empresa)
                add(t.bodega)
            }
        }
        // A SELECT with no FROM clause yields exactly one row. `single()` throws if the result is
        // anything other than one row.
        val row = repo.db.query(SQL, *params.toTypedArray()).single()
        // A blank column counts as 0, so it does not fail to parse.
        fun valor(campo: String) = Decimal.parse(text(row, campo).ifBlank { "0" })
        // afectados_pos counts affected ingredients that were not cancelled, and afectados_neg
        // counts cancelled ones, so only their net joins the outflows. Example: ventas_def 3,
        // consumidosvtas 1.5 and the rest 0 give salidas 4.5. With base 10 and altas 2, the result
        // is 10 + 2 − 4.5 = 7.5.
        val salidas = valor("ventas_def") + valor("ventas_arch") + valor("bajas_mb") + valor("bajas2") +
            (valor("afectados_pos") - valor("afectados_neg")) + valor("consumidosvtas") + valor("cambios") +
            valor("obsequios") + valor("apartados") + valor("vtemp") + valor("ctemp")
        // Trailing zeros are trimmed first and then a bare trailing dot, so a formatted value of
        // 7.500 shows as 7.5 and one of 7.000 shows as 7.
        return "Existencia disponible: " +
            (Decimal.parse(base) + valor("altas") + valor("altas2") - salidas).sql().trimEnd('0').trimEnd('.')
    }

    companion object {
        /**
         * Each column adds up quantities dated today for the given code, company and warehouse,
         * and COALESCE turns an empty set into 0. The consumidosvtas and ctemp columns multiply
         * each ingredient's per-unit quantity by the quantity sold of its parent code.
         */
        private const val SQL = """
select
  coalesce((select sum(mb.cantidad)
            from movbodega mb
            where mb.codigo = %s and mb.movalta = 1 and mb.transferenciadesactivada = 0 and mb.idempresa = %s and mb.idalmacen = %s and mb.fecha = curdate()),0) as altas,

  coalesce((select sum(mb.cantidad)
            from movbodega mb
            where mb.codigo = %s and mb.movalta = 0 and mb.transferenciadesactivada = 0 and mb.idempresa = %s and mb.idalmacen = %s and mb.fecha = curdate()),0) as bajas_mb,

  coalesce((select sum(mb2.cantidad)
            from movbodega2 mb2
            where mb2.codigo = %s and mb2.movalta = 1 and mb2.transferenciadesactivada = 0 and mb2.idempresa = %s and mb2.idalmacen = %s and mb2.fecha = curdate()),0) as altas2,

  coalesce((select sum(mb2.cantidad)
            from movbodega2 mb2
            where mb2.codigo = %s and mb2.movalta = 0 and mb2.transferenciadesactivada = 0 and mb2.idempresa = %s and mb2.idalmacen = %s and mb2.fecha = curdate()),0) as bajas2,

  coalesce((select sum(v2.cantidad)
            from ventas2 v2
            where v2.codigo = %s and v2.ticketcancelado <> 1 and v2.idempresa = %s and v2.numeroalmacen = %s and v2.fecha = curdate()),0) as ventas_def,

  coalesce((select sum(va.cantidad)
          from ventas2archivo va
          where va.codigo = %s and va.ticketcancelado = 0 and va.idempresa = %s and va.numeroalmacen = %s and 1=0),0) as ventas_arch,

  coalesce((select sum(ing.cantidad * v2.cantidad)
            from ventas2 v2
            join ingredientes ing on ing.codigomadre = v2.codigo
            where ing.codigo = %s and v2.ticketcancelado <> 1 and v2.idempresa = %s and v2.numeroalmacen = %s and v2.fecha = curdate()),0) as consumidosvtas,

  coalesce((select sum(ia.cantidad)
            from ingredientesafectados ia
            where ia.codigo = %s and ia.ticketcancelado = 0 and ia.empresa = %s and ia.almacen = %s and ia.fecha = curdate()),0) as afectados_pos,

  coalesce((select sum(ia2.cantidad)
            from ingredientesafectados ia2
            where ia2.codigo = %s and ia2.ticketcancelado = 1 and ia2.empresa = %s and ia2.almacen = %s and ia2.fecha = curdate()),0) as afectados_neg,

  coalesce((select sum(cm.cantidad)
            from cambiosmercancia cm
            where cm.codigo = %s and cm.cancelado = 0 and cm.idempresa = %s and cm.idbodega = %s and cm.fecha = curdate()),0) as cambios,

  coalesce((select sum(ob.cantidad)
            from obsequiosconsignacion ob
            where ob.codigo = %s and ob.cancelado = 0 and ob.idempresa = %s and ob.idbodega = %s and ob.fecha = curdate()),0) as obsequios,

  coalesce((select sum(ap.cantidad)
            from apartados2 ap
            where ap.codigo = %s
              and ap.cancelado = 0  and ap.idempresa = %s and ap.numeroalmacen = %s and ap.fecha = curdate()),0) as apartados,

  coalesce((select sum(vt.cantidad)
            from ventastemp vt
            where vt.codigo = %s and vt.idempresa = %s and vt.numeroalmacen = %s and vt.fecha = curdate()),0) as vtemp,

  coalesce((select sum(ing.cantidad * vt.cantidad)
            from ventastemp vt
            join ingredientes ing on ing.codigomadre = vt.codigo
            where ing.codigo = %s and vt.idempresa = %s and vt.numeroalmacen = %s and vt.fecha = curdate()),0) as ctemp"""
    }
}
