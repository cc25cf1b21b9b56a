// Stand-in for the Play Store's billing service (a Robolectric shadow, named in
// robolectric.properties): the real BillingClient.Builder, but build() hands back a
// FakeBillingClient with the listener that setListener recorded.
package billing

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
    protected fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return builder
    }

    @Implementation
    protected fun build(): BillingClient = FakeBillingClient(listener!!).also { FakeBillingClient.latest = it }
}
