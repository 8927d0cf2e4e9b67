/*
 * Robolectric tests for the SmsAutofill native module, which is fetched from the React host after
 * a MainActivity is set up. Each test starts a retriever under an id through a RecordingPromise.
 * It counts the SmsReceiver registrations on the application and fakes the SMS_RETRIEVED broadcast
 * that Play services would send. Every call and every broadcast is followed by idling the main
 * looper, so work the module posts has run before the asserts. What reaches JS is read back from
 * the context's emitted list as name and data pairs.
 */
package me.brivarex.app

import android.content.Intent
import android.os.Looper
import gmsapi.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsAutofillModuleTest {
    private lateinit var module: SmsAutofillModule
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        module = (activity.application as MainApplication).reactHostLazy.value.reactInstance!!.getNativeModule("SmsAutofill") as SmsAutofillModule
    }

    @After
    fun restore() {
        // servicesAvailable is static and outlives a test, so it is set back after each one;
        // without this, startRejectsWithoutPlayServices would leave later tests with no Play
        // services.
        ApiClient.servicesAvailable = true
    }

    private fun receivers() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is SmsReceiver }

    private fun deliver(message: String) {
        // Mirrors the retriever broadcast: the SMS text rides in the EXTRA_SMS_MESSAGE extra, and
        // the module emits it under the id of the start that is active.
        app.sendBroadcast(
            Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message),
            "com.google.android.gms.auth.api.phone.permission.SEND",
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(id: String) = RecordingPromise().also {
        module.start(id, it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startResolvesAndTheSmsReachesJsOnce() {
        assertEquals(listOf<Any?>(app.packageName), start("a").resolved)
        assertEquals(1, receivers().size)
        deliver("Your code is 123456")
        assertEquals(listOf("smsAutofillReceived" to mapOf("id" to "a", "message" to "Your code is 123456")), module.context.emitted)
        // The receiver unregisters itself once it has handled one SMS, so each start yields at
        // most one event.
        assertTrue(receivers().isEmpty())
    }

    @Test
    fun laterStartReplacesAndStopNeedsTheActiveId() {
        start("a")
        // Starting b while a is active replaces a: still only one receiver, and the SMS is emitted
        // under b's id alone, never under a's.
        start("b")
        assertEquals(1, receivers().size)
        deliver("for b")
        assertEquals(listOf<Any?>(mapOf("id" to "b", "message" to "for b")), module.context.emitted.map { it.second })

        start("c")
        // b is stale after c replaced it, so stopping b is ignored and c's receiver stays; only
        // stopping the active id c unregisters.
        module.stop("b")
        assertEquals(1, receivers().size)
        module.stop("c")
        assertTrue(receivers().isEmpty())
        start("d")
        // invalidate needs no id and removes whatever start is active, here d's receiver.
        module.invalidate()
        assertTrue(receivers().isEmpty())
    }

    @Test
    fun startRejectsWithoutPlayServices() {
        ApiClient.servicesAvailable = false
        // With Play services reported missing, start rejects before registering any receiver.
        assertEquals(listOf("SMS_AUTOFILL_UNAVAILABLE"), start("a").rejected)
        assertTrue(receivers().isEmpty())
    }
}
