/*
 * Translates Google Play Billing integer response codes into named errors, each carrying a string
 * code and a readable message. Callers pass a non-OK code to fromBillingResponseCode, which
 * returns the entry whose billingResponseCode matches, or UNKNOWN when none does.
 */
package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient

enum class BillingError(val errorCode: String, val message: String, val billingResponseCode: Int? = null) {
	USER_CANCELED("USER_CANCELED", "The user canceled the purchase.", 1),
	SERVICE_TIMEOUT("SERVICE_TIMEOUT", "The request has reached the maximum timeout before Google Play responds.", BillingClient.BillingResponseCode.SERVICE_TIMEOUT),
	FEATURE_NOT_SUPPORTED("FEATURE_NOT_SUPPORTED", "Requested feature is not supported by Play Store on the current device.", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED),
	SERVICE_DISCONNECTED("SERVICE_DISCONNECTED", "Play Store service is not connected now - potentially transient state.", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
	SERVICE_UNAVAILABLE("SERVICE_UNAVAILABLE", "Network connection is down.", BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE),
	BILLING_UNAVAILABLE("BILLING_UNAVAILABLE", "Billing API version is not supported for the type requested.", BillingClient.BillingResponseCode.BILLING_UNAVAILABLE),
	ITEM_UNAVAILABLE("ITEM_UNAVAILABLE", "Requested product is not available for purchase.", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE),
	DEVELOPER_ERROR("DEVELOPER_ERROR", "Invalid arguments provided to the API.", BillingClient.BillingResponseCode.DEVELOPER_ERROR),
	ERROR("ERROR", "Fatal error during the API action.", BillingClient.BillingResponseCode.ERROR),
	ITEM_ALREADY_OWNED("ITEM_ALREADY_OWNED", "Failure to purchase since item is already owned.", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED),
	ITEM_NOT_OWNED("ITEM_NOT_OWNED", "Failure to consume since item is not owned.", BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
	/**
	 * UNKNOWN keeps the null default billingResponseCode, so no Int ever matches it and it is
	 * returned only as the fallback.
	 */
	UNKNOWN("UNKNOWN", "An unknown error occurred");

	companion object {
		fun fromBillingResponseCode(responseCode: Int): BillingError {
			// Passing OK throws IllegalArgumentException, so callers must rule out success before
			// asking for an error.
			require(responseCode != BillingClient.BillingResponseCode.OK) { "Response code 0 (OK) is not an error code" }

			// Checks every entry in declaration order and keeps the first match; a code that no
			// entry lists yields UNKNOWN.
			return values().mapNotNull { errorEnumValue ->
				val billingResponseCodeMatches = errorEnumValue.billingResponseCode == responseCode
				if (billingResponseCodeMatches) errorEnumValue else null
			}.firstOrNull() ?: UNKNOWN
		}
	}
}
