// Stand-in for Sentry's replay capture strategies (io.sentry.android.replay.capture), obfuscated names.
package io.sentry.android.replay.capture

import java.util.Date

/** o(date) sets when the current segment started. */
class d_2 {
  var segmentTimestamp: Date? = null
    private set
  fun o(date: Date?) { segmentTimestamp = date }
}

/** m(index) sets the current segment's index, -1 for none. */
class g_2 {
  var currentSegment = 0
    private set
  fun m(index: Int) { currentSegment = index }
}
