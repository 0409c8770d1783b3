/*
 * Holds report filter settings; where turns them into " AND ..." clauses with %s placeholders and
 * a params list in placeholder order, for the caller to append to an existing condition.
 */
package mx.com.nornelia.bascula.shared

data class Filtro(
    val desde:String,
    val hasta:String,
    val empresa:Int=0,
    val bodega:Int=0,
    val caja:Int=0,
    val serie:Int=0,
    val horas:Boolean=false,
    val horaDesde:String="00:00:00",
    val horaHasta:String="23:59:59",
    val archivo:Boolean=false,
    val corte:Int=0,
    val fechas:Boolean=true,
    val corteFinal:Boolean=false
){
    fun where(
        alias:String,
        fecha:String="fecha",
        hora:String="hora",
        campos:List<String> = listOf("idempresa","numeroalmacen","nocaja","serieticket")
    ):Pair<String,List<Any?>>{
        require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(desde) &&
            Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(hasta)
        ) { "Selecciona fechas válidas" }
        // Reversed dates are swapped; comparing strings works because yyyy-MM-dd text sorts by
        // date.
        val from = minOf(desde,hasta); val to = maxOf(desde,hasta)
        val params = mutableListOf<Any?>(); val sql = StringBuilder()
        // With both flags set, the filter is one continuous span from desde at horaDesde to hasta
        // at horaHasta; otherwise the hour window applies separately on every day.
        if(fechas && horas){
            require(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?").matches(horaDesde) &&
                Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?").matches(horaHasta)
            )
            sql.append(" AND TIMESTAMP($alias.$fecha,$alias.$hora)>=TIMESTAMP(%s,%s)")
               .append(" AND TIMESTAMP($alias.$fecha,$alias.$hora)<=TIMESTAMP(%s,%s)")
            params.addAll(listOf(from,horaDesde,to,horaHasta))
        } else {
            if(fechas) {
                sql.append(" AND DATE($alias.$fecha)>=DATE(%s) AND DATE($alias.$fecha)<=DATE(%s)")
                params.addAll(listOf(from,to))
            }
            if(horas) {
                sql.append(" AND $alias.$hora>=%s AND $alias.$hora<=%s")
                params.addAll(listOf(horaDesde,horaHasta))
            }
        }
        if(corte>0){ sql.append(" AND $alias.${if(corteFinal)"idcortefinal" else when(alias){"ce"->"foliocierrevta";else->"idcorte"}}=%s"); params.add(corte) }
        // Values pair by index with campos; zero values and blank or missing column names add
        // nothing.
        for((idx,value) in listOf(empresa,bodega,caja,serie).withIndex()) if(value>0 && campos.getOrNull(idx)?.isNotEmpty()==true){
            sql.append(" AND $alias.${campos[idx]}=%s"); params.add(value)
        }
        return sql.toString() to params
    }
}
