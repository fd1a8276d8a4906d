// Stand-in for the Google Play Billing library (billing service, not available here): the client the app talks to.
// It connects at once and asks PlayBillingStore, which answers unpaid unless a test has set it up otherwise.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {
    @Volatile
    private var connected = false
    private val mainHandler = Handler(Looper.getMainLooper())

    val isReady: Boolean
        get() = connected

    /**
     * Connects at once: the listener hears the store's connection response code before this returns.
     */
    fun startConnection(listener: BillingClientStateListener) {
        if (connected) {
            listener.onBillingSetupFinished(billingResult(BillingResponseCode.OK))
            return
        }
        val responseCode = PlayBillingStore.connectionResponseCode
        connected = responseCode == BillingResponseCode.OK
        listener.onBillingSetupFinished(
            billingResult(responseCode, if (connected) "" else "Billing service could not be reached (response code $responseCode).")
        )
    }

    /**
     * This stub never calls onBillingServiceDisconnected; the library calls it when its connection
     * to the Play service is lost.
     */
    fun endConnection() {
        connected = false
    }

    /**
     * Opens the purchase flow for listed products. The flow takes no payment: once it is open, the
     * PurchasesUpdatedListener hears the store's purchaseUpdateResponseCode (USER_CANCELED unless a test
     * sets it) on the main looper.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is not used here, while the library shows its purchase screen over it.
        if (!connected) {
            return billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.")
        }
        val requested = params.productDetailsParamsList
        if (requested.isEmpty()) {
            return billingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase.")
        }
        for (productParams in requested) {
            val details = productParams.productDetails
            val listed = PlayBillingStore.listedProduct(details.productId, details.productType)
                ?: return billingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Product ${details.productId} is not available for purchase.")
            if (listed.productType == ProductType.SUBS &&
                listed.subscriptionOfferDetails.orEmpty().none { it.offerToken == productParams.offerToken }
            ) {
                return billingResult(BillingResponseCode.DEVELOPER_ERROR, "Offer token ${productParams.offerToken} is not an offer of ${details.productId}.")
            }
        }
        params.subscriptionUpdateParams?.let { update ->
            if (PlayBillingStore.purchases(ProductType.SUBS).none { it.purchaseToken == update.oldPurchaseToken }) {
                return billingResult(BillingResponseCode.ITEM_NOT_OWNED, "The subscription to replace is not owned.")
            }
        }
        val flowResponseCode = PlayBillingStore.billingFlowResponseCode
        if (flowResponseCode != BillingResponseCode.OK) {
            return billingResult(flowResponseCode, "The purchase flow could not be shown (response code $flowResponseCode).")
        }
        PlayBillingStore.recordLaunchedFlow(params)

        val updateResponseCode = PlayBillingStore.purchaseUpdateResponseCode
        val productIds = requested.map { it.productDetails.productId }
        mainHandler.post {
            // Only purchases a test has added can come back; the flow itself never creates one.
            val purchases = if (updateResponseCode == BillingResponseCode.OK) {
                (PlayBillingStore.purchases(ProductType.INAPP) + PlayBillingStore.purchases(ProductType.SUBS))
                    .filter { purchase -> purchase.products.any { it in productIds } }
            } else {
                null
            }
            val debugMessage = if (updateResponseCode == BillingResponseCode.USER_CANCELED) "The purchase flow ended without payment." else ""
            purchasesUpdatedListener.onPurchasesUpdated(billingResult(updateResponseCode, debugMessage), purchases)
        }
        return billingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = when {
            !connected -> billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.")
            params.purchaseToken.isEmpty() -> billingResult(BillingResponseCode.DEVELOPER_ERROR, "Empty purchase token.")
            else -> PlayBillingStore.acknowledge(params.purchaseToken)
        }
        listener.onAcknowledgePurchaseResponse(result)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!connected) {
            listener.onProductDetailsResponse(billingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected."), emptyList())
            return
        }
        val responseCode = PlayBillingStore.productDetailsResponseCode
        if (responseCode != BillingResponseCode.OK) {
            listener.onProductDetailsResponse(billingResult(responseCode, "Product details could not be loaded (response code $responseCode)."), emptyList())
            return
        }
        listener.onProductDetailsResponse(billingResult(BillingResponseCode.OK), PlayBillingStore.productDetails(params.productList))
    }

    /**
     * The library's PurchasesResult also carries a BillingResult, so a disconnected query reports
     * its response code there; this stub gives only an empty list.
     */
    internal fun answerPurchases(productType: String): PurchasesResult =
        PurchasesResult(if (connected) PlayBillingStore.purchases(productType) else emptyList())

    internal fun answerPurchaseHistory(productType: String): PurchaseHistoryResult =
        PurchaseHistoryResult(if (connected) PlayBillingStore.purchaseHistory(productType) else null)

    private fun billingResult(responseCode: Int, debugMessage: String = ""): BillingResult =
        BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()

    /**
     * The library also defines NETWORK_ERROR (12), which this stub lacks.
     */
    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = apply { pendingPurchasesEnabled = true }

        fun build(): BillingClient {
            val listener = requireNotNull(listener) { "A PurchasesUpdatedListener is required." }
            require(pendingPurchasesEnabled) { "Pending purchases must be enabled." }
            return BillingClient(listener)
        }
    }

    companion object {
        /**
         * The context is ignored in this stub; the library's client uses it to bind to the Play
         * service.
         */
        @JvmStatic
        fun newBuilder(@Suppress("UNUSED_PARAMETER") context: Context): Builder = Builder()
    }
}
