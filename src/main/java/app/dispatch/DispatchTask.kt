package app.dispatch

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Process
import android.text.TextWatcher
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.fragment.app.TransitionEffect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.queue.MessageQueueThreadImpl
import com.facebook.react.common.futures.SimpleSettableFuture
import com.imagepicker.ImagePickerRequest
import com.swmansion.reanimated.pseudoSelectors.PseudoSelectorManager
import com.swmansion.reanimated.pseudoSelectors.PseudoSelectorState
import emitter.EventEmitterHelper
import events.KeyboardTransitionEvent
import files.fileExtension
import io.sentry.ILogger
import io.sentry.L1_2
import io.sentry.S2_2
import io.sentry.ShutdownHookIntegration
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.AnrIntegration
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.G0_2
import io.sentry.android.core.H_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.anr.d_2
import io.sentry.android.core.internal.util.r_2
import io.sentry.android.ndk.c_2
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.capture.g_2
import io.sentry.android.replay.util.h_2
import io.sentry.f3_2
import io.sentry.config.Helpers
import io.sentry.ndk.NativeScope
import io.sentry.protocol.I_2
import io.sentry.q0_2
import io.sentry.r2_2
import keyboard.ConnectionInputStream
import strings.StringHelper
import tasks.ReleasableTask
import threads.ThreadPriorityTask
import transitions.FragmentTransitionHelper
import typeface.TypefaceCallback
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import kotlin.jvm.functions.Function1
import me.brivarex.app.StoreBillingModule

/**
 * Runs one of several unrelated jobs, chosen by taskType. target and argument are cast for that
 * case only, so a wrong pairing fails with ClassCastException or NullPointerException only when
 * run. Any taskType outside 0..28 goes to the else branch.
 */
class DispatchTask(val target: Any?, val taskType: Int, val argument: Any?) : Runnable {
    /**
     * Always builds taskType 10. The integration parameter is not stored.
     */
    constructor(integration: ActivityLifecycleIntegration, target: q0_2, generalBillingConnection: q0_2) : this(target, 10, generalBillingConnection)

    override fun run() {
        when (taskType) {
            0 -> MessageQueueThreadImpl.callAndSettle(target as SimpleSettableFuture<*>?, argument as Callable<*>?)
            1 -> (target as TypefaceCallback).applyTypeface(argument as Typeface?)
            2 -> (target as Function1<Drawable?, *>).invoke(argument as Drawable?)
            3 -> {
                val transitionEffect = target as TransitionEffect?
                val container = argument as ViewGroup?
                for (transitionInfo in transitionEffect!!.transitionInfos) {
                    val operation = transitionInfo.operation
                    val v = operation.fragment.mView
                    if (v != null) {
                        FragmentTransitionHelper.applyToView(operation.finalState, v, container)
                    }
                }
            }
            4 -> {
                val imagePickerRequest = target as ImagePickerRequest
                val array = argument as MutableList<Map<String, Any?>>?
                try {
                    imagePickerRequest.callback.invoke(
                        Helpers.createPickerResponse(array, imagePickerRequest.selectionLimit, imagePickerRequest.includeBase64))
                } catch (e: RuntimeException) {
                    // A RuntimeException from building the result is reported with the code
                    // "others" instead of propagating.
                    imagePickerRequest.callback.invoke(Helpers.createPickerError("others", e.message))
                } finally {
                    // Clearing the callback after either outcome means it is not reached through
                    // this request again.
                    imagePickerRequest.callback = null
                }
            }
            5 -> PseudoSelectorManager.applyState(target as View?, argument as PseudoSelectorState?)
            6 -> {
                val releasableTask = target as ReleasableTask?
                val runnable = argument as Runnable?
                try {
                    runnable!!.run()
                } finally {
                    // release runs whether or not the runnable throws.
                    releasableTask!!.release()
                }
            }
            7 -> {
                val priorityTask = target as ThreadPriorityTask?
                val runnable1 = argument as Runnable?
                try {
                    // Any failure to set the background priority is ignored and the runnable
                    // still runs.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (ignored: Throwable) {
                    // Lowering the priority is best effort; the task still runs.
                }
                runnable1!!.run()
            }
            8 -> {
                val hub = target as L1_2?
                (argument as io.sentry.m0_2?)!!.a(hub!!.k().shutdownTimeoutMillis)
            }
            9 -> {
                val shutdownHookIntegration = target as ShutdownHookIntegration?
                val options = argument as SentryAndroidOptions?
                shutdownHookIntegration!!.h.addShutdownHook(shutdownHookIntegration.i)
                options!!.logger.k(r2_2.DEBUG, "ShutdownHookIntegration installed.")
                io.sentry.util.b_2.a("ShutdownHook")
            }
            10 -> ActivityLifecycleIntegration.h(target as q0_2?, argument as q0_2?)
            11 -> {
                val anrIntegration = target as AnrIntegration?
                val options = argument as SentryAndroidOptions?
                val autoClosableReentrantLock = anrIntegration!!.j
                // The lock is closed on both paths. If close fails after g throws, that failure is
                // added as suppressed so the original throwable is the one rethrown.
                autoClosableReentrantLock.g()
                try {
                    // The i flag is read while the lock is held, so two runs are checked one after
                    // the other.
                    if (!anrIntegration.i) {
                        anrIntegration.g(options)
                    }
                } catch (e: Throwable) {
                    try {
                        autoClosableReentrantLock.close()
                    } catch (exc: Throwable) {
                        e.addSuppressed(exc)
                    }
                    throw e
                }
                autoClosableReentrantLock.close()
            }
            12 -> (target as H_2?)!!.h(argument as ILogger?)
            13 -> {
                val feedback = target as FeedbackShakeIntegration?
                val options = argument as SentryAndroidOptions?
                val shakeDetector = feedback!!.i
                val context = feedback.h
                val logger = options!!.logger
                // The logger is assigned and b is called under the detector's monitor, so other
                // code synchronized on it sees both together.
                synchronized(shakeDetector) {
                    shakeDetector.f = logger
                    shakeDetector.b(context)
                }
            }
            14 -> {
                val feedback = target as FeedbackShakeIntegration?
                val activity = argument as Activity?
                if (feedback!!.k && !feedback.g(activity) && !activity!!.isFinishing && !activity.isDestroyed) {
                    // th collects a failure from either building or showing the dialog. A
                    // successful show returns early, so the error is logged only on failure.
                    var th: Throwable? = null
                    var dialog: G0_2? = null
                    try {
                        // A null n throws here and is caught like any other build failure, before
                        // any dialog exists.
                        feedback.n!!
                        dialog = G0_2(activity)
                    } catch (th2: Throwable) {
                        th = th2
                    }
                    if (th == null) {
                        try {
                            dialog!!.show()
                            return
                        } catch (th2: Throwable) {
                            th = th2
                        }
                    }
                    // h is only called when construction succeeded and show then threw.
                    if (dialog != null) {
                        feedback.h(dialog)
                    }
                    feedback.j.logger.e(r2_2.ERROR, "Failed to show feedback dialog on shake.", th)
                }
            }
            15 -> {
                val dialog = target as G0_2?
                val activity = argument as Activity?
                if (!activity!!.isFinishing && !activity.isDestroyed) {
                    dialog!!.show()
                }
            }
            16 -> {
                val profilingIntegration = target as AnrProfilingIntegration?
                val recordingAppExitInfo = argument as d_2?
                if (recordingAppExitInfo != null) {
                    try {
                        recordingAppExitInfo.close()
                    } catch (e: IOException) {
                        profilingIntegration!!.p.k(r2_2.WARNING, "Failed to close AnrProfileManager")
                    }
                }
            }
            17 -> {
                val collector = target as r_2?
                val logger = argument as ILogger?
                try {
                    collector!!.r = Choreographer.getInstance()
                } catch (throwable: Throwable) {
                    logger!!.e(
                        r2_2.ERROR,
                        "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.",
                        throwable
                    )
                }
                // This block is separate from the one above, so a failed Choreographer lookup
                // still lets the field lookup run. Only NoSuchFieldException is caught here.
                try {
                    val declaredField = Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos")
                    collector!!.s = declaredField
                    declaredField.isAccessible = true
                } catch (e2: NoSuchFieldException) {
                    logger!!.e(
                        r2_2.ERROR,
                        "Unable to get the frame timestamp from the choreographer: ",
                        e2
                    )
                }
            }
            18 -> {
                val user = argument as I_2?
                if (user == null) {
                    NativeScope.nativeRemoveUser()
                } else {
                    val id = user.i
                    val email = user.h
                    val username = user.k
                    val ipAddress = user.j
                    NativeScope.nativeSetUser(id, email, username, ipAddress)
                }
            }
            19 -> {
                val trace = (argument as f3_2?)!!
                val traceId = trace.h.a()
                val spanId = trace.i.a()
                NativeScope.nativeSetTrace(traceId, spanId)
            }
            20 -> {
                val observer = target as c_2?
                val breadcrumb = argument as io.sentry.e
                val sentryOptions = observer!!.a
                val level = breadcrumb.p
                val name: String? = if (level != null) {
                    // For example, level ERROR becomes "error". No level passes null.
                    level.name.lowercase()
                } else {
                    null
                }
                val timestamp = StringHelper.formatTimestamp(breadcrumb.c())
                var data: String? = null
                try {
                    val map = breadcrumb.b()
                    // An empty map leaves data null without calling the serializer. If serializing
                    // fails, the breadcrumb is still added, just without data.
                    if (!map.isEmpty()) {
                        data = sentryOptions.getSerializer().d(map)
                    }
                } catch (e4: Throwable) {
                    sentryOptions.getLogger().d(r2_2.ERROR, e4, "Breadcrumb data is not serializable.")
                }
                val message = breadcrumb.k
                val category = breadcrumb.n
                val type = breadcrumb.l
                NativeScope.nativeAddBreadcrumb(name, message, category, type, timestamp, data)
            }
            21 -> NativeScope.nativeRemoveTag(argument as String?)
            22 -> {
                val replayIntegration = target as ReplayIntegration?
                val countDownLatch = argument as CountDownLatch?
                try {
                    replayIntegration!!.w0()
                } finally {
                    // Both calls run even if w0 throws, so a thread waiting on the latch is always
                    // released.
                    replayIntegration!!.B0(false)
                    countDownLatch!!.countDown()
                }
            }
            23 -> {
                val captureStrategy = target as io.sentry.android.replay.capture.d_2?
                val date = argument as Date?
                captureStrategy!!.o(date)
            }
            24 -> {
                val file = target as File?
                val captureStrategy = argument as g_2?
                if (file != null) {
                    // listFiles returns null when file is not a readable directory, and then
                    // nothing inside is removed. A directory that still holds mp4 files is not
                    // empty, so the delete below leaves it in place.
                    file.listFiles()
                        ?.forEach { f ->
                            // mp4 segments are kept; directories and every other file are removed
                            if (f.isDirectory || f.fileExtension() != "mp4") {
                                io.sentry.util.b_2.g(f)
                            }
                        }
                    file.delete()
                }
                // Runs even when file is null.
                captureStrategy!!.m(-1)
            }
            25 -> {
                val finalizeTask = target as Runnable?
                val scope = argument as S2_2?
                try {
                    finalizeTask!!.run()
                } catch (th: Throwable) {
                    scope!!.getLogger().e(r2_2.ERROR, "Failed to execute task ReplayIntegration.finalize_previous_replay", th)
                }
            }
            26 -> {
                val replay = target as Runnable
                val executorService = argument as io.sentry.android.replay.util.g_2
                try {
                    replay.run()
                } catch (th: Throwable) {
                    val logger2 = executorService.i.getLogger()
                    val sb = StringBuilder("Failed to execute task ")
                    // Only h_2 tasks add a name. Otherwise the message ends at "Failed to execute
                    // task ".
                    sb.append((if (replay is h_2) replay.h else ""))
                    logger2.e(r2_2.ERROR, sb.toString(), th)
                }
            }
            27 -> (target as EditText?)!!.removeTextChangedListener(argument as TextWatcher?)
            28 -> {
                val instance = target as ConnectionInputStream?
                val animation = argument as WindowInsetsAnimationCompat?
                val height = instance!!.currentHeight(null)
                val view = instance.view
                val context = instance.context
                // Visibility and lastHeight are updated before the branch, so skipped animations
                // update them too.
                instance.keyboardVisible = instance.isKeyboardVisible()
                instance.lastHeight = height
                val skippedAnimations = instance.skippedAnimations
                // A skipped animation is consumed once. Its entry is removed, duration is reset
                // and no events are sent.
                if (skippedAnimations.contains(animation)) {
                    instance.duration = 0
                    instance.currentAnimation = null
                    skippedAnimations.remove(animation)
                } else {
                    instance.syncState()
                    val eventName =
                        if (!instance.keyboardVisible) "keyboardDidHide" else "keyboardDidShow"
                    val eventData = instance.createEventData(height)
                    EventEmitterHelper.sendEvent(
                        context,
                        "KeyboardController::$eventName",
                        eventData
                    )
                    val viewId = view.getId()
                    val event = KeyboardTransitionEvent(
                        instance.surfaceId,
                        view.getId(),
                        KeyboardTransitionEvent.EVENT_TYPE,
                        height,
                        if (!instance.keyboardVisible) 0.0 else 1.0,
                        instance.duration,
                        instance.tag
                    )
                    EventEmitterHelper.dispatchEvent(context, event)
                    // duration is reset after dispatch so a later event does not carry this
                    // animation's duration.
                    instance.duration = 0
                    val intArray = intArrayOf(viewId)
                    val createArray = Arguments.createArray()
                    createArray.pushInt(intArray[0])
                    val createMap = Arguments.createMap()
                    createMap.putArray("tags", createArray)
                    EventEmitterHelper.sendEvent(context, "onUserDrivenAnimationEnded", createMap)
                }
            }
            else -> StoreBillingModule.disconnectModule(target as StoreBillingModule?, argument as Promise?)
        }
    }
}
