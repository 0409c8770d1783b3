/*
 * Runs a prepared plan of SQL statements as one transaction under a named advisory lock plus table
 * locks, through a callback whose Boolean flag marks statements without result rows. A plan
 * returns an already-recorded row, reports nothing sent, or runs its steps. Any failure before
 * COMMIT rolls back and releases both locks.
 */
package mx.com.nornelia.bascula.shared

object CobroLotePortable {
    fun ejecutar(plan: Map<String, Any?>, sql: (String, List<Any?>, Boolean) -> String): String {
        val lock = plan.text("lock"); require(lock.matches(Regex("ECBK_[0-9_]+")))
        fun query(s: String, p: List<Any?> = emptyList()) = rows(Json.parse(sql(s, p, false)))
        fun exec(s: String, p: List<Any?> = emptyList()) { sql(s, p, true) }
        fun args(m: Map<String, Any?>) = m["params"] as? List<Any?> ?: emptyList()
        // commit: the final COMMIT was reached; pasos: the plan's steps started running
        var commit = false
        try {
            var pasos = false
            try {
                // GET_LOCK waits up to 10 seconds and yields 1 only when this session holds the
                // lock, so a second terminal fails here.
                require(query("SELECT GET_LOCK(%s,10) ok", listOf(lock)).single().int("ok") == 1) { "Otra terminal está terminando un cobro. Reintenta este mismo pedido." }
                exec("SET SESSION lock_wait_timeout=10"); exec("SET SESSION innodb_lock_wait_timeout=10")
                exec("SET autocommit=0")
                exec("LOCK TABLES ventas2 WRITE,cajaentradas WRITE,ventastemp WRITE,clientes READ")
                var result: Map<String, Any?> = emptyMap()
                val existing = query(plan.text("existing"), args(plan))
                // A found row means this plan already ran, so the verify query must pass and that
                // row is returned without rerunning steps.
                if (existing.isNotEmpty()) {
                    require(query(plan.text("verifyExisting"), args(plan)).single().bool("ok")) { "Hay un cobro pendiente de revisión. No vuelvas a cobrar al cliente." }
                    result = existing.single()
                } else if (plan.bool("onlyInspect")) {
                    result = mapOf("estado" to "no_enviado")
                } else {
                    pasos = true
                    // Steps run in plan order, and a failing assert throws its step's message and
                    // skips the rest.
                    for (s in rows(plan["steps"])) when (s.text("kind")) {
                        "assert" -> require(query(s.text("sql"), args(s)).single().bool("ok")) { s.text("message") }
                        "result" -> result = query(s.text("sql"), args(s)).single()
                        else -> exec(s.text("sql"), args(s))
                    }
                }
                commit = true
                exec("COMMIT")
                runCatching { exec("UNLOCK TABLES"); query("SELECT RELEASE_LOCK(%s)", listOf(lock)) }
                return Json.stringify(result)
            } catch (e: Exception) {
                // Cleanup runs only once steps began and needs its own COMMIT because autocommit
                // is off; runCatching keeps the original exception as the one rethrown.
                if (!commit) runCatching { exec("ROLLBACK"); if (pasos) { rows(plan["cleanup"]).forEach { exec(it.text("sql"), args(it)) }; exec("COMMIT") } }
                throw e
            }
        } catch (e: Throwable) {
            if (!commit) runCatching { exec("UNLOCK TABLES"); query("SELECT RELEASE_LOCK(%s)", listOf(lock)) }
            throw e
        }
    }
}
