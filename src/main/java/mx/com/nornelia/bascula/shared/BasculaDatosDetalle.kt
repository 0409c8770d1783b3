/*
 * Reads and writes scale pricing data through repo.db, scoped by the terminal's empresa, bodega
 * and caja. reglas selects the quantity price rules that apply to a product, while nombres and
 * caja read list names and the register's configuration. Each guardar method writes with an
 * optimistic check: the UPDATE matches only the value read earlier, then a fresh read compares
 * against the intended value and throws on a mismatch. guardarVisibilidad reuses caja for that
 * re-read.
 */
package mx.com.nornelia.bascula.shared

class BasculaDatosDetalle(private val repo: Repositorio) {
  @Throws(Exception::class)
  fun reglas(producto: Map<String, Any?>, cantidad: Decimal): List<Map<String, Any?>> {
    val t = repo.terminal; val idf = int(producto, "formulacat"); val usaLocal = bool(producto, "usa_local")
    val donde = if (idf > 0) "(codigo=%s OR idlibroformula=%s)" else "codigo=%s"
    // Argument order follows the placeholders: empresa, codigo, then idf only when the formula
    // clause is used, then bodega only when usa_local adds the idbodega filter.
    val args = mutableListOf<Any?>(t.empresa, text(producto, "codigo")); if (idf > 0) args.add(idf); if (usaLocal) args.add(t.bodega)
    val todas = repo.db.query("SELECT id,codigo,idlibroformula,descripcion,unidades,precio,descripcionunid,matrizdias,solopaquetes,usaformula,formula,descripcionformula,usarpordia,DAYOFWEEK(CURDATE())-1 dia FROM catalogopreciosmd WHERE idempresa=%s AND $donde"+(if(usaLocal)" AND idbodega=%s" else "")+" ORDER BY unidades DESC,id", *args.toTypedArray())
    // Prefiere las reglas de la fórmula; si no hay, usa las del código del producto.
    val lista = (if (idf > 0) todas.filter { int(it, "idlibroformula") == idf } else emptyList()).ifEmpty { todas.filter { text(it, "codigo") == text(producto, "codigo") } }
    // Keeps rules whose minimum units are at most cantidad, and a blank unidades counts as 0. For
    // example, cantidad 5 keeps tiers of 0 and 5 units but drops 10.
    return lista.filter { (Decimal.parse(text(it, "unidades").ifBlank { "0" }) <= cantidad) }
  }
  /**
   * Uses the lowest-id row per numero; underscores become spaces, and a blank name falls back to
   * "Lista n".
   */
  @Throws(Exception::class)
  fun nombres(): Map<Int, String> = repo.db.query("SELECT t.numero,t.nombre FROM nombrelistas t INNER JOIN (SELECT numero,MIN(id) idmin FROM nombrelistas GROUP BY numero) x ON x.idmin=t.id ORDER BY t.numero").associate { int(it,"numero") to (text(it,"nombre").replace('_',' ').ifBlank{"Lista ${int(it,"numero")}"}) }
  /**
   * IFNULL gives empty or zero defaults, and a missing register row throws instead of returning an
   * empty map.
   */
  @Throws(Exception::class)
  fun caja(): Map<String, Any?> { val t = repo.terminal; return repo.db.query("SELECT IFNULL(configventas2,'') configventas2,IFNULL(configlistasprecios,'') configlistasprecios,IFNULL(permisocambiopreciodefinitivo,0) permisocambiopreciodefinitivo FROM generalescaja WHERE idempresa=%s AND idbodega=%s AND nocaja=%s LIMIT 1", t.empresa,t.bodega,t.caja).singleOrNull() ?: throw IllegalStateException("No se pudo comprobar la configuración de esta caja") }
  /** Solo reemplaza la configuración si sigue igual a [original]. */
  @Throws(Exception::class)
  fun guardarVisibilidad(original: String, visibles: Set<Int>) {
    // Writes ver_lista1 through ver_lista5 as 1 or 0 over the parsed entries and keeps any other
    // keys.
    val t = repo.terminal; val c=ReglasBascula.config(original).toMutableMap(); for(n in 1..5) c["ver_lista$n"]=if(n in visibles) "1" else "0"
    val nuevo = c.entries.joinToString("|"){ "${it.key}=${it.value}" }
    // BINARY makes the comparison exact and case-sensitive, so the update does nothing if another
    // screen changed the value.
    repo.db.execute("UPDATE generalescaja SET configlistasprecios=%s WHERE idempresa=%s AND idbodega=%s AND nocaja=%s AND BINARY IFNULL(configlistasprecios,'')=BINARY %s", nuevo,t.empresa,t.bodega,t.caja,original)
    // The re-read detects when the guarded update matched no row.
    if(text(caja(),"configlistasprecios")!=nuevo) throw IllegalArgumentException("La configuración cambió en otra pantalla. Actualiza y vuelve a intentarlo.")
  }
  /** Solo actualiza la lista si su valor sigue igual al leído en [producto]. */
  @Throws(Exception::class)
  fun guardarLista(producto: Map<String, Any?>, n: Int, pct: Decimal) {
    // Lists 1 to 5 map to columns precio2 to precio6, and pct must be above -100.
    if(n !in 1..5 || pct <= Decimal.parse("-100")) throw IllegalArgumentException("Selecciona una lista y un porcentaje válido")
    val col="precio${n+1}"; val cod=text(producto,"codigo"); val viejo=text(producto,col).ifBlank{"0"}
    // Matches only while the column still holds the value read into producto, with null treated as
    // 0.
    repo.db.execute("UPDATE almacen SET $col=%s WHERE codigo=%s AND IFNULL($col,0)=%s", pct.sql(),cod,viejo)
    val nuevo=repo.db.query("SELECT $col valor FROM almacen WHERE codigo=%s LIMIT 1", cod).singleOrNull() ?: throw IllegalStateException("El producto ya no está disponible")
    // A mismatch means the guarded update matched nothing or the value was overwritten.
    if(Decimal.parse(text(nuevo,"valor"))!=pct) throw IllegalArgumentException("El precio cambió en otra pantalla. Actualiza antes de guardar.")
  }

  /** Quita el porcentaje y el tipo de cambio al precio final y guarda el resultado como precio base. */
  @Throws(Exception::class)
  fun guardarPrecioDefinitivo(producto: Map<String, Any?>, `final`: Decimal) {
    val t = repo.terminal
    // Blank percentage counts as 0 and a blank exchange rate as 1; for example, final 116 with 16
    // percent and rate 1 gives 116 / 1.16 / 1 = 100.
    val costo = ReglasBascula.redondear2(`final` / (Decimal.parse("1") + Decimal.parse(text(producto,"porcentaje_actual").ifBlank{"0"}) / Decimal.parse("100")) / Decimal.parse(text(producto,"tc_producto").ifBlank{"1"}))
    if (costo < Decimal.ZERO) throw IllegalArgumentException("Revisa el precio")
    // With usa_local, the per-bodega row is upserted without a guard; otherwise almacen changes
    // only if precio still equals precio_global.
    if (bool(producto,"usa_local")) repo.db.execute("INSERT INTO precios(codigo,idempresa,idbodega,precio) VALUES(%s,%s,%s,%s) ON DUPLICATE KEY UPDATE precio=VALUES(precio)", text(producto,"codigo"),t.empresa,t.bodega,costo.sql())
    else repo.db.execute("UPDATE almacen SET precio=%s WHERE codigo=%s AND IFNULL(precio,0)=%s", costo.sql(),text(producto,"codigo"),text(producto,"precio_global").ifBlank{"0"})
    val guardado = if (bool(producto,"usa_local")) repo.db.query("SELECT precio FROM precios WHERE codigo=%s AND idempresa=%s AND idbodega=%s LIMIT 1", text(producto,"codigo"),t.empresa,t.bodega) else repo.db.query("SELECT precio FROM almacen WHERE codigo=%s LIMIT 1", text(producto,"codigo"))
    // Requires exactly one row, and it must hold the rounded cost.
    if (guardado.size != 1 || Decimal.parse(text(guardado.first(),"precio")) != costo) throw IllegalArgumentException("No se confirmó el cambio definitivo. Actualiza el producto antes de repetir.")
  }
}
