// Stand-in for Play Billing's BillingFlowParams: the product and offer a purchase flow is for.
package com.android.billingclient.api;

public class BillingFlowParams {
    final ProductDetails productDetails;
    final String offerToken;

    private BillingFlowParams(ProductDetails productDetails, String offerToken) {
        this.productDetails = productDetails;
        this.offerToken = offerToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Play Billing sets the product and offer token per ProductDetailsParams; this builder takes
     * them directly.
     */
    public static class Builder {
        private ProductDetails mProductDetails;
        private String mOfferToken;

        public Builder setProductDetails(ProductDetails productDetails) {
            mProductDetails = productDetails;
            return this;
        }

        public Builder setOfferToken(String offerToken) {
            mOfferToken = offerToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mProductDetails, mOfferToken);
        }
    }
}
