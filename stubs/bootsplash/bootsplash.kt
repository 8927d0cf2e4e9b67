// Stand-in for the boot splash library (package bootsplash).
package bootsplash

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.window.SplashScreen
import android.window.SplashScreenView

enum class SplashStatus { INITIALIZING, INITIALIZED }

object SplashState {
  /** The boot theme once set up in this process; -1 before. */
  @JvmStatic var themeResId = -1
  @JvmStatic var status: SplashStatus? = null
}

/** Holds drawing while the splash is INITIALIZING, then removes itself. */
class SplashPreDrawListener(kind: Int, private val view: View) : ViewTreeObserver.OnPreDrawListener {
  override fun onPreDraw(): Boolean {
    if (SplashState.status == SplashStatus.INITIALIZING) return false
    view.viewTreeObserver.removeOnPreDrawListener(this)
    return true
  }
}

/** Removes the system splash view when it exits. */
class SplashExitListener(private val splashScreen: SplashScreen) : SplashScreen.OnExitAnimationListener {
  override fun onSplashScreenExit(view: SplashScreenView) = view.remove()
}

/** On API 31 to 33: when that activity is destroyed, clears the exit listener and unregisters. */
class SplashLifecycleCallbacks(
  private val activity: Activity,
  private val application: Application,
  private val splashScreen: SplashScreen,
) : Application.ActivityLifecycleCallbacks {
  override fun onActivityDestroyed(destroyed: Activity) {
    if (destroyed !== activity) return
    splashScreen.clearOnExitAnimationListener()
    application.unregisterActivityLifecycleCallbacks(this)
  }

  override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) = Unit
  override fun onActivityStarted(started: Activity) = Unit
  override fun onActivityResumed(resumed: Activity) = Unit
  override fun onActivityPaused(paused: Activity) = Unit
  override fun onActivityStopped(stopped: Activity) = Unit
  override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) = Unit
}
