// Stand-in for Play services' listener entries (package tasklisteners).
package tasklisteners

import android.os.Handler
import android.os.Looper
import executors.ListenerExecutor

class ListenerEntry(val executor: ListenerExecutor, val listener: Any)

object DefaultExecutors {
  /** Runs listeners on the main thread. */
  @JvmField val DEFAULT = ListenerExecutor { Handler(Looper.getMainLooper()).post(it) }
}
