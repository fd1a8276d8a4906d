// Stand-in for the Google Play Billing library (billing service, not available here): the latest purchase of a
// product, read from its receipt JSON (org.json) and signature. Only a test creates one; the stand-in never does.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Receipt fields read: productIds (array) or productId, purchaseTime, purchaseToken (or token),
 * quantity (absent: 1), developerPayload. Invalid JSON throws JSONException.
 */
class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val products: List<String>
        get() = Purchase.productsOf(json)

    val purchaseTime: Long
        get() = json.optLong("purchaseTime")

    val purchaseToken: String
        get() = json.optString("purchaseToken", json.optString("token"))

    val quantity: Int
        get() = json.optInt("quantity", 1)

    val developerPayload: String
        get() = json.optString("developerPayload")
}
