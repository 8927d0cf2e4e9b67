// Stand-in for React Native's pixel conversions (package units).
package units

import display.MetricsHolder

object Pixels {
  @Suppress("DEPRECATION")
  @JvmStatic fun spToPx(sp: Double) = sp * checkNotNull(MetricsHolder.metrics) { "Display metrics not initialized" }.scaledDensity
}
