// Stand-in for React Native's ReactPackage (com.facebook.react): what an app hands the host.
package com.facebook.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.views.view.ReactViewManager

interface ReactPackage {
  /**
   * Narrower than React Native's ReactPackage, whose lists hold any NativeModule and any
   * ViewManager.
   */
  fun createNativeModules(context: ReactApplicationContext): List<ReactContextBaseJavaModule>

  fun createViewManagers(context: ReactApplicationContext): List<ReactViewManager>
}
