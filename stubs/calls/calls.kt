// Stand-in for Play services' remote calls (package calls).
package calls

import delegate.DelegateTask
import gmsapi.ApiClient

fun interface RemoteCall {
  fun execute(client: ApiClient, task: DelegateTask)
}

/** Starts the SMS retriever; the SMS itself arrives later as the SMS_RETRIEVED broadcast. */
class StartRetrieverCall : RemoteCall {
  override fun execute(client: ApiClient, task: DelegateTask) = task.setResult(null)
}
