// Stand-in for Play Billing's ProductDetailsResponseListener: the products a query listed.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> products);
}
