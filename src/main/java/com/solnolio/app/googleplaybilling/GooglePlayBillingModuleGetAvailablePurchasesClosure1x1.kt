/*
 * Suspendable closure that takes a CoroutineScope, asks the module for the client's current
 * purchases, converts each purchase into a React Native map inside one array, and resolves the
 * promise with that array.
 */
package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class GooglePlayBillingModuleGetAvailablePurchasesClosure1x1(
    private val module: GooglePlayBillingModule,
    private val client: BillingClient,
    private val promise: Promise,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val purchases = module.getPurchases(client)

        val wrapperArray = Arguments.createArray().apply {
            purchases.forEach { purchase ->
                pushMap(purchase.toMap())
            }
        }

        // With no purchases the promise resolves to an empty array; if getPurchases throws, this
        // line is never reached.
        promise.resolve(wrapperArray)
    }
}
