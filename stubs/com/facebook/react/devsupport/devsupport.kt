// Stand-in for React Native's dev support classes (com.facebook.react.devsupport), under the
// obfuscated names the app's code uses.
package com.facebook.react.devsupport

import com.facebook.react.runtime.ReactHostImpl
import devtools.DevSupport

/** The release DevSupport: disabled, so the dev keys go to the Activity's defaults. */
class n_2(host: ReactHostImpl) : DevSupport(host, false)

/** Recognizes R pressed twice: a is armed by the first press. */
class h_2 {
  @JvmField var a = false
}

/** Disarms the recognizer once the double-tap window has passed. */
class d_2(private val kind: Int, private val recognizer: h_2) : Runnable {
  override fun run() {
    recognizer.a = false
  }
}
