package mx.com.nornelia.bascula

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types
import java.util.Properties

import mx.com.nornelia.bascula.shared.Base64Codec
import mx.com.nornelia.bascula.shared.MySqlClient

import org.mariadb.jdbc.Driver

/**
 * MariaDB Connector/J for servers whose authentication or TLS demand MySqlClient cannot meet. One
 * connection is kept between calls. The SQL's %s and ? are bound by MySqlClient.bind, which skips
 * quoted text such as DATE_FORMAT(...,'%H%i%s'), so both drivers send the same statement.
 */
class SqlDirectoJdbc : SqlDirecto {
    private var conexion: Connection? = null
    private var de: ConexionMovil? = null
    private var estricta = false

    @Synchronized
    override fun consultar(cfg: ConexionMovil, sql: String, p: List<Any?>): List<Map<String, Any?>> =
        conexion(cfg).createStatement().use { st ->
            if (st.execute(MySqlClient.bind(sql, p))) st.resultSet.use { filas(it) } else emptyList()
        }

    @Synchronized
    override fun ejecutar(cfg: ConexionMovil, sql: String, p: List<Any?>): ResultadoEjecucionMovil =
        conexion(cfg).createStatement().use { st ->
            val filas = st.executeUpdate(MySqlClient.bind(sql, p), Statement.RETURN_GENERATED_KEYS)
            val id = st.generatedKeys.use { if (it.next()) it.getLong(1) else 0L }
            ResultadoEjecucionMovil(filas.toLong(), id)
        }

    @Synchronized override fun sesionEstricta(activa: Boolean) { estricta = activa }

    @Synchronized override fun cerrar() {
        runCatching { conexion?.close() }
        conexion = null; de = null; estricta = false
    }

    private fun conexion(cfg: ConexionMovil): Connection {
        conexion?.let { if (de == cfg && !it.isClosed) return it }
        // Reopening in a strict session would lose its locks and variables.
        check(!estricta || conexion == null) { "Se interrumpió la conexión SQL del cobro." }
        runCatching { conexion?.close() }
        val propiedades = Properties().apply {
            setProperty("user", cfg.usuario)
            setProperty("password", cfg.clave)
            setProperty("connectTimeout", "10000")
            setProperty("socketTimeout", "60000")
            // Without TLS, caching_sha2_password completes its full authentication with the server's RSA key.
            if (cfg.tls) setProperty("sslMode", "verify-full") else setProperty("allowPublicKeyRetrieval", "true")
        }
        val nueva = checkNotNull(Driver().connect("jdbc:mariadb://${cfg.host}:${cfg.puerto}/${cfg.baseDatos}", propiedades)) {
            "No se pudo conectar al servidor SQL."
        }
        conexion = nueva; de = cfg
        return nueva
    }

    /** Values as text, binary columns as Base64, the same as MySqlClient returns them. */
    private fun filas(rs: ResultSet): List<Map<String, Any?>> {
        val md = rs.metaData
        val binarias = setOf(Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB)
        val lista = ArrayList<Map<String, Any?>>()
        while (rs.next()) {
            lista += (1..md.columnCount).associate { i ->
                md.getColumnLabel(i) to if (md.getColumnType(i) in binarias) {
                    rs.getBytes(i)?.let(Base64Codec::encode)
                } else {
                    rs.getString(i)
                }
            }
        }
        return lista
    }
}
