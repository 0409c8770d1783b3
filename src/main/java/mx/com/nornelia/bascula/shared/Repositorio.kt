package mx.com.nornelia.bascula.shared

/**
 * Datos de la sesión (servidor, terminal y empleado) y las consultas compartidas de la pantalla.
 * El inicio fija terminal y empleado después de elegir la caja e iniciar sesión.
 */
class Repositorio(var db: Database, var terminal: Terminal = Terminal(), var empleado: Empleado? = null) {

    /** Busca al empleado activo con esa clave y lo deja como empleado de la sesión. */
    @Throws(Exception::class)
    fun iniciarSesion(clave: String): Empleado {
        val id = clave.trim().toLongOrNull() ?: throw IllegalArgumentException("Escribe tu clave de empleado.")
        val fila = db.query("SELECT id,IFNULL(nombre,'') nombre,IFNULL(nivacc,0) nivacc,IFNULL(permisos,'') permisos FROM empleados WHERE NoActivado=0 AND id=%s LIMIT 1", id)
            .firstOrNull() ?: throw IllegalArgumentException("La clave de empleado no es válida o el empleado no está activo.")
        return Empleado(fila.long("id"), fila.text("nombre"), fila.int("nivacc"), fila.text("permisos")).also { empleado = it }
    }

    /**
     * Devuelve el empleado que autoriza [permiso] con [clave]: uno activo de nivel 1 o menos o con el
     * permiso en su lista. La clave maestra autoriza como el empleado 10000.
     */
    @Throws(Exception::class)
    fun autorizar(permiso: Int, clave: String): Long {
        if (clave == AccesoLegado.claveMaestra) return 10000L
        val id = clave.trim().toLongOrNull() ?: throw IllegalArgumentException("La clave no es válida.")
        return db.query(OrigenSql.get("ProductoInfoCard_xaml_0"), id, "%,$permiso,%").firstOrNull()?.long("id")
            ?: throw IllegalArgumentException("La clave no es válida o no tiene este permiso.")
    }

    /** Registra quién autorizó o hizo un cambio, en esta terminal. */
    @Throws(Exception::class)
    fun bitacora(accion: String, detalle: String, empleado: Long) {
        val t = terminal
        db.execute("INSERT INTO bitacora(fecha,hora,idempresa,idbodega,nocaja,idempleado,accion,detalle) VALUES(CURDATE(),CURTIME(),%s,%s,%s,%s,%s,%s)",
            t.empresa, t.bodega, t.caja, empleado, accion, detalle)
    }

    /** Nombre, RFC y logo de la empresa de la terminal. */
    @Throws(Exception::class)
    fun datosEmpresa(): Map<String, Any?> =
        db.query("SELECT IFNULL(empresa,'') empresa,IFNULL(rfc,'') rfc,logo FROM generales WHERE id=%s LIMIT 1", terminal.empresa).firstOrNull().orEmpty()

    @Throws(Exception::class)
    fun lineas(usarFotos: Boolean): List<Map<String, Any?>> =
        sinFotos(db.catalogQuery(OrigenSql.get("VentaTouchMovilService_0")), usarFotos)

    @Throws(Exception::class)
    fun modelos(linea: Int, usarFotos: Boolean): List<Map<String, Any?>> =
        sinFotos(db.catalogQuery(OrigenSql.get("VentaTouchMovilService_1"), linea), usarFotos)

    /**
     * Una página de 24 productos (pagina desde 1) con codigo, nombre y foto, con los mismos filtros
     * de venta que las líneas. Una línea o modelo en 0 no filtra; el texto busca en nombre y código.
     */
    @Throws(Exception::class)
    fun productos(linea: Int, modelo: Int, texto: String, pagina: Int, usarFotos: Boolean): List<Map<String, Any?>> {
        val filtros = StringBuilder(); val args = mutableListOf<Any?>()
        if (linea > 0) { filtros.append(" AND a.linea=%s"); args.add(linea) }
        if (modelo > 0) { filtros.append(" AND a.modelo=%s"); args.add(modelo) }
        val buscar = texto.trim()
        if (buscar.isNotEmpty()) { filtros.append(" AND (a.nombre LIKE %s OR a.codigo LIKE %s)"); args.add("%$buscar%"); args.add("$buscar%") }
        return db.catalogQuery(
            "SELECT a.codigo,IFNULL(a.nombre,'') nombre,${if (usarFotos) "a.foto" else "NULL"} foto FROM almacen a " +
                "WHERE a.soloalmacen=1 AND a.codigodesactivado=0 AND COALESCE(a.codigodescontinuado,0)=0" +
                " AND (a.taquillamostrardia=0 OR a.taquillamostrardia=DAYOFWEEK(CURDATE())) AND (a.dianomostrar=0 OR a.dianomostrar<>DAYOFWEEK(CURDATE()))" +
                "$filtros ORDER BY a.nombre,a.codigo LIMIT 24 OFFSET %s",
            *args.toTypedArray(), (maxOf(pagina, 1) - 1) * 24,
        )
    }

    private fun sinFotos(filas: List<Map<String, Any?>>, usarFotos: Boolean) =
        if (usarFotos) filas else filas.map { it + ("foto" to null) }
}
