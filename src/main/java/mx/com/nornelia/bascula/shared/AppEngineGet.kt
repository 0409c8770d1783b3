package mx.com.nornelia.bascula.shared

/** Expone [AppEngine.get] como función de un argumento. */
internal class AppEngineGet(private val receiver: AppEngine) : (String) -> String {
  /**
   * Forwards the key unchanged; exceptions from get reach the caller.
   */
  override fun invoke(key: String): String = receiver.get(key)
}
