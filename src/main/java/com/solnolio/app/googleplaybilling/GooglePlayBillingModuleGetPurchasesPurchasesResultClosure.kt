/*
 * Suspendable closure that queries the billing client for its current purchases and hands back the
 * unprocessed PurchasesResult.
 */
package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope

internal class GooglePlayBillingModuleGetPurchasesPurchasesResultClosure(
    private val client: BillingClient,
    private val queryParamsBuilder: QueryPurchasesParams.Builder,
) : suspend (CoroutineScope) -> PurchasesResult {
    override suspend fun invoke(scope: CoroutineScope): PurchasesResult {
        // Params come from the stored builder at invoke time, so builder settings made before the
        // call apply.
        val params = queryParamsBuilder.build()
        // This suspending extension waits for the client's callback and returns its result.
        return client.queryPurchasesAsync(params)
    }
}
