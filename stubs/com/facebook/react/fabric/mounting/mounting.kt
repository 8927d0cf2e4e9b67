// Stand-in for a React Native Fabric mount item (com.facebook.react.fabric.mounting), under its
// obfuscated name.
package com.facebook.react.fabric.mounting

/** One queued change to the mounted views, run when the mounting layer executes it. */
class b_2(private val change: Runnable) : Runnable {
  override fun run() = change.run()
}
