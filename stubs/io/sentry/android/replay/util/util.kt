// Stand-in for Sentry's replay executor helpers (io.sentry.android.replay.util).
package io.sentry.android.replay.util

import io.sentry.SentryOptions

/** The replay executor, with the options it logs failures through. */
class ReplayExecutorService(val options: SentryOptions)

/** A task named [name]: runs [task]. */
class NamedRunnable(val name: String, private val task: Runnable) : Runnable {
  override fun run() = task.run()
}
