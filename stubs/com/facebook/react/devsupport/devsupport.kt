// Stand-in for React Native's dev support classes (com.facebook.react.devsupport).
package com.facebook.react.devsupport

import com.facebook.react.runtime.ReactHostImpl
import devtools.DevSupport

/** The release DevSupport: disabled, so the dev keys go to the Activity's defaults. */
class ReleaseDevSupportManager(host: ReactHostImpl) : DevSupport(host, false)

/** Recognizes R pressed twice: armed by the first press. */
class DoubleTapReloadRecognizer {
  @JvmField var armed = false
}

/** Disarms the recognizer once the double-tap window has passed. */
class DoubleTapResetRunnable(private val kind: Int, private val recognizer: DoubleTapReloadRecognizer) : Runnable {
  override fun run() {
    recognizer.armed = false
  }
}
