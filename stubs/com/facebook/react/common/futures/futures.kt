// Stand-in for React Native's SimpleSettableFuture (com.facebook.react.common.futures).
package com.facebook.react.common.futures

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** A value or an error set once from one thread and waited for on another. */
class SimpleSettableFuture<T> {
  private val done = CountDownLatch(1)
  private var value: T? = null
  private var error: Exception? = null

  fun set(result: T?) {
    value = result
    done.countDown()
  }

  fun setException(exception: Exception) {
    error = exception
    done.countDown()
  }

  fun get(timeout: Long, unit: TimeUnit): T? {
    // On timeout this stub throws IllegalStateException, unlike React Native's
    // SimpleSettableFuture, which throws TimeoutException.
    if (!done.await(timeout, unit)) throw IllegalStateException("Timed out waiting for the result")
    error?.let { throw ExecutionException(it) }
    return value
  }
}
