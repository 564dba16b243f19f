// Stand-in for Play Billing's Purchase: an owned purchase with the values it is built with.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mPackageName;
    private final List<String> mProducts;
    private final int mPurchaseState;

    /**
     * Play Billing parses a Purchase from JSON and a signature; here it is built from these
     * values.
     */
    public Purchase(String packageName, List<String> products, int purchaseState) {
        mPackageName = packageName;
        mProducts = new ArrayList<>(products);
        mPurchaseState = purchaseState;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public List<String> getProducts() {
        return mProducts;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
