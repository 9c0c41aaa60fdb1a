/*
 * Stand-in for Google Play Billing (see BillingClientStub): a Robolectric shadow of billing 4.0.0's
 * BillingClient.Builder whose build() gives the app a BillingClientStub, registered in
 * src/test/resources/robolectric.properties.
 */
package com.bralalix.oripa_android_prod.stubs

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var builder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    @Implementation
    fun build(): BillingClient = BillingClientStub(listener)
}
