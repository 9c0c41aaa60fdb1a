/*
 * Wraps one BillingClient and tracks its connection in billingContext, which is the only way to
 * reach the billing calls. Purchase updates from the client go to whatever
 * purchasesUpdatedListener holds when they arrive. ensureConnected reuses the current context, or
 * it connects and suspends until setup finishes.
 */
package com.bralalix.oripa_android_prod.network.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The app's one connection to Google Play Billing.
 */
class BillingConnection(context: Context) {
    class BillingException(val billingResult: BillingResult) :
        Exception("responseCode=${billingResult.responseCode}, debugMessage=${billingResult.debugMessage}")

    class PendingException(val purchase: Purchase) :
        Exception("The purchase is pending: sku=${purchase.skus.firstOrNull()}, orderId=${purchase.orderId}")

    /**
     * This is read on each update rather than captured when the client is built, so it can be
     * swapped between purchases; while it is null, updates are dropped.
     */
    var purchasesUpdatedListener: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /**
     * Set once the client is connected, null while it is not.
     */
    var billingContext: BillingContext? = null

    private val billingClient = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases -> purchasesUpdatedListener?.invoke(billingResult, purchases) }
        .enablePendingPurchases()
        .build()

    fun connect() = startConnection {}

    fun disconnect() {
        billingContext = null
        billingClient.endConnection()
    }

    /**
     * Returns the connected context, connecting first when there is none.
     */
    suspend fun ensureConnected(): BillingContext = billingContext ?: suspendCoroutine { c ->
        startConnection { billingResult ->
            val connected = billingContext
            // billingContext was assigned just before this callback ran, so a setup that is not OK
            // leaves it null, and the caller gets a BillingException with Play's response code.
            if (connected != null) c.resume(connected) else c.resumeWithException(BillingException(billingResult))
        }
    }

    private fun startConnection(onSetupFinished: (BillingResult) -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                billingContext = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    BillingContext(billingClient)
                } else {
                    null
                }
                // This call must stay after the assignment above, because ensureConnected reads
                // billingContext inside this callback.
                onSetupFinished(billingResult)
            }

            override fun onBillingServiceDisconnected() {
                // Clearing it makes the next ensureConnected call connect again.
                billingContext = null
            }
        })
    }
}
