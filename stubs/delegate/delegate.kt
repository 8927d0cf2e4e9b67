// Stand-in for React Native's activity delegate (package delegate). The same class is also the
// Play services task that the SMS retriever's API client returns (see gmsapi).
package delegate

import android.app.Activity
import androidx.activity.ListenerQueue
import com.facebook.react.modules.core.PermissionListener
import host.HostDelegate
import hosting.PermissionResultCallback
import listeners.FailureListener
import listeners.SuccessListener

class DelegateOptions(val newArchitecture: Boolean) {
  companion object {
    @JvmField val DEFAULT = DelegateOptions(true)
  }
}

class DelegateTask(val activity: Activity?, options: DelegateOptions) {
  val newArchitecture = options.newArchitecture
  var reactDelegate: HostDelegate? = null
  var pendingPermissionCallback: PermissionResultCallback? = null
  var permissionListener: PermissionListener? = null

  /** As a task: the entries waiting for its outcome. */
  val listeners = ListenerQueue()
  private var complete = false
  private var result: Any? = null
  private var failure: Exception? = null

  fun setResult(value: Any?) {
    synchronized(this) {
      result = value
      complete = true
    }
    flushListeners()
  }

  fun setException(error: Exception) {
    synchronized(this) {
      failure = error
      complete = true
    }
    flushListeners()
  }

  /** Once complete, hands the outcome once to each queued entry that listens for it. */
  fun flushListeners() {
    if (!synchronized(this) { complete }) return
    while (true) {
      val entry = listeners.poll() ?: return
      val error = failure
      val listener = entry.listener
      @Suppress("UNCHECKED_CAST")
      if (error == null && listener is SuccessListener<*>) {
        entry.executor.execute { (listener as SuccessListener<Any?>).onSuccess(result) }
      } else if (error != null && listener is FailureListener) {
        entry.executor.execute { listener.onFailure(error) }
      }
    }
  }
}
