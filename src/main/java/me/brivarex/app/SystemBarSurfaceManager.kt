/*
 * Registers a React view manager named BrivarexSystemBarSurface that creates SystemBarSurface
 * views and turns the barStyle prop into the status bar's light-appearance setting.
 */
package me.brivarex.app

import androidx.core.view.ViewCompat

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.view.ReactViewGroup
import com.facebook.react.views.view.ReactViewManager

internal class SystemBarSurfaceManager : ReactViewManager() {
  override fun getName(): String = "BrivarexSystemBarSurface"

  override fun createViewInstance(context: ThemedReactContext): ReactViewGroup = SystemBarSurface(context)

  @ReactProp(name = "barStyle")
  fun setBarStyle(view: ReactViewGroup, barStyle: String?) {
    val content = view as SystemBarSurface
    // Any value other than "dark-content", null included, sets false.
    content.darkContent = barStyle == "dark-content"
    // When the view is detached, only the flag is stored and the insets controller is left
    // untouched.
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.getWindowInsetsController(content)?.isAppearanceLightStatusBars = content.darkContent
    }
  }
}
