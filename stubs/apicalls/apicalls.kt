// Stand-in for Play services' API call builder (package apicalls).
package apicalls

import calls.RemoteCall
import features.ApiFeature

class ApiCall(val remoteCall: RemoteCall, val features: Array<ApiFeature>, val autoResolveMissingFeatures: Boolean, val methodKey: Int)

class CallBuilder {
  var autoResolveMissingFeatures = false
  var remoteCall: RemoteCall? = null
  var features = emptyArray<ApiFeature>()
  var methodKey = 0

  fun build() = ApiCall(checkNotNull(remoteCall) { "remoteCall is required" }, features, autoResolveMissingFeatures, methodKey)
}
