// Stand-in for the Google Play Billing library's Kotlin extensions (billing-ktx; billing service, not available
// here): the suspend queries and the results they return.
package com.android.billingclient.api

class PurchasesResult(val purchasesList: List<Purchase>)

class PurchaseHistoryResult(val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    answerPurchases(params.productType)

suspend fun BillingClient.queryPurchaseHistory(params: QueryPurchaseHistoryParams): PurchaseHistoryResult =
    answerPurchaseHistory(params.productType)
