// Stand-in for the Google Play Billing library's Kotlin extensions (billing-ktx; billing service, not available
// here): the suspend queries and the results they return.
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?,
)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    answerPurchases(params.productType)

suspend fun BillingClient.queryPurchaseHistory(params: QueryPurchaseHistoryParams): PurchaseHistoryResult =
    answerPurchaseHistory(params.productType)
