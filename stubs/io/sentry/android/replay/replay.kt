// Stand-in for Sentry's session replay (io.sentry.android.replay).
package io.sentry.android.replay

import java.io.Closeable

class ReplayIntegration(private val recorder: Closeable) {
  var running = false
    private set
  /** Stops the screen recorder. */
  fun stopRecorder() = recorder.close()
  /** Marks whether a replay is being recorded. */
  fun updateRunning(flag: Boolean) { running = flag }
}
