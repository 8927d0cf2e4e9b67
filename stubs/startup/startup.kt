// Stand-in for the boot splash library's startup step (package startup).
package startup

import android.app.Activity
import bootsplash.SplashState
import bootsplash.SplashStatus

/** Ends INITIALIZING, so the held first frame draws. */
class PostInitRunnable(kind: Int, private val activity: Activity) : Runnable {
  override fun run() {
    SplashState.status = SplashStatus.INITIALIZED
    activity.window.decorView.invalidate()
  }
}
