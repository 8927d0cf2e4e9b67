// Stand-in for AndroidX Core's view helpers (androidx.core.view), API 30+ only: ViewCompat, the
// insets controller wrapper, and a window insets animation.
package androidx.core.view

import android.view.View
import android.view.WindowInsetsController
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

/**
 * Built straight from a platform controller here, while AndroidX builds its public instances from
 * a window and a view.
 */
class WindowInsetsControllerCompat(private val controller: WindowInsetsController) {
  var isAppearanceLightStatusBars: Boolean
    get() = controller.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS != 0
    set(light) = controller.setSystemBarsAppearance(if (light) APPEARANCE_LIGHT_STATUS_BARS else 0, APPEARANCE_LIGHT_STATUS_BARS)
}

object ViewCompat {
  @JvmStatic fun isAttachedToWindow(view: View) = view.isAttachedToWindow

  /** The attached window's controller; null while the view is detached. */
  @JvmStatic fun getWindowInsetsController(view: View) =
    view.windowInsetsController?.let(::WindowInsetsControllerCompat)
}

/** A window insets animation; the app only tells one from another, so its values go unused. */
class WindowInsetsAnimationCompat(typeMask: Int, durationMillis: Long)
