// Stand-in for React Native's View component (com.facebook.react.views.view).
package com.facebook.react.views.view

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext

/**
 * FrameLayout here lays out children; React Native's ReactViewGroup doesn't.
 */
open class ReactViewGroup(context: Context) : FrameLayout(context)

open class ReactViewManager {
  open fun getName() = "RCTView"

  open fun createViewInstance(context: ThemedReactContext) = ReactViewGroup(context)
}
