/*
 * Exercises DispatchTask's Sentry-side cases under Robolectric. Each test builds a target, a case
 * number and an argument, runs the task on the test thread, and checks the target's state, the
 * logger's recorded entries, or what the native scope and replay objects hold. JUnit makes a new
 * instance per test, so options, and with it the log, start empty every time. Cases cover
 * image-picker answers, hub flush, the shutdown hook, ANR watchdog start, package info, shake
 * feedback, ANR profile close, frame metrics, native scope sync and replay tasks.
 */
package app.dispatch

import android.app.Activity
import android.content.ContextWrapper
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Choreographer
import android.view.WindowManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.imagepicker.ImagePickerRequest
import io.sentry.Breadcrumb
import io.sentry.Hub
import io.sentry.LogcatLogger
import io.sentry.LogcatLogger.Entry
import io.sentry.Scope
import io.sentry.SentryLevel
import io.sentry.ShutdownHookIntegration
import io.sentry.Span
import io.sentry.SpanContext
import io.sentry.Transport
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.FeedbackDialog
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.PackageInfoLoader
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfileManager
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.android.replay.util.NamedRunnable
import io.sentry.android.replay.util.ReplayExecutorService
import io.sentry.ndk.NativeScope
import io.sentry.protocol.User
import io.sentry.util.AutoClosableReentrantLock
import io.sentry.util.SentryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowDialog
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DispatchTaskSentryTest {
  private val options = SentryAndroidOptions()
  /**
   * The logger is cast to LogcatLogger so tests can read the entries it recorded; a wrong cast
   * would fail every test at construction.
   */
  private val log = (options.logger as LogcatLogger).entries
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Calls run directly rather than posting it, so assertions right after see every effect made on
   * this thread.
   */
  private fun run(target: Any?, type: Int, argument: Any?) = DispatchTask(target, type, argument).run()

  /**
   * Created, started, resumed and made visible, so it has a window that a dialog can attach to.
   */
  private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * A sink that discards writes; its close throws closeFailure when one is given and otherwise
   * runs onClose, so a test can observe both a clean and a failing close.
   */
  private fun stream(closeFailure: IOException?, onClose: () -> Unit = {}) = object : OutputStream() {
    override fun write(b: Int) = Unit
    override fun close() = closeFailure?.let { throw it } ?: onClose()
  }

  @Test fun imagePickerAnswersWithTheResponseOrTheOthersErrorThenDropsTheCallback() {
    val answers = mutableListOf<Any?>()
    val callback = Callback { args -> answers.add(args.single()) }
    val request = ImagePickerRequest(callback, 1, false)
    // With the request built as (callback, 1, false), two assets come back as a single asset
    // carrying only its uri: the second asset and the base64 field are left out of the answer.
    run(request, 4, mutableListOf(mapOf("uri" to "a.jpg", "base64" to "AAA"), mapOf("uri" to "b.jpg")))
    assertEquals(listOf(mapOf("uri" to "a.jpg")), ((answers.single() as WritableMap)["assets"] as WritableArray).values)
    // The callback is cleared after answering, so the same request can't answer twice.
    assertNull(request.callback)

    val failing = ImagePickerRequest(callback, 0, true)
    // A null result answers with the others error code and message, and clears the callback on
    // this path too.
    run(failing, 4, null)
    assertEquals(mapOf("errorCode" to "others", "errorMessage" to "No assets in the picker's result"), answers[1])
    assertNull(failing.callback)
  }

  @Test fun flushWaitsTheHubTimeoutThenHookIsInstalledAndSpansFinish() {
    options.shutdownTimeoutMillis = 300
    val executor = Executors.newSingleThreadExecutor()
    var sent = false
    val stuck = CountDownLatch(1)
    // The first job finishes within about 50 ms; the second blocks until released, so the flush
    // can't complete and must give up at the 300 ms shutdown timeout.
    executor.execute { Thread.sleep(50); sent = true }
    executor.execute { stuck.await() }
    val start = System.nanoTime()
    // Case 8 waits on the transport: sent is true afterwards, and the wait lasts at least 300 ms
    // because the second job never finishes; the 2000 ms bound only catches a hang.
    run(Hub(options), 8, Transport(executor))
    val waited = (System.nanoTime() - start) / 1_000_000
    // Released only after timing, so the executor's thread can end.
    stuck.countDown()
    executor.shutdown()
    assertTrue(sent)
    assertTrue("waited $waited ms", waited in 300 until 2000)

    val hook = Thread { }
    // Case 9 registers the given thread as a shutdown hook; removeShutdownHook returning true
    // proves the registration and also keeps the hook from running at JVM exit.
    run(ShutdownHookIntegration(Runtime.getRuntime(), hook), 9, options)
    assertTrue(Runtime.getRuntime().removeShutdownHook(hook))
    assertEquals(Entry(SentryLevel.DEBUG, "ShutdownHookIntegration installed.", null), log.single())
    // Installing also records the integration's name in SentryUtils.integrations.
    assertTrue("ShutdownHook" in SentryUtils.integrations)

    val ttid = Span("ui.load.initial_display")
    val ttfd = Span("ui.load.full_display")
    // This constructor takes the two spans in place of a case number and argument; running it
    // finishes both the initial-display and the full-display span.
    DispatchTask(ActivityLifecycleIntegration(), ttid, ttfd).run()
    assertNotNull(ttid.finishDate)
    assertNotNull(ttfd.finishDate)
  }

  @Test fun anrWatchingStartsOnceUnderTheLockWhichIsAlwaysReleased() {
    val anr = AnrIntegration()
    run(anr, 11, options)
    // Case 11 with options starts the watchdog thread and marks the integration started.
    assertTrue(anr.started)
    val watchdog = anr.watchdog!!
    run(anr, 11, null) // already started: startAnrWatchdog, which would fail on null options, is not called
    assertSame(watchdog, anr.watchdog)
    // The start lock is free again after both calls, whichever branch ran.
    assertFalse(anr.startLock.isLocked)
    // Stops the watchdog thread so it doesn't outlive the test.
    watchdog.interrupt()

    val closeFailure = IllegalStateException("unlock failed")
    // A lock whose close unlocks and then throws, to check which error wins when both the guarded
    // body and the close fail.
    val failingLock = object : AutoClosableReentrantLock() {
      override fun close() = super.close().also { throw closeFailure }
    }
    val broken = AnrIntegration(failingLock)
    // Not yet started, so case 11 reaches the start with null options and throws
    // NullPointerException; that stays the primary error, with closeFailure attached as
    // suppressed, the way Kotlin's use and Java's try-with-resources do.
    val thrown = assertThrows(NullPointerException::class.java) { run(broken, 11, null) }
    assertSame(closeFailure, thrown.suppressed.single())
    // super.close ran before the throw, so the lock is released anyway.
    assertFalse(failingLock.isLocked)
  }

  @Test fun packageInfoAndShakeDetectorGetTheLogger() {
    val info = PackageInfoLoader(app)
    // Case 12 loads the package info for the context's own package, using the given logger for
    // failures.
    run(info, 12, options.logger)
    assertEquals(app.packageName, info.packageInfo!!.packageName)
    // A context reporting a package the package manager doesn't know makes the lookup fail; the
    // failure is logged, not thrown.
    val unknown = object : ContextWrapper(app) { override fun getPackageName() = "no.such.app" }
    run(PackageInfoLoader(unknown), 12, options.logger)
    assertEquals("Error getting package info.", log.single().message)

    val sensors = app.getSystemService(SensorManager::class.java)
    // Adds an accelerometer to the shadow sensor manager so the shake detector has a sensor to
    // listen to.
    shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
    val feedback = FeedbackShakeIntegration(app, options, "form", Runnable { })
    // Case 13 hands the options' logger to the shake detector and registers it as a sensor
    // listener.
    run(feedback, 13, options)
    assertSame(options.logger, feedback.shakeDetector.logger)
    assertTrue(shadowOf(sensors).hasListener(feedback.shakeDetector))
  }

  @Test fun feedbackDialogShowsOnlyWhenEnabledNotShownAndTheActivityLives() {
    val activity = activity()
    val feedback = FeedbackShakeIntegration(app, options, "form", Runnable { }, enabled = false)
    // Disabled, so case 14 shows no dialog at all.
    run(feedback, 14, activity)
    assertNull(ShadowDialog.getLatestDialog())

    feedback.enabled = true
    run(feedback, 14, activity)
    val shown = ShadowDialog.getLatestDialog() as FeedbackDialog
    assertTrue(shown.isShowing)
    // Once tracked as the current dialog, a further shake shows no second one, and a finishing
    // activity gets none either: only one dialog was ever shown.
    feedback.trackDialog(shown)
    run(feedback, 14, activity)
    run(feedback, 14, activity().apply { finish() })
    assertEquals(1, ShadowDialog.getShownDialogs().size)

    // Created but never resumed, so it has no window token and showing fails with
    // BadTokenException, which is logged rather than thrown.
    run(feedback, 14, Robolectric.buildActivity(Activity::class.java).create().get()) // no window yet
    // A null formConfig makes building the dialog throw NullPointerException, again logged, so
    // both failures share the same message.
    feedback.formConfig = null
    run(feedback, 14, activity())
    assertEquals(1, ShadowDialog.getShownDialogs().size)
    assertEquals(List(2) { "Failed to show feedback dialog on shake." }, log.map { it.message })
    assertTrue(log[0].error is WindowManager.BadTokenException && log[1].error is NullPointerException)

    val other = activity()
    val dialog = FeedbackDialog(other)
    // Case 15 shows the given dialog, built for other, only when the passed activity isn't
    // finishing.
    run(dialog, 15, activity().apply { finish() })
    assertFalse(dialog.isShowing)
    run(dialog, 15, other)
    assertTrue(dialog.isShowing)
  }

  @Test fun profileCloseAndFrameMetricsLogFailuresAndGoOn() {
    var closed = false
    val profiling = AnrProfilingIntegration(options.logger)
    // Case 16 closes the profile manager, which closes its stream.
    run(profiling, 16, AnrProfileManager(stream(null) { closed = true }))
    assertTrue(closed)
    run(profiling, 16, AnrProfileManager(stream(IOException("disk full"))))
    // A close that throws is logged as a warning with no error attached, and the dispatch returns
    // normally.
    assertEquals(Entry(SentryLevel.WARNING, "Failed to close AnrProfileManager", null), log.single())

    val collector = SentryFrameMetricsCollector()
    // Case 17 fetches the main Choreographer and looks up its last-frame-time field by reflection.
    run(collector, 17, options.logger)
    assertSame(Choreographer.getInstance(), collector.choreographer)
    assertEquals("mLastFrameTimeNanos", collector.lastFrameTimeField!!.name)
    val offLooper = SentryFrameMetricsCollector()
    // A plain thread has no Looper, so Choreographer.getInstance throws there; the error is
    // logged, the choreographer stays null, and the field lookup still succeeds.
    thread { run(offLooper, 17, options.logger) }.join()
    assertNull(offLooper.choreographer)
    assertEquals("mLastFrameTimeNanos", offLooper.lastFrameTimeField!!.name)
    assertTrue(log.last().message.startsWith("Error retrieving Choreographer instance."))
  }

  @Test fun nativeScopeGetsUserTraceBreadcrumbsAndTags() {
    // Case 18 copies the user's id, email, username and IP address into the native scope; a null
    // user clears it.
    run(null, 18, User(id = "42", email = "ann@example.com", username = "ann", ipAddress = "10.0.0.1"))
    assertEquals(NativeScope.User("42", "ann@example.com", "ann", "10.0.0.1"), NativeScope.user)
    run(null, 18, null)
    assertNull(NativeScope.user)

    val trace = SpanContext()
    // Case 19 passes the span context's trace id and span id to the native scope as strings.
    run(null, 19, trace)
    assertEquals(trace.traceId.toString() to trace.spanId.toString(), NativeScope.trace)

    NativeScope.breadcrumbs.clear()
    val observer = NdkScopeObserver(options)
    // Case 20 sends breadcrumbs: the level in lower case, the timestamp as ISO-8601 UTC with
    // milliseconds (Date(1500) gives 00:00:01.500Z), and the data map as JSON.
    run(observer, 20, Breadcrumb(Date(0)).apply {
      level = SentryLevel.WARNING; message = "tap"; category = "ui.click"; type = "user"; getData()["id"] = 7
    })
    // Empty data is sent as null rather than an empty JSON object.
    run(observer, 20, Breadcrumb(Date(1500)).apply { message = "no data" })
    // Data that can't be serialized is sent as null and logged with an IllegalArgumentException;
    // the breadcrumb itself is still added.
    run(observer, 20, Breadcrumb(Date(0)).apply { message = "bad data"; getData()["view"] = Any() })
    assertEquals(
      listOf(
        NativeScope.Breadcrumb("warning", "tap", "ui.click", "user", "1970-01-01T00:00:00.000Z", """{"id":7}"""),
        NativeScope.Breadcrumb(null, "no data", null, null, "1970-01-01T00:00:01.500Z", null),
        NativeScope.Breadcrumb(null, "bad data", null, null, "1970-01-01T00:00:00.000Z", null),
      ),
      NativeScope.breadcrumbs,
    )
    assertEquals("Breadcrumb data is not serializable.", log.single().message)
    assertTrue(log.single().error is IllegalArgumentException)

    NativeScope.tags.putAll(mapOf("env" to "prod", "os" to "android"))
    // Case 21 removes the tag with that key and leaves the others.
    run(null, 21, "env")
    assertEquals(mapOf("os" to "android"), NativeScope.tags)
  }

  @Test fun replayTasksReleaseWaitersKeepVideosAndLogFailedTasks() {
    val replay = ReplayIntegration(Closeable { throw IOException("recorder gone") }).apply { updateRunning(true) }
    val latch = CountDownLatch(1)
    // Case 22 with a running replay: the recorder's close throws and the IOException escapes, yet
    // running is set false and the latch counted down, so waiters are released.
    assertThrows(IOException::class.java) { run(replay, 22, latch) }
    assertFalse(replay.running)
    assertEquals(0, latch.count)

    val capture = SessionCaptureStrategy()
    val segmentStart = Date(1234)
    // Case 23 stores the given date as the segment timestamp, keeping the same instance.
    run(capture, 23, segmentStart)
    assertSame(segmentStart, capture.segmentTimestamp)

    val dir = Files.createTempDirectory("replay").toFile()
    listOf("0.mp4", "0.jpg", "frames/1.mp4").forEach { File(dir, it).apply { parentFile!!.mkdirs() }.writeText(it) }
    val buffer = BufferCaptureStrategy()
    // Case 24 clears the folder except top-level mp4 files, so 0.jpg and the frames folder with
    // its video go, and resets the current segment to -1.
    run(dir, 24, buffer)
    assertEquals(listOf("0.mp4"), dir.list()!!.toList())
    assertEquals(-1, buffer.currentSegment)
    val noFolder = BufferCaptureStrategy()
    // A null folder skips the deletion but still resets the segment.
    run(null, 24, noFolder)
    assertEquals(-1, noFolder.currentSegment)
    dir.deleteRecursively()

    // Case 25 runs the task, catching and logging its failure under the name
    // ReplayIntegration.finalize_previous_replay.
    run(Runnable { throw IllegalStateException("finalize") }, 25, Scope(options))
    val executor = ReplayExecutorService(options)
    run(NamedRunnable("capture_replay", Runnable { throw IllegalStateException("capture") }), 26, executor)
    // Case 26 logs a failure under the NamedRunnable's name, or an empty name for a plain
    // runnable, as the third message shows.
    run(Runnable { throw IllegalStateException("plain") }, 26, executor)
    assertEquals(
      listOf(
        "Failed to execute task ReplayIntegration.finalize_previous_replay",
        "Failed to execute task capture_replay",
        "Failed to execute task ",
      ),
      log.map { it.message },
    )
    assertEquals(listOf("finalize", "capture", "plain"), log.map { it.error!!.message })
  }
}
