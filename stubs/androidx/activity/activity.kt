// Stand-in for AndroidX Activity (androidx.activity), which is served only from repositories this
// build can't reach.
package androidx.activity

import android.app.Activity
import androidx.activity.result.ActivityResultRegistry
import tasklisteners.ListenerEntry

abstract class OnBackPressedCallback(enabled: Boolean) {
  var isEnabled = enabled

  abstract fun handleOnBackPressed()
}

/** Hands back to the last enabled callback, or to the fallback when none is enabled. */
class OnBackPressedDispatcher(private val fallback: Runnable) {
  private val callbacks = ArrayList<OnBackPressedCallback>()

  /**
   * The owner is ignored here: the callback joins at once and is never removed, whereas AndroidX
   * adds it only once the owner is started and removes it when the owner is destroyed.
   */
  fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
    callbacks.add(callback)
  }

  fun onBackPressed() = callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback.run()
}

open class ComponentActivity : Activity() {
  @Suppress("DEPRECATION")
  val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }
  val activityResultRegistry = ActivityResultRegistry()

  @Deprecated("Back presses go through onBackPressedDispatcher")
  override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}

/** The queue of listener entries that wait for a Play services task's outcome. */
class ListenerQueue {
  private val entries = ArrayDeque<ListenerEntry>()

  fun add(entry: ListenerEntry) = synchronized(entries) { entries.addLast(entry) }

  fun poll() = synchronized(entries) { entries.removeFirstOrNull() }
}
