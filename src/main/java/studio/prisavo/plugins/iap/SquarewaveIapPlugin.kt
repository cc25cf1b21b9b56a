/*
 * Bridges Google Play Billing one-time (INAPP) products to Tauri webview commands. getProducts and
 * purchase run their Play queries inside withConnection, which connects first when the client is
 * not ready. purchase stores its invoke and product id in pendingPurchase and pendingProductId
 * before launching the billing flow, and the outcome arrives later through onPurchasesUpdated.
 * That listener acknowledges the purchase and resolves the stored invoke, or falls back to an
 * ownership query. Updates that arrive with no stored invoke are acknowledged and announced to JS
 * with a purchaseUpdated event, with repeats filtered through notifiedTokens; restorePurchases and
 * getEntitlements acknowledge owned purchases and return entitlement records.
 */
package studio.prisavo.plugins.iap

import android.app.Activity
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The event is triggered with an empty JSObject, so the JS side learns only that something changed
 * and must query entitlements itself.
 */
private const val PURCHASE_UPDATED_EVENT = "purchaseUpdated"

/**
 * Tauri plugin exposing Google Play Billing one-time products to the webview.
 *
 * The billing flow itself is launched on the UI thread via `activity.runOnUiThread`.
 */
@TauriPlugin
class SquarewaveIapPlugin(private val activity: Activity) : Plugin(activity) {

    /** Pending purchase that is waiting for [purchasesListener] to call us back. */
    @Volatile private var pendingPurchase: Invoke? = null
    @Volatile private var pendingProductId: String? = null

    /**
     * Formats purchase times in UTC with a literal Z suffix; for example, purchaseTime 0 becomes
     * "1970-01-01T00:00:00Z".
     */
    private val iso8601 =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Holds purchase tokens already reported to JS, either through a resolved invoke or an emitted
     * event. It is a synchronized set because billing callbacks add to it.
     */
    private val notifiedTokens: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * Receives every purchase update from Play, including ones that no purchase call started, such
     * as purchases that complete later.
     */
    private val purchasesListener =
        PurchasesUpdatedListener { result, purchases ->
            onPurchasesUpdated(result, purchases)
        }

    /**
     * Enabling pending purchases for one-time products means the listener can see purchases in the
     * PENDING state.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(activity)
            .setListener(purchasesListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build(),
            )
            .build()

    /**
     * Connect lazily; resolve [block] once `BillingClient.isReady` is true or fail the invoke
     * if the connection cannot be established.
     */
    private fun withConnection(invoke: Invoke, block: () -> Unit) {
        // Fast path: block runs immediately on the caller's thread, with no connection round trip.
        if (billingClient.isReady) {
            block()
            return
        }

        // On a successful setup, block runs inside the setup callback; on a failed setup, the
        // invoke is rejected and block never runs.
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        block()
                    } else {
                        invoke.reject("Play Billing unavailable: ${result.debugMessage}")
                    }
                }

                // A disconnect leaves isReady false, so the next withConnection call starts a new
                // connection.
                override fun onBillingServiceDisconnected() {
                    // Will be retried on next call.
                }
            },
        )
    }

    @Command
    fun getProducts(invoke: Invoke) {
        // A missing productIds array, or one with only empty entries, is rejected before any
        // connection attempt.
        val ids = readProductIds(invoke)
        if (ids.isEmpty()) {
            invoke.reject("No product ids supplied")
            return
        }

        withConnection(invoke) {
            // Every id is queried as an INAPP product; subscription ids would not be matched here.
            val productList = ids.map { id ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

            billingClient.queryProductDetailsAsync(params) { result, productDetailsResult ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    invoke.reject("Failed to fetch products: ${result.debugMessage}")
                    return@queryProductDetailsAsync
                }

                // Products without a one-time offer are silently dropped, so the result can be
                // shorter than ids. price converts micros to units; for example, 1990000 micros
                // becomes 1.99.
                val products = productDetailsResult.productDetailsList.mapNotNull { details ->
                    val offer = details.oneTimePurchaseOfferDetails ?: return@mapNotNull null
                    mapOf<String, Any?>(
                        "id" to details.productId,
                        "displayName" to details.name,
                        "description" to details.description,
                        "displayPrice" to offer.formattedPrice,
                        "price" to (offer.priceAmountMicros / 1_000_000.0),
                    )
                }

                // Resolves as {"products": [...]}. Ids that Play does not return are simply
                // absent, and no error is raised for them.
                invoke.resolveObject(mapOf("products" to products))
            }
        }
    }

    @Command
    fun purchase(invoke: Invoke) {
        val args = invoke.getArgs()
        // A missing or null productId becomes "" and is rejected just below.
        val productId = args.getString("productId", "") ?: ""
        if (productId.isEmpty()) {
            invoke.reject("No productId supplied")
            return
        }

        // A new purchase is refused while an earlier purchase's invoke is still stored; that field
        // is cleared only once the earlier flow finishes.
        if (pendingPurchase != null) {
            invoke.reject("A purchase is already in progress")
            return
        }

        withConnection(invoke) {
            val productDetailsParams = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(productDetailsParams))
                .build()

            billingClient.queryProductDetailsAsync(queryParams) { result, productDetailsResult ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    invoke.reject("Failed to load product: ${result.debugMessage}")
                    return@queryProductDetailsAsync
                }

                // Matches the exact id rather than taking the first entry, so an unexpected
                // product in the response is not bought by mistake.
                val productDetails = productDetailsResult.productDetailsList
                    .firstOrNull { it.productId == productId }

                if (productDetails == null) {
                    invoke.reject("Product not found: $productId")
                    return@queryProductDetailsAsync
                }

                val billingParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build(),
                        ),
                    )
                    .build()

                // These must be set before the flow launches, because onPurchasesUpdated reads
                // them to find the invoke to answer.
                pendingPurchase = invoke
                pendingProductId = productId

                // launchBillingFlow is called on the UI thread with the activity. If the launch
                // fails, the pending state is cleared so later purchases are not blocked, and the
                // invoke is rejected.
                activity.runOnUiThread {
                    val flowResult = billingClient.launchBillingFlow(activity, billingParams)
                    if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        clearPending()
                        invoke.reject("Could not start the purchase: ${flowResult.debugMessage}")
                    }
                }
            }
        }
    }

    /**
     * Shares one code path with getEntitlements, so a restore also acknowledges any owned purchase
     * that is not yet acknowledged.
     */
    @Command
    fun restorePurchases(invoke: Invoke) {
        withConnection(invoke) {
            queryEntitlements(invoke)
        }
    }

    @Command
    fun getEntitlements(invoke: Invoke) {
        withConnection(invoke) {
            queryEntitlements(invoke)
        }
    }

    /**
     * Both fields are read into locals before any clearPending call, so the callbacks below still
     * know which invoke and product to answer.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val invoke = pendingPurchase
        val pendingId = pendingProductId

        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Prefers a purchase that contains the pending product and otherwise takes the
                // first one. For example, with pendingId "pro", [tips, pro] picks pro, while
                // [tips] picks tips.
                val purchase = purchases?.firstOrNull { p ->
                    pendingId == null || p.products.contains(pendingId)
                } ?: purchases?.firstOrNull()

                // An OK result with no purchases is resolved from Play's ownership list instead of
                // being treated as a failure.
                if (purchase == null) {
                    // No purchase reported; fall back to what Play lists as owned.
                    clearPending()
                    if (invoke != null) {
                        resolvePurchaseFromOwnership(invoke, pendingId)
                    } else {
                        acknowledgeOwnedThenEmit()
                    }
                    return
                }

                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        // clearPending runs only after the acknowledgement returns, so new
                        // purchase calls stay rejected until then. The token is recorded so that a
                        // later emit for the same purchase is suppressed.
                        acknowledge(purchase) { ok ->
                            clearPending()
                            if (ok) {
                                if (invoke != null) {
                                    notifiedTokens.add(purchase.purchaseToken)
                                    invoke.resolveObject(buildPurchasedPayload(purchase, pendingId))
                                } else {
                                    emitPurchaseUpdated(purchase.purchaseToken)
                                }
                            } else if (invoke != null) {
                                // Not acknowledged: grant nothing and surface a retryable error.
                                invoke.reject(
                                    "Purchase could not be confirmed. Please try again or use Restore Purchases.",
                                )
                            }
                        }
                    }
                    // Pending purchases are not acknowledged here; acknowledge accepts only
                    // PURCHASED, and later updates reach the listener with no invoke stored.
                    Purchase.PurchaseState.PENDING -> {
                        clearPending()
                        invoke?.resolveObject(mapOf("status" to "pending"))
                    }
                    else -> {
                        // Any other purchase state is also reported to JS as pending.
                        clearPending()
                        invoke?.resolveObject(mapOf("status" to "pending"))
                    }
                }
            }

            // Cancellation resolves with a status rather than rejecting, so JS can tell it apart
            // from an error.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                clearPending()
                invoke?.resolveObject(mapOf("status" to "cancelled"))
            }

            // An item already owned is treated like a success: the owned purchase is looked up and
            // resolved as purchased.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                clearPending()
                if (invoke != null) {
                    resolvePurchaseFromOwnership(invoke, pendingId)
                } else {
                    acknowledgeOwnedThenEmit()
                }
            }

            else -> {
                clearPending()
                // Without a stored invoke, other failures are dropped with no event.
                invoke?.reject("Purchase failed: ${result.debugMessage}")
            }
        }
    }

    /** Resolves [invoke] from the purchases Play already reports as owned. */
    private fun resolvePurchaseFromOwnership(invoke: Invoke, productId: String?) {
        // Takes the first owned PURCHASED record that contains productId, or any owned record when
        // productId is null. Finding none resolves as cancelled, and a found record is
        // acknowledged before it is resolved.
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                invoke.reject("Purchase state unavailable: ${result.debugMessage}")
                return@queryPurchasesAsync
            }

            val owned = purchases.firstOrNull { p ->
                p.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    (productId == null || p.products.contains(productId))
            }

            if (owned == null) {
                invoke.resolveObject(mapOf("status" to "cancelled"))
                return@queryPurchasesAsync
            }

            acknowledge(owned) { ok ->
                if (ok) {
                    notifiedTokens.add(owned.purchaseToken)
                    invoke.resolveObject(buildPurchasedPayload(owned, productId))
                } else {
                    invoke.reject(
                        "Purchase could not be confirmed. Please try again or use Restore Purchases.",
                    )
                }
            }
        }
    }

    /**
     * Used when Play reports purchases without a pending [Invoke]. Acknowledges every owned
     * purchase and only then asks JS to refresh.
     */
    private fun acknowledgeOwnedThenEmit() {
        // A failed query is ignored here, because no invoke exists to reject.
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            // Each PURCHASED record is acknowledged separately. Records that are already
            // acknowledged succeed at once, and emitPurchaseUpdated drops tokens already notified,
            // so repeated callbacks trigger at most one event per token.
            purchases.forEach { p ->
                if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledge(p) { ok ->
                        if (ok) emitPurchaseUpdated(p.purchaseToken)
                    }
                }
            }
        }
    }

    /** Payload resolved for an acknowledged purchase. */
    private fun buildPurchasedPayload(
        purchase: Purchase,
        productId: String?,
    ): Map<String, String> = mapOf(
        "status" to "purchased",
        "productId" to (productId ?: purchase.products.firstOrNull() ?: ""),
        "originalTransactionId" to purchase.purchaseToken,
        "purchaseDate" to iso8601.format(Date(purchase.purchaseTime)),
    )

    private fun queryEntitlements(invoke: Invoke) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                invoke.reject("Failed to read purchases: ${result.debugMessage}")
                return@queryPurchasesAsync
            }

            // Only PURCHASED records count as entitlements; PENDING ones are left out of the
            // result entirely.
            val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            val alreadyAck = purchased.filter { it.isAcknowledged }
            val toAck = purchased.filter { !it.isAcknowledged }

            // When nothing needs acknowledging, the call resolves immediately with no round trip
            // to Play.
            if (toAck.isEmpty()) {
                invoke.resolveObject(mapOf("entitlements" to entitlementsFor(alreadyAck)))
                return@queryPurchasesAsync
            }

            // Counts down one per acknowledgement callback, and the callback that reaches zero
            // answers the invoke. For example, if 3 records need acknowledging and one fails, the
            // count goes 3, 2, 1, 0, ackFailed is true, and the whole call is rejected even though
            // two succeeded.
            val pending = AtomicInteger(toAck.size)
            val ackFailed = AtomicBoolean(false)
            // This list is synchronized because acknowledgement callbacks append to it.
            val acknowledged = Collections.synchronizedList(mutableListOf<Purchase>())

            toAck.forEach { p ->
                acknowledge(p) { ok ->
                    if (ok) {
                        acknowledged.add(p)
                    } else {
                        ackFailed.set(true)
                    }
                    if (pending.decrementAndGet() == 0) {
                        if (ackFailed.get()) {
                            invoke.reject(
                                "Could not confirm purchases with Google Play. Please try again.",
                            )
                        } else {
                            invoke.resolveObject(
                                mapOf(
                                    "entitlements" to entitlementsFor(alreadyAck + acknowledged),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces one entry per product in each purchase. A purchase that holds two products yields
     * two entries with the same token and date.
     */
    private fun entitlementsFor(purchases: List<Purchase>): List<Map<String, String>> {
        val entitlements = mutableListOf<Map<String, String>>()
        purchases.forEach { purchase ->
            val purchaseDate = iso8601.format(Date(purchase.purchaseTime))
            purchase.products.forEach { productId ->
                entitlements.add(
                    mapOf(
                        "productId" to productId,
                        "originalTransactionId" to purchase.purchaseToken,
                        "purchaseDate" to purchaseDate,
                    ),
                )
            }
        }
        return entitlements
    }

    /**
     * Acknowledge [purchase] with Google Play.
     *
     * [onResult] is invoked exactly once with `true` when the purchase is now acknowledged
     * (either we just acknowledged it or it was already acknowledged), `false` otherwise.
     * Callers must decide what to do with `false`.
     */
    private fun acknowledge(purchase: Purchase, onResult: (Boolean) -> Unit) {
        // Anything not PURCHASED reports false without contacting Play, so callers treat it as a
        // failed confirmation.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            onResult(false)
            return
        }
        // An already acknowledged purchase reports true at once, which makes repeated calls
        // harmless.
        if (purchase.isAcknowledged) {
            onResult(true)
            return
        }
        val ackParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Only an OK response counts as acknowledged; every other response code reports false.
        billingClient.acknowledgePurchase(ackParams) { ackResult ->
            onResult(ackResult.responseCode == BillingClient.BillingResponseCode.OK)
        }
    }

    private fun emitPurchaseUpdated(token: String) {
        // Avoid double-posting the same purchase if Play calls back multiple times for one buy.
        if (!notifiedTokens.add(token)) return
        trigger(PURCHASE_UPDATED_EVENT, JSObject())
    }

    /**
     * Frees the single purchase slot that purchase checks before it starts a new flow.
     */
    private fun clearPending() {
        pendingPurchase = null
        pendingProductId = null
    }

    private fun readProductIds(invoke: Invoke): List<String> {
        val array = invoke.getArgs().optJSONArray("productIds") ?: return emptyList()
        val ids = mutableListOf<String>()
        for (i in 0 until array.length()) {
            // Entries that produce an empty string are skipped instead of being sent to Play as
            // empty ids.
            val id = array.optString(i, "")
            if (id.isNotEmpty()) ids.add(id)
        }
        return ids
    }

    /** Connects to Play Billing as soon as the webview is attached. */
    override fun load(webView: WebView) {
        // Starts connecting early and ignores the outcome; withConnection reconnects later if the
        // client is still not ready.
        super.load(webView)
        billingClient.startConnection(
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {}
                override fun onBillingServiceDisconnected() {}
            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Any exception from ending the connection is swallowed, so plugin teardown continues.
            billingClient.endConnection()
        } catch (_: Exception) {
            // BillingClient may already be disconnected; nothing to do.
        }
    }
}
