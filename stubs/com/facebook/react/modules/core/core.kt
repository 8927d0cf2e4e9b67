// Stand-in for React Native's core modules (com.facebook.react.modules.core).
package com.facebook.react.modules.core

import android.net.Uri
import annotations.NativeModuleInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

interface DefaultHardwareBackBtnHandler {
  fun invokeDefaultOnBackPressed()
}

fun interface PermissionListener {
  /** Answers true once it has handled the result, so that it is dropped. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}

@NativeModuleInfo(name = "DeviceEventManager")
class DeviceEventManagerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /** JS's device event emitter, as the native side reaches it. */
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }

  override fun getName() = "DeviceEventManager"

  private fun emitter() = reactApplicationContext.getJSModule(RCTDeviceEventEmitter::class.java)

  fun emitHardwareBackPressed() = emitter().emit("hardwareBackPress", null)

  fun emitNewIntentReceived(uri: Uri) = emitter().emit("url", uri.toString())
}
