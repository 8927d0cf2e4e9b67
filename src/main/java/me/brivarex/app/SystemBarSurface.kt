/*
 * Gives React a view group that, when attached to a window, sets whether the status bar uses light
 * appearance from darkContent, with true meaning dark icons.
 */
package me.brivarex.app

import androidx.core.view.ViewCompat

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.views.view.ReactViewGroup

internal class SystemBarSurface(context: ThemedReactContext) : ReactViewGroup(context) {
  var darkContent = false

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // A detached view only recorded the flag; attaching applies it.
    ViewCompat.getWindowInsetsController(this)?.isAppearanceLightStatusBars = darkContent
  }
}
