// Stand-in for a background thread factory whose threads run each task at background priority.
package threads

import app.dispatch.DispatchTask
import java.util.concurrent.ThreadFactory

class ThreadPriorityTask(private val name: String) : ThreadFactory {
  override fun newThread(runnable: Runnable) = Thread(DispatchTask(target = this, taskType = 7, argument = runnable), name)
}
