package mx.com.nornelia.bascula

/** Filas afectadas y el id generado (0 sin AUTO_INCREMENT), como el {filas, insertID} de MySqlClient. */
data class ResultadoEjecucionMovil(val filas: Long, val insertId: Long)
