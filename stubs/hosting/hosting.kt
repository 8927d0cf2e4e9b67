// Stand-in for React Native's hosting types (package hosting).
package hosting

import android.content.Context
import android.widget.FrameLayout
import delegate.DelegateTask

/** A React host as the application hands it out. */
interface ReactHostHandle

/** An application that gives its React host. */
interface ReactApp {
  val reactHost: ReactHostHandle
}

/** The root view of the old architecture: active while it shows a React app. */
class RootView(context: Context) : FrameLayout(context) {
  var active = true
}

/** Hands a permission result to the delegate's listener, dropping it once it reports it handled. */
class PermissionResultCallback(
  private val delegate: DelegateTask,
  private val requestCode: Int,
  private val permissions: Array<out String>,
  private val grantResults: IntArray,
) {
  fun invoke() {
    val listener = delegate.permissionListener ?: return
    if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) delegate.permissionListener = null
  }
}
