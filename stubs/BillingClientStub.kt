/*
 * Stand-in for Google Play Billing, which can't be had here: a billing 4.0.0 BillingClient that
 * ShadowBillingClientBuilder hands to the app under Robolectric in place of the real one. It sells
 * only the products a test's own call adds, and answers unpaid (USER_CANCELED) unless a test's own
 * call says the next purchase is paid.
 */
package com.bralalix.oripa_android_prod.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject

class BillingClientStub(private val purchasesUpdatedListener: PurchasesUpdatedListener?) : BillingClient() {
    companion object {
        /** The client most recently built, that is the running app's. */
        var latest: BillingClientStub? = null
            private set

        private fun result(responseCode: Int, debugMessage: String = "") =
            BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()
    }

    private val products = linkedMapOf<String, SkuDetails>()
    /** Purchases paid and not yet consumed. */
    val unconsumed: MutableList<Purchase> = mutableListOf()
    private var nextPurchasePaid = false
    private var purchaseCount = 0
    private var connected = false

    init {
        latest = this
    }

    fun addProduct(productId: String, title: String, price: String) {
        products[productId] = SkuDetails(
            JSONObject().put("productId", productId).put("type", SkuType.INAPP)
                .put("title", title).put("price", price).toString()
        )
    }

    fun payNextPurchase() {
        nextPurchasePaid = true
    }

    fun addUnconsumedPurchase(productId: String): Purchase {
        purchaseCount++
        val json = JSONObject().put("productId", productId).put("purchaseToken", "token-$purchaseCount")
            .put("purchaseState", 0).put("orderId", "order-$purchaseCount")
        return Purchase(json.toString(), "signature").also { unconsumed += it }
    }

    /**
     * This stub answers OK at once, inside this call, whereas the real client reports setup later
     * through the listener and can fail.
     */
    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        connected = false
    }

    override fun isReady() = connected

    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

    /**
     * The listener is called inside this call, whereas the real client answers later.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), params.skusList.mapNotNull { products[it] })
    }

    /**
     * No purchase screen is shown and the activity is ignored: the stub returns OK at once and
     * posts the outcome to the main looper, which is paid only after payNextPurchase.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val skuDetails = params.zzj().first()
        val paid = nextPurchasePaid
        nextPurchasePaid = false
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val purchase = addUnconsumedPurchase(skuDetails.sku)
                purchasesUpdatedListener?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
            } else {
                purchasesUpdatedListener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "unpaid"), null)
            }
        }
        return result(BillingResponseCode.OK)
    }

    /**
     * skuType is ignored and every unconsumed purchase is returned, whereas the real client
     * answers by type.
     */
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), unconsumed.toList())
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = unconsumed.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(result(code), params.purchaseToken)
    }

    /**
     * These methods throw, whereas the real client answers through a result or a listener.
     */
    override fun isFeatureSupported(feature: String): BillingResult = throw UnsupportedOperationException()

    @Deprecated("unused by the app")
    override fun queryPurchases(skuType: String): Purchase.PurchasesResult = throw UnsupportedOperationException()

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        throw UnsupportedOperationException()

    override fun launchPriceChangeConfirmationFlow(
        activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener
    ) = throw UnsupportedOperationException()

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        throw UnsupportedOperationException()
}
