/*
 * Suspendable closure that fetches the client's purchase history through the module, turns each
 * history record into a React Native map pushed into a single array, and resolves the promise with
 * it.
 */
package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class GooglePlayBillingModuleGetPurchaseHistoryClosure1x1(
    private val module: GooglePlayBillingModule,
    private val client: BillingClient,
    private val promise: Promise,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val purchaseHistory = module.getPurchaseHistory(client)

        val wrapperArray = Arguments.createArray().apply {
            purchaseHistory.forEach { purchaseHistoryRecord ->
                pushMap(purchaseHistoryRecord.toMap())
            }
        }

        // An empty history resolves to an empty array, and an exception from getPurchaseHistory
        // skips this resolve entirely.
        promise.resolve(wrapperArray)
    }
}
