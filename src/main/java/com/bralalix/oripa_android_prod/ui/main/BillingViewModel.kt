/*
 * Gives the UI access to billing by connecting the application's shared BillingRepository
 * callbacks in init and forwarding queries to it. Each purchase update first goes to the one-shot
 * callbacks registered through oncePurchasesUpdatedListener, and that list is then cleared.
 * Purchase errors are posted to purchaseError. purchaseItem looks up the store details for a
 * single item id and starts the purchase with the first match.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bralalix.oripa_android_prod.OripaApplication
import com.bralalix.oripa_android_prod.network.billing.BillingConnection
import com.bralalix.oripa_android_prod.network.rest.Resource
import com.bralalix.oripa_android_prod.repository.BillingRepository
import com.bralalix.oripa_android_prod.repository.RestRepository
import com.bralalix.oripa_android_prod.ui.util.SingleLiveEvent

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    private data class PurchasingItem(val itemId: String, val point: Int)

    private val app = getApplication<OripaApplication>()
    private val billingRepository = app.billingRepository
    private val restRepository = app.restRepository

    private val TAG = javaClass.simpleName

    private val _purchaseError = SingleLiveEvent<Exception>()
    val purchaseError: LiveData<Exception> = _purchaseError

    /**
     * Each callback runs for exactly one purchase update and is then removed; registering the same
     * lambda twice makes it run twice on that update.
     */
    private val oncePurchasesUpdatedCallbacks =
            ArrayList<(BillingRepository.BillingPurchaseUpdatedResult) -> Unit>()

    init {
        // Assignment replaces any listener the shared repository already held, so only the most
        // recently created view model receives updates.
        billingRepository.onPurchasesUpdated = { result ->
            oncePurchasesUpdatedCallbacks.forEach {
                it(result)
            }
            oncePurchasesUpdatedCallbacks.clear()

            when (result) {
                is BillingRepository.BillingPurchaseUpdatedResult.Ok -> {}
                is BillingRepository.BillingPurchaseUpdatedResult.ItemAlreadyOwned -> {}
                else -> {}
            }
        }

        billingRepository.onPurchasedListener = { purchase: Purchase, purchaseToken: String -> }

        // Posting uses the LiveData value setter, so the repository has to call this listener on
        // the main thread.
        billingRepository.onPurchasedErrorListener = { error: Exception ->
            _purchaseError.value = error
        }
    }

    fun oncePurchasesUpdatedListener(callback: (BillingRepository.BillingPurchaseUpdatedResult) -> Unit) {
        oncePurchasesUpdatedCallbacks.add(callback)
    }

    fun getPointFromItemId(itemId: String): Int {
        return billingRepository.getPointFromItemId(itemId)
    }

    fun getAddUserPoint(): LiveData<Resource<Unit>> {
        return billingRepository.addUserPoint
    }

    /**
     * Throws IllegalStateException when the store returns no details for itemId; BillingException
     * comes from the repository calls.
     */
    @Throws(BillingConnection.BillingException::class, IllegalStateException::class)
    suspend fun purchaseItem(activity: Activity, itemId: String) {
        val result = billingRepository.getSkuDetails(listOf(itemId))

        if (result.isEmpty()) {
            throw IllegalStateException("$itemId is not found in the purchases list on the Google Play.")
        }

        // Only the first returned entry is purchased; any further matches are ignored.
        billingRepository.purchaseItem(activity, result[0])
    }

    suspend fun getSkuDetails(): List<SkuDetails> {
        return billingRepository.getSkuDetails()
    }

    /**
     * For two SKUs with title A, price 100, sku s1 and title B, price 200, sku s2, the result is
     * "A:100:s1;B:200:s2". An empty list gives an empty string.
     */
    fun convertSkuDetailsToPInfo(skuDetailsList: List<SkuDetails>): String {
        return skuDetailsList.map { "${it.title}:${it.price}:${it.sku}" }.joinToString(";")
    }
}
