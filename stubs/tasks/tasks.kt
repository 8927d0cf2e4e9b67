// Stand-in for React Native's task library (package tasks).
package tasks

import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

fun interface TaskContinuation {
  fun then(task: HostTask): Any?
}

/** A result or an error that arrives once; continuations run on their executor after it. */
class HostTask {
  var result: Any? = null
    private set
  var error: Throwable? = null
    private set
  private var done = false
  private val waiting = ArrayList<Runnable>()

  fun complete(value: Any?, failure: Throwable?) {
    val ready = synchronized(this) {
      check(!done) { "Task already completed" }
      result = value
      error = failure
      done = true
      ArrayList(waiting).also { waiting.clear() }
    }
    ready.forEach { it.run() }
  }

  private fun onDone(action: Runnable) {
    if (synchronized(this) { done || !waiting.add(action) }) action.run()
  }

  fun continueOn(continuation: TaskContinuation, executor: Executor): HostTask {
    val next = HostTask()
    onDone {
      // An executor that throws here aborts complete, while bolts-style tasks instead fail the
      // next task with that error.
      executor.execute {
        try {
          next.complete(continuation.then(this), null)
        } catch (failure: Exception) {
          next.complete(null, failure)
        }
      }
    }
    return next
  }

  fun whenDone(callback: TaskContinuation, executor: Executor) {
    continueOn(callback, executor)
  }
}

object TaskExecutors {
  @JvmField val IMMEDIATE = Executor { it.run() }
}

/** Holds a permit of the pool that runs it, given back by release. */
class ReleasableTask(private val permits: Semaphore) {
  fun release() = permits.release()
}
