/*
 * Runs one of many unrelated small actions on whatever thread executes it, choosing the action by
 * the integer taskType given at construction. Each branch casts target and argument to the types
 * that action needs and calls into the framework, library or app object they name. The Runnable
 * keeps no state of its own beyond those three constructor values, so it only needs to be built
 * and then run; running it again repeats the same action. Codes 0 to 28 each have a branch, and
 * every other value falls through to disconnecting the billing module.
 */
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
import io.sentry.Breadcrumb
import io.sentry.Hub
import io.sentry.ILogger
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
import io.sentry.config.Helpers
import io.sentry.ndk.NativeScope
import io.sentry.protocol.User
import io.sentry.util.SentryUtils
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
 * Callers must pair each taskType with the target and argument types its branch casts to; a
 * mismatch throws ClassCastException only when run executes, and a null passed where a branch uses
 * !! throws NullPointerException there.
 */
class DispatchTask(val target: Any?, val taskType: Int, val argument: Any?) : Runnable {
    /**
     * The two spans become target and argument of a type 10 task, so run later hands them to
     * finishSpans in that same order.
     */
    constructor(integration: ActivityLifecycleIntegration, target: Span, secondSpan: Span) : this(target, 10, secondSpan)

    /**
     * Exceptions not caught inside a branch propagate out of run to whatever executor or thread
     * invoked it.
     */
    override fun run() {
        when (taskType) {
            // Type 0: the nullable casts let null future or callable values pass straight through
            // to callAndSettle unchecked.
            0 -> MessageQueueThreadImpl.callAndSettle(target as SimpleSettableFuture<*>?, argument as Callable<*>?)
            1 -> (target as TypefaceCallback).applyTypeface(argument as Typeface?)
            2 -> (target as Function1<Drawable?, *>).invoke(argument as Drawable?)
            3 -> {
                // Type 3: the effect must be non-null, while the container may be null and is
                // forwarded as is.
                val transitionEffect = target as TransitionEffect?
                val container = argument as ViewGroup?
                for (transitionInfo in transitionEffect!!.transitionInfos) {
                    // Operations whose fragment has no view yet are skipped; every other view gets
                    // that operation's finalState applied.
                    val operation = transitionInfo.operation
                    val view = operation.fragment.mView
                    if (view != null) {
                        FragmentTransitionHelper.applyToView(operation.finalState, view, container)
                    }
                }
            }
            4 -> {
                // Type 4: the picked items may be null and are forwarded together with the
                // request's selectionLimit and includeBase64 flag.
                val imagePickerRequest = target as ImagePickerRequest
                val array = argument as MutableList<Map<String, Any?>>?
                try {
                    imagePickerRequest.callback.invoke(
                        Helpers.createPickerResponse(array, imagePickerRequest.selectionLimit, imagePickerRequest.includeBase64))
                } catch (e: RuntimeException) {
                    // A RuntimeException from building the response, including one thrown by the
                    // callback itself, is reported to the same callback as an error with code
                    // "others" and the exception's message.
                    imagePickerRequest.callback.invoke(Helpers.createPickerError("others", e.message))
                } finally {
                    // Clearing the callback after either outcome means it is not reached through
                    // this request again.
                    imagePickerRequest.callback = null
                }
            }
            5 -> PseudoSelectorManager.applyState(target as View?, argument as PseudoSelectorState?)
            6 -> {
                // Type 6: release is in a finally block, so the task is released whether the
                // runnable returns or throws, and any exception from the runnable still propagates
                // after release.
                val releasableTask = target as ReleasableTask?
                val runnable = argument as Runnable?
                try {
                    runnable!!.run()
                } finally {
                    releasableTask!!.release()
                }
            }
            7 -> {
                val priorityTask = target as ThreadPriorityTask?
                val runnable = argument as Runnable?
                try {
                    // Any failure to set the background priority is ignored and the runnable
                    // still runs.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                } catch (ignored: Throwable) {
                    // Lowering the priority is best effort; the task still runs.
                }
                // Process.setThreadPriority with one argument changes the calling thread, and
                // nothing restores it, so that thread stays at background priority after the
                // runnable returns.
                runnable!!.run()
            }
            8 -> {
                // Type 8: the flush timeout is read from the hub's options at run time, not when
                // the task is built.
                val hub = target as Hub?
                (argument as Transport?)!!.flush(hub!!.getOptions().shutdownTimeoutMillis)
            }
            9 -> {
                // Type 9: Runtime.addShutdownHook throws if that thread is already registered or
                // shutdown has begun, in which case the debug log and the "ShutdownHook" SDK entry
                // are skipped.
                val shutdownHookIntegration = target as ShutdownHookIntegration?
                val options = argument as SentryAndroidOptions?
                shutdownHookIntegration!!.runtime.addShutdownHook(shutdownHookIntegration.thread)
                options!!.logger.log(SentryLevel.DEBUG, "ShutdownHookIntegration installed.")
                SentryUtils.addIntegrationToSdkVersion("ShutdownHook")
            }
            10 -> ActivityLifecycleIntegration.finishSpans(target as Span?, argument as Span?)
            11 -> {
                // Type 11: the options are passed to startAnrWatchdog only when the integration
                // has not started yet.
                val anrIntegration = target as AnrIntegration?
                val options = argument as SentryAndroidOptions?
                val autoClosableReentrantLock = anrIntegration!!.startLock
                // The lock is closed on both paths. If close fails after startAnrWatchdog throws,
                // that failure is added as suppressed so the original throwable is the one rethrown.
                autoClosableReentrantLock.acquire()
                try {
                    // The started flag is read while the lock is held, so two runs are checked one
                    // after the other.
                    if (!anrIntegration.started) {
                        anrIntegration.startAnrWatchdog(options)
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
            // Type 12: loads package info, handing the loader the given logger.
            12 -> (target as PackageInfoLoader?)!!.load(argument as ILogger?)
            13 -> {
                // Type 13: the logger comes from the options argument, and the context from the
                // integration itself.
                val feedback = target as FeedbackShakeIntegration?
                val options = argument as SentryAndroidOptions?
                val shakeDetector = feedback!!.shakeDetector
                val context = feedback.context
                val logger = options!!.logger
                // The logger is assigned and start is called under the detector's monitor, so
                // other code synchronized on it sees both together.
                synchronized(shakeDetector) {
                    shakeDetector.logger = logger
                    shakeDetector.start(context)
                }
            }
            14 -> {
                // Type 14: the checks short-circuit left to right, so the activity is dereferenced
                // only after the integration is enabled and no dialog is showing for it.
                val feedback = target as FeedbackShakeIntegration?
                val activity = argument as Activity?
                if (feedback!!.enabled && !feedback.isDialogShowing(activity) && !activity!!.isFinishing && !activity.isDestroyed) {
                    var th: Throwable? = null
                    var dialog: FeedbackDialog? = null
                    try {
                        // A null formConfig throws here and is caught like any other build failure,
                        // before any dialog exists.
                        feedback.formConfig!!
                        dialog = FeedbackDialog(activity)
                    } catch (th2: Throwable) {
                        th = th2
                    }
                    if (th == null) {
                        try {
                            dialog!!.show()
                            // Returning here skips the error log, which is reached only after a
                            // build or show failure.
                            return
                        } catch (th2: Throwable) {
                            th = th2
                        }
                    }
                    // trackDialog is only called when construction succeeded and show then threw.
                    if (dialog != null) {
                        feedback.trackDialog(dialog)
                    }
                    // The error goes to the integration's own options logger with the throwable
                    // that stopped the dialog.
                    feedback.options.logger.log(SentryLevel.ERROR, "Failed to show feedback dialog on shake.", th)
                }
            }
            15 -> {
                // Type 15: a finishing or destroyed activity means the dialog is simply not shown,
                // with nothing logged.
                val dialog = target as FeedbackDialog?
                val activity = argument as Activity?
                if (!activity!!.isFinishing && !activity.isDestroyed) {
                    dialog!!.show()
                }
            }
            16 -> {
                // Type 16: a null manager does nothing; only IOException from close is caught and
                // logged as a warning without its cause, and other exceptions propagate.
                val profilingIntegration = target as AnrProfilingIntegration?
                val profileManager = argument as AnrProfileManager?
                if (profileManager != null) {
                    try {
                        profileManager.close()
                    } catch (e: IOException) {
                        profilingIntegration!!.logger.log(SentryLevel.WARNING, "Failed to close AnrProfileManager")
                    }
                }
            }
            17 -> {
                // Type 17: the two try blocks are independent, so failing to get the
                // Choreographer, which throws on a thread without a Looper, still lets the
                // frame-time field lookup run.
                val collector = target as SentryFrameMetricsCollector?
                val logger = argument as ILogger?
                try {
                    collector!!.choreographer = Choreographer.getInstance()
                } catch (throwable: Throwable) {
                    logger!!.log(
                        SentryLevel.ERROR,
                        "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.",
                        throwable
                    )
                }
                try {
                    // The field is stored on the collector before setAccessible; only
                    // NoSuchFieldException is caught here, so other reflection errors propagate.
                    val declaredField = Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos")
                    collector!!.lastFrameTimeField = declaredField
                    declaredField.isAccessible = true
                } catch (e2: NoSuchFieldException) {
                    logger!!.log(
                        SentryLevel.ERROR,
                        "Unable to get the frame timestamp from the choreographer: ",
                        e2
                    )
                }
            }
            18 -> {
                // Type 18: a null user clears the native user; otherwise id, email, username and
                // IP address are passed in that order.
                val user = argument as User?
                if (user == null) {
                    NativeScope.nativeRemoveUser()
                } else {
                    NativeScope.nativeSetUser(user.id, user.email, user.username, user.ipAddress)
                }
            }
            19 -> {
                // Type 19: a null span context throws; the trace and span ids cross to native code
                // as strings.
                val trace = (argument as SpanContext?)!!
                NativeScope.nativeSetTrace(trace.traceId.toString(), trace.spanId.toString())
            }
            20 -> {
                // Type 20: the breadcrumb cast is non-nullable, so a null argument throws before
                // anything is sent.
                val observer = target as NdkScopeObserver?
                val breadcrumb = argument as Breadcrumb
                val sentryOptions = observer!!.options
                val level = breadcrumb.level
                // A level such as SentryLevel.WARNING becomes "warning"; a breadcrumb without a
                // level sends null.
                val name: String? = if (level != null) {
                    level.name.lowercase()
                } else {
                    null
                }
                val timestamp = StringHelper.formatTimestamp(breadcrumb.getTimestamp())
                // Data stays null when the map is empty or serialization fails, and the breadcrumb
                // is still sent without it.
                var data: String? = null
                try {
                    val map = breadcrumb.getData()
                    if (!map.isEmpty()) {
                        data = sentryOptions.getSerializer().serialize(map)
                    }
                } catch (e4: Throwable) {
                    sentryOptions.getLogger().log(SentryLevel.ERROR, e4, "Breadcrumb data is not serializable.")
                }
                NativeScope.nativeAddBreadcrumb(name, breadcrumb.message, breadcrumb.category, breadcrumb.type, timestamp, data)
            }
            // Type 21: only the argument, the tag key, is used.
            21 -> NativeScope.nativeRemoveTag(argument as String?)
            22 -> {
                // Type 22: the integration must be non-null, since updateRunning in the finally
                // block dereferences it again.
                val replayIntegration = target as ReplayIntegration?
                val countDownLatch = argument as CountDownLatch?
                try {
                    replayIntegration!!.stopRecorder()
                } finally {
                    // Both calls run even if stopRecorder throws, so a thread waiting on the latch
                    // is always released.
                    replayIntegration!!.updateRunning(false)
                    countDownLatch!!.countDown()
                }
            }
            23 -> {
                // Type 23: starts a new segment at the given date.
                val captureStrategy = target as SessionCaptureStrategy?
                val date = argument as Date?
                captureStrategy!!.startSegmentAt(date)
            }
            24 -> {
                // Type 24: with a.mp4, b.jpg and a sub folder inside, b.jpg and the sub folder are
                // removed and a.mp4 stays, so the directory is still non-empty and its own delete
                // returns false without error.
                val file = target as File?
                val captureStrategy = argument as BufferCaptureStrategy?
                if (file != null) {
                    file.listFiles()
                        ?.forEach { f ->
                            // mp4 segments are kept; directories and every other file are removed
                            if (f.isDirectory || f.extension != "mp4") {
                                SentryUtils.deleteRecursively(f)
                            }
                        }
                    file.delete()
                }
                // The segment is reset to -1 even when the file is null or nothing was deleted.
                captureStrategy!!.updateCurrentSegment(-1)
            }
            25 -> {
                // Type 25: any failure is logged with a fixed task name and not rethrown.
                val finalizeTask = target as Runnable?
                val scope = argument as Scope?
                try {
                    finalizeTask!!.run()
                } catch (th: Throwable) {
                    scope!!.getLogger().log(SentryLevel.ERROR, "Failed to execute task ReplayIntegration.finalize_previous_replay", th)
                }
            }
            26 -> {
                // Type 26: both casts are non-nullable, so null values throw before the task runs;
                // a task failure is logged and not rethrown.
                val replay = target as Runnable
                val executorService = argument as ReplayExecutorService
                try {
                    replay.run()
                } catch (th: Throwable) {
                    val logger = executorService.options.getLogger()
                    val sb = StringBuilder("Failed to execute task ")
                    // Only named tasks add a name. Otherwise the message ends at "Failed to execute
                    // task ".
                    sb.append((if (replay is NamedRunnable) replay.name else ""))
                    logger.log(SentryLevel.ERROR, sb.toString(), th)
                }
            }
            // Type 27: detaches the watcher from the edit text, which must be non-null.
            27 -> (target as EditText?)!!.removeTextChangedListener(argument as TextWatcher?)
            28 -> {
                // Type 28: handles the end of a keyboard insets animation on the given instance.
                val instance = target as ConnectionInputStream?
                val animation = argument as WindowInsetsAnimationCompat?
                val height = instance!!.currentHeight(null)
                val view = instance.view
                val context = instance.context
                // Visibility and last height are refreshed before the branch, so both paths leave
                // them current.
                instance.keyboardVisible = instance.isKeyboardVisible()
                instance.lastHeight = height
                val skippedAnimations = instance.skippedAnimations
                // A skipped animation is consumed once: it is removed from the set, its duration
                // is zeroed, current animation cleared, and no events are sent.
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
                    // Progress is 1.0 when the keyboard is visible and 0.0 when hidden, and the
                    // event carries the duration still set from the animation.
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
                    // Duration is cleared only after dispatch so the event above still reports the
                    // animation's duration.
                    instance.duration = 0
                    // The end notice carries a one-element "tags" array holding the view's id.
                    val tags = Arguments.createArray()
                    tags.pushInt(viewId)
                    val params = Arguments.createMap()
                    params.putArray("tags", tags)
                    EventEmitterHelper.sendEvent(context, "onUserDrivenAnimationEnded", params)
                }
            }
            else -> StoreBillingModule.disconnectModule(target as StoreBillingModule?, argument as Promise?)
        }
    }
}
