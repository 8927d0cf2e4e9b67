// Stand-in for Sentry's replay executor helpers (io.sentry.android.replay.util), obfuscated names.
package io.sentry.android.replay.util

import io.sentry.SentryOptions

/** The replay executor; i: the options it logs failures through. */
class g_2(val i: SentryOptions)

/** A task named [h]: runs [task]. */
class h_2(val h: String, private val task: Runnable) : Runnable {
  override fun run() = task.run()
}
