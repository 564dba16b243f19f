// Stand-in for Play Billing's ProductDetails: a product the store lists, with its offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    /**
     * One way to buy a subscription; the price is given as the store would show it.
     */
    public static class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final String mFormattedPrice;

        public SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            mOfferToken = offerToken;
            mFormattedPrice = formattedPrice;
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }

    private final String mProductId;
    private final String mTitle;
    private final List<SubscriptionOfferDetails> mOffers;

    public ProductDetails(String productId, String title, List<SubscriptionOfferDetails> offers) {
        mProductId = productId;
        mTitle = title;
        mOffers = new ArrayList<>(offers);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mOffers;
    }
}
