// Stand-in for React Native's frame timings observer (com.facebook.react.devsupport.inspector).
package com.facebook.react.devsupport.inspector

import android.view.Window

/** Watches the frames of the window it is given; null stops watching. */
class FrameTimingsObserver {
  var window: Window? = null
    private set

  fun setCurrentWindow(current: Window?) {
    window = current
  }
}
