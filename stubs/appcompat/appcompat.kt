// Stand-in for AndroidX AppCompat's activity base (package appcompat).
package appcompat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentManager
import savedstate.SavedStateController
import savedstate.StateProvider

/** Runs when the activity's context is available, before its onCreate. */
fun interface ContextListener {
  fun onContextAvailable(context: Context)
}

open class BaseActivity : ComponentActivity() {
  val savedStateController = SavedStateController()
  private val contextListeners = ArrayList<ContextListener>()
  private val fragments = FragmentManager()

  /**
   * Unlike ComponentActivity, which calls a listener at once when its context is already
   * available, this only queues it, so listeners added after onCreate never run.
   */
  fun addContextListener(listener: ContextListener) {
    contextListeners.add(listener)
  }

  fun fragmentManager() = fragments

  override fun onCreate(savedInstanceState: Bundle?) {
    savedStateController.registry.performRestore(savedInstanceState)
    contextListeners.forEach { it.onContextAvailable(this) }
    super.onCreate(savedInstanceState)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    savedStateController.registry.performSave(outState)
  }
}

/** Saves the activity's title, which AppCompatContextListener restores. */
class AppCompatStateProvider(private val activity: Activity) : StateProvider {
  override fun saveState() = Bundle().apply { putCharSequence("title", activity.title) }
}

class AppCompatContextListener(private val activity: BaseActivity) : ContextListener {
  override fun onContextAvailable(context: Context) {
    activity.savedStateController.registry.consumeRestoredState("androidx:appcompat")
      ?.getCharSequence("title")?.let { activity.title = it }
  }
}
