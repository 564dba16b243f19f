// Stand-in for Play Billing's BillingClient. It answers as a store for a user who has paid nothing:
// set-up succeeds, every product asked for is listed under its own id (the stand-in has no price
// list, so no offer is listed with it), no purchase is owned, and a purchase flow ends with the user
// cancelling. Results arrive on the main thread, as the library delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private final Handler mMainHandler;
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private volatile boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mMainHandler = new Handler(context.getMainLooper());
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        mMainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> products = new ArrayList<>();
        if (mReady)
            for (QueryProductDetailsParams.Product product : params.products)
                products.add(new ProductDetails(product.productId, product.productId, Collections.emptyList()));
        BillingResult result = result(mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mMainHandler.post(() -> listener.onProductDetailsResponse(result, products));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result = result(mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /**
     * The flow starts and the user leaves it without buying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (mPurchasesUpdatedListener != null)
            mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }
}
