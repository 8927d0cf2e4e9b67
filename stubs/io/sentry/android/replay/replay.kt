// Stand-in for Sentry's session replay (io.sentry.android.replay).
package io.sentry.android.replay

import java.io.Closeable

class ReplayIntegration(private val recorder: Closeable) {
  var running = false
    private set
  /** Stops the screen recorder. */
  fun w0() = recorder.close()
  /** Marks whether a replay is being recorded. */
  fun B0(flag: Boolean) { running = flag }
}
