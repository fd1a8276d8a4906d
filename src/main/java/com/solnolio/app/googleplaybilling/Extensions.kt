package com.solnolio.app.googleplaybilling

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Keeps list order.
 */
fun List<String>.toStringArray(): WritableArray {
	return Arguments.createArray().apply {
		this@toStringArray.forEach { pushString(it) }
	}
}

fun ProductDetails.toMap(): WritableMap {
	return Arguments.createMap().apply {
		putString("productId", productId)
		putString("productType", productType)
		putString("name", name)
		putString("title", title)
		putString("description", description)

		// Other product types get neither oneTimePurchaseOfferDetails nor
		// subscriptionOfferDetails.
		when (productType) {
			/* In app purchases */
			BillingClient.ProductType.INAPP -> {
				putMap("oneTimePurchaseOfferDetails", oneTimePurchaseOfferDetails?.toMap())
			}

			/* Subscription-based products */
			BillingClient.ProductType.SUBS -> {
				val subscriptionOfferDetailsArray = Arguments.createArray()
				// Null offer details still produce an empty array, so the key is always present
				// for SUBS.
				subscriptionOfferDetails?.forEach { subscription ->
					subscriptionOfferDetailsArray.pushMap(subscription.toMap())
				}
				putArray("subscriptionOfferDetails", subscriptionOfferDetailsArray)
			}
		}
	}
}

fun ProductDetails.SubscriptionOfferDetails.toMap(): WritableMap {
	val subscriptionPricingPhases = pricingPhases.pricingPhaseList
	val pricingPhaseListMaps = Arguments.createArray()

	subscriptionPricingPhases.forEach { pricePhase ->
		pricingPhaseListMaps.pushMap(pricePhase.toMap())
	}

	// Nested under pricingPhases.pricingPhaseList to keep the library's object shape.
	val pricingPhaseMap = Arguments.createMap().apply {
		putArray("pricingPhaseList", pricingPhaseListMaps)
	}

	return Arguments.createMap().apply {
		putString("offerToken", offerToken)
		putArray("offerTags", offerTags.toStringArray())
		putMap("pricingPhases", pricingPhaseMap)
	}
}

fun ProductDetails.PricingPhase.toMap(): WritableMap {
	return Arguments.createMap().apply {
		// Formatted price including currency
		putString("formattedPrice", formattedPrice)
		putString("priceCurrencyCode", priceCurrencyCode)

		// The billing period in ISO 8601 format
		putString("billingPeriod", billingPeriod)

		/* the number of subscription billing periods for which the user will be given the offer price. */
		putInt("billingCycleCount", billingCycleCount)

		// Price in micro-units, passed as a string
		putString("priceAmountMicros", priceAmountMicros.toString())

		/* Defines the behavior of a recurring payment. */
		putInt("recurrenceMode", recurrenceMode)
	}
}

fun ProductDetails.OneTimePurchaseOfferDetails.toMap(): WritableMap {
	return Arguments.createMap().apply {
		putString("formattedPrice", formattedPrice)
		putString("priceCurrencyCode", priceCurrencyCode)
		// Long sent as a string so JS does not round it; 4,990,000 micros is 4.99 in
		// priceCurrencyCode.
		putString("priceAmountMicros", priceAmountMicros.toString())
	}
}

fun Purchase.toMap(): WritableMap {
	val productIdsArray = Arguments.createArray().apply {
		products.forEach { pushString(it) }
	}

	// WritableMap has no long type, so purchaseTime is sent as a Double; millisecond timestamps
	// stay well below 2^53 and convert exactly.
	return Arguments.createMap().apply {
		putArray("productIds", productIdsArray)
		// Throws IndexOutOfBoundsException if products is empty; for multi-product purchases, the
		// other ids are only in productIds.
		putString("productId", products[0]) // first entry of productIds

		/* `orderId` is the Purchase's unique order identifier. */
		putString("transactionId", orderId)

		/* Time the product was purchased, in milliseconds elapsed since the epoch (Jan 1, 1970). */
		putDouble("transactionDate", purchaseTime.toDouble())

		putString("transactionReceipt", originalJson) // originalJson is the receipt string that would be used on the server to verify the purchase
		putString("purchaseToken", purchaseToken)
		putString("signature", signature) // Signature corresponding to the data of this purchase.
		putBoolean("isAutoRenewing", isAutoRenewing)
		putBoolean("isAcknowledged", isAcknowledged)

		// Raw Int from the billing library, passed without mapping.
		putInt("purchaseState", purchaseState)

		/* Package name of application */
		putString("packageName", packageName)

		/* Quantity of the product associated with this purchase. */
		putInt("quantity", quantity)

		// Left out when empty instead of being sent as "".
		if (developerPayload.isNotEmpty()) {
			putString("developerPayload", developerPayload) // Returns the payload specified when the order was created.
		}

		// Account and profile ids are set only when present, so JS must handle missing keys.
		accountIdentifiers?.obfuscatedAccountId?.let { obfuscatedAccountId ->
			putString("obfuscatedAccountId", obfuscatedAccountId)
		}

		accountIdentifiers?.obfuscatedProfileId?.let { obfuscatedProfileId ->
			putString("obfuscatedProfileId", obfuscatedProfileId)
		}
	}
}

fun PurchaseHistoryRecord.toMap(): WritableMap {
	val productIdsArray = Arguments.createArray().apply {
		products.forEach { pushString(it) }
	}

	return Arguments.createMap().apply {
		putArray("productIds", productIdsArray)
		// Same IndexOutOfBoundsException on an empty products list.
		putString("productId", products[0]) // first entry of productIds, as in the purchase map above

		// Time the product was purchased, in milliseconds elapsed since the epoch (Jan 1, 1970).
		putDouble("transactionDate", purchaseTime.toDouble())

		putString("transactionReceipt", originalJson) // originalJson is the receipt string that would be used on the server to verify the purchase
		putString("purchaseToken", purchaseToken)
		putString("signature", signature) // Signature corresponding to the data of this purchase record.

		// Quantity of products that constitutes this record
		putInt("quantity", quantity)

		if (developerPayload.isNotEmpty()) {
			/* Returns the developer-specified payload on [PurchaseHistoryRecord] */
			putString("developerPayload", developerPayload)
		}
	}
}

fun Promise.reject(error: BillingError) {
	// Only errorCode and message reach JS; billingResponseCode is not passed on.
	this.reject(error.errorCode, error.message)
}
