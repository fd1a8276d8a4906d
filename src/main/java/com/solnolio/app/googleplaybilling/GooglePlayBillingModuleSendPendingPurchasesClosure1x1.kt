package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CoroutineScope

internal class GooglePlayBillingModuleSendPendingPurchasesClosure1x1(
    private val module: GooglePlayBillingModule,
    private val client: BillingClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // the pending purchases are in the standard purchases
        val currentPurchases = module.getPurchases(client)
        // we'll filter out any already acknowledged; if there's none we can just return
        val unacknowledgedPurchases = currentPurchases
            .filter { !it.isAcknowledged }
            .takeIf { it.isNotEmpty() } ?: return
        val okBillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        module.onPurchasesUpdated(okBillingResult, unacknowledgedPurchases)
    }
}
