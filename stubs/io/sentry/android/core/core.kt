// Stand-in for Sentry's Android integrations (io.sentry.android.core). Nothing is sent anywhere:
// failures go to the options' logger.
package io.sentry.android.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import io.sentry.ILogger
import io.sentry.SentryOptions
import io.sentry.SentryLevel
import io.sentry.Span
import io.sentry.util.AutoClosableReentrantLock
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sqrt

class SentryAndroidOptions : SentryOptions()

class ActivityLifecycleIntegration {
  companion object {
    /** Finishes the screen-load spans, the first then the second. */
    @JvmStatic fun finishSpans(first: Span?, second: Span?) = listOfNotNull(first, second).forEach(Span::finish)
  }
}

/** startAnrWatchdog starts a main-thread watchdog and sets [started]; [startLock] guards both. */
class AnrIntegration(val startLock: AutoClosableReentrantLock = AutoClosableReentrantLock()) {
  var started = false
  var watchdog: Thread? = null
    private set
  fun startAnrWatchdog(options: SentryAndroidOptions?) {
    val logger = options!!.logger
    val main = Handler(Looper.getMainLooper())
    watchdog = thread(isDaemon = true, name = "ANR-WatchDog") {
      try {
        while (true) {
          val answered = CountDownLatch(1).also { main.post(it::countDown) }
          // This stub only logs, while Sentry's ANR integration reports a blocked main thread as
          // an ANR event.
          if (!answered.await(5, TimeUnit.SECONDS)) logger.log(SentryLevel.WARNING, "ANR: main thread blocked 5 s.")
          answered.await()
          Thread.sleep(500)
        }
      } catch (e: InterruptedException) {
        logger.log(SentryLevel.DEBUG, "ANR watchdog stopped.")
      }
    }
    started = true
  }
}

/** Reads the app's package info, logging a failed read through the given logger. */
class PackageInfoLoader(private val context: Context) {
  var packageInfo: PackageInfo? = null
    private set
  fun load(logger: ILogger?) {
    try { packageInfo = context.packageManager.getPackageInfo(context.packageName, 0) }
    catch (e: PackageManager.NameNotFoundException) { logger?.log(SentryLevel.ERROR, "Error getting package info.", e) }
  }
}

/** Runs [onShake] when the accelerometer reads over 2.7 g, once started. */
class ShakeDetector(private val onShake: Runnable) : SensorEventListener {
  var logger: ILogger? = null
  fun start(context: Context?) {
    val manager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    val sensor = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    if (sensor == null) logger?.log(SentryLevel.WARNING, "No accelerometer: shake detection is off.")
    else manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
  }
  override fun onSensorChanged(event: SensorEvent) {
    if (sqrt(event.values.take(3).sumOf { it * it.toDouble() }) > 2.7 * SensorManager.GRAVITY_EARTH) onShake.run()
  }
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { logger?.log(SentryLevel.DEBUG, "Accuracy: $accuracy") }
}

/** formConfig is null until configured. */
class FeedbackShakeIntegration(
  val context: Context, val options: SentryAndroidOptions, var formConfig: Any?, onShake: Runnable,
  var enabled: Boolean = true,
) {
  val shakeDetector = ShakeDetector(onShake)
  private val dialogs = CopyOnWriteArraySet<FeedbackDialog>()
  fun isDialogShowing(activity: Activity?) = dialogs.any { it.ownerActivity === activity && it.isShowing }

  /** Records the dialog while it shows; forgets it otherwise. */
  fun trackDialog(dialog: FeedbackDialog) = if (dialog.isShowing) dialogs.add(dialog) else dialogs.remove(dialog)
}

/** The feedback form; showing it needs the activity's window attached. */
class FeedbackDialog(activity: Activity) : Dialog(activity) {
  init {
    setOwnerActivity(activity)
    setTitle("Report a Bug")
    setContentView(EditText(activity).apply { hint = "What happened?" })
  }
  override fun show() {
    if (ownerActivity!!.window.decorView.windowToken == null) throw WindowManager.BadTokenException("No window")
    super.show()
  }
}
