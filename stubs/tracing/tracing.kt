// Stand-in for React Native's state tracing (package tracing).
package tracing

import android.util.Log

class StateLogger {
  fun log(message: String, detail: String?) {
    Log.d("ReactHost", if (detail == null) message else "$message: $detail")
  }
}
