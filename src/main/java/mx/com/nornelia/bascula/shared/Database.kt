/*
 * Sends SQL text and arguments to the platform bridge as JSON with keys sql and params, using the
 * catalogQuery, query or execute call. The first two parse the reply into row maps, and execute
 * parses it into one map.
 */
package mx.com.nornelia.bascula.shared

class Database(private val platform: Plataforma) {
    @Throws(Exception::class)
    fun catalogQuery(sql: String, vararg args: Any?): List<Map<String, Any?>> =
        rows(Json.parse(platform.call("catalogQuery", Json.stringify(mapOf("sql" to sql, "params" to args.toList())))))

    @Throws(Exception::class)
    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>> =
        rows(Json.parse(platform.call("query", Json.stringify(mapOf("sql" to sql, "params" to args.toList())))))

    @Throws(Exception::class)
    fun execute(sql: String, vararg args: Any?): Map<String, Any?> =
        Json.obj(platform.call("execute", Json.stringify(mapOf("sql" to sql, "params" to args.toList()))))
}
