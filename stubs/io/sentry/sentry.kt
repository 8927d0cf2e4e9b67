// Stand-in for the Sentry SDK's core (io.sentry), obfuscated names. It sends nothing anywhere: logs go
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
enum class r2_2(val priority: Int) { DEBUG(Log.DEBUG), WARNING(Log.WARN), ERROR(Log.ERROR) }

interface ILogger {
  fun k(level: r2_2, message: String)
  fun e(level: r2_2, message: String, error: Throwable?)
  fun d(level: r2_2, error: Throwable?, message: String)
}

/** Writes to android.util.Log and keeps every entry in [entries]. */
class LogcatLogger(private val tag: String = "Sentry") : ILogger {
  data class Entry(val level: r2_2, val message: String, val error: Throwable?)
  val entries: MutableList<Entry> = Collections.synchronizedList(ArrayList())

  override fun k(level: r2_2, message: String) = e(level, message, null)
  override fun d(level: r2_2, error: Throwable?, message: String) = e(level, message, error)
  override fun e(level: r2_2, message: String, error: Throwable?) {
    entries.add(Entry(level, message, error))
    Log.println(level.priority, tag, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
  }
}

/** Turns maps into JSON text; a value JSON can't hold (or a non-finite number) throws. */
class JsonSerializer {
  fun d(map: Map<String, Any?>): String = json(map).toString()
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
  @JvmField var logger: ILogger = LogcatLogger()
  var shutdownTimeoutMillis = 2000L
  private val serializer = JsonSerializer()
  fun getLogger() = logger
  fun getSerializer() = serializer
}

/** The hub: k() gives its options. */
class L1_2(private val options: SentryOptions) { fun k() = options }

/** The transport: sends items one by one on a single-thread [executor] (here: to nowhere). */
class m0_2(private val executor: ExecutorService) {
  /** Flush: waits up to [timeoutMillis] for the items queued so far; true when all are done. */
  fun a(timeoutMillis: Long): Boolean = try {
    executor.submit(Callable { true }).get(timeoutMillis, TimeUnit.MILLISECONDS)
  } catch (e: TimeoutException) { false }
}

/** Installing it adds [i] to [h] as a shutdown hook. */
class ShutdownHookIntegration(val h: Runtime, val i: Thread)

/** A span: a timed operation, finished once. */
class q0_2(val operation: String) {
  @Volatile var finishDate: Date? = null
    private set
  fun finish() { if (finishDate == null) finishDate = Date() }
}

/** The scope: logs through its options' logger. */
class S2_2(private val options: SentryOptions) { fun getLogger() = options.logger }

/** A random trace or span id of [length] hex digits; a() gives it as text. */
class HexId(length: Int) {
  private val hex = UUID.randomUUID().toString().replace("-", "").take(length)
  fun a() = hex
}

/** Trace context: h the trace id, i the span id. */
class f3_2(val h: HexId = HexId(32), val i: HexId = HexId(16))

/** A breadcrumb: p level, k message, n category, l type; c() its time, b() its data. */
class e(private val timestamp: Date = Date()) {
  var p: r2_2? = null
  var k: String? = null
  var n: String? = null
  var l: String? = null
  private val data = LinkedHashMap<String, Any?>()
  fun c() = timestamp
  fun b(): MutableMap<String, Any?> = data
}
