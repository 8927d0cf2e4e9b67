// Stand-in for helpers in io.sentry.config: trace sections and the image picker's response maps.
package io.sentry.config

import android.os.Trace
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object Helpers {
  @JvmStatic fun beginSection(name: String) = Trace.beginSection(name)

  /**
   * The picker's response: "assets" holds at most [selectionLimit] of [assets] (all when it is
   * 0 or less), each without its "base64" entry unless [includeBase64]. Null assets throw
   * NullPointerException.
   */
  @JvmStatic fun createPickerResponse(assets: List<Map<String, Any?>>?, selectionLimit: Int, includeBase64: Boolean): WritableMap {
    if (assets == null) throw NullPointerException("No assets in the picker's result")
    val array = Arguments.createArray()
    for (asset in if (selectionLimit > 0) assets.take(selectionLimit) else assets) {
      array.pushMap(Arguments.createMap().apply { putAll(asset); if (!includeBase64) remove("base64") })
    }
    return Arguments.createMap().apply { putArray("assets", array) }
  }

  @JvmStatic fun createPickerError(code: String, message: String?): WritableMap =
    Arguments.createMap().apply { putString("errorCode", code); putString("errorMessage", message) }
}
