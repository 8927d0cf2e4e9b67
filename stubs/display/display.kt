// Stand-in for React Native's display metrics holder (package display).
package display

import android.content.Context
import android.util.DisplayMetrics

object MetricsHolder {
  /** A copy, so that a later change of the context's metrics shows against it. */
  var metrics: DisplayMetrics? = null
    private set

  @JvmStatic fun initialize(context: Context) {
    metrics = DisplayMetrics().apply { setTo(context.resources.displayMetrics) }
  }
}
