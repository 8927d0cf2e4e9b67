// Stand-in for React Native's host lifecycle (package lifecycle).
package lifecycle

import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import tracing.StateLogger

class HostLifecycle {
  val logger = StateLogger()
  var state = LifecycleState.BEFORE_CREATE

  /** Destroys the context's host lifecycle and returns to BEFORE_CREATE. */
  fun onHostDestroy(context: ReactContext?) {
    // Unlike React Native, a RESUMED context gets no onHostPause before it is destroyed.
    if (context != null && state != LifecycleState.BEFORE_CREATE) {
      logger.log("ReactContext.onHostDestroy()", null)
      context.onHostDestroy()
    }
    state = LifecycleState.BEFORE_CREATE
  }
}
