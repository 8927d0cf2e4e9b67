// Stand-in for AndroidX SavedState (package savedstate).
package savedstate

import android.os.Bundle

fun interface StateProvider {
  fun saveState(): Bundle
}

/** Saves each registered provider's state under its key, and gives it back after a restore. */
class StateRegistry {
  private val providers = LinkedHashMap<String, StateProvider>()
  private var restored: Bundle? = null

  fun registerProvider(key: String, provider: StateProvider) {
    require(providers.put(key, provider) == null) { "A provider is already registered under $key" }
  }

  fun performSave(outState: Bundle) {
    // Unlike AndroidX, restored state that no provider has consumed yet is dropped, not saved
    // again.
    outState.putBundle(KEY, Bundle().apply { providers.forEach { (key, provider) -> putBundle(key, provider.saveState()) } })
  }

  fun performRestore(savedState: Bundle?) {
    restored = savedState?.getBundle(KEY)
  }

  fun consumeRestoredState(key: String): Bundle? = restored?.getBundle(key)?.also { restored?.remove(key) }

  private companion object {
    const val KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key"
  }
}

class SavedStateController {
  val registry = StateRegistry()
}
