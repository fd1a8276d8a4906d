/*
 * Bridges Google Play Billing to React Native JavaScript. Each bridge method goes through
 * ensureConnected, which lazily builds one shared BillingClient and connects it before running its
 * callback. getSubscriptions caches ProductDetails by product id, and purchaseSubscription can
 * only buy products found in that cache, so products must be loaded first. Purchase outcomes come
 * back asynchronously through onPurchasesUpdated as PURCHASES_UPDATED or PURCHASE_ERROR device
 * events. endConnection drops both the client and the cache.
 */
package com.solnolio.app.googleplaybilling

import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The module is registered under TAG, the same string returned by getName.
 */
@ReactModule(name = GooglePlayBillingModule.TAG)
class GooglePlayBillingModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context), PurchasesUpdatedListener {

    /**
     * Null until the first call to getBillingClient, and reset to null by endConnection so the
     * next call builds a fresh client.
     */
    private var googlePlayBillingClient: BillingClient? = null
    /**
     * Filled by loadProducts and read by purchaseSubscription; a later load of the same product id
     * overwrites the earlier entry.
     */
    private val cachedProductDetails: MutableMap<String, ProductDetails> = mutableMapOf()

    override fun getName(): String {
        return TAG
    }

    /**
     * The enum constant names themselves are the event names that JavaScript subscribes to.
     */
    enum class BillingEvent {
        PURCHASES_UPDATED,
        PURCHASE_ERROR
    }

    private fun sendEvent(eventType: BillingEvent, params: ReadableMap) {
        // The event name is eventType.name, so it reads "PURCHASES_UPDATED" or "PURCHASE_ERROR".
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventType.name, params)
    }

    /**
     * Required by the event emitter; does nothing.
     *
     * @param eventName String
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * Required by the event emitter; does nothing.
     *
     * @param count Int
     */
    @ReactMethod
    fun removeListeners(count: Int) {
    }

    /**
     * Passes the current purchases through the PURCHASES_UPDATED event.
     *
     * @returns Promise<boolean>
     */
    @ReactMethod
    fun startListening(promise: Promise) {
        // The promise resolves true as soon as the work is scheduled; the purchases themselves
        // arrive later as events.
        sendPendingPurchases(promise)
    }

    /**
     * will try to start the connection to google play billing client.
     *
     * @returns Promise<void>
     */
    @ReactMethod
    fun initConnection(promise: Promise) {
        // Resolves only once the client is ready; a failed setup is rejected inside
        // ensureConnected with CONNECTION_ERROR.
        ensureConnected(promise) {
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun endConnection(promise: Promise) {
        googlePlayBillingClient?.endConnection()
        googlePlayBillingClient = null
        // After this, purchaseSubscription rejects with "Not Found" until getSubscriptions is
        // called again.
        cachedProductDetails.clear()
        promise.resolve(null)
    }

    /**
     * get a list of subscriptions.
     *
     * @param skus: array
     */
    @ReactMethod
    fun getSubscriptions(skus: ReadableArray, promise: Promise) {
        // Only string entries of skus are kept, and all are queried as the SUBS product type.
        loadProducts(getProductList(skus, BillingClient.ProductType.SUBS), promise)
    }

    /**
     * purchase specific subscriptions by sku and offerToken
     *
     * @param request: ReadableMap
     */
    @ReactMethod
    fun purchaseSubscription(request: ReadableMap, promise: Promise) {
        val sku = request.getString("sku")
        if (sku == null) {
            promise.reject("Invalid Request", "Expected 'sku'")
            return
        }

        val offerToken = request.getString("offerToken")
        if (offerToken == null) {
            promise.reject("Invalid Request", "Expected 'offerToken'")
            return
        }

        // The product must have been loaded by getSubscriptions since the last endConnection.
        val productDetails = cachedProductDetails[sku]
        if (productDetails == null) {
            promise.reject("Not Found", "Can't find product with identifier $sku")
            return
        }

        // The activity is read before connecting, and it is the one the billing flow is launched
        // on.
        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("Unexpected", "No activity")
            return
        }

        val productDetailsParamsList =
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build())

        val flowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)

        // Adds replacement parameters only when the request asks for an upgrade or downgrade.
        getSubscriptionUpdateParamsIfUpgradeOrDowngrade(request)?.let { subscriptionUpdateParams ->
            flowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams)
        }

        val flowParams = flowParamsBuilder.build()

        // The promise resolves when the flow launches, not when the purchase finishes; the
        // purchase result reaches JavaScript through onPurchasesUpdated.
        ensureConnected(promise) { client ->
            val responseCode = client.launchBillingFlow(activity, flowParams).responseCode
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    promise.resolve(null)
                }
                else -> {
                    // A non-OK launch code is turned into a rejection by
                    // BillingError.fromBillingResponseCode.
                    promise.reject(BillingError.fromBillingResponseCode(responseCode))
                }
            }
        }
    }

    private fun getSubscriptionUpdateParamsIfUpgradeOrDowngrade(request: ReadableMap): BillingFlowParams.SubscriptionUpdateParams? {
        // With no billingFlow key, no update params are built and the request is a plain purchase.
        val billingFlow = request.getString("billingFlow") ?: return null
        // A missing isInTrialPeriod key counts as false.
        val isInTrialPeriod = request.hasKey("isInTrialPeriod") && request.getBoolean("isInTrialPeriod")

        // For a recognised flow, a missing oldPurchaseToken throws an Error rather than rejecting
        // the promise.
        return getBillingFlowParamReplacementMode(billingFlow, isInTrialPeriod)?.let { subscriptionReplacementMode ->
            val oldPurchaseToken = request.getString("oldPurchaseToken")
                ?: throw Error("A purchaseToken is required to change plans")
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(subscriptionReplacementMode)
                .build()
        }
    }

    /// Returns the subscription replacement mode for "upgrade" or "downgrade", null for any other billing flow
    private fun getBillingFlowParamReplacementMode(billingFlow: String, isInTrialPeriod: Boolean): Int? {
        // Traced: "upgrade" with isInTrialPeriod true gives 3, "upgrade" otherwise gives 2,
        // "downgrade" gives 6, and any other string gives null, so no update params are set.
        return when (billingFlow) {
            "upgrade" -> if (isInTrialPeriod) 3 else 2
            "downgrade" -> 6
            else -> null
        }
    }

    @ReactMethod
    fun purchaseInAppProduct(sku: String, promise: Promise) {
        // Every call rejects, whatever sku is passed.
        promise.reject(TAG, "not implemented for in app purchase: $sku")
    }

    @ReactMethod
    fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
        ensureConnected(promise) { client ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            // On a non-OK result, the rejection code is the numeric response code as a string and
            // the message is the client's debugMessage.
            client.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(null)
                } else {
                    promise.reject(billingResult.responseCode.toString(), billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * get a list of user's purchase history
     */
    @ReactMethod
    fun getPurchaseHistory(promise: Promise) {
        // The query runs in a GlobalScope coroutine that is given this module, the client and the
        // promise, so this method returns before the query ends.
        ensureConnected(promise) { client ->
            GlobalScope.launch(block = GooglePlayBillingModuleGetPurchaseHistoryClosure1x1(this, client, promise))
        }
    }

    /**
     * Queries INAPP first, then SUBS, and joins both histories into one list; a null record list
     * for a type adds nothing.
     */
    suspend fun getPurchaseHistory(client: BillingClient): MutableList<PurchaseHistoryRecord> = mutableListOf<PurchaseHistoryRecord>().apply {
        for (productType in arrayOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
            val paramsBuilder = QueryPurchaseHistoryParams.newBuilder().setProductType(productType)
            // Each query runs on Dispatchers.Default, and the two run one after the other, not in
            // parallel.
            val result = withContext(Dispatchers.Default, GooglePlayBillingModuleGetPurchaseHistoryPurchaseHistoryResultClosure(client, paramsBuilder))
            result.purchaseHistoryRecordList?.let { this.addAll(it) }
        }
    }

    /**
     * Called by the BillingClient because getBillingClient registers this module as its listener.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            val array = Arguments.createArray()
            purchases?.forEach { purchase ->
                val map = purchase.toMap()
                array.pushMap(map.copy())
                // On OK, each purchase is emitted as its own PURCHASES_UPDATED event, so three
                // purchases give three events and a null list gives none.
                sendEvent(BillingEvent.PURCHASES_UPDATED, map)
            }
        } else {
            val billingError = BillingError.fromBillingResponseCode(result.responseCode)
            // The error payload holds the mapped error code and message, plus the raw response
            // code and debug message for diagnosis.
            val params = Arguments.createMap().apply {
                putString("code", billingError.errorCode)
                putString("message", billingError.message)
                putInt("responseCode", result.responseCode)
                putString("debugMessage", result.debugMessage)
            }
            sendEvent(BillingEvent.PURCHASE_ERROR, params)
        }
    }

    /**
     * Get all available purchases (active subscriptions and non-consumed products).
     *
     * Returns a list of purchase info
     */
    @ReactMethod
    fun getAvailablePurchases(promise: Promise) {
        // Runs in a GlobalScope coroutine given this module, the client and the promise, in the
        // same way as getPurchaseHistory.
        ensureConnected(promise) { client ->
            GlobalScope.launch(block = GooglePlayBillingModuleGetAvailablePurchasesClosure1x1(this, client, promise))
        }
    }

    /**
     * Collects INAPP purchases, then SUBS purchases, into one list in that order.
     */
    suspend fun getPurchases(client: BillingClient): MutableList<Purchase> = mutableListOf<Purchase>().apply {
        for (productType in arrayOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS)) {
            val paramsBuilder = QueryPurchasesParams.newBuilder().setProductType(productType)
            val result = withContext(Dispatchers.Default, GooglePlayBillingModuleGetPurchasesPurchasesResultClosure(client, paramsBuilder))
            this.addAll(result.purchasesList)
        }
    }

    private fun sendPendingPurchases(promise: Promise) {
        ensureConnected(promise) { client ->
            GlobalScope.launch(block = GooglePlayBillingModuleSendPendingPurchasesClosure1x1(this, client))
        }
        // Resolves true without waiting for the connection or the coroutine to finish.
        promise.resolve(true)
    }

    /**
     * Reuses the stored client if there is one, so repeated calls share a single connection and a
     * single purchases listener.
     */
    private fun getBillingClient(): BillingClient {
        googlePlayBillingClient?.let {
            return it
        }
        return BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
            .also {
                googlePlayBillingClient = it
            }
    }

    /**
     * Runs callback at once if the client is ready; otherwise it connects first and runs callback
     * from the setup listener only on an OK result.
     */
    private fun ensureConnected(promise: Promise, callback: (billingClient: BillingClient) -> Unit) {
        val client = getBillingClient()

        if (client.isReady) {
            return callback(client)
        }

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    callback(client)
                } else {
                    Log.e(TAG, "Failed to connect ${billingResult.responseCode} : ${billingResult.debugMessage}")
                    // Only the setup failure rejects here; errors inside callback are left for the
                    // callback itself to report.
                    promise.reject(CONNECTION_ERROR, "Unable to connect ${billingResult.responseCode}")
                }
            }

            // A disconnect is only logged. The stored client is kept, and the next ensureConnected
            // call sees isReady false and reconnects.
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "BillingClient disconnected!")
            }
        })
    }

    /**
     * Traced: for ["a", 5, "b"] with SUBS, the number is skipped and two Product entries, a and b,
     * are returned, both of type SUBS.
     */
    private fun getProductList(skus: ReadableArray, productType: String): List<QueryProductDetailsParams.Product> {
        val productId = mutableListOf<String>()
        for (i in 0 until skus.size()) {
            if (skus.getType(i) == ReadableType.String) {
                skus.getString(i)?.let { productId.add(it) }
            }
        }
        return productId.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        }
    }

    private fun loadProducts(productList: List<QueryProductDetailsParams.Product>, promise: Promise) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // The query waits on the connection, and the promise settles from the async result
        // callback.
        ensureConnected(promise) { client ->
            client.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val array = Arguments.createArray()
                    for (productDetails in productDetailsList) {
                        // Each returned product is cached by productId so purchaseSubscription can
                        // find it later.
                        cachedProductDetails[productDetails.productId] = productDetails
                        array.pushMap(productDetails.toMap())
                    }
                    promise.resolve(array)
                } else {
                    // Any non-OK result rejects with TAG as the code, and the cache is left
                    // unchanged.
                    promise.reject(TAG, "Unable to load products")
                }
            }
        }
    }

    companion object {
        /**
         * Also the tag used for the module's log lines.
         */
        const val TAG = "RNGooglePlayBilling"
        const val CONNECTION_ERROR = "CONNECTION_ERROR"
    }
}
