// Stand-in for Sentry's frame metrics collector (io.sentry.android.core.internal.util).
package io.sentry.android.core.internal.util

import android.view.Choreographer
import java.lang.reflect.Field

/** The Choreographer whose frames it times, and its last-frame-time field. */
class SentryFrameMetricsCollector {
  var choreographer: Choreographer? = null
  var lastFrameTimeField: Field? = null
}
