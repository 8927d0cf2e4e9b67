// Stand-in for Sentry's native scope (io.sentry.ndk): no native library, the scope is kept in memory.
package io.sentry.ndk

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

object NativeScope {
  data class User(val id: String?, val email: String?, val username: String?, val ipAddress: String?)
  data class Breadcrumb(
    val level: String?, val message: String?, val category: String?,
    val type: String?, val timestamp: String?, val data: String?
  )

  @JvmStatic var user: User? = null
    private set
  /** The trace id and span id last set. */
  @JvmStatic var trace: Pair<String?, String?>? = null
    private set
  @JvmStatic val breadcrumbs = CopyOnWriteArrayList<Breadcrumb>()
  @JvmStatic val tags: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())
  @JvmStatic fun nativeSetUser(id: String?, email: String?, username: String?, ipAddress: String?) {
    user = User(id, email, username, ipAddress)
  }
  @JvmStatic fun nativeRemoveUser() { user = null }
  @JvmStatic fun nativeSetTrace(traceId: String?, spanId: String?) { trace = traceId to spanId }
  /**
   * Unlike sentry-native, which keeps only its configured maximum of breadcrumbs, this list grows
   * with every call and is never trimmed.
   */
  @JvmStatic fun nativeAddBreadcrumb(
    level: String?, message: String?, category: String?, type: String?, timestamp: String?, data: String?
  ) { breadcrumbs.add(Breadcrumb(level, message, category, type, timestamp, data)) }
  @JvmStatic fun nativeRemoveTag(key: String?) { tags.remove(key) }
}
