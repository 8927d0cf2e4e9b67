/*
 * Robolectric tests for the StoreBilling native module against BazaarStore, whose static fields
 * answering, approvePurchases, catalogue and owned the tests set to steer the store's replies.
 * BazaarStore.reset() runs before each test. Each call is made with a RecordingPromise, and then
 * the main looper is idled so the answers the module posts are recorded before the asserts.
 * calls() makes several calls before any of them run, which is how the tests make requests
 * overlap. Most tests connect first, since products, purchases, purchase and consume reject
 * BAZAAR_UNAVAILABLE without a connection.
 */
package me.brivarex.app

import android.os.Looper
import app.dispatch.DispatchTask
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import ir.cafebazaar.poolakey.BazaarStore
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StoreBillingModuleTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var module: StoreBillingModule

    @Before
    fun launch() {
        // BazaarStore keeps its state in static fields, so it is reset before the activity and
        // module are built and can touch it.
        BazaarStore.reset()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = (controller.get().application as MainApplication).reactHostLazy.value
        module = host.reactInstance!!.getNativeModule("StoreBilling") as StoreBillingModule
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Makes every call before the main looper runs any of them, then lets it run. */
    private fun calls(vararg actions: (RecordingPromise) -> Unit) = actions.map { RecordingPromise().also(it) }.also { idle() }

    private fun call(action: (RecordingPromise) -> Unit) = calls(action).single()

    /**
     * A successful connect resolves exactly once, with null; a rejection or a second answer fails
     * this check.
     */
    private fun connect() = assertEquals(listOf<Any?>(null), call { module.connect(KEY, it) }.resolved)

    private fun RecordingPromise.pending() = resolved.isEmpty() && rejected.isEmpty()

    @Test
    fun connectResolvesAndReusesTheConnectedClient() {
        connect()
        // A new client would get no answer now; the connected one is reused and answers at once.
        BazaarStore.answering = false
        connect()
    }

    @Test
    fun connectIsBusyWhilePendingAndTimesOutUnanswered() {
        BazaarStore.answering = false
        // Both connects are issued before the looper runs, so the second one finds the first still
        // pending and is refused at once.
        val (first, second) = calls({ module.connect(KEY, it) }, { module.connect(KEY, it) })
        assertEquals(listOf("PAYMENT_BUSY"), second.rejected)
        // Timeout traced: with no store answer, 14,999 ms leaves the first connect pending, and 1
        // ms more, 15,000 ms in all from the call, rejects it BAZAAR_UNAVAILABLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_999))
        assertTrue(first.pending())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), first.rejected)
    }

    @Test
    fun productsAndPurchasesNeedAConnection() {
        // No connect() comes first, so neither call reaches the store.
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), call { module.products(ReadableArray("gems"), it) }.rejected)
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), call { module.purchases(it) }.rejected)
    }

    @Test
    fun productsListInAppItemsAndPurchasesListReceipts() {
        // products keeps only in-app items that were asked for. vip is requested but dropped
        // because it is a subscription, and coins is in-app but dropped because it was not
        // requested, which leaves gems alone.
        BazaarStore.catalogue += listOf(
            SkuDetails("gems", "inapp", "10,000 Rial"),
            SkuDetails("vip", "subs", "50,000 Rial"),
            SkuDetails("coins", "inapp", "5,000 Rial"),
        )
        BazaarStore.owned += PurchaseInfo("{\"productId\":\"gems\"}", "signed", "token-1")
        connect()

        val products = call { module.products(ReadableArray("gems", "vip"), it) }.resolved.single() as WritableArray
        // Each product is reduced to its id and its store price label.
        assertEquals(listOf(mapOf("id" to "gems", "priceLabel" to "10,000 Rial")), products.values)
        val purchases = call { module.purchases(it) }.resolved.single() as WritableArray
        // A receipt hands JS the store's originalJson, signature and purchaseToken unchanged.
        assertEquals(
            listOf(mapOf("originalJson" to "{\"productId\":\"gems\"}", "signature" to "signed", "purchaseToken" to "token-1")),
            purchases.values,
        )
    }

    @Test
    fun purchaseIsCancelledUnpaidAndResolvesTheReceiptWhenApproved() {
        connect()
        // With approvePurchases not yet set, the checkout ends unpaid and rejects
        // PAYMENT_CANCELLED.
        assertEquals(listOf("PAYMENT_CANCELLED"), call { module.purchase("gems", "order-1", it) }.rejected)

        BazaarStore.approvePurchases = true
        val receipt = call { module.purchase("gems", "order-2", it) }.resolved.single()
        // An approved checkout adds exactly one owned purchase, and the resolved receipt carries
        // that purchase's three fields.
        val owned = BazaarStore.owned.single()
        assertEquals(
            mapOf("originalJson" to owned.originalJson, "signature" to owned.dataSignature, "purchaseToken" to owned.purchaseToken),
            receipt,
        )
    }

    @Test
    fun purchaseIsBusyWhileOpenAndUnavailableWithoutActivity() {
        connect()
        // The second purchase comes while the first checkout is still open, so it is refused as
        // busy; the first then ends unpaid as cancelled.
        val (first, second) = calls({ module.purchase("gems", "order-1", it) }, { module.purchase("gems", "order-2", it) })
        assertEquals(listOf("PAYMENT_BUSY"), second.rejected)
        assertEquals(listOf("PAYMENT_CANCELLED"), first.rejected)

        controller.pause().stop().destroy()
        // Still connected, so the rejection is for the missing activity.
        assertEquals(1, call { module.purchases(it) }.resolved.size)
        // purchases() still resolved, so the connection is intact; purchase has no activity to
        // open the checkout in and rejects BAZAAR_UNAVAILABLE.
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), call { module.purchase("gems", "order-3", it) }.rejected)
    }

    @Test
    fun consumeResolvesOnlyForAnOwnedToken() {
        BazaarStore.owned += PurchaseInfo("{}", "signed", "token-1")
        connect()
        assertEquals(listOf<Any?>(null), call { module.consume("token-1", it) }.resolved)
        // A token that is not owned rejects PAYMENT_PENDING, not a separate not-found code.
        assertEquals(listOf("PAYMENT_PENDING"), call { module.consume("token-2", it) }.rejected)
    }

    @Test
    fun disconnectFailsTheOpenCheckoutAndIgnoresItsLaterOutcome() {
        connect()
        BazaarStore.approvePurchases = true
        // The checkout opens and disconnect is issued before the looper runs, so the disconnect
        // lands while the checkout is still open.
        val (checkout, closing) = calls({ module.purchase("gems", "order-1", it) }, { module.disconnect(it) })
        assertEquals(listOf<Any?>(null), closing.resolved)
        // The store approved the checkout after the close; that late success changed nothing.
        assertEquals(1, BazaarStore.owned.size)
        // The disconnect fails the open checkout with PAYMENT_PENDING, and the promise is never
        // resolved afterwards, even though the store approved it.
        assertEquals(listOf("PAYMENT_PENDING"), checkout.rejected)
        assertTrue(checkout.resolved.isEmpty())
    }

    @Test
    fun aStoreThatGoesAwayFailsTheOpenCheckout() {
        connect()
        val checkout = RecordingPromise()
        // Called without idling, so the checkout has not run yet when the store stops answering
        // below.
        module.purchase("gems", "order-1", checkout)
        BazaarStore.answering = false
        // Only now does the looper run. The open checkout is failed rather than left pending once
        // the store no longer answers.
        idle()
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), checkout.rejected)
    }

    @Test
    fun dispatchTaskOutsideItsJobsDisconnectsTheModule() {
        connect()
        val closing = RecordingPromise()
        // Run with 29, DispatchTask acts as a disconnect of the module: its promise resolves with
        // null, and later calls find no connection.
        DispatchTask(module, 29, closing).run()
        assertEquals(listOf<Any?>(null), closing.resolved)
        assertEquals(listOf("BAZAAR_UNAVAILABLE"), call { module.purchases(it) }.rejected)
    }

    private companion object {
        const val KEY = "store-public-key"
    }
}
