// Stand-in for React Native's message queue threads (com.facebook.react.bridge.queue).
package com.facebook.react.bridge.queue

import com.facebook.react.common.futures.SimpleSettableFuture
import java.util.concurrent.Callable

object MessageQueueThreadImpl {
  /** Runs the callable on the calling thread and settles the future with its value or its error. */
  @JvmStatic fun callAndSettle(future: SimpleSettableFuture<*>?, callable: Callable<*>?) {
    @Suppress("UNCHECKED_CAST")
    val target = future as SimpleSettableFuture<Any?>
    try {
      target.set(callable!!.call())
    } catch (error: Exception) {
      target.setException(error)
    }
  }
}
