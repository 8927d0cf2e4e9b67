// Stand-in for Play services' API client (package gmsapi), a device service this build can't
// reach. Calls run here; while a test has marked Play services unavailable, each call fails.
package gmsapi

import android.content.Context
import apicalls.ApiCall
import delegate.DelegateOptions
import delegate.DelegateTask

enum class ApiOptions { NONE }

enum class ClientSettings { DEFAULT }

open class ApiClient(val context: Context, val api: String, options: ApiOptions, settings: ClientSettings) {
  fun runCall(method: Int, call: ApiCall): DelegateTask {
    val task = DelegateTask(null, DelegateOptions.DEFAULT)
    if (servicesAvailable) {
      call.remoteCall.execute(this, task)
    } else {
      task.setException(IllegalStateException("$api unavailable: missing ${call.features.joinToString { it.name }}"))
    }
    return task
  }

  companion object {
    @Volatile @JvmStatic var servicesAvailable = true
  }
}
