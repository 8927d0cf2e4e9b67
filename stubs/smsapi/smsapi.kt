// Stand-in for Play services' SMS retriever client (package smsapi).
package smsapi

import android.content.Context
import features.ApiFeature
import gmsapi.ApiClient
import gmsapi.ApiOptions
import gmsapi.ClientSettings

class SmsRetrieverApiClient(context: Context, api: String, options: ApiOptions, settings: ClientSettings) :
  ApiClient(context, api, options, settings)

object SmsFeatures {
  @JvmField val RETRIEVER = ApiFeature("sms_retrieve", 1)
}
