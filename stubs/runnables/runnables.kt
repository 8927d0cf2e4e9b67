// Stand-in for React Native's delegate steps (package runnables).
package runnables

import android.view.View
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import com.facebook.react.runtime.ReactHostImpl
import delegate.DelegateTask
import host.HostDelegate
import hosting.ReactApp
import surfaces.AttachedSurface
import surfaces.SurfaceHandler
import surfaces.SurfaceRootView

/** The delegate's create step: starts a surface in the application's host and shows its view. */
class DelegateInitRunnable(kind: Int, private val delegate: DelegateTask) : Runnable {
  override fun run() {
    val activity = checkNotNull(delegate.activity)
    val host = (activity.application as ReactApp).reactHost as ReactHostImpl
    val hostDelegate = HostDelegate(activity, host)
    delegate.reactDelegate = hostDelegate
    val view = SurfaceRootView(activity)
    val surface = AttachedSurface(host, SurfaceHandler(View.generateViewId()), view)
    hostDelegate.surface = surface
    host.start(surface)
    if (host.devSupportManager?.isDevSupportEnabled() == true) hostDelegate.reloadRecognizer = DoubleTapReloadRecognizer()
    activity.setContentView(view)
  }
}
