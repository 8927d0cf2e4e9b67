/*
 * Checks that the BrivarexSystemBarSurface manager's barStyle prop drives the activity window's
 * light-status-bar flag. A dark-content set before the surface is attached is only recorded in
 * darkContent, and it reaches the window once the surface is added to the content view. After
 * that, light-content clears the flag, and so does a null style, even right after dark-content.
 */
package me.brivarex.app

import android.view.ViewGroup
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemBarSurfaceManagerTest {
    @Test
    fun barStyleSetsTheStatusBarAppearance() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = (activity.application as MainApplication).reactHostLazy.value.reactInstance!!
            .viewManagers["BrivarexSystemBarSurface"] as SystemBarSurfaceManager
        val surface = manager.createViewInstance(ThemedReactContext(activity)) as SystemBarSurface
        val controller = activity.window.insetsController!!
        // Masks out every appearance bit except light status bars, so the value is either 0 or
        // APPEARANCE_LIGHT_STATUS_BARS.
        fun lightBars() = controller.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS

        manager.setBarStyle(surface, "dark-content")
        assertTrue(surface.darkContent)
        assertEquals(0, lightBars())
        activity.findViewById<ViewGroup>(android.R.id.content).addView(surface)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, lightBars())

        manager.setBarStyle(surface, "light-content")
        assertEquals(0, lightBars())
        manager.setBarStyle(surface, "dark-content")
        manager.setBarStyle(surface, null)
        assertEquals(0, lightBars())
    }
}
