// Stand-in for the Google Play Billing library (billing service, not available here): a product as the store lists
// it. Plain constructors, so that a test can list products in PlayBillingStore.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val productType: String,
    val name: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class SubscriptionOfferDetails(
        val offerToken: String,
        val offerTags: List<String>,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(
        val formattedPrice: String,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
        val priceAmountMicros: Long,
        val recurrenceMode: Int,
    )

    class OneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceCurrencyCode: String,
        val priceAmountMicros: Long,
    )
}
