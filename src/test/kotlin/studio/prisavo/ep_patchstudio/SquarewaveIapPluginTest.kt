/*
 * Checks SquarewaveIapPlugin through TauriHost against the FakeBillingClient that the plugin's
 * billing client becomes. Each test fills in products and owned purchases and sets the outcome of
 * the next purchase flow or acknowledge. product and purchase write Play's JSON for ProductDetails
 * and Purchase, and purchased gives the answer expected once bank_pack is bought. The tests cover
 * product mapping, purchase outcomes, acknowledging before resolving, one purchase at a time,
 * entitlements and the connection's lifetime.
 */
package studio.prisavo.ep_patchstudio

import android.os.Looper
import billing.FakeBillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SquarewaveIapPlugin on the billing stand-in, which each test sets by its own calls. */
@RunWith(RobolectricTestRunner::class)
class SquarewaveIapPluginTest {
    private val host = TauriHost()
    private val iap = "studio.prisavo.plugins.iap.SquarewaveIapPlugin"
    /**
     * host.plugin must run first, so that the plugin builds its client and latest points at that
     * client rather than at one left from an earlier test, or at null.
     */
    private val store: FakeBillingClient = host.plugin(iap).let { FakeBillingClient.latest!! }
    private val buy = """{"productId":"bank_pack"}"""

    /**
     * Passing null micros leaves out oneTimePurchaseOfferDetails, which is how "sub" is written.
     */
    private fun product(id: String, micros: Long?) = JSONObject().put("productId", id).put("type", "inapp")
        .put("title", id).put("name", "Name $id").put("description", "About $id").apply {
            if (micros != null) {
                put("oneTimePurchaseOfferDetails", JSONObject().put("formattedPrice", "€$micros")
                    .put("priceAmountMicros", micros).put("priceCurrencyCode", "EUR"))
            }
        }.toString()

    /**
     * By default the purchase is unacknowledged with state 0. Every purchase shares one
     * purchaseTime, which comes back as the purchaseDate string in purchased().
     */
    private fun purchase(token: String, vararg products: String, acknowledged: Boolean = false, state: Int = 0) =
        JSONObject().put("purchaseToken", token).put("productIds", JSONArray(products)).put("purchaseState", state)
            .put("purchaseTime", 1700000000000).put("acknowledged", acknowledged).toString()

    private fun purchased(token: String) =
        """resolve {"status":"purchased","productId":"bank_pack","originalTransactionId":"$token","purchaseDate":"2023-11-14T22:13:20Z"}"""

    @Test
    fun getProductsMapsOneTimeProducts() {
        // The plugin's price is micros divided by 1,000,000, so 1,990,000 gives 1.99 and 500,000
        // gives 0.5. displayPrice passes formattedPrice through unchanged.
        store.addProduct(product("a", 1_990_000))
        store.addProduct(product("b", 500_000))
        store.addProduct(product("sub", null))
        // "sub" has no one-time offer and "other" is unknown to the store, so only a and b are
        // answered.
        assertEquals(
            """resolve {"products":[{"id":"a","displayName":"Name a","description":"About a","displayPrice":"€1990000","price":1.99},""" +
                """{"id":"b","displayName":"Name b","description":"About b","displayPrice":"€500000","price":0.5}]}""",
            host.call(iap, "getProducts", """{"productIds":["a","b","sub","other"]}"""),
        )
        // A list holding only an empty id counts as no ids at all.
        assertEquals("""reject {"message":"No product ids supplied"}""", host.call(iap, "getProducts", """{"productIds":[""]}"""))
    }

    @Test
    fun purchaseResolvesOnlyOnceAcknowledged() {
        store.addProduct(product("bank_pack", 1))
        store.flowCode = BillingResponseCode.OK
        store.flowPurchases = listOf(Purchase(purchase("t1", "bank_pack"), ""))
        assertEquals(purchased("t1"), host.call(iap, "purchase", buy))
        // The purchase resolves only after the plugin has acknowledged t1 in the store.
        assertTrue(store.isOwnedAcknowledged("t1"))

        // The flow still succeeds and the store owns t2, but the failed acknowledge turns the
        // purchase into a reject.
        store.acknowledgeCode = BillingResponseCode.ERROR
        store.flowPurchases = listOf(Purchase(purchase("t2", "bank_pack"), ""))
        assertEquals(
            """reject {"message":"Purchase could not be confirmed. Please try again or use Restore Purchases."}""",
            host.call(iap, "purchase", buy),
        )
    }

    @Test
    fun purchaseResolvesPendingCancelledAndOwned() {
        store.addProduct(product("bank_pack", 1))
        // The store's default flow outcome is USER_CANCELED.
        assertEquals("""resolve {"status":"cancelled"}""", host.call(iap, "purchase", buy))
        store.flowCode = BillingResponseCode.OK
        store.flowPurchases = listOf(Purchase(purchase("t1", "bank_pack", state = 4), ""))
        // A purchase written with state 4 is answered as pending.
        assertEquals("""resolve {"status":"pending"}""", host.call(iap, "purchase", buy))
        store.own(purchase("t0", "bank_pack", acknowledged = true))
        store.flowCode = BillingResponseCode.ITEM_ALREADY_OWNED
        assertEquals(purchased("t0"), host.call(iap, "purchase", buy))
    }

    @Test
    fun purchaseRejectsBadIdsASecondPurchaseAndAFailedLaunch() {
        assertEquals("""reject {"message":"No productId supplied"}""", host.call(iap, "purchase"))
        // The store knows no product yet, so the id is not found.
        assertEquals("""reject {"message":"Product not found: bank_pack"}""", host.call(iap, "purchase", buy))
        store.addProduct(product("bank_pack", 1))

        // With flowReports false the first flow stays open. send returns without waiting, and
        // idling the main looper lets the plugin reach launchBillingFlow before the second call.
        store.flowReports = false
        val first = host.send(iap, "purchase", buy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("""reject {"message":"A purchase is already in progress"}""", host.call(iap, "purchase", buy))
        // Reporting the cancellation by hand settles the first purchase, which the next line
        // checks without waiting.
        store.listener.onPurchasesUpdated(store.result(BillingResponseCode.USER_CANCELED), null)
        assertEquals(listOf("""resolve {"status":"cancelled"}"""), first)

        store.launchCode = BillingResponseCode.ERROR
        // The store's result() puts "response 6" into the debug message for ERROR, and the reject
        // carries that message.
        assertEquals("""reject {"message":"Could not start the purchase: response 6"}""", host.call(iap, "purchase", buy))
        store.launchCode = BillingResponseCode.OK
        store.flowReports = true
        // The failed launch did not leave a purchase marked as in progress, so a new purchase runs
        // its flow again.
        assertEquals("""resolve {"status":"cancelled"}""", host.call(iap, "purchase", buy))
    }

    @Test
    fun entitlementsAcknowledgeFirstAndRejectWhenThatFails() {
        store.own(purchase("t1", "a", "b"))
        store.own(purchase("t2", "c", acknowledged = true))
        store.own(purchase("t3", "d", state = 4))
        val date = "\"purchaseDate\":\"2023-11-14T22:13:20Z\""
        // t2 was already acknowledged and comes first. t1 is acknowledged during the call and
        // gives one entry for each of its products, a and b. t3, with state 4, is left out.
        assertEquals(
            """resolve {"entitlements":[{"productId":"c","originalTransactionId":"t2",$date},""" +
                """{"productId":"a","originalTransactionId":"t1",$date},{"productId":"b","originalTransactionId":"t1",$date}]}""",
            host.call(iap, "getEntitlements"),
        )
        assertTrue(store.isOwnedAcknowledged("t1"))

        // Only t4 still needs acknowledging, and its failure rejects the whole restore.
        store.own(purchase("t4", "e"))
        store.acknowledgeCode = BillingResponseCode.ERROR
        assertEquals(
            """reject {"message":"Could not confirm purchases with Google Play. Please try again."}""",
            host.call(iap, "restorePurchases"),
        )
    }

    @Test
    fun purchaseReportedWithoutACallIsEmittedOnce() {
        val bought = Purchase(purchase("t9", "bank_pack"), "")
        // Two identical reports arrive while no purchase call is waiting for them.
        repeat(2) { store.listener.onPurchasesUpdated(store.result(BillingResponseCode.OK), listOf(bought)) }
        host.until { host.lines.isNotEmpty() }
        // Exactly one purchaseUpdated event with empty data results from the two reports.
        assertEquals(listOf("event purchaseUpdated {}"), host.lines)
    }

    @Test
    fun loadConnectsAndDestroyDisconnects() {
        // Loading the plugin connected the client; onDestroy ends the connection.
        assertTrue(store.isReady)
        host.destroy()
        assertFalse(store.isReady)
    }
}
