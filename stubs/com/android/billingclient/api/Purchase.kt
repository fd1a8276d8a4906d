// Stand-in for the Google Play Billing library (billing service, not available here): a purchase, read from its
// receipt JSON (org.json) and signature. Only a test creates one; the stand-in never does.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Receipt fields read: orderId, packageName, productIds (array) or productId, purchaseTime,
 * purchaseToken (or token), purchaseState (0 or absent: purchased; 2 or 4: pending; else unspecified),
 * developerPayload, acknowledged (absent: false), autoRenewing, quantity (absent: 1),
 * obfuscatedAccountId, obfuscatedProfileId. Invalid JSON throws JSONException.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String?
        get() = json.optString("orderId").takeIf { it.isNotEmpty() }

    val packageName: String
        get() = json.optString("packageName")

    val products: List<String>
        get() = productsOf(json)

    val purchaseTime: Long
        get() = json.optLong("purchaseTime")

    val purchaseToken: String
        get() = json.optString("purchaseToken", json.optString("token"))

    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 0)) {
            0 -> PurchaseState.PURCHASED
            2, 4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    val developerPayload: String
        get() = json.optString("developerPayload")

    val isAcknowledged: Boolean
        get() = json.optBoolean("acknowledged", false)

    val isAutoRenewing: Boolean
        get() = json.optBoolean("autoRenewing", false)

    val quantity: Int
        get() = json.optInt("quantity", 1)

    val accountIdentifiers: AccountIdentifiers?
        get() {
            val accountId = json.optString("obfuscatedAccountId").takeIf { it.isNotEmpty() }
            val profileId = json.optString("obfuscatedProfileId").takeIf { it.isNotEmpty() }
            return if (accountId == null && profileId == null) null else AccountIdentifiers(accountId, profileId)
        }

    /** The same purchase with its receipt marked acknowledged. */
    internal fun acknowledged(): Purchase = Purchase(JSONObject(originalJson).put("acknowledged", true).toString(), signature)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

    internal companion object {
        fun productsOf(json: JSONObject): List<String> {
            json.optJSONArray("productIds")?.let { ids ->
                return (0 until ids.length()).map { ids.getString(it) }
            }
            return listOfNotNull(json.optString("productId").takeIf { it.isNotEmpty() })
        }
    }
}
