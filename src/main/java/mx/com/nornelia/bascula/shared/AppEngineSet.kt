package mx.com.nornelia.bascula.shared

/** Expone [AppEngine.set] como función de dos argumentos. */
internal class AppEngineSet(private val receiver: AppEngine) : (String, String) -> Unit {
  override fun invoke(key: String, value: String) {
    // Forwards both arguments unchanged; exceptions from set reach the caller.
    receiver.set(key, value)
  }
}
