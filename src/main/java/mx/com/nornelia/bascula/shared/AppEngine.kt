package mx.com.nornelia.bascula.shared

/** Lo que el host ofrece a la pantalla: órdenes con nombre y ajustes guardados como texto. */
interface AppEngine {
    /** Ejecuta la orden [name] del host y devuelve su respuesta (JSON). */
    @Throws(Exception::class)
    fun call(name: String, params: Map<String, Any?>): String

    /** El ajuste guardado bajo [key], o "" si no hay. */
    fun get(key: String): String

    fun set(key: String, value: String)
}
