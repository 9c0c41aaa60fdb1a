/*
 * Bridges Google Play Billing, through BillingConnection, to the app's REST backend that credits
 * user points. Purchase-flow results arrive through the purchasesUpdatedListener installed in
 * init. On the main thread it maps each response code to a BillingPurchaseUpdatedResult and error
 * callbacks, and sends the OK and ITEM_ALREADY_OWNED cases through processPurchase.
 * processPurchase credits points on the server before it consumes each purchased item, so a failed
 * server call leaves that purchase owned for a later consumeAll. The three listener properties and
 * the addUserPoint LiveData are the outward channels.
 */
package com.bralalix.oripa_android_prod.repository

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bralalix.oripa_android_prod.R
import com.bralalix.oripa_android_prod.network.billing.BillingConnection
import com.bralalix.oripa_android_prod.network.billing.BillingContext
import com.bralalix.oripa_android_prod.network.rest.ApiCallback
import com.bralalix.oripa_android_prod.network.rest.Resource
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Holds one BillingConnection for its lifetime; connect and disconnect delegate to it, and each
 * suspend billing call goes through ensureConnected first.
 */
class BillingRepository(
    private val context: Context,
    private val restRepository: RestRepository
) {

    /**
     * Only Ok and ItemAlreadyOwned carry purchases; every other outcome has an empty list, and the
     * private constructor limits subclasses to these nested ones.
     */
    abstract class BillingPurchaseUpdatedResult private constructor(val purchases: List<Purchase>) {
        class Ok(data: List<Purchase>) : BillingPurchaseUpdatedResult(data)
        class ItemAlreadyOwned(data: List<Purchase>) : BillingPurchaseUpdatedResult(data)
        class Error : BillingPurchaseUpdatedResult(listOf())
        class UserCanceled : BillingPurchaseUpdatedResult(listOf())
        class ItemUnavailable : BillingPurchaseUpdatedResult(listOf())
        class Unexpected : BillingPurchaseUpdatedResult(listOf())
    }

    /**
     * Called once for each purchase that was credited on the server and then consumed, with that
     * purchase and its token.
     */
    var onPurchasedListener: ((Purchase, String) -> Unit)? = null
    /**
     * Receives failures from the purchases-updated listener, processPurchase and consumeAll,
     * including PendingException for pending purchases.
     */
    var onPurchasedErrorListener: ((Exception) -> Unit)? = null
    var onPurchasesUpdated: ((BillingPurchaseUpdatedResult) -> Unit)? = null

    private val connection = BillingConnection(context)

    private val TAG = javaClass.simpleName

    /**
     * Updated only by requestToAddUserPointError, so it tracks error-report calls, not point
     * credits.
     */
    val addUserPoint: LiveData<Resource<Unit>>
        get() = mutableAddUserPoint
    private val mutableAddUserPoint = MutableLiveData<Resource<Unit>>()

    fun connect() = connection.connect()

    fun disconnect() = connection.disconnect()

    /**
     * Used as the default query set for getSkuDetails and as the filter getConsumablePurchases
     * uses to decide which owned purchases count as consumable.
     */
    private val itemIdList = arrayListOf(
        "cc1_370", "cc1_1000", "cc1_3000", "cc1_10000",
        "li1_001", "li1_002", "li1_003", "li1_004", "li1_005", "li1_006", "li1_007", "li1_008", "li1_009", "li1_010"
    )

    /**
     * Suspends until the connection is ready; null queries every id in itemIdList.
     */
    suspend fun getSkuDetails(itemIds: List<String>? = null) =
        connection.ensureConnected().getSkuDetails(itemIds ?: itemIdList)

    /**
     * The listener body runs in a GlobalScope coroutine on the main thread, so it is not tied to
     * any screen's lifecycle.
     */
    init {
        @Suppress("ThrowableNotThrown")
        connection.purchasesUpdatedListener = { billingResult, purchases ->
            GlobalScope.launch(Dispatchers.Main) {
                // Any exception thrown in the branches, including one from the billingContext!!
                // below, is routed to onPurchasedErrorListener.
                try {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            Timber.tag(TAG).d("onPurchasesUpdated: OK: purchases=%s", purchases)
                            // Observers receive Ok only after processPurchase has handled every
                            // purchase; a null list is treated as empty.
                            processPurchase(purchases ?: listOf())
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.Ok(purchases ?: listOf()))
                        }
                        // Cancellation is reported as a result only, never to the error listener.
                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            Timber.tag(TAG).i("onPurchasesUpdated: USER_CANCELED: debugMessage=%s", billingResult.debugMessage)
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.UserCanceled())
                        }
                        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                            Timber.tag(TAG).i("onPurchasesUpdated: ITEM_UNAVAILABLE: debugMessage=%s", billingResult.debugMessage)
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.ItemUnavailable())
                            onPurchasedErrorListener?.invoke(
                                IllegalStateException(
                                    context.getString(R.string.billing_item_unavailable_error_dialog_message)
                                )
                            )
                        }
                        BillingClient.BillingResponseCode.ERROR -> {
                            Timber.tag(TAG).e("onPurchasesUpdated: ERROR: debugMessage=%s", billingResult.debugMessage)
                            // The message appends the code to Play's debug text, for example
                            // "<debug text> responseCode=6" for ERROR.
                            val errMsg = context.getString(
                                R.string.billing_error_dialog_message_format,
                                billingResult.debugMessage + " responseCode=${billingResult.responseCode}"
                            )
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.Error())
                            onPurchasedErrorListener?.invoke(IllegalStateException(errMsg))
                        }
                        // Only reconnects; onPurchasesUpdated is not invoked, so observers get no
                        // result for this case.
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                            Timber.tag(TAG).i("onPurchasesUpdated: SERVICE_DISCONNECTED: debugMessage=%s", billingResult.debugMessage)
                            connection.connect()
                        }
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            Timber.tag(TAG).i(
                                "onPurchasesUpdated: ITEM_ALREADY_OWNED: debugMessage=%s, purchases=%s",
                                billingResult.debugMessage,
                                purchases?.joinToString(", ") {
                                    "sku=${it.skus.first()}, orderId=${it.orderId}, purchaseState=${it.purchaseState}"
                                }
                            )
                            // The callback's own list is not used: owned in-app purchases are
                            // queried again and filtered to itemIdList, so the blocking purchase
                            // can be credited and consumed.
                            val consumablePurchases = getConsumablePurchases(connection.billingContext!!)
                            processPurchase(consumablePurchases)
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.ItemAlreadyOwned(consumablePurchases))
                        }
                        else -> {
                            // Covers every other response code, such as BILLING_UNAVAILABLE or
                            // DEVELOPER_ERROR.
                            Timber.tag(TAG).e("onPurchasesUpdated: Unexpected code: debugMessage=%s", billingResult.debugMessage)
                            val errMsg = context.getString(
                                R.string.billing_unexpected_error_dialog_message_format,
                                billingResult.debugMessage + " responseCode=${billingResult.responseCode}"
                            )
                            onPurchasesUpdated?.invoke(BillingPurchaseUpdatedResult.Unexpected())
                            onPurchasedErrorListener?.invoke(IllegalStateException(errMsg))
                        }
                    }
                } catch (e: Exception) {
                    onPurchasedErrorListener?.invoke(e)
                }
            }
        }
    }

    /**
     * Keeps only purchases whose first sku is in itemIdList; the other half of the partition is
     * discarded.
     */
    suspend fun getConsumablePurchases(billingContext: BillingContext): List<Purchase> {
        val purchases = mutableListOf<Purchase>()
        val purchasesResult = billingContext.queryPurchasesAsync(BillingClient.SkuType.INAPP)
        // A null purchases list is treated as empty.
        purchases.addAll(purchasesResult.purchasesList ?: emptyList())
        val (consumablePurchases, nonConsumablePurchases) = purchases.partition {
            itemIdList.contains(it.skus.first())
        }
        return consumablePurchases
    }

    /**
     * Handles purchases one at a time in list order; a failure in one is reported and the loop
     * moves on to the next.
     */
    suspend fun processPurchase(purchases: List<Purchase>) {
        for (purchase in purchases) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    // Computed outside the try so that the error report can include it; it is -1
                    // when the sku does not match the pattern.
                    val point = getPointFromItemId(purchase.skus.first())
                    try {
                        // 品目IDからポイント数と価格を取得する。未定義の品目IDの場合、例外とする。
                        var skuDetails = getSkuDetails(listOf(purchase.skus.first()))
                        if (skuDetails.isEmpty())
                            throw IllegalStateException("${purchase}.sku is not found in the purchases list on the Google Play.")
                        // The price is Play's formatted display string, and it is sent to the
                        // server unchanged.
                        val price = skuDetails[0].price
                        // Crediting comes before consuming, so a purchase is consumed only after a
                        // successful credit; if consumePurchase then fails, the purchase stays
                        // owned and its token can be sent again on a later pass.
                        requestToAddUserPoint(purchase, point, price)
                        consumePurchase(purchase)
                        onPurchasedListener?.invoke(purchase, purchase.purchaseToken)
                    } catch (e: Exception) {
                        // エラーの送信に失敗しても、元の例外を通知する。
                        try {
                            val errMsg = e.message ?: ""
                            // The point may be -1 here, and the message is empty when the
                            // exception has none.
                            requestToAddUserPointError(point, errMsg)
                        } catch (ignored: Exception) {
                        }
                        onPurchasedErrorListener?.invoke(e)
                    }
                }
                // Pending purchases are neither credited nor consumed, so they show up again on
                // later queries until their state changes.
                Purchase.PurchaseState.PENDING -> {
                    Timber.tag(TAG).d("Received a pending purchase of SKU: %s", purchase)
                    onPurchasedErrorListener?.invoke(BillingConnection.PendingException(purchase))
                }
                else -> {
                    Timber.tag(TAG).i("Unknown SKU: purchase.sku=%s", purchase.skus.first())
                    Timber.tag(TAG).d("Unknown SKU: purchase=%s", purchase)
                    onPurchasedErrorListener?.invoke(
                        IllegalStateException(
                            context.getString(
                                R.string.billing_unexpected_error_dialog_message_format,
                                "purchase.sku=${purchase.skus.first()}"
                            )
                        )
                    )
                }
            }
        }
    }


    /**
     * 品目IDからポイントを取得します。見つからない場合は -1 を返します。
     */
    fun getPointFromItemId(itemId: String): Int =
        Regex("^oripa([0-9]+)$", RegexOption.IGNORE_CASE).find(itemId)?.let {
            // For "oripa500" or "ORIPA500", group 1 is "500", giving 500; a digit run beyond Int
            // range makes parseInt throw NumberFormatException.
            Integer.parseInt(it.destructured.toList()[0])
        } ?: let {
            Timber.tag(TAG).i("getPointFromItemId: Not matched. itemId=%s", itemId)
            // This return leaves getPointFromItemId itself with -1, not just the let block.
            return -1
        }

    /**
     * 購入情報を送信し、ユーザーのポイント加算をリクエストします。
     */
    suspend fun requestToAddUserPoint(purchase: Purchase, point: Int, price: String) = suspendCoroutine<Unit> { c ->
        restRepository.addUserPoint("com.bralalix.oripa_android_prod", purchase.skus.first(), purchase.purchaseToken, point.toString(), price, object : ApiCallback<Unit>() {
            // The callback resumes the suspended caller; it must fire only once, because resuming
            // the same continuation twice throws IllegalStateException.
            override fun onSuccess(body: Unit) {
                c.resume(Unit)
            }

            // The failure is rethrown in the caller, where processPurchase catches it before
            // consumePurchase runs.
            override fun onError(t: Throwable) {
                Timber.tag(TAG).i(t)
                c.resumeWithException(t)
            }
        })
    }

    /**
     * IAP でのエラーをロギングする。
     */
    suspend fun requestToAddUserPointError(point: Int, message: String) = suspendCoroutine<Unit> { c ->
        mutableAddUserPoint.value = Resource.Loading()

        // Loading is set before the request, then Success or Error mirrors the outcome; setting
        // value directly requires the main thread, which the Dispatchers.Main coroutines calling
        // processPurchase provide.
        restRepository.addUserPointError(point.toString(), message, object : ApiCallback<Unit>() {
            override fun onSuccess(body: Unit) {
                mutableAddUserPoint.value = Resource.Success(body)
                c.resume(Unit)
            }

            override fun onError(t: Throwable) {
                Timber.tag(TAG).i(t)
                mutableAddUserPoint.value = Resource.Error(t)
                c.resumeWithException(t)
            }
        })
    }

    /**
     * 未消費の消費型アイテムの購入をすべて処理します。
     */
    fun consumeAll() {
        // Returns at once; the outcome is reported only through the listeners.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Waits for the connection, then credits and consumes any owned consumables, such
                // as ones left by an earlier failed credit.
                val purchases = getConsumablePurchases(connection.ensureConnected())
                processPurchase(purchases)
            } catch (e: Exception) {
                onPurchasedErrorListener?.invoke(e)
            }
        }
    }

    /**
     * Only opens Play's purchase screen; the result comes later through purchasesUpdatedListener,
     * not from this call.
     */
    suspend fun purchaseItem(activity: Activity, skuDetails: SkuDetails) {
        connection.ensureConnected().purchaseItem(activity, skuDetails)
    }

    /**
     * Consuming removes the purchase from the owned list, so later queries will not report it
     * again.
     */
    suspend fun consumePurchase(purchase: Purchase) {
        connection.ensureConnected().consumePurchase(purchase)
    }
}
