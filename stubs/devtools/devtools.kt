// Stand-in for React Native's developer support (package devtools).
package devtools

import android.app.AlertDialog
import com.facebook.react.runtime.ReactHostImpl

open class DevSupport(private val host: ReactHostImpl, private val enabled: Boolean) {
  fun isDevSupportEnabled() = enabled

  /** Shows the dev options over the host's current activity, while dev support is on. */
  fun showDevOptionsDialog() {
    val activity = host.getCurrentActivity() ?: return
    if (!enabled) return
    AlertDialog.Builder(activity)
      .setTitle("Dev options")
      .setItems(arrayOf("Reload")) { _, _ -> handleReloadJS() }
      .show()
  }

  /** Reloads the surface by recreating the host's current activity. */
  fun handleReloadJS() {
    // This stub recreates the activity, unlike React Native's dev support, which reloads the JS
    // bundle without recreating the activity.
    host.getCurrentActivity()?.recreate()
  }
}
