// Stand-in for React Native's view context (com.facebook.react.uimanager).
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactContext

/** The context that views of a surface are built with; base is the surface's activity. */
class ThemedReactContext(base: Context) : ReactContext(base)
