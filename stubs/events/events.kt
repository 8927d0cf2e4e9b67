// Stand-in for the keyboard module's transition event sent to a view in JS.
package events

import com.facebook.react.bridge.Arguments

class KeyboardTransitionEvent(
  val surfaceId: Int, val viewId: Int, val eventName: String,
  val height: Double, val progress: Double, val duration: Int, val target: Int,
) {
  fun eventData() = Arguments.createMap().apply {
    put("surfaceId", surfaceId)
    put("viewId", viewId)
    put("height", height)
    put("progress", progress)
    put("duration", duration)
    put("target", target)
  }

  companion object {
    const val EVENT_TYPE = "topKeyboardMoveEnd"
  }
}
