// Stand-in for Sentry's replay capture strategies (io.sentry.android.replay.capture).
package io.sentry.android.replay.capture

import java.util.Date

class SessionCaptureStrategy {
  var segmentTimestamp: Date? = null
    private set
  fun startSegmentAt(date: Date?) { segmentTimestamp = date }
}

/** The current segment's index, -1 for none. */
class BufferCaptureStrategy {
  var currentSegment = 0
    private set
  fun updateCurrentSegment(index: Int) { currentSegment = index }
}
