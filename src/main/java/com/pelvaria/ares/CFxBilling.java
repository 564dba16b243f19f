package com.pelvaria.ares;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The premium subscription sold in the app through Play Billing: a monthly and an annual product,
 * named after the package. The user is premium only while Play reports one of them as purchased.
 * The last state seen is stored, so a subscription that has run out is reported once. Billing
 * results arrive on the main thread.
 */
public class CFxBilling implements PurchasesUpdatedListener
{
    private static final String LOG_TAG = "CFxBilling";
    private static final String PREF_PREMIUM = "IAPPremium";

    public interface BillingSetupListener
    {
        /**
         * errorMessage is null when billing is set up and the products are listed.
         */
        void onResult(String errorMessage);
    }

    public interface SetupAndPurchasesListener
    {
        void onResult(boolean hasBillingStateChanged);
    }

    public interface BuyPremiumListener
    {
        /**
         * Called when the purchase flow has ended, whatever its outcome; mIsPremium tells it.
         */
        void onResult();
    }

    private static CFxBilling s_Instance = null;

    /**
     * The monthly product first, then the annual one.
     */
    public final List<String> productIds;
    public volatile boolean mIsPremium = false;
    public volatile Purchase mPurchase = null;
    public volatile BuyPremiumListener mBuyPremiumListener = null;

    private final CFxApplication m_Application;
    private final BillingClient m_Client;
    private volatile ProductDetails m_ProductMonthly = null;
    private volatile ProductDetails m_ProductAnnual = null;
    private volatile boolean m_bExpired = false;

    private CFxBilling(CFxApplication aApplication)
    {
        m_Application = aApplication;
        String aPackage = aApplication.getPackageName();
        productIds = Collections.unmodifiableList(Arrays.asList(aPackage + ".premium.monthly", aPackage + ".premium.annual"));
        m_Client = BillingClient.newBuilder(aApplication).setListener(this).build();

        Setup(bReady -> {
            if (bReady)
            {
                QueryProducts(aError -> {});
                QueryPurchases(bChanged -> {});
            }
        });
    }

    public static synchronized CFxBilling getInstance(CFxApplication aApplication)
    {
        if (s_Instance == null)
            s_Instance = new CFxBilling(aApplication);
        return s_Instance;
    }

    public boolean IsPremium()
    {
        return mIsPremium;
    }

    public ProductDetails getProductMonthly()
    {
        return m_ProductMonthly;
    }

    public ProductDetails getProductAnnual()
    {
        return m_ProductAnnual;
    }

    public String getMonthlyPrice()
    {
        return GetPrice(m_ProductMonthly);
    }

    public String getAnnualPrice()
    {
        return GetPrice(m_ProductAnnual);
    }

    /**
     * Empty when the purchase names no product.
     */
    public String getPurchaseProductId(Purchase aPurchase)
    {
        List<String> aProducts = aPurchase.getProducts();
        return aProducts.isEmpty() ? "" : aProducts.get(0);
    }

    /**
     * The listener is kept in mBuyPremiumListener and called when the flow has ended, also when it
     * could not start.
     */
    public void buyPremium(Activity aActivity, ProductDetails aProduct, BuyPremiumListener aListener)
    {
        mBuyPremiumListener = aListener;
        if (aProduct == null)
        {
            ReportPurchaseFlowEnded();
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> aOffers = aProduct.getSubscriptionOfferDetails();
        BillingFlowParams aParams = BillingFlowParams.newBuilder()
                .setProductDetails(aProduct)
                .setOfferToken(aOffers.isEmpty() ? null : aOffers.get(0).getOfferToken())
                .build();
        BillingResult aResult = m_Client.launchBillingFlow(aActivity, aParams);
        if (aResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.w(LOG_TAG, "purchase flow not started: " + aResult.getDebugMessage());
            ReportPurchaseFlowEnded();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult aResult, List<Purchase> aPurchases)
    {
        if (aResult.getResponseCode() == BillingClient.BillingResponseCode.OK && aPurchases != null)
            UpdatePurchases(aPurchases);
        else
            Log.i(LOG_TAG, "purchase flow ended without a purchase: " + aResult.getDebugMessage());

        ReportPurchaseFlowEnded();
    }

    /**
     * Connects when needed and lists the products again.
     */
    public static void RecheckBillingSetup(BillingSetupListener aListener)
    {
        CFxBilling aBilling = s_Instance;
        if (aBilling == null)
        {
            aListener.onResult(GetString(R.string.licensing_iap_service_not_available));
            return;
        }

        aBilling.Setup(bReady -> {
            if (bReady)
                aBilling.QueryProducts(aListener);
            else
                aListener.onResult(GetString(R.string.licensing_iap_service_not_available));
        });
    }

    /**
     * Connects when needed and asks for the owned purchases again. The listener is always called,
     * with true when the premium state changed.
     */
    public static void RecheckBillingSetupAndPurchases(SetupAndPurchasesListener aListener)
    {
        CFxBilling aBilling = s_Instance;
        if (aBilling == null)
        {
            aListener.onResult(false);
            return;
        }

        aBilling.Setup(bReady -> {
            if (bReady)
                aBilling.QueryPurchases(aListener::onResult);
            else
                aListener.onResult(false);
        });
    }

    /**
     * Shows the message once after a premium subscription was found to have run out. Returns true
     * when it was shown.
     */
    public static boolean ShowMessageIfBillingExpired(Activity aActivity)
    {
        CFxBilling aBilling = s_Instance;
        if (aBilling == null || aActivity == null || !aBilling.m_bExpired)
            return false;

        aBilling.m_bExpired = false;
        LicensingAndroidUtils.showErrorMessage(aActivity.getString(R.string.licensing_iap_no_valid_subs), aActivity);
        return true;
    }

    private void Setup(Consumer<Boolean> aDone)
    {
        if (m_Client.isReady())
        {
            aDone.accept(true);
            return;
        }

        m_Client.startConnection(aResult -> {
            boolean bReady = aResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (!bReady)
                Log.w(LOG_TAG, "billing setup failed: " + aResult.getDebugMessage());
            aDone.accept(bReady);
        });
    }

    private void QueryProducts(BillingSetupListener aListener)
    {
        List<QueryProductDetailsParams.Product> aProducts = new ArrayList<>();
        for (String aId : productIds)
            aProducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(aId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());

        m_Client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(aProducts).build(),
                (aResult, aDetails) -> {
                    if (aResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        aListener.onResult(GetString(R.string.licensing_iap_products_not_available));
                        return;
                    }

                    for (ProductDetails aProduct : aDetails)
                    {
                        if (aProduct.getProductId().equals(productIds.get(0)))
                            m_ProductMonthly = aProduct;
                        else if (aProduct.getProductId().equals(productIds.get(1)))
                            m_ProductAnnual = aProduct;
                    }
                    aListener.onResult(null);
                });
    }

    private void QueryPurchases(Consumer<Boolean> aDone)
    {
        m_Client.queryPurchasesAsync(BillingClient.ProductType.SUBS, (aResult, aPurchases) -> {
            boolean bChanged = false;
            if (aResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                bChanged = UpdatePurchases(aPurchases);
            else
                Log.w(LOG_TAG, "purchases not available: " + aResult.getDebugMessage());
            aDone.accept(bChanged);
        });
    }

    /**
     * Premium means one of our products is purchased (not pending). Losing a premium state that
     * was stored marks the subscription as run out. Returns true when the premium state changed.
     */
    private synchronized boolean UpdatePurchases(List<Purchase> aPurchases)
    {
        Purchase aPremium = null;
        for (Purchase aPurchase : aPurchases)
        {
            if (aPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && productIds.contains(getPurchaseProductId(aPurchase)))
                aPremium = aPurchase;
        }

        boolean bWasPremium = mIsPremium;
        mPurchase = aPremium;
        mIsPremium = aPremium != null;

        SharedPreferences aPrefs = m_Application.getSharedPreferences(m_Application.GetPackageName() + ".LICENSE", 0);
        if (aPrefs.getBoolean(PREF_PREMIUM, false) && !mIsPremium)
            m_bExpired = true;
        aPrefs.edit().putBoolean(PREF_PREMIUM, mIsPremium).apply();

        return bWasPremium != mIsPremium;
    }

    private void ReportPurchaseFlowEnded()
    {
        BuyPremiumListener aListener = mBuyPremiumListener;
        if (aListener != null)
            aListener.onResult();
    }

    /**
     * The first offer's price, or empty when the product or its price is not known.
     */
    private static String GetPrice(ProductDetails aProduct)
    {
        if (aProduct == null || aProduct.getSubscriptionOfferDetails().isEmpty())
            return "";
        return aProduct.getSubscriptionOfferDetails().get(0).getFormattedPrice();
    }

    private static String GetString(int aId)
    {
        return CFxApplication.GetApplication().getResources().getString(aId);
    }
}
