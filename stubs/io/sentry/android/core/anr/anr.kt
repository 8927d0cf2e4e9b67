// Stand-in for Sentry's ANR profiling (io.sentry.android.core.anr), obfuscated names.
package io.sentry.android.core.anr

import io.sentry.ILogger
import java.io.Closeable
import java.io.OutputStream

/** p: the logger it reports through. */
class AnrProfilingIntegration(val p: ILogger)

/** The profile recorder, holding the stream its profiles go to; close() closes it. */
class d_2(private val out: OutputStream) : Closeable {
  override fun close() = out.close()
}
