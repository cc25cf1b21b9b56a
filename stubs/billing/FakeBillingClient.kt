// Stand-in for the Play Store's billing service (a billing service is not rebuilt): the
// BillingClient that the real BillingClient.Builder builds here, through ShadowBillingClientBuilder.
// It answers unpaid: it connects, knows no product, owns nothing, and a purchase flow ends as
// USER_CANCELED, until a test's own call sets its products, purchases or the next flow's outcome.
// Callbacks come on the main thread, as Play's do.
package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject

class FakeBillingClient(val listener: PurchasesUpdatedListener) : BillingClient() {
    private val main = Handler(Looper.getMainLooper())
    private val products = ArrayList<ProductDetails>()
    private val owned = ArrayList<Purchase>()
    private var ready = false

    /** What the next launchBillingFlow answers, and what its flow then reports. */
    var launchCode = BillingResponseCode.OK
    var flowCode = BillingResponseCode.USER_CANCELED
    var flowPurchases: List<Purchase>? = null

    /** When false, a launched flow stays open: it reports nothing until [listener] is called. */
    var flowReports = true

    /** What an acknowledge answers. */
    var acknowledgeCode = BillingResponseCode.OK

    /** Adds a product from Play's product JSON. */
    fun addProduct(json: String) {
        products += ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
    }

    /** Adds an owned purchase from Play's purchase JSON. */
    fun own(json: String) {
        owned += Purchase(json, "")
    }

    fun isOwnedAcknowledged(token: String) = owned.any { it.purchaseToken == token && it.isAcknowledged }

    override fun isReady() = ready

    override fun startConnection(listener: BillingClientStateListener) {
        // In this stub, ready becomes true at once and the OK setup result is posted regardless of
        // any service.
        ready = true
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    override fun endConnection() {
        ready = false
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = (params.zza() as List<*>).map { (it as QueryProductDetailsParams.Product).zza() }
        val found = products.filter { it.productId in ids }
        main.post { listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(found, emptyList())) }
    }

    /**
     * The params are ignored here, so every owned purchase is answered whatever product type is
     * asked for. Play's queryPurchasesAsync answers only purchases of the requested type.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val list = owned.toList()
        main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list) }
    }

    /**
     * The activity and params are ignored: no purchase screen is shown and the flow reports
     * flowPurchases whatever product was asked for. Play's launchBillingFlow opens the purchase
     * screen for the product in params.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (launchCode != BillingResponseCode.OK) return result(launchCode)
        val code = flowCode
        val purchases = flowPurchases
        if (code == BillingResponseCode.OK) purchases?.let { owned += it }
        if (flowReports) main.post { listener.onPurchasesUpdated(result(code), purchases) }
        return result(BillingResponseCode.OK)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = acknowledgeCode
        if (code == BillingResponseCode.OK) {
            val i = owned.indexOfFirst { it.purchaseToken == params.purchaseToken }
            if (i >= 0) owned[i] = Purchase(JSONObject(owned[i].originalJson).put("acknowledged", true).toString(), "")
        }
        main.post { listener.onAcknowledgePurchaseResponse(result(code)) }
    }

    fun result(code: Int): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage("response $code").build()

    /**
     * Every member from here to the end of the class throws UnsupportedOperationException in this
     * stub. Play's BillingClient answers these with a value or through their listeners.
     */
    override fun getConnectionState() = throw UnsupportedOperationException()
    override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener) = throw UnsupportedOperationException()
    override fun showExternalOfferInformationDialog(a: Activity, l: com.android.billingclient.api.ExternalOfferInformationDialogListener) = throw UnsupportedOperationException()
    override fun showInAppMessages(a: Activity, p: com.android.billingclient.api.InAppMessageParams, l: com.android.billingclient.api.InAppMessageResponseListener) = throw UnsupportedOperationException()
    override fun consumeAsync(p: com.android.billingclient.api.ConsumeParams, l: com.android.billingclient.api.ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
    override fun createExternalOfferReportingDetailsAsync(l: com.android.billingclient.api.ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
    override fun getBillingConfigAsync(p: com.android.billingclient.api.GetBillingConfigParams, l: com.android.billingclient.api.BillingConfigResponseListener) = throw UnsupportedOperationException()
    override fun isAlternativeBillingOnlyAvailableAsync(l: com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
    override fun isExternalOfferAvailableAsync(l: com.android.billingclient.api.ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()

    companion object {
        /** The client built last: the one that the plugin created last uses. */
        @Volatile
        var latest: FakeBillingClient? = null
    }
}
