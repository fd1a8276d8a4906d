// Stand-in for the Google Play Billing library (billing service, not available here): the Play store's side, in
// one place. It answers unpaid: no products unless a test lists some, no purchases unless a test adds some.
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode

object PlayBillingStore {
    /** What startConnection answers. */
    @Volatile
    var connectionResponseCode: Int = BillingResponseCode.OK

    /** What queryProductDetailsAsync answers. */
    @Volatile
    var productDetailsResponseCode: Int = BillingResponseCode.OK

    /** What launchBillingFlow answers for a listed product. */
    @Volatile
    var billingFlowResponseCode: Int = BillingResponseCode.OK

    /**
     * What an opened purchase flow then reports to the PurchasesUpdatedListener. With OK it reports the
     * purchases a test has added for the product; it never makes one.
     */
    @Volatile
    var purchaseUpdateResponseCode: Int = BillingResponseCode.USER_CANCELED

    private val products = mutableListOf<ProductDetails>()
    private val purchases = mutableListOf<Pair<String, Purchase>>()
    private val history = mutableListOf<Pair<String, PurchaseHistoryRecord>>()
    private val launchedFlows = mutableListOf<BillingFlowParams>()

    /** Lists a product (its type is productDetails.productType); a product with the same id and type is replaced. */
    @Synchronized
    fun listProduct(productDetails: ProductDetails) {
        products.removeAll { it.productId == productDetails.productId && it.productType == productDetails.productType }
        products.add(productDetails)
    }

    /** Adds an owned purchase of the given product type (BillingClient.ProductType). */
    @Synchronized
    fun addPurchase(productType: String, purchase: Purchase) {
        purchases.add(productType to purchase)
    }

    /** Adds a purchase history record of the given product type (BillingClient.ProductType). */
    @Synchronized
    fun addPurchaseHistoryRecord(productType: String, record: PurchaseHistoryRecord) {
        history.add(productType to record)
    }

    /** The purchases of the given product type, as the store holds them now (acknowledged ones marked so). */
    @Synchronized
    fun purchases(productType: String): List<Purchase> =
        purchases.filter { it.first == productType }.map { it.second }

    @Synchronized
    fun purchaseHistory(productType: String): List<PurchaseHistoryRecord> =
        history.filter { it.first == productType }.map { it.second }

    /** The purchase flows that were opened, oldest first. */
    @Synchronized
    fun launchedFlows(): List<BillingFlowParams> = launchedFlows.toList()

    /** Back to the unpaid store with every response code OK (the flow's update USER_CANCELED). */
    @Synchronized
    fun reset() {
        connectionResponseCode = BillingResponseCode.OK
        productDetailsResponseCode = BillingResponseCode.OK
        billingFlowResponseCode = BillingResponseCode.OK
        purchaseUpdateResponseCode = BillingResponseCode.USER_CANCELED
        products.clear()
        purchases.clear()
        history.clear()
        launchedFlows.clear()
    }

    @Synchronized
    internal fun listedProduct(productId: String, productType: String): ProductDetails? =
        products.firstOrNull { it.productId == productId && it.productType == productType }

    /** The listed products that were asked for, in the order asked. */
    @Synchronized
    internal fun productDetails(requested: List<QueryProductDetailsParams.Product>): List<ProductDetails> =
        requested.mapNotNull { listedProduct(it.productId, it.productType) }.distinct()

    @Synchronized
    internal fun recordLaunchedFlow(params: BillingFlowParams) {
        launchedFlows.add(params)
    }

    @Synchronized
    internal fun acknowledge(purchaseToken: String): BillingResult {
        val index = purchases.indexOfFirst { it.second.purchaseToken == purchaseToken }
        if (index < 0) {
            return result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.")
        }
        val (productType, purchase) = purchases[index]
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Only a completed purchase can be acknowledged.")
        }
        purchases[index] = productType to purchase.acknowledged()
        return result(BillingResponseCode.OK, "")
    }

    private fun result(responseCode: Int, debugMessage: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build()
}
