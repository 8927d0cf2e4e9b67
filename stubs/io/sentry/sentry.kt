// Stand-in for the Sentry SDK's core (io.sentry). It sends nothing anywhere: logs go
// to android.util.Log and are kept in memory for anyone to read.
package io.sentry

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Levels, with the android.util.Log priority of each. */
enum class SentryLevel(val priority: Int) { DEBUG(Log.DEBUG), WARNING(Log.WARN), ERROR(Log.ERROR) }

interface ILogger {
  fun log(level: SentryLevel, message: String)
  fun log(level: SentryLevel, message: String, error: Throwable?)
  fun log(level: SentryLevel, error: Throwable?, message: String)
}

/** Writes to android.util.Log and keeps every entry in [entries]. */
class LogcatLogger(private val tag: String = "Sentry") : ILogger {
  data class Entry(val level: SentryLevel, val message: String, val error: Throwable?)
  val entries: MutableList<Entry> = Collections.synchronizedList(ArrayList())

  override fun log(level: SentryLevel, message: String) = log(level, message, null)
  override fun log(level: SentryLevel, error: Throwable?, message: String) = log(level, message, error)
  override fun log(level: SentryLevel, message: String, error: Throwable?) {
    entries.add(Entry(level, message, error))
    Log.println(level.priority, tag, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
  }
}

/** Turns maps into JSON text; a value JSON can't hold (or a non-finite number) throws. */
class JsonSerializer {
  fun serialize(map: Map<String, Any?>): String = json(map).toString()
  private fun json(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is String, is Boolean -> value
    is Number -> value.also { require(value.toDouble().isFinite()) { "Not a finite number: $value" } }
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v)) } }
    is Collection<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
    else -> throw IllegalArgumentException("Cannot serialize " + value.javaClass.name)
  }
}

open class SentryOptions {
  /**
   * This stub defaults to a logcat logger, while Sentry's options default to a no-op logger until
   * debug is turned on.
   */
  @JvmField var logger: ILogger = LogcatLogger()
  var shutdownTimeoutMillis = 2000L
  private val serializer = JsonSerializer()
  fun getLogger() = logger
  fun getSerializer() = serializer
}

class Hub(private val options: SentryOptions) { fun getOptions() = options }

/** The transport: sends items one by one on a single-thread [executor] (here: to nowhere). */
class Transport(private val executor: ExecutorService) {
  /** Flush: waits up to [timeoutMillis] for the items queued so far; true when all are done. */
  fun flush(timeoutMillis: Long): Boolean = try {
    executor.submit(Callable { true }).get(timeoutMillis, TimeUnit.MILLISECONDS)
  } catch (e: TimeoutException) { false }
}

/** Installing it adds [thread] to [runtime] as a shutdown hook. */
class ShutdownHookIntegration(val runtime: Runtime, val thread: Thread)

/** A span: a timed operation, finished once. */
class Span(val operation: String) {
  @Volatile var finishDate: Date? = null
    private set
  fun finish() { if (finishDate == null) finishDate = Date() }
}

/** The scope: logs through its options' logger. */
class Scope(private val options: SentryOptions) { fun getLogger() = options.logger }

/** A random trace or span id of [length] hex digits. */
class HexId(length: Int) {
  private val hex = UUID.randomUUID().toString().replace("-", "").take(length)
  override fun toString() = hex
}

class SpanContext(val traceId: HexId = HexId(32), val spanId: HexId = HexId(16))

class Breadcrumb(private val timestamp: Date = Date()) {
  var level: SentryLevel? = null
  var message: String? = null
  var category: String? = null
  var type: String? = null
  private val data = LinkedHashMap<String, Any?>()
  fun getTimestamp() = timestamp
  fun getData(): MutableMap<String, Any?> = data
}
