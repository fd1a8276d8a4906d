// Stand-in for the Google Play Billing library (billing service, not available here): the parameters of the
// client's calls, each made through its builder.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "A purchase token is required." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {

    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }

            fun setOfferToken(offerToken: String): Builder = apply { this.offerToken = offerToken }

            /**
             * A null offer token is accepted here even for a subscription, where the library's
             * builder throws. launchBillingFlow then rejects it with DEVELOPER_ERROR.
             */
            fun build(): ProductDetailsParams =
                ProductDetailsParams(requireNotNull(productDetails) { "Product details are required." }, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String, val subscriptionReplacementMode: Int) {

        class Builder internal constructor() {
            private var oldPurchaseToken: String? = null
            private var subscriptionReplacementMode = 0

            fun setOldPurchaseToken(oldPurchaseToken: String): Builder = apply { this.oldPurchaseToken = oldPurchaseToken }

            fun setSubscriptionReplacementMode(subscriptionReplacementMode: Int): Builder =
                apply { this.subscriptionReplacementMode = subscriptionReplacementMode }

            fun build(): SubscriptionUpdateParams = SubscriptionUpdateParams(
                requireNotNull(oldPurchaseToken) { "The old purchase token is required." },
                subscriptionReplacementMode,
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder =
            apply { this.productDetailsParamsList = productDetailsParamsList.toList() }

        fun setSubscriptionUpdateParams(subscriptionUpdateParams: SubscriptionUpdateParams): Builder =
            apply { this.subscriptionUpdateParams = subscriptionUpdateParams }

        /**
         * An empty product list builds here, where the library throws IllegalArgumentException.
         * launchBillingFlow then answers DEVELOPER_ERROR.
         */
        fun build(): BillingFlowParams = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {

    class Product private constructor(val productId: String, val productType: String) {

        class Builder internal constructor() {
            private var productId: String? = null
            private var productType: String? = null

            fun setProductId(productId: String): Builder = apply { this.productId = productId }

            fun setProductType(productType: String): Builder = apply { this.productType = productType }

            fun build(): Product = Product(
                requireNotNull(productId) { "A product id is required." },
                requireNotNull(productType) { "A product type is required." },
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()

        fun setProductList(productList: List<Product>): Builder = apply { this.productList = productList.toList() }

        /**
         * An empty list, or one mixing product types, builds here; the library's builder rejects
         * both with IllegalArgumentException.
         */
        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): QueryPurchaseHistoryParams =
            QueryPurchaseHistoryParams(requireNotNull(productType) { "A product type is required." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): QueryPurchasesParams =
            QueryPurchasesParams(requireNotNull(productType) { "A product type is required." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
