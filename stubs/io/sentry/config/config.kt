// Stand-in for helpers under an obfuscated name in io.sentry.config: trace sections and the image
// picker's response maps.
package io.sentry.config

import android.os.Trace
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object a_2 {
  @JvmStatic fun e(name: String) = Trace.beginSection(name)

  /**
   * The picker's response: "assets" holds at most [d] of [assets] (all when d <= 0), each
   * without its "base64" entry unless [b]. Null assets throw NullPointerException.
   */
  @JvmStatic fun B(assets: List<Map<String, Any?>>?, d: Int, b: Boolean): WritableMap {
    if (assets == null) throw NullPointerException("No assets in the picker's result")
    val array = Arguments.createArray()
    for (asset in if (d > 0) assets.take(d) else assets) {
      array.pushMap(Arguments.createMap().apply { putAll(asset); if (!b) remove("base64") })
    }
    return Arguments.createMap().apply { putArray("assets", array) }
  }

  @JvmStatic fun u(code: String, message: String?): WritableMap =
    Arguments.createMap().apply { putString("errorCode", code); putString("errorMessage", message) }
}
