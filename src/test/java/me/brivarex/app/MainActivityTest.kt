/*
 * Launches MainActivity under Robolectric and checks how it drives the React host: surface attach,
 * splash, lifecycle forwarding, back handling, new intents, activity and permission results, dev
 * keys and configuration changes. Each test reaches the host through MainApplication's lazy host,
 * records host events with a listener added to the current React context, and reads what reached
 * JS from that context's emitted list. Splash state and feature flags live beyond one activity, so
 * they are reset before each test, and the main looper is drained after each.
 */
package me.brivarex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import bootsplash.SplashState
import bootsplash.SplashStatus
import com.facebook.react.bridge.HostEventListener
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.runtime.ReactHostImpl
import flags.FeatureFlagProvider
import flags.FeatureFlags
import host.HostDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val host get() = (activity.application as MainApplication).reactHostLazy.value
    /**
     * Host events in arrival order, each as its name and arguments.
     */
    private val events = ArrayList<Pair<String, List<Any?>>>()

    @Before
    fun resetProcessState() {
        // Resets splash state and the feature-flag provider, which would otherwise carry over from
        // earlier tests.
        SplashState.themeResId = -1
        SplashState.status = null
        FeatureFlags.provider = FeatureFlagProvider()
    }

    @After
    fun finish() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity {
        // setup creates, starts, resumes and shows the activity, so the host is resumed by the
        // time it returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Added after setup, so events from the launch itself are not recorded.
        host.getCurrentReactContext()!!.listeners.add(HostEventListener { name, args -> events.add(name to args) })
        return activity
    }

    private fun emitted() = host.getCurrentReactContext()!!.emitted.map { it.first }

    private fun styleId(name: String) = activity.resources.getIdentifier(name, "style", activity.packageName)

    @Test
    fun launchShowsTheSurfaceOfAResumedHost() {
        launch()
        assertTrue(activity.application is MainApplication)
        assertEquals(LifecycleState.RESUMED, host.hostLifecycle.state)
        assertNotNull(host.getCurrentReactContext())
        val surface = (activity.activityDelegate.reactDelegate as HostDelegate).surface!!
        // The surface's view is the first child of the activity's content view.
        assertSame(surface.viewRef.get(), activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertTrue(surface in host.attachedSurfaces)
        // Each name registered by the app's package finds a module whose getName returns that same
        // name.
        for (name in listOf("ImageDownloads", "SmsAutofill", "StoreBilling")) assertEquals(name, host.reactInstance!!.getNativeModule(name)!!.getName())
    }

    @Test
    fun splashHoldsTheFirstFrameUntilPostInitAndRunsOncePerProcess() {
        // Only created, so the splash is still holding the first frame.
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        assertEquals(styleId("AppTheme"), activity.themeResId)
        val content = activity.findViewById<View>(android.R.id.content)
        // dispatchOnPreDraw returns true when a listener cancels the draw, so the first frame is
        // held until the looper runs post-init and marks the splash INITIALIZED.
        assertTrue("drawing held", content.viewTreeObserver.dispatchOnPreDraw())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SplashStatus.INITIALIZED, SplashState.status)
        assertFalse("drawing let through", content.viewTreeObserver.dispatchOnPreDraw())

        // A second activity in the same process gets BootTheme instead of AppTheme, since the
        // splash has already run.
        val second = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(styleId("BootTheme"), second.themeResId)
        assertEquals(SplashStatus.INITIALIZED, SplashState.status)
    }

    @Test
    fun lifecycleReachesTheHostAndTheContext() {
        controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // Added before resume, so onHostResume is captured this time.
        host.getCurrentReactContext()!!.listeners.add(HostEventListener { name, args -> events.add(name to args) })
        controller.resume()
        assertSame(activity, host.getCurrentActivity())
        assertEquals(LifecycleState.RESUMED, host.hostLifecycle.state)
        assertEquals(listOf("onHostResume"), events.map { it.first })
        controller.pause()
        // Pause moves both the host and its React context back to BEFORE_RESUME.
        assertEquals(LifecycleState.BEFORE_RESUME, host.hostLifecycle.state)
        assertEquals(LifecycleState.BEFORE_RESUME, host.getCurrentReactContext()!!.lifecycleState)
        activity.onWindowFocusChanged(true)
        controller.userLeaving()
        // Window focus and the user-leave hint are forwarded as host events after resume and
        // pause.
        assertEquals(listOf("onHostResume", "onHostPause", "onWindowFocusChange", "onUserLeaveHint"), events.map { it.first })

        controller.resume()
        // With another activity set as current, pause fails the host's activity identity assertion
        // unless the feature flag skips it, as the next block shows.
        host.setCurrentActivity(Robolectric.buildActivity(Activity::class.java).get())
        assertThrows(AssertionError::class.java) { controller.pause() }
        FeatureFlags.provider = object : FeatureFlagProvider() {
            override fun skipActivityIdentityAssertionOnHostPause() = true
        }
        controller.resume()
        host.setCurrentActivity(Robolectric.buildActivity(Activity::class.java).get())
        controller.pause()
        assertEquals(LifecycleState.BEFORE_RESUME, host.hostLifecycle.state)

        // The current activity is restored so stop and destroy act on this activity.
        host.setCurrentActivity(activity)
        val surface = (activity.activityDelegate.reactDelegate as HostDelegate).surface!!
        // Destroy detaches the surface, stops its handler, drops it from the delegate, returns the
        // host to BEFORE_CREATE and clears the current activity.
        controller.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(surface in host.attachedSurfaces)
        assertFalse(surface.handler.running)
        assertNull((activity.activityDelegate.reactDelegate as HostDelegate).surface)
        assertEquals(LifecycleState.BEFORE_CREATE, host.hostLifecycle.state)
        assertNull(host.getCurrentActivity())
    }

    @Test
    fun backGoesToJsUntilJsHandsItBack() {
        launch()
        // Back goes to JS as hardwareBackPress, and the activity does not finish on its own.
        activity.onBackPressed()
        assertEquals(listOf("hardwareBackPress"), emitted())
        assertFalse(activity.isFinishing)
        // When JS hands the press back, the default behaviour runs, either finishing or moving the
        // task back, with no second event, and the back callback stays enabled for the next press.
        activity.invokeDefaultOnBackPressed()
        assertTrue(activity.isFinishing || shadowOf(activity).isTaskMovedToBack)
        assertTrue(activity.backPressedCallback.isEnabled)
        assertEquals(listOf("hardwareBackPress"), emitted())
    }

    @Test
    fun newIntentsWithDataEmitTheirUrl() {
        launch()
        // Of the three intents only the first, a VIEW intent with data, emits a url event; all
        // three still reach listeners as onNewIntent.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brivarex://pay/1")))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("brivarex://share")))
        assertEquals(listOf("url" to "brivarex://pay/1"), host.getCurrentReactContext()!!.emitted)
        assertEquals(3, events.count { it.first == "onNewIntent" })
    }

    @Test
    fun activityResultsReachTheContext() {
        launch()
        val request = Intent("pick")
        val data = Intent("picked")
        activity.startActivityForResult(request, 42)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        // Listeners get the activity, request code, result code and data, in that order.
        assertEquals(listOf(activity, 42, Activity.RESULT_OK, data), events.single { it.first == "onActivityResult" }.second)
    }

    @Test
    fun permissionResultsWaitForTheHostToResume() {
        launch()
        val results = ArrayList<Int>()
        val permissions = arrayOf("android.permission.CAMERA")
        // The listener reports a result handled, and so is dropped, only for request code 9.
        activity.requestPermissions(permissions, 7) { code, _, _ -> results.add(code); code == 9 }
        // While resumed, a result reaches the listener at once; it returns false for 7, so the
        // listener stays.
        activity.onRequestPermissionsResult(7, permissions, intArrayOf(0))
        assertEquals(listOf(7), results)
        controller.pause()
        activity.onRequestPermissionsResult(8, permissions, intArrayOf(0))
        activity.onRequestPermissionsResult(9, permissions, intArrayOf(0))
        // While paused, neither 8 nor 9 is delivered.
        assertEquals(listOf(7), results)
        controller.resume()
        activity.onRequestPermissionsResult(10, permissions, intArrayOf(0))
        // After resuming only 9 has reached the listener, so a held result is replaced by a later
        // one; the listener returned true at 9 and was dropped, so 10 is heard by nobody.
        assertEquals(listOf(7, 9), results)
    }

    @Test
    fun devKeysWorkOnlyWithDevSupport() {
        // Marking the app debuggable turns on dev support for the launch below.
        RuntimeEnvironment.getApplication().applicationInfo.flags =
            RuntimeEnvironment.getApplication().applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        launch()
        fun up(code: Int) = activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        // Menu is handled by opening the dev menu.
        assertTrue(up(KeyEvent.KEYCODE_MENU))
        assertFalse(up(KeyEvent.KEYCODE_R))
        // R needs two presses in a row: the first returns false, the second is handled.
        assertTrue(up(KeyEvent.KEYCODE_R))
        shadowOf(activity).setCurrentFocus(EditText(activity))
        // With a text field focused, R presses are left to the field and neither is handled.
        assertFalse(up(KeyEvent.KEYCODE_R))
        assertFalse(up(KeyEvent.KEYCODE_R))
        // A long back press is handled and shows a dialog.
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // With the release dev support manager, menu and long-press keys are no longer handled.
        host.devSupportManager = ReleaseDevSupportManager(host)
        assertFalse(up(KeyEvent.KEYCODE_MENU))
        assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent(KeyEvent.ACTION_DOWN, 90)))
    }

    @Test
    fun configurationChangesRelayoutAndReportTheScheme() {
        launch()
        val view = (activity.activityDelegate.reactDelegate as HostDelegate).surface!!.viewRef.get()!!
        shadowOf(Looper.getMainLooper()).idle()
        // Laid out once so isLayoutRequested starts false and the change below is what requests
        // layout.
        view.layout(0, 0, 100, 100)
        assertFalse(view.isLayoutRequested)
        val config = Configuration(activity.resources.configuration)
        config.fontScale = 2f
        RuntimeEnvironment.setFontScale(2f)
        // A font-scale change requests a new layout of the surface's view and emits nothing to JS.
        controller.configurationChange(config)
        assertTrue(view.isLayoutRequested)

        config.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        RuntimeEnvironment.setQualifiers("+night")
        // A night-mode change emits appearanceChanged with the dark color scheme; it is the only
        // event emitted in this test.
        controller.configurationChange(config)
        assertEquals(listOf("appearanceChanged" to mapOf("colorScheme" to "dark")), host.getCurrentReactContext()!!.emitted)
    }
}
