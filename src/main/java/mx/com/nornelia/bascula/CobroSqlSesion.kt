/*
 * Runs a JSON-described charge plan on one database session, serialized across terminals by a
 * named lock and table locks. Under these locks it either returns the row the "existing" query
 * already finds, once "verifyExisting" passes, or runs the plan's steps and commits. Progress
 * flags let the error path choose between rollback with cleanup, closing the connection, or
 * nothing, and liberar always runs last.
 */
package mx.com.nornelia.bascula

import org.json.JSONArray
import org.json.JSONObject

object CobroSqlSesion {
    fun ejecutar(
        plan: JSONObject,
        query: (String, List<Any?>) -> List<Map<String, Any?>>,
        exec: (String, List<Any?>) -> ResultadoEjecucionMovil,
        close: () -> Unit,
    ): JSONObject {
        // The name must be ECBK_ followed only by digits or underscores, such as ECBK_12_3;
        // anything else fails before any SQL is sent.
        val lock = plan.getString("lock")
        require(Regex("ECBK_[0-9_]+").matches(lock))
        // These flags are set in order as the session advances; catch and finally read them to
        // decide what to undo.
        var lockHeld = false
        var tablesLocked = false
        var mutationStarted = false
        var commitAttempted = false
        var committed = false

        // Undoes the session setup; if any call throws, the remaining calls are skipped and the
        // connection is closed.
        fun liberar() {
            runCatching {
                if (tablesLocked) exec("UNLOCK TABLES", emptyList())
                exec("SET autocommit=1", emptyList())
                if (lockHeld) query("SELECT RELEASE_LOCK(%s)", listOf(lock))
            }.onFailure {
                close()
            }
        }

        // Failures here are swallowed so that the caller gets the original error.
        fun limpiar() {
            runCatching {
                val cleanup = plan.getJSONArray("cleanup")
                for (i in 0 until cleanup.length()) {
                    val step = cleanup.getJSONObject(i)
                    exec(step.getString("sql"), step.params())
                }
                exec("COMMIT", emptyList())
            }
        }

        return try {
            // GET_LOCK waits up to 10 seconds; any result other than 1, such as 0 on timeout,
            // means another session holds the lock.
            if (query("SELECT GET_LOCK(%s,10) ok", listOf(lock)).single().entero("ok") != 1) {
                throw IllegalStateException("Otra terminal está terminando un cobro. Reintenta este mismo pedido.")
            }
            lockHeld = true
            exec("SET SESSION lock_wait_timeout=10", emptyList())
            exec("SET SESSION innodb_lock_wait_timeout=10", emptyList())
            exec("SET autocommit=0", emptyList())
            exec(
                "LOCK TABLES ventas2 WRITE,cajaentradas WRITE,ventastemp WRITE,clientes READ",
                emptyList(),
            )
            tablesLocked = true
            val existing = plan.getString("existing")
            val rows = query(existing, plan.params())
            if (rows.isEmpty()) {
                // Returns without running any steps; finally still releases the locks.
                if (plan.optBoolean("onlyInspect")) {
                    commitAttempted = true
                    exec("COMMIT", emptyList())
                    committed = true
                    return JSONObject().put("estado", "no_enviado")
                }
                mutationStarted = true
                val steps = plan.getJSONArray("steps")
                var result = JSONObject()
                for (i in 0 until steps.length()) {
                    val step = steps.getJSONObject(i)
                    val sql = step.getString("sql")
                    val params = step.params()
                    // A step without a kind runs as a plain statement; the last result step wins,
                    // and if there is none the result is an empty object.
                    when (step.optString("kind")) {
                        "assert" -> if (query(sql, params).single().entero("ok") != 1) {
                            throw IllegalStateException(step.getString("message"))
                        }
                        "result" -> result = JSONObject(query(sql, params).single())
                        else -> exec(sql, params)
                    }
                }
                commitAttempted = true
                exec("COMMIT", emptyList())
                committed = true
                result
            } else {
                val verify = plan.getString("verifyExisting")
                if (query(verify, plan.params()).single().entero("ok") != 1) {
                    throw IllegalStateException(
                        "Hay un cobro pendiente de revisión. Se conserva la venta; no vuelvas a cobrar al cliente.",
                    )
                }
                commitAttempted = true
                exec("COMMIT", emptyList())
                committed = true
                JSONObject(rows.single())
            }
        } catch (error: Exception) {
            // A failed COMMIT leaves the transaction state unknown, so the connection is closed instead of rolled back.
            if (commitAttempted && !committed) close()
            // Cleanup also needs the steps to have started, so a failure before them only rolls
            // back.
            if (!commitAttempted) {
                runCatching { exec("ROLLBACK", emptyList()) }
                if (mutationStarted && tablesLocked) limpiar()
            }
            throw error
        } finally {
            liberar()
        }
    }

    private fun JSONObject.params(): List<Any?> {
        // A missing array gives an empty list, and JSONObject.NULL becomes Kotlin null.
        val array = optJSONArray("params") ?: JSONArray()
        return List(array.length()) { i ->
            array.get(i).takeUnless { it == JSONObject.NULL }
        }
    }
}
