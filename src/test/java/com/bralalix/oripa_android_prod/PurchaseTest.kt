/*
 * Checks purchases against BillingClientStub and the test API server. A paid purchase is credited
 * through /api/userpoint, consumed and followed by a reload. Cancelled, unknown and server-refused
 * purchases credit nothing, leftover purchases are finished at launch, and the card pay page gets
 * the products as pinfo.
 */
package com.bralalix.oripa_android_prod

import android.net.Uri
import com.bralalix.oripa_android_prod.network.rest.Resource
import com.bralalix.oripa_android_prod.stubs.BillingClientStub
import com.bralalix.oripa_android_prod.ui.main.BillingViewModel
import com.bralalix.oripa_android_prod.ui.main.MainActivity
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : AppTest() {
    /**
     * The stub is filled before launchApp, so the tests rely on the billing client being built
     * with the application, ahead of the activity.
     */
    private val play get() = BillingClientStub.latest!!
    private val siteUrl get() = app.getString(R.string.site_url)

    @Before
    fun clearServer() {
        server.received.clear()
        server.refused.clear()
    }

    /**
     * The question mark keeps /api/userpointerror requests out of this list.
     */
    private fun credits() = server.received.filter { it.path.startsWith("/api/userpoint?") }

    private fun MainActivity.buy(itemId: String) {
        followLink("oripa://$itemId")
    }

    private fun errorMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun paidPurchaseIsCreditedConsumedAndReloads() {
        play.addProduct("oripa500", "500 points", "¥500")
        play.payNextPurchase()
        val activity = launchApp()
        activity.buy("oripa500")

        waitFor { shadowOf(activity.webView).reloadInvocations == 1 }
        val credit = credits().single().form
        // The point value 500 is read from the item id oripa500, and price is the product's
        // display price.
        assertEquals("500", credit["point"])
        assertEquals("oripa500", credit["product_id"])
        assertEquals("token-1", credit["purchase_token"])
        assertEquals("¥500", credit["price"])
        assertEquals(app.packageName, credit["package_name"])
        assertTrue(play.unconsumed.isEmpty())
    }

    @Test
    fun failedPurchasesAreNotCreditedAndShowErrors() {
        play.addProduct("oripa500", "500 points", "¥500")
        val activity = launchApp()

        // Without payNextPurchase the stub answers USER_CANCELED, which still reloads the page but
        // credits nothing.
        activity.buy("oripa500")
        waitFor { shadowOf(activity.webView).reloadInvocations == 1 }
        assertTrue(credits().isEmpty())

        // oripa999 was never added as a product, so the purchase ends in an error dialog.
        activity.buy("oripa999")
        waitFor { errorMessage() != null }
        assertTrue(errorMessage()!!.contains("oripa999 is not found in the purchases list on the Google Play"))
        ShadowAlertDialog.reset()

        // With userpoint refused, the server's response body becomes the error that is shown, and
        // it is reported to /api/userpointerror together with the point. The purchase stays
        // unconsumed.
        server.refused += "userpoint"
        play.payNextPurchase()
        activity.buy("oripa500")
        waitFor { errorMessage() != null }
        assertEquals("The server refused userpoint.", errorMessage())
        val report = server.received.single { it.path.startsWith("/api/userpointerror?") }.form
        assertEquals(mapOf("point" to "500", "msg" to "The server refused userpoint."), report)
        assertEquals(listOf("oripa500"), play.unconsumed.map { it.skus.first() })
        val billingViewModel = ViewModelProvider(activity)[BillingViewModel::class.java]
        assertTrue(billingViewModel.getAddUserPoint().value is Resource.Success)
    }

    @Test
    fun unconsumedPurchaseIsFinishedOnResume() {
        play.addProduct("cc1_370", "370 coins", "¥370")
        // This purchase was paid before launch and never consumed; the app credits and consumes it
        // without any purchase in this run.
        play.addUnconsumedPurchase("cc1_370")
        launchApp()

        waitFor { play.unconsumed.isEmpty() }
        assertEquals("cc1_370", credits().single().form["product_id"])
    }

    @Test
    fun cardPayPageGetsProductsAsPinfo() {
        play.addProduct("cc1_370", "370 coins", "¥370")
        val activity = launchApp()
        activity.followLink("$siteUrl/card_pay.php")

        waitFor { shadowOf(activity.webView).lastLoadedUrl.contains("pinfo") }
        val loaded = Uri.parse(shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("/card_pay.php", loaded.path)
        assertEquals("370 coins:¥370:cc1_370", loaded.getQueryParameter("pinfo"))
    }

    @Test
    fun pointComesFromOripaItemIdsOnly() {
        val billingViewModel = ViewModelProvider(launchApp())[BillingViewModel::class.java]
        // ORIPA500 gives 500, so case does not matter; oripa with no number and cc1_370 both give
        // -1.
        assertEquals(500, billingViewModel.getPointFromItemId("ORIPA500"))
        assertEquals(-1, billingViewModel.getPointFromItemId("oripa"))
        assertEquals(-1, billingViewModel.getPointFromItemId("cc1_370"))
    }
}
