/*
 * Hosts a React Native app in a single activity. onCreate installs a fragment factory and, once
 * per process, a boot splash, then runs the delegate's init and registers the back callback. Most
 * lifecycle, intent, focus, configuration and key callbacks read activityDelegate.reactDelegate as
 * a HostDelegate. When FeatureFlags.useReactHost() is on and a host exists, they forward the event
 * to the ReactHostImpl and its current ReactContext, and several raise a soft exception when that
 * context is missing. onPause and onResume move the host lifecycle between BEFORE_RESUME and
 * RESUMED. A permission result is delivered at once when the host is RESUMED, otherwise it is
 * parked on the delegate until the next onResume.
 */
package me.brivarex.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.window.SplashScreen

import annotations.NativeModuleInfo

import appcompat.AppCompatContextListener
import appcompat.AppCompatStateProvider
import appcompat.BaseActivity

import bootsplash.SplashExitListener
import bootsplash.SplashLifecycleCallbacks
import bootsplash.SplashPreDrawListener
import bootsplash.SplashState
import bootsplash.SplashStatus

import callbacks.BackPressHandler

import checks.StateChecks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.DoubleTapResetRunnable
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.modules.appearance.AppearanceModule
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactInstance

import delegate.DelegateOptions
import delegate.DelegateTask

import devtools.DevSupport

import display.MetricsHolder

import failures.FailedTasks

import flags.FeatureFlags

import host.HostDelegate

import hosting.PermissionResultCallback
import hosting.ReactApp
import hosting.ReactHostHandle

import io.sentry.config.Helpers

import lifecycle.HostLifecycle

import logging.Logs

import modules.PermissionAwareHost

import runnables.DelegateInitRunnable

import screens.ScreensFragmentFactory

import startup.PostInitRunnable

import surfaces.ScheduledTask
import surfaces.StopSurfaceTask
import surfaces.TaskCallback

import tasks.TaskExecutors

import units.Pixels

class MainActivity : BaseActivity(), DefaultHardwareBackBtnHandler, PermissionAwareHost {

    /**
     * Runs during construction, before any lifecycle callback: the appcompat state provider is
     * registered under the "androidx:appcompat" key and a context listener is added.
     */
    init {
        savedStateController.registry.registerProvider("androidx:appcompat", AppCompatStateProvider(this))
        addContextListener(AppCompatContextListener(this))
    }

    /**
     * Only handed to the back dispatcher on API 36+ with target 36+ (see initReactDelegate).
     * invokeDefaultOnBackPressed toggles its isEnabled around the inherited back handling.
     */
    @JvmField
    val backPressedCallback = BackPressHandler(3, this)

    /**
     * Shared by the callbacks below: it holds the React delegate, the activity, the permission
     * listener and any pending permission callback.
     */
    @JvmField
    val activityDelegate = DelegateTask(this, DelegateOptions.DEFAULT)

    /**
     * React calls this when JS does not consume a hardware back press. super.onBackPressed is the
     * inherited implementation, not this class's override, so the press is not sent to JS again.
     */
    override fun invokeDefaultOnBackPressed() {
        // Disabled for the duration of the call so the inherited back handling cannot dispatch
        // into this callback; it is re-enabled afterwards.
        backPressedCallback.isEnabled = false
        super.onBackPressed()
        backPressedCallback.isEnabled = true
    }

    /**
     * The delegate keeps the listener, which PermissionResultCallback hands the results to.
     */
    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        activityDelegate.permissionListener = listener
        // Calls the platform two-argument overload, whose results come back through
        // onRequestPermissionsResult below.
        requestPermissions(permissions, requestCode)
    }

    /**
     * The splash block runs only while SplashState.themeResId is still -1. A later onCreate in the
     * same process, with the value already stored, only logs a warning. initReactDelegate runs on
     * both paths.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which runs inside initReactDelegate, so fragments the
        // fragment manager creates from then on use this factory.
        fragmentManager().fragmentFactory = ScreensFragmentFactory()
        if (SplashState.themeResId != -1) {
            Logs.warn("ReactNative", "RNBootSplash: Ignored initialization, module is already initialized.")
        } else {
            // Storing a theme id is what marks the splash as initialized for the check above.
            SplashState.themeResId = 2131886373
            val value = TypedValue()
            // The attribute must resolve and give a nonzero resource id before it replaces the
            // activity theme; otherwise the theme stays unchanged.
            if (theme.resolveAttribute(2130904063, value, true)) {
                val resourceId = value.resourceId
                if (resourceId != 0) {
                    setTheme(resourceId)
                }
            }
            // The splash status becomes INITIALIZING before the pre-draw listener is attached to
            // the content view.
            val view = findViewById<View>(android.R.id.content)
            SplashState.status = SplashStatus.INITIALIZING
            view.viewTreeObserver.addOnPreDrawListener(SplashPreDrawListener(0, view))
            val sdk = Build.VERSION.SDK_INT
            // From API 31 the system splash screen gets an exit animation listener. On 31 through
            // 33, lifecycle callbacks are also registered on the application. Below 31 neither is
            // set.
            if (sdk >= Build.VERSION_CODES.S) {
                val splashScreen: SplashScreen = getSplashScreen()
                splashScreen.setOnExitAnimationListener(SplashExitListener(splashScreen))
                if (sdk <= Build.VERSION_CODES.TIRAMISU) {
                    application.registerActivityLifecycleCallbacks(SplashLifecycleCallbacks(this, application, splashScreen))
                }
            }
            // Hands the remaining splash setup to the UI thread through UiThreadUtil.
            UiThreadUtil.runOnUiThread(PostInitRunnable(29, this))
        }
        initReactDelegate(savedInstanceState)
    }

    /**
     * Runs the inherited onCreate first, then the delegate's init inside a trace section. The
     * finally ends the section even if init throws, so begin and end stay paired.
     */
    fun initReactDelegate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val initRunnable = DelegateInitRunnable(12, activityDelegate)
        Helpers.beginSection("ReactActivityDelegate.onCreate::init")
        try {
            initRunnable.run()
        } finally {
            Trace.endSection()
        }
        // Both conditions must hold: the device runs API 36 or later and the app targets 36 or
        // later. Because the callback is added with this activity as lifecycle owner, the
        // dispatcher drops it when the activity is destroyed.
        if (Build.VERSION.SDK_INT >= 36 && applicationInfo.targetSdkVersion >= 36) {
            onBackPressedDispatcher.addCallback(this, backPressedCallback)
        }
    }

    /**
     * Runs the platform onDestroy first. With the host flag, the delegate's surface is detached
     * from its host and stopped through scheduled tasks. Without it, the root view is deactivated
     * on the UI thread. Afterwards, the host is told about the destroy only if this activity is
     * still its current one.
     */
    override fun onDestroy() {
        super.onDestroy()
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val surface = reactDelegate.surface
            if (surface != null) {
                val impl = surface.host()
                // A surface without a host records a failed task instead of throwing; the surface
                // field is still cleared below.
                if (impl == null) {
                    FailedTasks.of(IllegalStateException("Trying to call ReactSurface.stop(), but no ReactHost is attached."))
                } else {
                    // The same action text labels the Schedule state entry and both scheduled
                    // tasks.
                    val action = "stopSurface(surfaceId = ${surface.handler.surfaceId})"
                    impl.stateTracker.enterState(action, "Schedule")
                    impl.stateTracker.enterState("detachSurface(surfaceId = " + surface.handler.surfaceId + ")", null)
                    // Removal holds the set's own lock, the same lock onConfigurationChanged holds
                    // while iterating it.
                    synchronized(impl.attachedSurfaces) {
                        impl.attachedSurfaces.remove(surface)
                    }
                    // The stop task is chained onto the host's instance reference using the host's
                    // UI executor. A TaskCallback is then attached on TaskExecutors.IMMEDIATE.
                    val stopTask = StopSurfaceTask(impl, action, surface, 1)
                    impl.instanceRef.get().continueOn(ScheduledTask(impl, action, stopTask, 1), impl.uiExecutor)
                        .whenDone(TaskCallback(1), TaskExecutors.IMMEDIATE)
                }
            }
            // Cleared whether or not a stop was scheduled.
            reactDelegate.surface = null
        } else {
            val rootView = reactDelegate.rootView
            if (rootView != null) {
                UiThreadUtil.assertOnUiThread()
                rootView.active = false
                reactDelegate.rootView = null
            }
        }
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val activity = reactDelegate.activity as MainActivity?
                val impl = reactHost as ReactHostImpl
                impl.stateTracker.enterState("onHostDestroy(activity)", null)
                // Identity check: if another activity has already become current through its own
                // onResume, the host's context and current activity are left alone.
                if (impl.getCurrentActivity() === activity) {
                    val context: ReactContext? = impl.getCurrentReactContext()
                    impl.hostLifecycle.onHostDestroy(context)
                    impl.setCurrentActivity(null)
                    // Skipped when no frame timings observer exists.
                    impl.frameTimingsObserver?.setCurrentWindow(null)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val activity = reactDelegate.activity as MainActivity
                val impl = reactHost as ReactHostImpl
                // The text embeds all four arguments; it is used only when the soft exception
                // below is raised.
                val action = "onActivityResult(activity = \"" + activity + "\", requestCode = \"" + requestCode +
                    "\", resultCode = \"" + resultCode + "\", data = \"" + data + "\")"
                val context: ReactContext? = impl.getCurrentReactContext()
                // The result is forwarded only while a ReactContext exists; otherwise the action
                // text and message go to raiseSoftException.
                if (context != null) {
                    context.onActivityResult(activity, requestCode, resultCode, data)
                    return
                }
                impl.raiseSoftException(action, "Tried to access onActivityResult while context is not ready", null)
            }
        }
    }

    /**
     * When the host has a ReactInstance with a DeviceEventManagerModule, the press is emitted to
     * JS and the inherited handling is skipped. JS may later come back through
     * invokeDefaultOnBackPressed. In every other case super.onBackPressed runs.
     */
    override fun onBackPressed() {
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val impl = reactHost as ReactHostImpl
                UiThreadUtil.assertOnUiThread()
                val instance: ReactInstance? = impl.reactInstance
                if (instance != null) {
                    // The module name comes from the class's NativeModuleInfo annotation. With no
                    // annotation the lookup is skipped and the press falls through to super.
                    val annotation = DeviceEventManagerModule::class.java.getAnnotation(NativeModuleInfo::class.java)
                    val module = (if (annotation != null) instance.getNativeModule(annotation.name) else null) as DeviceEventManagerModule?
                    if (module != null) {
                        module.emitHardwareBackPressed()
                        return
                    }
                }
            }
        }
        super.onBackPressed()
    }

    /**
     * With a host and context, every intent goes to the context. With a host but no context, a
     * soft exception is raised and the method returns. So super.onNewIntent runs only when the
     * flag is off or no host exists.
     */
    override fun onNewIntent(intent: Intent) {
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val impl = reactHost as ReactHostImpl
                val context: ReactContext? = impl.getCurrentReactContext()
                if (context != null) {
                    val action = intent.action
                    val data: Uri? = intent.data
                    if (data != null && ("android.intent.action.VIEW" == action ||
                            "android.nfc.action.NDEF_DISCOVERED" == action)) {
                        // Only VIEW and NDEF_DISCOVERED intents that carry a data Uri are emitted
                        // to JS. A VIEW intent without data, or another action with data, skips
                        // this but still reaches context.onNewIntent.
                        context.getNativeModule(DeviceEventManagerModule::class.java)?.emitNewIntentReceived(data)
                    }
                    context.onNewIntent(impl.getCurrentActivity(), intent)
                    return
                }
                impl.raiseSoftException("onNewIntent(intent = \"" + intent + "\")",
                    "Tried to access onNewIntent while context is not ready", null)
                return
            }
        }
        super.onNewIntent(intent)
    }

    /**
     * The platform call comes first. The focus change reaches the context only if one exists;
     * otherwise a soft exception carrying the hasFocus value is raised.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val impl = reactHost as ReactHostImpl
                val context: ReactContext? = impl.getCurrentReactContext()
                if (context != null) {
                    context.onWindowFocusChange(hasFocus)
                    return
                }
                impl.raiseSoftException("onWindowFocusChange(hasFocus = \"" + hasFocus + "\")",
                    "Tried to access onWindowFocusChange while context is not ready", null)
            }
        }
    }

    /**
     * After the platform onPause, the host's back handler is cleared and its lifecycle ends at
     * BEFORE_RESUME. Before that, the code checks that the paused activity is the host's current
     * one.
     */
    override fun onPause() {
        super.onPause()
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val activity = reactDelegate.activity as MainActivity?
                val impl = reactHost as ReactHostImpl
                impl.stateTracker.enterState("onHostPause(activity)", null)
                val currentActivity: Activity? = impl.getCurrentActivity()
                if (currentActivity != null) {
                    val isCurrent = activity === currentActivity
                    // A mismatch either logs a warning or fails an assertion, chosen by
                    // skipActivityIdentityAssertionOnHostPause. With no current activity the check
                    // is skipped.
                    if (!isCurrent) {
                        val message = "Pausing an activity that is not the current activity, this is incorrect! Current activity: " +
                            currentActivity.javaClass.simpleName + " Paused activity: " +
                            (if (activity == null) "null" else "MainActivity")
                        if (FeatureFlags.provider.skipActivityIdentityAssertionOnHostPause()) {
                            Logs.warnWithMethod("ReactHost", "onHostPause(activity)", message)
                        } else {
                            StateChecks.assertTrue(isCurrent, message)
                        }
                    }
                }
                // The host has no back handler while paused; onResume installs this activity
                // again.
                impl.defaultBackButtonHandler = null
                val tracker: HostLifecycle = impl.hostLifecycle
                val context: ReactContext? = impl.getCurrentReactContext()
                val logger = tracker.logger
                if (context != null) {
                    // From ordinal 0 the context is resumed and then paused, so it passes through
                    // both calls. From ordinal 2 it is only paused. Any other ordinal makes no
                    // context call. Every path then records BEFORE_RESUME.
                    val ordinal = tracker.state.ordinal
                    if (ordinal != 0) {
                        if (ordinal == 2) {
                            logger.log("ReactContext.onHostPause()", null)
                            context.onHostPause()
                        }
                    } else {
                        logger.log("ReactContext.onHostResume()", null)
                        context.onHostResume(currentActivity)
                        logger.log("ReactContext.onHostPause()", null)
                        context.onHostPause()
                    }
                }
                tracker.state = LifecycleState.BEFORE_RESUME
            }
        }
    }

    /**
     * Installs this activity as the host's back handler and current activity. It resumes the
     * context unless the state is already RESUMED, then delivers any parked permission result.
     */
    override fun onResume() {
        super.onResume()
        val delegate = activityDelegate
        val reactDelegate = delegate.reactDelegate as HostDelegate
        val activity = reactDelegate.activity as MainActivity?
        if (activity !is DefaultHardwareBackBtnHandler) {
            throw ClassCastException("Host Activity `" + activity!!.javaClass.simpleName +
                "` does not implement DefaultHardwareBackBtnHandler")
        }
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val impl = reactHost as ReactHostImpl
                impl.defaultBackButtonHandler = activity
                impl.stateTracker.enterState("onHostResume(activity)", null)
                impl.setCurrentActivity(activity)
                impl.frameTimingsObserver?.setCurrentWindow(activity.window)
                val tracker: HostLifecycle = impl.hostLifecycle
                val context: ReactContext? = impl.getCurrentReactContext()
                // RESUMED is recorded even when no context exists yet. A repeated onResume while
                // already RESUMED makes no context call.
                if (tracker.state != LifecycleState.RESUMED) {
                    if (context != null) {
                        tracker.logger.log("ReactContext.onHostResume()", null)
                        context.onHostResume(activity)
                    }
                    tracker.state = LifecycleState.RESUMED
                }
            }
        }
        // a permission result that arrived before the host was resumed is delivered now
        val pending = delegate.pendingPermissionCallback
        if (pending != null) {
            pending.invoke()
            // Cleared after invoking, so each parked result is delivered once.
            delegate.pendingPermissionCallback = null
        }
    }

    /**
     * Records the state entry and passes the hint on only when a context exists; no soft exception
     * is raised here.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val activity = reactDelegate.activity as MainActivity?
                val impl = reactHost as ReactHostImpl
                impl.stateTracker.enterState("onUserLeaveHint(activity)", null)
                val context: ReactContext? = impl.getCurrentReactContext()
                context?.onUserLeaveHint(activity)
            }
        }
    }

    /**
     * With the font-scale flag, display metrics are reinitialized from the context, and
     * spToPx(1.0) is compared before and after. For example, if it returns 2.0 before and 2.6
     * after, every attached surface's view requests layout; equal values skip that step. The
     * AppearanceModule is then given the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                // checkNotNull throws IllegalStateException when the delegate holds no activity.
                val activity = checkNotNull(reactDelegate.activity as MainActivity?)
                val impl = reactHost as ReactHostImpl
                val context: ReactContext? = impl.getCurrentReactContext()
                if (context != null) {
                    if (FeatureFlags.provider.enableFontScaleChangesUpdatingLayout()) {
                        val previousScale = Pixels.spToPx(1.0)
                        MetricsHolder.initialize(context)
                        // a changed font scale requires the attached surfaces to be laid out again
                        if (previousScale != Pixels.spToPx(1.0)) {
                            // Iterated under the same lock onDestroy uses to remove surfaces. A
                            // surface whose viewRef returns null is skipped.
                            synchronized(impl.attachedSurfaces) {
                                for (surface in impl.attachedSurfaces) {
                                    val view: View? = surface.viewRef.get()
                                    view?.requestLayout()
                                }
                            }
                        }
                    }
                    val appearanceModule = context.getNativeModule(AppearanceModule::class.java)
                    if (appearanceModule != null) {
                        appearanceModule.onConfigurationChanged(activity)
                        return
                    }
                }
            }
        }
    }

    /**
     * The result is wrapped in a PermissionResultCallback. It runs at once when the app's host
     * lifecycle is RESUMED; otherwise it is stored as the delegate's pending callback, replacing
     * any earlier one, for onResume to run. Without the newArchitecture flag the method throws.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val delegate = activityDelegate
        val activity: Activity = delegate.activity as MainActivity
        val callback = PermissionResultCallback(delegate, requestCode, permissions, grantResults)
        if (!delegate.newArchitecture) {
            activity.application as ReactApp
            throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")
        }
        // Reading the Kotlin lazy value creates the host if it does not exist yet. A null host
        // counts as BEFORE_CREATE, so the result is parked.
        val reactHost = (activity.application as MainApplication).reactHostLazy.value as ReactHostHandle?
        if ((if (reactHost != null) (reactHost as ReactHostImpl).hostLifecycle.state else LifecycleState.BEFORE_CREATE) ==
                LifecycleState.RESUMED) {
            callback.invoke()
            return
        }
        delegate.pendingPermissionCallback = callback
    }

    /**
     * Fast-forward is consumed whenever the host has a dev support manager. startTracking lets the
     * platform report a long hold of it to onKeyLongPress. Every other key goes to the platform.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if ((if (reactHost != null) (reactHost as ReactHostImpl).devSupportManager else null) != null) {
                event.startTracking()
                return true
            }
        }
        if (!super.onKeyDown(keyCode, event)) {
            return false
        }
        return true
    }

    /**
     * Only dev support that is enabled and is not a ReleaseDevSupportManager handles keys here:
     * menu opens the dev options, and a double R reloads JS. Everything else falls through to
     * super.onKeyUp.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        val useReactHost = FeatureFlags.useReactHost()
        var handled: Boolean? = null
        val devSupport: DevSupport?
        if (useReactHost) {
            val reactHost = reactDelegate.reactHost
            if ((if (reactHost != null) (reactHost as ReactHostImpl).devSupportManager else null) != null && reactHost != null) {
                devSupport = (reactHost as ReactHostImpl).devSupportManager
            } else {
                devSupport = null
            }
        } else {
            devSupport = null
        }
        if (devSupport != null && devSupport.isDevSupportEnabled() && devSupport !is ReleaseDevSupportManager) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // With dev support enabled, the menu key opens the dev options and is consumed.
                devSupport.showDevOptionsDialog()
                return true
            }
            val recognizer = reactDelegate.reloadRecognizer
            if (recognizer != null) {
                val currentFocus = (reactDelegate.activity as MainActivity).currentFocus
                // Any key other than R, or R while an EditText has focus, leaves the flag
                // untouched and yields false.
                var doubleTapped = false
                // R pressed twice within 200 ms outside a text field
                if (keyCode == KeyEvent.KEYCODE_R && currentFocus !is EditText) {
                    // The first R press arms the flag and posts a reset after 200 ms. A second
                    // press before the reset disarms it, reloads the bundle and counts as handled.
                    if (recognizer.armed) {
                        recognizer.armed = false
                        doubleTapped = true
                        devSupport.handleReloadJS()
                    } else {
                        recognizer.armed = true
                        // Example: R at 0 ms arms the flag. R at 150 ms reloads and is consumed. A
                        // lone R whose reset fires at 200 ms leaves the next R to arm again.
                        Handler(Looper.getMainLooper())
                            .postDelayed(DoubleTapResetRunnable(2, recognizer), 200L)
                    }
                }
                // The arming press gives false, so it still falls through to super.onKeyUp.
                handled = doubleTapped
            }
            if (handled == true) {
                return true
            }
        }
        if (!super.onKeyUp(keyCode, event)) {
            return false
        }
        return true
    }

    /**
     * Reached for held keys the platform tracks; fast-forward tracking starts in onKeyDown.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        val reactDelegate = activityDelegate.reactDelegate as HostDelegate
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) && FeatureFlags.useReactHost()) {
            val reactHost = reactDelegate.reactHost
            if (reactHost != null) {
                val devSupport: DevSupport? = (reactHost as ReactHostImpl).devSupportManager
                // A long press on back or fast-forward opens the dev options dialog, unless dev
                // support is null or a ReleaseDevSupportManager.
                if (devSupport != null && devSupport !is ReleaseDevSupportManager) {
                    devSupport.showDevOptionsDialog()
                    return true
                }
            }
        }
        if (!super.onKeyLongPress(keyCode, event)) {
            return false
        }
        return true
    }
}
