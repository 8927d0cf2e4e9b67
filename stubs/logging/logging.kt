// Stand-in for React Native's logging helpers (package logging).
package logging

import android.util.Log

object Logs {
  @JvmStatic fun warn(tag: String, message: String) = Log.w(tag, message)

  @JvmStatic fun warnWithMethod(tag: String, method: String, message: String) = Log.w(tag, "$method: $message")
}
