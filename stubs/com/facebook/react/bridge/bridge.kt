// Stand-in for React Native's bridge API (com.facebook.react.bridge), which is served only from
// repositories this build can't reach. There is no JS engine: what the app sends to JS is kept by
// the context's device event emitter, where anyone may read it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import checks.StateChecks
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

fun interface Callback {
  fun invoke(vararg args: Any?)
}

/** Gets each host event that reaches a ReactContext, by the name of the method it came through. */
fun interface HostEventListener {
  fun onHostEvent(name: String, args: List<Any?>)
}

open class ReadableArray(vararg values: Any?) {
  val values = arrayListOf(*values)
  fun size() = values.size
  fun getString(index: Int) = values[index] as String?
}

class WritableArray : ReadableArray() {
  fun pushMap(map: WritableMap?) { values.add(map) }
  fun pushInt(value: Int) { values.add(value) }
}

class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putArray(key: String, value: ReadableArray?) { put(key, value) }
}

object Arguments {
  @JvmStatic fun createArray() = WritableArray()
  @JvmStatic fun createMap() = WritableMap()
}

object UiThreadUtil {
  private val main = Handler(Looper.getMainLooper())

  @JvmStatic fun runOnUiThread(runnable: Runnable) { main.post(runnable) }

  @JvmStatic fun assertOnUiThread() =
    StateChecks.assertTrue(Looper.myLooper() == Looper.getMainLooper(), "Expected to run on UI thread!")
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  val listeners = CopyOnWriteArrayList<HostEventListener>()
  var lifecycleState = LifecycleState.BEFORE_CREATE
  /**
   * Held strongly and freely settable here, whereas React Native keeps the current activity behind
   * a weak reference.
   */
  var currentActivity: Activity? = null
  /** Each event sent to JS, as its name and its data, in the order sent. */
  val emitted: MutableList<Pair<String, Any?>> = ArrayList()
  val nativeModules = CopyOnWriteArrayList<ReactContextBaseJavaModule>()

  fun <T> getNativeModule(type: Class<T>): T? = nativeModules.firstOrNull(type::isInstance)?.let(type::cast)

  /**
   * Every type gets the same recording emitter, so asking for any other JS module throws
   * ClassCastException, where React Native returns a proxy that calls into JS.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
    synchronized(emitted) { emitted.add(name to data) }
  })

  private fun dispatch(name: String, vararg args: Any?) = listeners.forEach { it.onHostEvent(name, args.toList()) }

  fun onHostResume(activity: Activity?) {
    lifecycleState = LifecycleState.RESUMED
    currentActivity = activity
    dispatch("onHostResume", activity)
  }

  fun onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME
    dispatch("onHostPause")
  }

  fun onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE
    currentActivity = null
    dispatch("onHostDestroy")
  }

  fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) =
    dispatch("onActivityResult", activity, requestCode, resultCode, data)

  fun onNewIntent(activity: Activity?, intent: Intent?) = dispatch("onNewIntent", activity, intent)

  fun onWindowFocusChange(hasFocus: Boolean) = dispatch("onWindowFocusChange", hasFocus)

  fun onUserLeaveHint(activity: Activity?) = dispatch("onUserLeaveHint", activity)
}

class ReactApplicationContext(base: Context) : ReactContext(base) {
  fun runOnUiQueueThread(runnable: Runnable) = UiThreadUtil.runOnUiThread(runnable)
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) {
  abstract fun getName(): String

  /** A module without constants answers null, as React Native's modules do. */
  open fun getConstants(): Map<String, Any>? = null

  /** Called when the host tears the module down; the base holds nothing to release. */
  open fun invalidate() = Unit
}
