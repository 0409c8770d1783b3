package mx.com.nornelia.bascula.shared

/** Expone [AppEngine.call] como función de dos argumentos. */
internal class AppEngineCall(private val receiver: AppEngine) : (String, Map<String, Any?>) -> String {
  /**
   * Forwards both arguments unchanged; exceptions from call reach the caller.
   */
  override fun invoke(name: String, params: Map<String, Any?>): String = receiver.call(name, params)
}
