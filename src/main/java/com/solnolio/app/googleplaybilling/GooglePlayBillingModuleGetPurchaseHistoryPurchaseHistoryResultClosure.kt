/*
 * Suspendable closure that runs a purchase-history query against the billing client and returns
 * the raw PurchaseHistoryResult to whoever invokes it.
 */
package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.queryPurchaseHistory
import kotlinx.coroutines.CoroutineScope

internal class GooglePlayBillingModuleGetPurchaseHistoryPurchaseHistoryResultClosure(
    private val client: BillingClient,
    private val queryParamsBuilder: QueryPurchaseHistoryParams.Builder,
) : suspend (CoroutineScope) -> PurchaseHistoryResult {
    override suspend fun invoke(scope: CoroutineScope): PurchaseHistoryResult {
        // The builder is held, not built params, so each invoke builds from the builder's state at
        // call time.
        val params = queryParamsBuilder.build()
        // The billing ktx extension suspends until the client delivers the history result.
        return client.queryPurchaseHistory(params)
    }
}
