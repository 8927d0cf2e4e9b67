// Stand-in for Sentry's ANR profiling (io.sentry.android.core.anr).
package io.sentry.android.core.anr

import io.sentry.ILogger
import java.io.Closeable
import java.io.OutputStream

class AnrProfilingIntegration(val logger: ILogger)

/** Holds the stream the ANR profiles go to; close() closes it. */
class AnrProfileManager(private val out: OutputStream) : Closeable {
  override fun close() = out.close()
}
