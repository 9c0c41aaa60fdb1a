/*
 * Turns the callback calls of a connected BillingClient into suspend functions. Each one suspends
 * in suspendCoroutine until the client's callback resumes it with the Result built by resultOf.
 * purchaseItem is the exception, because launchBillingFlow answers directly.
 */
package com.bralalix.oripa_android_prod.network.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlin.coroutines.suspendCoroutine

/**
 * What a connected billing client can do. Each call throws BillingConnection.BillingException
 * when Google Play answers anything but OK.
 */
class BillingContext(private val billingClient: BillingClient) {

    suspend fun getSkuDetails(itemIds: List<String>): List<SkuDetails> = suspendCoroutine { c ->
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(itemIds)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        // A null list with an OK result becomes an empty list rather than an error.
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            c.resumeWith(resultOf(billingResult) { skuDetailsList ?: listOf() })
        }
    }

    /**
     * Launches the billing flow; its outcome arrives through BillingConnection.purchasesUpdatedListener.
     */
    suspend fun purchaseItem(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // Only the launch is checked: on OK this returns at once, before the user has paid or
        // cancelled.
        resultOf(billingClient.launchBillingFlow(activity, params)) {}.getOrThrow()
    }

    suspend fun consumePurchase(purchase: Purchase): Unit = suspendCoroutine { c ->
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // The token handed back to the callback is ignored, since the caller already has the
        // purchase.
        billingClient.consumeAsync(params) { billingResult, _ ->
            c.resumeWith(resultOf(billingResult) {})
        }
    }

    /**
     * The list is rewrapped with the same billing result, which gives callers the PurchasesResult
     * type that the synchronous queryPurchases call returns.
     */
    suspend fun queryPurchasesAsync(skuType: String): Purchase.PurchasesResult = suspendCoroutine { c ->
        billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            c.resumeWith(resultOf(billingResult) { Purchase.PurchasesResult(billingResult, purchases) })
        }
    }

    /**
     * value runs only on OK, so nothing is read from a failed response.
     */
    private fun <T> resultOf(billingResult: BillingResult, value: () -> T): Result<T> =
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Result.success(value())
        } else {
            Result.failure(BillingConnection.BillingException(billingResult))
        }
}
