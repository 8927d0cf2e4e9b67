// Stand-in for React Native's surfaces (package surfaces): a surface, its view and the tasks that
// stop it.
package surfaces

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactInstance
import java.lang.ref.WeakReference
import tasks.HostTask
import tasks.TaskContinuation

class SurfaceHandler(val surfaceId: Int) {
  var running = false
}

/** The view a surface shows its React app in. */
class SurfaceRootView(context: Context) : FrameLayout(context)

class AttachedSurface(private val host: ReactHostImpl?, val handler: SurfaceHandler, view: SurfaceRootView) {
  val viewRef = WeakReference(view)

  fun host() = host
}

class StopSurfaceTask(private val host: ReactHostImpl, private val action: String, private val surface: AttachedSurface, kind: Int) {
  fun stop(instance: ReactInstance) {
    host.stateTracker.enterState(action, "Execute")
    instance.stopSurface(surface)
  }
}

/** Once the instance task is done, stops the surface in that instance. */
class ScheduledTask(private val host: ReactHostImpl, private val action: String, private val stopTask: StopSurfaceTask, kind: Int) :
  TaskContinuation {
  override fun then(task: HostTask): Any? {
    task.error?.let { throw it }
    host.stateTracker.enterState(action, "Instance ready")
    stopTask.stop(task.result as ReactInstance)
    return null
  }
}

/** Logs a task that failed. */
class TaskCallback(kind: Int) : TaskContinuation {
  override fun then(task: HostTask): Any? {
    task.error?.let { Log.e("ReactHost", "Task failed", it) }
    return null
  }
}
