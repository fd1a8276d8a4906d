/*
 * Drives the React Native billing module, looked up as RNGooglePlayBilling, against
 * PlayBillingStore. Each test fills the store with products, purchases and response codes, then
 * calls a module method with a TestPromise. The call helper waits for the promise to settle, so
 * assertions read its code, message or value afterwards. Purchase results do not come through the
 * promise. They arrive as PURCHASE_ERROR or PURCHASES_UPDATED events once the main looper runs.
 * PlayBillingStore.reset runs after every test.
 */
package com.solnolio.app.googleplaybilling

import androidx.test.platform.app.InstrumentationRegistry
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.PlayBillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.solnolio.app.TestApp
import com.solnolio.app.TestPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GooglePlayBillingTest {
    private val app = TestApp()
    private val billing = app.module<GooglePlayBillingModule>("RNGooglePlayBilling")
    /**
     * The arguments line up with the keys checked in getSubscriptionsResolvesProductMapsOrRejects:
     * formatted price, currency, billing period, cycle count 0, price in micros and recurrence
     * mode 1. For example, 4_990_000 micros is 4.99.
     */
    private val phase = ProductDetails.PricingPhase("€4.99", "EUR", "P1M", 0, 4_990_000L, 1)
    /**
     * One subscription with a single offer. Its token offer-1 is what subscribe sends as
     * offerToken.
     */
    private val premium = ProductDetails("premium", ProductType.SUBS, "Premium", "Premium (Solnolio)", "All songs",
        subscriptionOfferDetails = listOf(ProductDetails.SubscriptionOfferDetails("offer-1", listOf("intro"), ProductDetails.PricingPhases(listOf(phase)))))

    /**
     * Runs after every test, so what one test sets on PlayBillingStore does not carry into the
     * next.
     */
    @After
    fun resetStore() = PlayBillingStore.reset()

    /**
     * Polls up to 500 times, 10 ms apart, about 5 s in all, because the promise may settle on
     * another thread. If it never settles, assertTrue fails the test.
     */
    private fun call(method: (TestPromise) -> Unit) =
        TestPromise().also(method).also { p -> repeat(500) { if (!p.settled) Thread.sleep(10) }; assertTrue(p.settled) }

    /**
     * Builds a Purchase from its JSON receipt with signature sig. Only the token and the
     * acknowledged flag vary between tests.
     */
    private fun receipt(token: String, acknowledged: Boolean = false) =
        Purchase("""{"packageName":"com.solnolio.app","productId":"premium","purchaseTime":1700000000000,"purchaseToken":"$token","acknowledged":$acknowledged}""", "sig")

    /**
     * Builds the map that purchaseSubscription reads keys such as sku, offerToken and billingFlow
     * from.
     */
    private fun request(vararg entries: Pair<String, Any>) = WritableNativeMap().apply { putAll(entries) }

    /**
     * Turns a resolved ReadableArray into a Kotlin list so its entries compare as maps.
     */
    private fun list(value: Any?) = (value as ReadableArray).toArrayList()

    /**
     * Always sends sku premium with offerToken offer-1, followed by any extra entries such as
     * billingFlow.
     */
    private fun subscribe(vararg entries: Pair<String, Any>) =
        call { billing.purchaseSubscription(request("sku" to "premium", "offerToken" to "offer-1", *entries), it) }

    /**
     * purchaseSubscription only finds products that getSubscriptions has already fetched (see the
     * Not Found case), so tests that buy call this first.
     */
    private fun loadPremium() {
        PlayBillingStore.listProduct(premium)
        call { billing.getSubscriptions(Arguments.createArray().apply { pushString("premium") }, it) }
    }

    @Test
    fun connectsEndsAndRejectsAFailedConnection() {
        assertEquals(null, call(billing::initConnection).code)
        // The failing code is set after a connection is made, yet the next initConnection still
        // resolves. The new code only shows once the connection has been ended.
        PlayBillingStore.connectionResponseCode = BillingResponseCode.SERVICE_UNAVAILABLE
        assertEquals(null, call(billing::initConnection).code)
        call(billing::endConnection)
        // After endConnection the next initConnection meets SERVICE_UNAVAILABLE and rejects with
        // CONNECTION_ERROR.
        assertEquals("CONNECTION_ERROR", call(billing::initConnection).code)
    }

    @Test
    fun getSubscriptionsResolvesProductMapsOrRejects() {
        PlayBillingStore.listProduct(premium)
        // unlisted is not in the store, so the result holds premium alone.
        val skus = Arguments.createArray().apply { pushString("premium"); pushString("unlisted") }
        val product = list(call { billing.getSubscriptions(skus, it) }.value).single() as Map<*, *>
        // The micros come back as the string 4990000, while billingCycleCount and recurrenceMode
        // stay numbers. productType is the lower-case subs.
        assertEquals(mapOf("productId" to "premium", "productType" to "subs", "name" to "Premium", "title" to "Premium (Solnolio)",
            "description" to "All songs", "subscriptionOfferDetails" to listOf(mapOf("offerToken" to "offer-1", "offerTags" to listOf("intro"),
                "pricingPhases" to mapOf("pricingPhaseList" to listOf(mapOf("formattedPrice" to "€4.99", "priceCurrencyCode" to "EUR",
                    "billingPeriod" to "P1M", "billingCycleCount" to 0, "priceAmountMicros" to "4990000", "recurrenceMode" to 1)))))), product)

        PlayBillingStore.productDetailsResponseCode = BillingResponseCode.ERROR
        // A failed product query rejects with the module name as its code.
        assertEquals("RNGooglePlayBilling", call { billing.getSubscriptions(skus, it) }.code)
    }

    @Test
    fun purchaseSubscriptionOpensTheFlowAndSendsTheStoreAnswer() {
        loadPremium()
        // Resolves as soon as the flow is launched, before any purchase result.
        assertEquals(null, subscribe().code)
        assertEquals("offer-1", PlayBillingStore.launchedFlows().single().productDetailsParamsList.single().offerToken)
        // The store's purchase answer is delivered on the main looper, so the looper must be idled
        // before events can be read.
        ShadowLooper.idleMainLooper()
        // purchaseUpdateResponseCode was not set, and the answer is responseCode 1. It is sent as
        // a USER_CANCELED PURCHASE_ERROR event carrying the store's debug message.
        assertEquals(mapOf("code" to "USER_CANCELED", "message" to BillingError.USER_CANCELED.message, "responseCode" to 1,
            "debugMessage" to "The purchase flow ended without payment."), (app.events("PURCHASE_ERROR").single().data as ReadableMap).toHashMap())

        // With OK and a stored purchase, the second flow yields a PURCHASES_UPDATED event with
        // that token. The cancelled first flow added none.
        PlayBillingStore.purchaseUpdateResponseCode = BillingResponseCode.OK
        PlayBillingStore.addPurchase(ProductType.SUBS, receipt("paid"))
        subscribe()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("paid"), app.events("PURCHASES_UPDATED").map { (it.data as ReadableMap).getString("purchaseToken") })
    }

    @Test
    fun purchaseSubscriptionRejectsWhatCannotBeBought() {
        // A missing key rejects with a message naming that key.
        assertEquals("Expected 'sku'", call { billing.purchaseSubscription(request("offerToken" to "offer-1"), it) }.message)
        assertEquals("Expected 'offerToken'", call { billing.purchaseSubscription(request("sku" to "premium"), it) }.message)
        // premium was never loaded through getSubscriptions, so the module cannot find it.
        assertEquals("Not Found", subscribe().code)
        // An in-app purchase of a product never loaded rejects with the module name as its code.
        assertEquals("RNGooglePlayBilling", call { billing.purchaseInAppProduct("coins", it) }.code)
        loadPremium()
        // A failed launch rejects with the BillingError name as its code and that error's message.
        PlayBillingStore.billingFlowResponseCode = BillingResponseCode.BILLING_UNAVAILABLE
        assertEquals("BILLING_UNAVAILABLE" to BillingError.BILLING_UNAVAILABLE.message, subscribe().let { it.code to it.message })
        // Once the activity is paused there is none to launch from, and the purchase rejects.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity)
        assertEquals("No activity", subscribe().message)
    }

    @Test
    fun upgradeAndDowngradeSetTheReplacementMode() {
        // The old subscription is in the store, so the replacement can name its token.
        PlayBillingStore.addPurchase(ProductType.SUBS, receipt("old"))
        loadPremium()
        subscribe("billingFlow" to "upgrade", "oldPurchaseToken" to "old")
        subscribe("billingFlow" to "upgrade", "isInTrialPeriod" to true, "oldPurchaseToken" to "old")
        subscribe("billingFlow" to "downgrade", "oldPurchaseToken" to "old")
        subscribe("billingFlow" to "new")
        // Upgrade gives replacement mode 2, upgrade during a trial gives 3 and downgrade gives 6.
        // billingFlow new launches with no update params at all.
        assertEquals(listOf("old" to 2, "old" to 3, "old" to 6, null),
            PlayBillingStore.launchedFlows().map { f -> f.subscriptionUpdateParams?.let { it.oldPurchaseToken to it.subscriptionReplacementMode } })
    }

    @Test
    fun acknowledgesAndListsPurchasesAndHistory() {
        PlayBillingStore.addPurchase(ProductType.SUBS, receipt("tok"))
        PlayBillingStore.addPurchaseHistoryRecord(ProductType.SUBS, PurchaseHistoryRecord("""{"productId":"premium","purchaseToken":"old"}""", "sig"))
        // Acknowledging a stored token resolves. An unknown token rejects with the store's numeric
        // response code as a string, here 8.
        assertEquals(null, call { billing.acknowledgePurchase("tok", it) }.code)
        assertEquals("8", call { billing.acknowledgePurchase("unknown", it) }.code)
        // The acknowledgement is kept, so the same purchase is now listed as acknowledged.
        assertEquals(true, (list(call(billing::getAvailablePurchases).value).single() as Map<*, *>)["isAcknowledged"])
        assertEquals("old", (list(call(billing::getPurchaseHistory).value).single() as Map<*, *>)["purchaseToken"])
    }

    @Test
    fun startListeningSendsOnlyUnacknowledgedPurchases() {
        // One purchase per product type: the INAPP one is already acknowledged, the SUBS one is
        // not.
        PlayBillingStore.addPurchase(ProductType.INAPP, receipt("done", acknowledged = true))
        PlayBillingStore.addPurchase(ProductType.SUBS, receipt("pending"))
        // Resolves true at once. The purchases are sent afterwards.
        assertEquals(true, call(billing::startListening).value)
        // Waits up to about 5 s for the first event, then 100 ms more so a late second event would
        // still be caught.
        repeat(500) { if (app.events.size == 0) Thread.sleep(10) }
        Thread.sleep(100)
        assertEquals(listOf("pending"), app.events("PURCHASES_UPDATED").map { (it.data as ReadableMap).getString("purchaseToken") })
    }

    @Test
    fun fromBillingResponseCodeMapsErrorsAndRefusesOk() {
        // Error codes map to BillingError entries. OK is not an error, so asking for one throws
        // IllegalArgumentException.
        assertEquals(BillingError.USER_CANCELED, BillingError.fromBillingResponseCode(1))
        assertEquals(BillingError.UNKNOWN, BillingError.fromBillingResponseCode(12))
        assertThrows(IllegalArgumentException::class.java) { BillingError.fromBillingResponseCode(BillingResponseCode.OK) }
    }

    @Test
    fun mapsKeepReceiptFieldsAndLeaveOutEmptyOnes() {
        // The receipt names its token token and lists two productIds. It has no packageName,
        // purchaseState or developerPayload.
        val purchase = Purchase("""{"orderId":"GPA.1","productIds":["a","b"],"purchaseTime":1700000000000,"token":"t","quantity":2,"obfuscatedAccountId":"acc"}""", "sig")
        assertEquals(mapOf("productIds" to listOf("a", "b"), "productId" to "a", "transactionId" to "GPA.1", "transactionDate" to 1.7e12,
            "transactionReceipt" to purchase.originalJson, "purchaseToken" to "t", "signature" to "sig", "isAutoRenewing" to false,
            "isAcknowledged" to false, "purchaseState" to 1, "packageName" to "", "quantity" to 2, "obfuscatedAccountId" to "acc"),
            purchase.toMap().toHashMap())
        // A history record keeps developerPayload when its receipt has one.
        assertEquals("p", PurchaseHistoryRecord("""{"productId":"a","developerPayload":"p"}""", "s").toMap().getString("developerPayload"))
        val coins = ProductDetails("coins", ProductType.INAPP, "Coins", "Coins", "", ProductDetails.OneTimePurchaseOfferDetails("€1.99", "EUR", 1_990_000L))
        // One-time offers map like pricing phases, with the micros as a string.
        assertEquals(mapOf("formattedPrice" to "€1.99", "priceCurrencyCode" to "EUR", "priceAmountMicros" to "1990000"),
            coins.toMap().toHashMap()["oneTimePurchaseOfferDetails"])
    }
}
