/*
 * Bridges React Native to the Bazaar store through the Poolakey library, covering connecting,
 * listing in-app products, recovering purchases, running checkout and consuming purchase tokens,
 * with each result settling a JavaScript promise. Each bridge method posts its work to a
 * main-looper handler, so the shared fields are read and written from that one queue. A successful
 * connect must come first; the other operations go through connected, which rejects while no live
 * connection exists. At most one connect promise and one checkout promise are held at a time, and
 * a generation counter makes callbacks from a replaced or closed connection return without effect.
 */
package me.brivarex.app

import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class StoreBillingModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private val handler = Handler(Looper.getMainLooper())
  private var connection: Connection? = null
  private var payment: Payment? = null
  private var connecting: Promise? = null
  private var purchasing: Promise? = null
  /**
   * Increased by each connect attempt and by close; connection callbacks compare it against the
   * value they captured.
   */
  private var generation = 0

  override fun invalidate() {
    // Posted rather than called directly so that teardown runs on the same queue as every other
    // state change.
    handler.post { close() }
    super.invalidate()
  }

  override fun getName() = "StoreBilling"

  override fun getConstants() = mapOf<String, Any>(
    "packageName" to reactApplicationContext.packageName,
    "marketplace" to "bazaar",
  )

  @ReactMethod
  fun connect(publicKey: String, promise: Promise) {
    handler.post {
      val existing = connection
      // An already live connection resolves at once, without building a new Payment client.
      if (existing?.getState() == ConnectionState.Connected) {
        promise.resolve(null)
        return@post
      }
      if (connecting != null) {
        promise.reject("PAYMENT_BUSY", "Connection already pending")
        return@post
      }
      connecting = promise
      // For example, with generation at 3 this attempt gets sequence 4; if close then raises
      // generation to 5, all three callbacks of this attempt return early.
      val sequence = ++generation
      // Fifteen-second limit, cancelled by any callback of this attempt or by the catch below.
      handler.postDelayed(connectTimeout, 15_000)

      try {
        val client = Payment(reactApplicationContext, PaymentConfiguration(SecurityCheck.Enable(publicKey)))
        payment = client
        connection = client.connect {
          // Callbacks from an earlier connection attempt are ignored.
          connectionSucceed {
            if (generation != sequence) return@connectionSucceed
            handler.removeCallbacks(connectTimeout)
            connecting?.resolve(null)
            connecting = null
          }
          connectionFailed {
            if (generation != sequence) return@connectionFailed
            handler.removeCallbacks(connectTimeout)
            connecting?.reject("BAZAAR_UNAVAILABLE", "Could not connect to Bazaar")
            connecting = null
          }
          disconnected {
            if (generation != sequence) return@disconnected
            handler.removeCallbacks(connectTimeout)
            connecting?.reject("BAZAAR_UNAVAILABLE", "Bazaar disconnected")
            connecting = null
            // A dropped connection also fails any checkout in flight, since its callbacks can no
            // longer arrive.
            purchasing?.reject("BAZAAR_UNAVAILABLE", "Bazaar disconnected during checkout")
            purchasing = null
          }
        }
      } catch (_: Exception) {
        handler.removeCallbacks(connectTimeout)
        connecting?.reject("BAZAAR_UNAVAILABLE", "Could not initialize Bazaar")
        connecting = null
      }
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    handler.post { disconnectModule(this, promise) }
  }

  @ReactMethod
  fun products(ids: ReadableArray, promise: Promise) = connected(promise) { client ->
    val skuIds = (0 until ids.size()).mapNotNull { ids.getString(it) }
    client.getInAppSkuDetails(skuIds) {
      getSkuDetailsSucceed { products ->
        val result = Arguments.createArray()
        // Only items of type "inapp" are returned, so the result can be shorter than the requested
        // ids.
        products.filter { it.type == "inapp" }.forEach {
          result.pushMap(Arguments.createMap().apply {
            putString("id", it.sku)
            putString("priceLabel", it.price)
          })
        }
        promise.resolve(result)
      }
      getSkuDetailsFailed { promise.reject("BAZAAR_UNAVAILABLE", "Could not load Bazaar products") }
    }
  }

  @ReactMethod
  fun purchases(promise: Promise) = connected(promise) { client ->
    client.getPurchasedProducts {
      querySucceed { purchases ->
        val result = Arguments.createArray()
        purchases.forEach { result.pushMap(it.receipt()) }
        promise.resolve(result)
      }
      queryFailed { promise.reject("BAZAAR_UNAVAILABLE", "Could not recover Bazaar purchases") }
    }
  }

  @ReactMethod
  fun purchase(productId: String, orderId: String, promise: Promise) = connected(promise) { client ->
    val activity = reactApplicationContext.currentActivity as? ComponentActivity
    if (activity == null) {
      promise.reject("BAZAAR_UNAVAILABLE", "No checkout activity")
      return@connected
    }
    if (purchasing != null) {
      promise.reject("PAYMENT_BUSY", "Checkout already pending")
      return@connected
    }
    // Claimed before the flow starts; each callback below acts only while this promise still holds
    // the slot, so a late callback after close or a new checkout is ignored.
    purchasing = promise

    client.purchaseProduct(activity.activityResultRegistry, PurchaseRequest(productId, orderId)) {
      purchaseSucceed { if (purchasing == promise) { promise.resolve(it.receipt()); purchasing = null } }
      purchaseCanceled { rejectPurchase(promise, "PAYMENT_CANCELLED") }
      purchaseFailed { rejectPurchase(promise, "PAYMENT_FAILED") }
      failedToBeginFlow { rejectPurchase(promise, "PAYMENT_FAILED") }
    }
  }

  @ReactMethod
  fun consume(token: String, promise: Promise) = connected(promise) { client ->
    client.consumeProduct(token) {
      consumeSucceed { promise.resolve(null) }
      // A failed consume is reported as pending, not as failed.
      consumeFailed { promise.reject("PAYMENT_PENDING", "Could not consume purchase") }
    }
  }

  private fun connected(promise: Promise, action: (Payment) -> Unit) {
    handler.post {
      val client = payment
      // Both checks are needed because the timeout clears connection while leaving payment set.
      if (client != null && connection?.getState() == ConnectionState.Connected) {
        try {
          action(client)
        } catch (_: Exception) {
          // Frees the checkout slot only when this call owns it, so a later purchase can start.
          if (purchasing == promise) purchasing = null
          promise.reject("PAYMENT_FAILED", "Bazaar operation failed")
        }
      } else {
        promise.reject("BAZAAR_UNAVAILABLE", "Bazaar is not connected")
      }
    }
  }

  /**
   * Leaves payment and generation unchanged, so a late success from this attempt finds connecting
   * empty and resolves nothing.
   */
  private val connectTimeout = Runnable {
    connecting?.reject("BAZAAR_UNAVAILABLE", "Bazaar connection timed out")
    connecting = null
    connection?.disconnect()
    connection = null
  }

  private fun close() {
    // Raised first so that any callback of the current attempt arriving after this point is
    // ignored.
    generation++
    handler.removeCallbacks(connectTimeout)
    connecting?.reject("BAZAAR_UNAVAILABLE", "Connection closed")
    connecting = null
    // An interrupted checkout is reported as pending rather than failed, since its outcome is
    // unknown.
    purchasing?.reject("PAYMENT_PENDING", "Checkout interrupted")
    purchasing = null
    connection?.disconnect()
    connection = null
    payment = null
  }

  companion object {
    @JvmStatic
    fun disconnectModule(module: StoreBillingModule?, promise: Promise?) {
      module!!.close()
      promise!!.resolve(null)
    }
  }

  private fun PurchaseInfo.receipt() = Arguments.createMap().apply {
    putString("originalJson", originalJson)
    putString("signature", dataSignature)
    putString("purchaseToken", purchaseToken)
  }

  private fun rejectPurchase(promise: Promise, code: String) {
    // Rejects only the promise that still owns the checkout slot.
    if (purchasing == promise) {
      promise.reject(code, "Checkout did not complete")
      purchasing = null
    }
  }
}
