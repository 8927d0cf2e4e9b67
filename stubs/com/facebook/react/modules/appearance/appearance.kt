// Stand-in for React Native's Appearance module (com.facebook.react.modules.appearance).
package com.facebook.react.modules.appearance

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

class AppearanceModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private var colorScheme = colorScheme(context)

  override fun getName() = "Appearance"

  /**
   * Unlike React Native's module, no scheme override set from JS is consulted; only the context's
   * night mode decides.
   */
  private fun colorScheme(context: Context) =
    if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"

  /** Tells JS the new colour scheme when the activity's night mode has changed. */
  fun onConfigurationChanged(activity: Activity) {
    val scheme = colorScheme(activity)
    if (scheme == colorScheme) return
    colorScheme = scheme
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("appearanceChanged", mapOf("colorScheme" to scheme))
  }
}
