// Stand-in for React Native's failed tasks (package failures).
package failures

import tasks.HostTask

object FailedTasks {
  @JvmStatic fun of(error: Exception) = HostTask().apply { complete(null, error) }
}
