/*
 * A subscription purchase dialog offering a monthly and an annual plan, with titles and prices
 * read from the billing object held by LicensingAndroidUtils. Buy purchases whichever plan is
 * selected. On a premium result it sets RESULT_OK, deletes the stored license if a login token is
 * present, finishes licensing and closes. The cancel button and the back key set RESULT_CANCELED
 * and close. The remaining handlers open the terms, EULA and privacy pages.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxPurchaseActivity extends CFxActivity
{
    private static String TAG = "CFxPurchaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        CFxApplication application = CFxApplication.GetApplication();

        // Leaves at once if the application is not initialized. No result is set, so the caller
        // receives the activity default of RESULT_CANCELED.
        if (!application.IsInitialized())                    // something is wrong
        {
            finish();
            return;
        }


        Resources resources = getResources();

        String head = String.format(resources.getString(R.string.licensing_iap_head), resources.getString(R.string.app_name));
        ((TextView) findViewById(R.id.tvHead)).setText(head);

        // The heading and first description are format strings filled with the app name. The
        // description goes through Html.fromHtml and then toString, which keeps the text and drops
        // any styling.
        String descr1 = String.format(resources.getString(R.string.licensing_iap_descr1), resources.getString(R.string.app_name));
        ((TextView) findViewById(R.id.tvDescr1)).setText(Html.fromHtml(descr1).toString());

        // The billing object's monthly and annual products must already be loaded, because their
        // titles and prices are read here.
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();

        String monthlyPrice = String.format(resources.getString(R.string.licensing_iap_monthly_price), billing.getMonthlyPrice());
        ((TextView) findViewById(R.id.tvPriceMonthly)).setText(monthlyPrice);
        ((TextView)findViewById(R.id.tvMonthly)).setText(billing.getProductMonthly().getTitle());
        String annualPrice = String.format(resources.getString(R.string.licensing_iap_annual_price), billing.getAnnualPrice());
        ((TextView)findViewById(R.id.tvPriceAnnual)).setText(annualPrice);
        ((TextView)findViewById(R.id.tvAnnual)).setText(billing.getProductAnnual().getTitle());
        ((TextView) findViewById(R.id.tv_logo)).setText(getResources().getString(R.string.licensing_iap_subscribe2));

        findViewById(R.id.btn_back).setVisibility(View.GONE);

        ImageButton cancel = (ImageButton) findViewById(R.id.btn_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(view -> cancel());

        // Touching outside the window does not close it; only cancel, the back key or a successful
        // purchase do.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume()
    {
        // Caps the window at 600 dp on each side, but never larger than the screen. On a 1080x1920
        // px screen at density 3.0, 600 dp is 1800 px, so the window becomes 1080 wide and 1800
        // high.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int dialogWindowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, dm);
        int dialogWindowWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, dm);
        int newHeight = dialogWindowHeight <= screenHeight ? dialogWindowHeight : screenHeight;
        int newWidth = dialogWindowWidth <= screenWidth ? dialogWindowWidth : screenWidth;
        getWindow().setLayout(newWidth, newHeight);
        super.onResume();
    }

    public void onBuyButtonClicked(View view)
    {
        RadioButton rBtn = (RadioButton) findViewById(R.id.rbMonthly);
        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        ProductDetails monthlyDetails = billing.getProductMonthly();
        ProductDetails annualDetails = billing.getProductAnnual();
        // Any state other than monthly checked buys the annual plan, including the case where
        // neither button is checked.
        ProductDetails selectedPurchase = rBtn.isChecked() ? monthlyDetails : annualDetails;

        billing.buyPremium(this, selectedPurchase, new CFxBilling.BuyPremiumListener() {
            @Override
            public void onResult() {

                // The listener reference is cleared on every result, whether or not the purchase
                // succeeded.
                billing.mBuyPremiumListener = null;

                // Without premium nothing happens, and the dialog stays open for another try.
                if(billing.mIsPremium)
                {
                    Intent in = new Intent();
                    setResult(RESULT_OK, in);
                    LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
                    String loginToken = licensingAndroidUtils.getLoginToken();
                    // A null or empty token counts as logged out; the license is deleted only for
                    // a logged-in user.
                    boolean isLoggedIn = loginToken == null || loginToken.isEmpty() ? false : true;

                    if (isLoggedIn)
                        ManageAccountActivity.deleteLicense();

                    licensingAndroidUtils.finishLicensing();

                    finish();
                }

            }

        });
    }

    public void onRbMonthlyClicked(View view)
    {
        RadioButton rBtn = (RadioButton) findViewById(R.id.rbMonthly);

        // Forces this button to checked and switches the plan description text to match.
        if (!rBtn.isChecked())
            rBtn.setChecked(true);

        ((TextView) findViewById(R.id.tvDescr2)).setText(getResources().getString(R.string.licensing_iap_descr_monthly));
    }

    public void onRbAnnualClicked(View view)
    {
        RadioButton rBtn = (RadioButton) findViewById(R.id.rbAnnual);

        if (!rBtn.isChecked())
            rBtn.setChecked(true);

        ((TextView) findViewById(R.id.tvDescr2)).setText(getResources().getString(R.string.licensing_iap_descr_annual));
    }

    public void onTermsOfUseClicked(View view)
    {
        // The language code picks the localized asset folder, and the page opens in the in-app web
        // view without animation.
        String url = "file:///android_asset/Support/messages/" + CFxApplication.GetApplication().GetLanguage()
                + "/Terms_of_Use.html";

        Intent i = new Intent(view.getContext(), CFxWebViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("url", url);
        i.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));

        startActivity(i);
    }

    public void onEulaClicked(View view)
    {
        String url = "file:///android_asset/Support/messages/" + CFxApplication.GetApplication().GetLanguage()
                + "/Eula.html";

        Intent i = new Intent(view.getContext(), CFxWebViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("url", url);
        i.putExtra("title", getResources().getString(R.string.licensing_iap_eula));
        startActivity(i);
    }

    public void onPrivacyClicked(View view)
    {
        // The privacy link is an external URL from resources. If no installed app can open it, an
        // error dialog appears instead.
        try
        {
            String privacyUrl = getResources().getString(R.string.privacy_url);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(getResources().getString(R.string.licensing_internal_error) + ".");
            builder.setTitle(R.string.licensing_key_error);
            builder.setPositiveButton(R.string.ok,null);
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sets the cancelled result and finishes, and the key event still goes on to the base
        // handler.
        if(keyCode ==  KeyEvent.KEYCODE_BACK)
        {
            cancel();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void cancel()
    {
        setResult(RESULT_CANCELED, new Intent());
        Log.d(TAG, ": cancel buying premium");
        finish();
    }
}
