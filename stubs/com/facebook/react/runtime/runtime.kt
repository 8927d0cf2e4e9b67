// Stand-in for React Native's bridgeless host (com.facebook.react.runtime), under the obfuscated
// member names the app's code uses. A host only: there is no JS engine; the instance holds the
// native modules and view managers, and events sent to JS stay in the context's emitter.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.devsupport.inspector.FrameTimingsObserver
import com.facebook.react.devsupport.n_2
import com.facebook.react.modules.appearance.AppearanceModule
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.views.view.ReactViewManager
import devtools.DevSupport
import display.MetricsHolder
import hosting.ReactHostHandle
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import lifecycle.HostLifecycle
import surfaces.AttachedSurface
import tasks.HostTask

/** Logs each step of the host's state, with its detail. */
class HostStateTracker {
  fun a(state: String, detail: String?) {
    Log.d("ReactHost", if (detail == null) state else "$state: $detail")
  }
}

/** Holds the task that completes with the ReactInstance once the host has created it. */
class InstanceRef {
  private val task = HostTask()

  fun a() = task
}

class ReactInstance(val context: ReactApplicationContext, val viewManagers: Map<String, ReactViewManager>) {
  fun d(name: String) = context.nativeModules.firstOrNull { it.getName() == name }

  fun startSurface(surface: AttachedSurface) {
    surface.handler.running = true
  }

  fun stopSurface(surface: AttachedSurface) {
    surface.handler.running = false
  }
}

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) : ReactHostHandle {
  @JvmField val n = HostStateTracker()
  @JvmField val h = HashSet<AttachedSurface>()
  @JvmField val d = Executor { Handler(Looper.getMainLooper()).post(it) }
  @JvmField val i = InstanceRef()
  @JvmField val o = HostLifecycle()
  @JvmField var p: DefaultHardwareBackBtnHandler? = null
  @JvmField val t: FrameTimingsObserver? = FrameTimingsObserver()
  @JvmField var f: DevSupport? =
    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) DevSupport(this, true) else n_2(this)
  @JvmField var j: ReactInstance? = null
  private var activity = WeakReference<Activity>(null)
  private var reactContext: ReactApplicationContext? = null

  fun b(): Activity? = activity.get()

  fun c(): ReactContext? = reactContext

  fun g(action: String, message: String, error: Throwable?) {
    Log.w("ReactHost", "$action: $message", error)
  }

  fun h(current: Activity?) {
    activity = WeakReference(current)
  }

  /** Starts the surface, creating the context and the instance on the first start. */
  fun start(surface: AttachedSurface) {
    n.a("startSurface(surfaceId = ${surface.handler.surfaceId})", null)
    val instance = j ?: createInstance()
    synchronized(h) { h.add(surface) }
    instance.startSurface(surface)
  }

  private fun createInstance(): ReactInstance {
    n.a("createReactInstance()", null)
    val created = ReactApplicationContext(context)
    created.nativeModules.addAll(listOf(DeviceEventManagerModule(created), AppearanceModule(created)))
    packages.forEach { created.nativeModules.addAll(it.createNativeModules(created)) }
    MetricsHolder.initialize(created)
    val instance = ReactInstance(created, packages.flatMap { it.createViewManagers(created) }.associateBy { it.getName() })
    reactContext = created
    j = instance
    i.a().complete(instance, null)
    return instance
  }
}
