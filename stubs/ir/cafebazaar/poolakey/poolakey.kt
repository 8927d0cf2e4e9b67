// Stand-in for Cafe Bazaar's in-app billing client (ir.cafebazaar.poolakey), which this build can't
// reach. BazaarStore plays the store app, answering on the main thread as a bound service would.
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/** The store: empty and unpaid until a test's own call fills or approves. Main thread only. */
object BazaarStore {
  var answering = true // while false, no request gets any answer, not even a connect
  var approvePurchases = false // while false, every checkout ends canceled, unpaid
  val catalogue = ArrayList<SkuDetails>()
  val owned = ArrayList<PurchaseInfo>()

  fun reset() { answering = true; approvePurchases = false; catalogue.clear(); owned.clear() }
}

enum class ConnectionState { Connected, Disconnected }

class Connection internal constructor() {
  private var state: ConnectionState = ConnectionState.Disconnected
  private var closed = false

  fun getState() = state

  /** Unbinds: a later connect answer no longer opens it. */
  fun disconnect() { closed = true; state = ConnectionState.Disconnected }

  internal fun open() = !closed && run { state = ConnectionState.Connected; true }
}

class ConnectionCallback {
  internal var succeed = {}
  internal var failed: (Throwable) -> Unit = {}
  internal var lost = {}
  fun connectionSucceed(block: () -> Unit) { succeed = block }
  fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
  fun disconnected(block: () -> Unit) { lost = block }
}

open class RequestCallback { internal var failed: (Throwable) -> Unit = {} }

class SkuDetailsCallback : RequestCallback() {
  internal var succeed: (List<SkuDetails>) -> Unit = {}
  fun getSkuDetailsSucceed(block: (List<SkuDetails>) -> Unit) { succeed = block }
  fun getSkuDetailsFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseQueryCallback : RequestCallback() {
  internal var succeed: (List<PurchaseInfo>) -> Unit = {}
  fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { succeed = block }
  fun queryFailed(block: (Throwable) -> Unit) { failed = block }
}

class PurchaseCallback : RequestCallback() {
  internal var succeed: (PurchaseInfo) -> Unit = {}
  internal var canceled = {}
  fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
  fun purchaseCanceled(block: () -> Unit) { canceled = block }
  fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
  /**
   * This shares the single failed slot with purchaseFailed, so whichever is set last gets every
   * failure. Poolakey keeps the two callbacks apart.
   */
  fun failedToBeginFlow(block: (Throwable) -> Unit) { failed = block }
}

class ConsumeCallback : RequestCallback() {
  internal var succeed = {}
  fun consumeSucceed(block: () -> Unit) { succeed = block }
  fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}

class Payment(context: Context, config: PaymentConfiguration) {
  private val main = Handler(Looper.getMainLooper())
  private var connection: Connection? = null
  private var onConnection = ConnectionCallback()

  /** A store that stops answering while connected has gone away: the connection is lost. */
  private fun answer(reply: () -> Unit) = main.post {
    val open = connection?.takeIf { it.getState() == ConnectionState.Connected }
    if (BazaarStore.answering) reply() else if (open != null) { open.disconnect(); onConnection.lost() }
  }

  /** A request made while not connected fails, as a call to an unbound service would. */
  private fun <T : RequestCallback> ask(on: T, reply: T.() -> Unit) {
    val open = connection?.getState() == ConnectionState.Connected
    answer { if (open) on.reply() else on.failed(IllegalStateException("Not connected to the store")) }
  }

  fun connect(callback: ConnectionCallback.() -> Unit): Connection {
    val on = ConnectionCallback().apply(callback).also { onConnection = it }
    val opening = Connection().also { connection = it }
    answer { if (opening.open()) on.succeed() else on.failed(IllegalStateException("Connection closed")) }
    return opening
  }

  fun getInAppSkuDetails(skuIds: List<String>, callback: SkuDetailsCallback.() -> Unit) =
    ask(SkuDetailsCallback().apply(callback)) { succeed(BazaarStore.catalogue.filter { it.sku in skuIds }) }

  fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) =
    ask(PurchaseQueryCallback().apply(callback)) { succeed(BazaarStore.owned.toList()) }

  /** The checkout needs no screen here, so the registry goes unused. */
  fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
    ask(PurchaseCallback().apply(callback)) {
      if (!BazaarStore.approvePurchases) return@ask canceled()
      val token = UUID.randomUUID().toString()
      val json = JSONObject().put("productId", request.productId).put("developerPayload", request.payload)
        .put("purchaseToken", token).toString()
      // No store signing key here: the signature is only Base64 of the JSON's SHA-256.
      val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()))
      val purchase = PurchaseInfo(json, signature, token)
      // Nothing already owned is checked, so a product can be bought again before it is consumed.
      // Bazaar's billing refuses that with an already-owned response.
      BazaarStore.owned += purchase
      succeed(purchase)
    }

  fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) =
    ask(ConsumeCallback().apply(callback)) {
      if (BazaarStore.owned.removeIf { it.purchaseToken == purchaseToken }) succeed()
      else failed(IllegalArgumentException("Not an owned purchase"))
    }
}
