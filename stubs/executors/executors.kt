// Stand-in for Play services' listener executor type (package executors).
package executors

import java.util.concurrent.Executor

fun interface ListenerExecutor : Executor
