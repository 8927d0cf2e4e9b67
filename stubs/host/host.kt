// Stand-in for React Native's ReactDelegate (package host): what an activity holds of its host.
package host

import android.app.Activity
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import hosting.ReactHostHandle
import hosting.RootView
import surfaces.AttachedSurface

class HostDelegate(val activity: Activity?, val reactHost: ReactHostHandle?) {
  var surface: AttachedSurface? = null
  var rootView: RootView? = null
  var reloadRecognizer: DoubleTapReloadRecognizer? = null
}
