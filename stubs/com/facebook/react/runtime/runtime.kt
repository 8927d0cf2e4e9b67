// Stand-in for React Native's bridgeless host (com.facebook.react.runtime). A host only: there is
// no JS engine; the instance holds the native modules and view managers, and events sent to JS stay
// in the context's emitter.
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
import com.facebook.react.devsupport.ReleaseDevSupportManager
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
  fun enterState(state: String, detail: String?) {
    Log.d("ReactHost", if (detail == null) state else "$state: $detail")
  }
}

/** Holds the task that completes with the ReactInstance once the host has created it. */
class InstanceRef {
  private val task = HostTask()

  fun get() = task
}

class ReactInstance(val context: ReactApplicationContext, val viewManagers: Map<String, ReactViewManager>) {
  fun getNativeModule(name: String) = context.nativeModules.firstOrNull { it.getName() == name }

  fun startSurface(surface: AttachedSurface) {
    // This stub only sets the handler's flag, while React Native's instance starts the surface
    // through its UI manager.
    surface.handler.running = true
  }

  fun stopSurface(surface: AttachedSurface) {
    surface.handler.running = false
  }
}

class ReactHostImpl(private val context: Context, private val packages: List<ReactPackage>) : ReactHostHandle {
  @JvmField val stateTracker = HostStateTracker()
  @JvmField val attachedSurfaces = HashSet<AttachedSurface>()
  @JvmField val uiExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
  @JvmField val instanceRef = InstanceRef()
  @JvmField val hostLifecycle = HostLifecycle()
  @JvmField var defaultBackButtonHandler: DefaultHardwareBackBtnHandler? = null
  @JvmField val frameTimingsObserver: FrameTimingsObserver? = FrameTimingsObserver()
  @JvmField var devSupportManager: DevSupport? =
    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) DevSupport(this, true) else ReleaseDevSupportManager(this)
  @JvmField var reactInstance: ReactInstance? = null
  private var activity = WeakReference<Activity>(null)
  private var reactContext: ReactApplicationContext? = null

  fun getCurrentActivity(): Activity? = activity.get()

  fun getCurrentReactContext(): ReactContext? = reactContext

  fun raiseSoftException(action: String, message: String, error: Throwable?) {
    Log.w("ReactHost", "$action: $message", error)
  }

  fun setCurrentActivity(current: Activity?) {
    activity = WeakReference(current)
  }

  /** Starts the surface, creating the context and the instance on the first start. */
  fun start(surface: AttachedSurface) {
    stateTracker.enterState("startSurface(surfaceId = ${surface.handler.surfaceId})", null)
    // This stub builds the context and the instance on the caller's thread. React Native's host
    // starts surfaces asynchronously and returns a task.
    val instance = reactInstance ?: createInstance()
    synchronized(attachedSurfaces) { attachedSurfaces.add(surface) }
    instance.startSurface(surface)
  }

  private fun createInstance(): ReactInstance {
    stateTracker.enterState("createReactInstance()", null)
    val created = ReactApplicationContext(context)
    created.nativeModules.addAll(listOf(DeviceEventManagerModule(created), AppearanceModule(created)))
    packages.forEach { created.nativeModules.addAll(it.createNativeModules(created)) }
    MetricsHolder.initialize(created)
    val instance = ReactInstance(created, packages.flatMap { it.createViewManagers(created) }.associateBy { it.getName() })
    reactContext = created
    reactInstance = instance
    instanceRef.get().complete(instance, null)
    return instance
  }
}
