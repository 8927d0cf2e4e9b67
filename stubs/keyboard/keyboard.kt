// Stand-in for the keyboard module's insets animation callback: the keyboard state it tracks for
// one view and the context its events go out through.
package keyboard

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsAnimationCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext

class ConnectionInputStream(val view: View, val context: ReactContext, val surfaceId: Int) {
  var keyboardVisible = false
  var lastHeight = 0.0
  var duration = 0
  var currentAnimation: WindowInsetsAnimationCompat? = null
  /** Animations whose end is to be consumed without events. */
  val skippedAnimations = ArrayList<WindowInsetsAnimationCompat>()
  /** The state last reported: visible and height. */
  var synced = false to 0.0

  /** The id of the focused input inside the view. */
  val tag get() = view.findFocus()?.id ?: View.NO_ID

  /** IME height in dp, from insets or, when null, the view's root window insets (0 if none). */
  fun currentHeight(insets: WindowInsets?): Double {
    val source = insets ?: view.rootWindowInsets ?: return 0.0
    return source.getInsets(WindowInsets.Type.ime()).bottom / view.resources.displayMetrics.density.toDouble()
  }

  fun isKeyboardVisible() = view.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true

  /** Records the settled state and ends the current animation. */
  fun syncState() {
    synced = keyboardVisible to lastHeight
    currentAnimation = null
  }

  fun createEventData(height: Double) = Arguments.createMap().apply {
    put("height", height)
    put("duration", duration)
    put("timestamp", System.currentTimeMillis())
    put("target", tag)
  }
}
