/*
 * Speaks the MySQL client protocol over a socket that the host opens, reads and writes through
 * JSON calls to `platform`. `execute` opens the connection, reads the server greeting,
 * authenticates, sets `utf8mb4` and then runs one statement. `statement` runs a query through the
 * text protocol with its parameters written inline by `bind`, and returns JSON. `sequence` is
 * shared by every read and write. `conservar`, `abierta` and `cashPlan` decide whether the
 * connection stays open and whether `execute` runs a single statement or a whole plan through a
 * callback.
 */
package mx.com.nornelia.bascula.shared

/** Cliente MySQL 4.1+ portable; el socket TCP vive en el host nativo. */
class MySqlClient(private val platform: Plataforma) {
    /**
     * `binary` is true only when the collation is 63 and the type is one of the listed string or
     * blob types; `statement` returns those values as Base64.
     */
    private data class Column(val name: String, val binary: Boolean)
    /**
     * Reads a packet payload from left to right; `i` is the read offset, and `bytes` throws rather
     * than read past the end.
     */
    private class Cursor(val data: ByteArray) {
        var i = 0
        val remaining get() = data.size - i
        fun bytes(n: Int): ByteArray {
            if (n < 0 || n > remaining) throw IllegalArgumentException("Paquete MySQL incompleto")
            return data.copyOfRange(i, i + n).also { i += n }
        }
        fun skip(n: Int) { bytes(n) }
        fun u8() = bytes(1)[0].toInt() and 0xff
        fun u16() = u8() or (u8() shl 8)
        /**
         * Reads up to a NUL byte and steps over it; with no terminator it reads to the end of the
         * data.
         */
        fun zero(): String {
            val start = i
            while (i < data.size && data[i] != 0.toByte()) i++
            val value = data.copyOfRange(start, i).decodeToString()
            if (i < data.size) i++
            return value
        }
        fun length(): Long { // enteros codificados; 251 indica NULL en filas
            // For example, FC 10 27 gives 0x2710 = 10000; a first byte below 251 is the value
            // itself.
            val first = u8()
            return when (first) {
                251 -> -1
                252 -> u16().toLong()
                253 -> (u16() or (u8() shl 16)).toLong()
                254 -> (0 until 8).fold(0L) { value, byte -> value or (u8().toLong() shl (8 * byte)) }
                else -> first.toLong()
            }
        }
        /**
         * Returns null for the NULL marker; a length above `Int.MAX_VALUE` fails the `require`.
         */
        fun lengthBytes(): ByteArray? { val n = length(); return if (n < 0) null else { require(n <= Int.MAX_VALUE); bytes(n.toInt()) } }
    }

    /**
     * `packet` sets this to the received header's number plus one, so a reply continues the
     * numbering; each new command resets it to 0.
     */
    private var sequence = 0
    /**
     * Non-null only while `executeCash` runs.
     */
    private var cashPlan: Map<String, Any?>? = null
    private var conservar = false
    /**
     * True only while a kept session leaves the connection open after `execute`.
     */
    private var abierta = false

    private fun call(op: String, p: Map<String, Any?> = emptyMap()) = Json.obj(platform.call(op, Json.stringify(p)))
    private fun read(n: Int): ByteArray {
        val data = Base64Codec.decode(text(call("mysqlRead", mapOf("count" to n)), "data"))
        // A short read is treated as a dropped connection.
        if (data.size != n) throw IllegalArgumentException("La conexión SQL se interrumpió")
        return data
    }
    private fun write(bytes: ByteArray) { call("mysqlWrite", mapOf("data" to Base64Codec.encode(bytes))) }
    /**
     * Rebuilds one payload: a part of exactly 0xffffff bytes means more follow, and the first
     * shorter part ends it; the total is capped at 64 MiB.
     */
    private fun packet(): ByteArray { var output = ArrayList<Byte>(); do {
        // The length is 3 bytes little-endian, so 2C 01 00 gives 300.
        val header = read(4); val n = (header[0].toInt() and 0xff) or (header[1].toInt() and 0xff shl 8) or (header[2].toInt() and 0xff shl 16)
        sequence = ((header[3].toInt() and 0xff) + 1) and 0xff
        if (output.size + n > 64 * 1024 * 1024) throw IllegalArgumentException("La respuesta SQL supera el límite de memoria")
        output.addAll(read(n).toList())
        if (n < 0xffffff) break
    } while (true); return output.toByteArray() }
    /**
     * Splits data into parts of at most 0xffffff bytes, each with its own header and the next
     * sequence number; empty data still sends one header with length 0.
     */
    private fun send(data: ByteArray) {
        var offset = 0
        do { val n = minOf(0xffffff, data.size - offset)
            write(byteArrayOf(n.toByte(), (n shr 8).toByte(), (n shr 16).toByte(), sequence++.toByte()) + data.copyOfRange(offset, offset + n))
            offset += n
        } while (offset < data.size)
        // When the size is an exact multiple of 0xffffff, an empty packet marks the end.
        if (data.isNotEmpty() && data.size % 0xffffff == 0) write(byteArrayOf(0,0,0,sequence++.toByte()))
    }
    /**
     * A first byte of 0xff marks an error packet; the code is bytes 1–2 little-endian, and codes
     * 1045 and 1049 get specific messages.
     */
    private fun error(p: ByteArray) { if (p.isNotEmpty() && p[0] == 0xff.toByte()) {
        val code = if (p.size > 2) (p[1].toInt() and 0xff) or (p[2].toInt() and 0xff shl 8) else 0
        throw IllegalStateException(when(code) { 1045 -> "Acceso denegado por MySQL. Revisa usuario y contraseña."; 1049 -> "La base de datos no existe."; else -> "MySQL no pudo completar la operación (código $code)." })
    }}
    private fun digest(algorithm: String, bytes: ByteArray) = Base64Codec.decode(text(call("digest", mapOf("algorithm" to algorithm, "data" to Base64Codec.encode(bytes))), "data"))
    /**
     * An empty password sends an empty token. Native auth gives SHA1(p) xor
     * SHA1(seed+SHA1(SHA1(p))); caching_sha2 gives SHA256(p) xor SHA256(SHA256(SHA256(p))+seed).
     * The host computes the digests.
     */
    private fun auth(plugin: String, password: String, seed: ByteArray): ByteArray {
        if (password.isEmpty()) return ByteArray(0); val p = password.encodeToByteArray(); return when (plugin) {
            "", "mysql_native_password" -> { val h1 = digest("SHA-1", p); val h2 = digest("SHA-1", h1); val x = digest("SHA-1", seed + h2); ByteArray(h1.size) { (h1[it].toInt() xor x[it].toInt()).toByte() } }
            "caching_sha2_password" -> { val h1 = digest("SHA-256", p); val x = digest("SHA-256", digest("SHA-256", h1) + seed); ByteArray(h1.size) { (h1[it].toInt() xor x[it].toInt()).toByte() } }
            else -> throw IllegalStateException("El servidor requiere un método de autenticación SQL no compatible: $plugin")
        }
    }
    /**
     * Holds 4 bytes of client flags, a maximum packet size of 0x4000000 (64 MiB), one charset byte
     * and 23 zero bytes; sent on its own, it also asks for TLS.
     */
    private fun handshakePrefix(flags: Int) = little(flags.toLong(),4)+little(0x4000000L,4)+byteArrayOf(45)+ByteArray(23)

    @Throws(Exception::class)
    fun execute(configJson: String, sql: String, parametersJson: String, write: Boolean): String {
        // Parameters must be a JSON array.
        val config = Json.obj(configJson); val params = Json.parse(parametersJson) as? List<*> ?: throw IllegalStateException("Parámetros SQL inválidos")
        // A kept session sends the statement over the connection it already has.
        if (abierta) return statement(sql, params, write)
        // Port comes from `puerto`, with 3306 by default.
        call("mysqlOpen", mapOf("host" to text(config, "host"), "port" to int(config, "puerto", 3306)))
        try {
            val greeting = Cursor(packet()); error(greeting.data); if (greeting.u8() != 10) throw IllegalArgumentException("Versión de protocolo MySQL incompatible")
            // Skips the server version, the 4-byte connection id, the filler and then reads the
            // first 8 seed bytes and the lower capability flags.
            greeting.zero(); greeting.skip(4); val seed = greeting.bytes(8); greeting.skip(1); val lowerCapabilities = greeting.u16()
            if (greeting.remaining <= 0) throw IllegalArgumentException("MySQL requiere un servidor moderno")
            // Skips the charset and status bytes and the 10 reserved bytes; reads the upper
            // capabilities and the auth data length.
            greeting.u8(); greeting.skip(2); val capabilities = lowerCapabilities or (greeting.u16() shl 16); val seedLength = greeting.u8(); greeting.skip(10)
            val extraSeed = if (greeting.remaining > 0) greeting.bytes(minOf(greeting.remaining, maxOf(13, seedLength-8))) else ByteArray(0)
            val handshakeSeed = (seed + extraSeed).take(20).toByteArray()
            var plugin = if (greeting.remaining > 0) greeting.zero() else "mysql_native_password"
            val tls = bool(config, "tls"); var clientFlags = 0x088209
            // With TLS, the prefix goes alone first, then the host upgrades the socket; `sequence`
            // continues, so the full response follows as the next packet.
            if (tls) { if ((capabilities and 0x800) == 0) throw IllegalArgumentException("El servidor MySQL no ofrece TLS"); clientFlags = clientFlags or 0x800; send(handshakePrefix(clientFlags)); call("mysqlTls", mapOf("host" to text(config, "host"))) }
            val password = text(config, "clave"); val initialToken = auth(plugin, password, handshakeSeed)
            // The response is the prefix, user + NUL, a one-byte token length, the token, the
            // database + NUL and the plugin + NUL.
            val response = handshakePrefix(clientFlags) + text(config, "usuario").encodeToByteArray() + byteArrayOf(0, initialToken.size.toByte()) + initialToken + text(config, "baseDatos").encodeToByteArray() + byteArrayOf(0) + plugin.encodeToByteArray() + byteArrayOf(0)
            send(response)
            var reply = packet(); error(reply)
            // 0xfe is an auth switch: it carries a new plugin name and seed (trailing NUL
            // dropped), and the client answers with a token recomputed for that plugin.
            if (reply.firstOrNull()?.toInt()?.and(0xff) == 0xfe) { val cursor = Cursor(reply); cursor.u8(); plugin = cursor.zero(); val rest = cursor.bytes(cursor.remaining); send(auth(plugin, password, if (rest.lastOrNull() == 0.toByte()) rest.dropLast(1).toByteArray() else rest)); reply = packet(); error(reply) }
            // After 0x01, 3 means fast auth succeeded and an OK follows; 4 asks for the password
            // in clear with a NUL, allowed only over TLS.
            if (reply.firstOrNull() == 1.toByte()) when (reply.getOrNull(1)?.toInt()) {
                3 -> { reply = packet(); error(reply) }
                4 -> { if (!tls) throw IllegalArgumentException("El servidor exige TLS para completar la autenticación de este usuario."); send(password.encodeToByteArray()+byteArrayOf(0)); reply = packet(); error(reply) }
                else -> throw IllegalStateException("Respuesta de autenticación SQL no compatible")
            }
            // Authentication must end with an OK packet, first byte 0.
            if (reply.firstOrNull() != 0.toByte()) throw IllegalArgumentException("No se confirmó el acceso SQL")
            sequence = 0; send(byteArrayOf(3) + "SET NAMES utf8mb4".encodeToByteArray()); error(packet())
            // The connection stays open only for a kept session outside a cash run; otherwise
            // `finally` closes it.
            abierta = conservar && cashPlan == null
            val activeCashPlan = cashPlan
            // The plan runs all its statements on this same connection through the callback.
            return if (activeCashPlan != null) CobroLotePortable.ejecutar(activeCashPlan) { statementSql, statementParams, statementWrite -> statement(statementSql, statementParams, statementWrite) }
            else statement(sql, params, write)
        } finally { if (!abierta) runCatching { call("mysqlClose") } }
    }

    /**
     * While on, the connection the next execute opens stays open for the later ones, so locks, the
     * transaction and @variables last between statements; off closes it.
     */
    fun conservarSesion(activa: Boolean) {
        conservar = activa
        // Turning the session off closes a connection that is still open; errors from the close
        // are ignored.
        if (!activa && abierta) { abierta = false; runCatching { call("mysqlClose") } }
    }

    @Throws(Exception::class)
    fun executeCash(configJson: String, planJson: String): String {
        // Allows only one cash plan at a time, and none while a session is kept. finally clears it even if the run fails.
        check(cashPlan == null && !abierta); cashPlan = Json.obj(planJson)
        // The empty SQL is never run: with `cashPlan` set, `execute` takes the plan branch.
        return try { execute(configJson, "", "[]", false) } finally { cashPlan = null }
    }

    private fun statement(sql: String, params: List<*>, write: Boolean): String {
        // Byte 3 is the text query command; parameters are already inlined by `bind`.
        sequence = 0; send(byteArrayOf(3) + bind(sql, params).encodeToByteArray()); var reply = packet(); error(reply)
        // An OK packet carries affected rows and then the last insert id; writes return both, and
        // reads return an empty list.
        if (reply.firstOrNull() == 0.toByte()) { val cursor = Cursor(reply); cursor.u8(); val affected = cursor.length(); val id = cursor.length(); return Json.stringify(if (write) mapOf("filas" to affected, "insertID" to id) else emptyList<Any>()) }
        // A result set where a write was expected is rejected.
        if (write) throw IllegalArgumentException("La operación SQL no devolvió una confirmación de escritura")
        val metadata = Cursor(reply); val columnCount = metadata.length().toInt(); require(columnCount in 1..2048)
        // Each column definition skips catalog, schema, table and original table, reads the name,
        // skips the original name and the fixed-length marker, then reads the charset, skips 4
        // length bytes and reads the type.
        val columns = (0 until columnCount).map { val def = Cursor(packet()); error(def.data); repeat(4){def.lengthBytes()}; val name = def.lengthBytes()!!.decodeToString(); def.lengthBytes(); def.length(); val collation = def.u16(); def.skip(4); val type = def.u8(); Column(name, collation == 63 && type in setOf(15,16,249,250,251,252,253,254)) }
        // This packet ends the column definitions.
        reply = packet(); error(reply); val rows = ArrayList<Map<String, String?>>()
        // Rows run until a 0xfe packet shorter than 9 bytes. Each value is length-encoded, and
        // NULL gives null; rows are keyed by name, so with duplicate names the last column wins.
        while (true) { reply = packet(); error(reply); if (reply.size < 9 && reply.firstOrNull()?.toInt()?.and(0xff)==0xfe) break; val row = Cursor(reply); rows.add(columns.associate { column -> val bytes = row.lengthBytes(); column.name to (bytes?.let { if (column.binary) Base64Codec.encode(it) else it.decodeToString() }) }) }
        return Json.stringify(rows)
    }

    companion object {
        /**
         * Writes the low `size` bytes of `n` little-endian.
         */
        private fun little(n: Long, size: Int) = ByteArray(size) { (n shr 8*it).toByte() }
        /**
         * Strings go out as hex inside `CONVERT(0x… USING utf8mb4)`, so no quoting is needed; an
         * empty string becomes `''`, and `Json.Number` keeps its original text.
         */
        private fun bindLiteral(value: Any?): String = when (value) {
            null -> "NULL"
            is Boolean -> if (value) "1" else "0"
            is Json.Number -> value.text
            is Number -> value.toString()
            else -> value.toString().encodeToByteArray().joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2,'0') }.let { if (it.isEmpty()) "''" else "CONVERT(0x$it USING utf8mb4)" }
        }

        /**
         * Replaces each `?` and `%s` outside quotes and comments with the next parameter. For
         * example, `a=? -- ?` with [5] gives `a=5 -- ?`. State 1 is a line comment and state 2 a
         * block comment.
         */
        internal fun bind(sql: String, params: List<*>): String {
            val out = StringBuilder(); var index = 0; var i = 0; var quote: Char? = null; var state = 0
            while (i < sql.length) {
                val c = sql[i]; val n = sql.getOrNull(i + 1)
                when {
                    state == 1 -> { out.append(c); if (c == '\n') state = 0 }
                    state == 2 -> { out.append(c); if (c == '*' && n == '/') { out.append('/'); i += 2; state = 0; continue } }
                    // Inside quotes, a backslash copies the next character unchanged, and a
                    // doubled quote character stays inside the literal.
                    quote != null -> { out.append(c); if (c == '\\' && n != null) { out.append(n); i += 2; continue }; if (c == quote) { if (n == quote) { out.append(n); i += 2; continue }; quote = null } }
                    c in "'\"`" -> { quote = c; out.append(c) }
                    c == '#' -> { out.append(c); state = 1 }
                    // `--` starts a comment only when whitespace follows it.
                    c == '-' && n == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> { out.append(c); state = 1 }
                    c == '/' && n == '*' -> { out.append("/*"); i += 2; state = 2; continue }
                    c == '%' && n == 's' -> { require(index < params.size) { "Faltan parámetros SQL" }; out.append(bindLiteral(params[index])); index++; i += 2; continue }
                    c == '?' -> { require(index < params.size); out.append(bindLiteral(params[index])); index++ }
                    else -> out.append(c)
                }
                i++
            }
            // The number of placeholders must equal the number of parameters.
            require(index == params.size) { "Sobran parámetros SQL" }
            return out.toString()
        }
    }
}
