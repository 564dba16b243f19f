/*
 * Shows a confirmation screen for the monthly subscription and reports the user's choice back to
 * the calling activity. The shared billing object supplies the product title and price, and the
 * screen also shows a date 30 days from now. Pressing back, by button or key, returns RESULT_BACK.
 * The cancel button finishes without setting a result. A purchase that leaves billing premium
 * returns RESULT_OK and ends licensing. In onResume the window is sized to at most 600dp square,
 * limited to the screen size.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConfirmSubscription extends CFxActivity {
    /**
     * Custom result code so the caller can tell an explicit back apart from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_BACK = 1000001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing here, before the layout is set, keeps an uninitialized application from
        // reaching the billing object below.
        if (!CFxApplication.GetApplication().IsInitialized()) {
            finish();
            return;
        }
        setContentView(R.layout.license_confirm_subscription);
        final CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();

        ProductDetails productMonthly = billing.getProductMonthly();
        ((TextView)findViewById(R.id.tvMonthly)).setText(productMonthly.getTitle());
        Resources rs = ConfirmSubscription.this.getResources();
        // The resource string is a format pattern that takes the monthly price as its single
        // argument.
        String priceFormat = String.format(rs.getString(R.string.licensing_iap_monthly_price), billing.getMonthlyPrice());
        ((TextView)findViewById(R.id.tvPrice)).setText(priceFormat);
        String date = getExpireDate();
        ((TextView)findViewById(R.id.tvDate)).setText(date);
        ((TextView)findViewById(R.id.tv_logo)).setText("");
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setBackgroundColor(rs.getColor(R.color.black));
        btnBack.setTextColor(rs.getColor(R.color.white));
        // The back button sets RESULT_BACK before finishing. The cancel button below only
        // finishes, so the caller sees the default canceled result for it.
        btnBack.setOnClickListener((v)-> {
            Intent intent = new Intent();
            setResult(RESULT_BACK, intent);
            finish();
        });
        // Touches outside the window are ignored, so only the buttons or the back key close this
        // screen.
        this.setFinishOnTouchOutside(false);
        ImageButton btnCancel = ((ImageButton)findViewById(R.id.btn_cancel));
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener((v)->{
            finish();
        });
    }

    /**
     * Adds 30 days to the current date with Calendar, which carries over into the next month or
     * year as needed. The result is formatted as month-day-year using the default locale.
     */
    private String getExpireDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 30);
        Date dt = c.getTime();
        return new SimpleDateFormat("MM-dd-yyyy").format(dt);
    }

    @Override protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int maxHeight =  600;
        int maxWidth = 600;

        // Converts 600dp to pixels for this display. At a density of 2.0 this gives 1200px, so on
        // a screen 1080px wide the width below is clamped to 1080.
        maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, dm);
        maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, dm);

        int desiredHeight = (maxHeight <= height) ? maxHeight : height;
        int desiredWidth = (maxWidth <= width) ? maxWidth : width;

        // setLayout runs before super.onResume().
        getWindow().setLayout(desiredWidth, desiredHeight);

        super.onResume();
    }

    public void onSubscribeButtonClicked(View view) {
        final CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        // Starts the purchase of the monthly product. The listener's onResult clears billing's
        // listener reference and acts only if billing now reports premium. Otherwise the screen
        // stays open and no result is set.
        billing.buyPremium(ConfirmSubscription.this, billing.getProductMonthly(), new CFxBilling.BuyPremiumListener() {
            @Override
            public void onResult() {
                billing.mBuyPremiumListener = null;
                if ( billing.mIsPremium ) {
                    Intent data=new Intent();
                    ConfirmSubscription.this.setResult(RESULT_OK, data);
                    LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
                    String loginToken = licensingUtils.getLoginToken();
                    // A null or empty login token means no signed-in user. Only a signed-in user's
                    // account license is deleted before licensing is finished.
                    boolean isUserLoggedIn = loginToken != null && !loginToken.isEmpty();
                    if ( isUserLoggedIn )
                        ManageAccountActivity.deleteLicense();
                    licensingUtils.finishLicensing();
                    ConfirmSubscription.this.finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports RESULT_BACK like the back button, then still passes the event on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            this.setResult(RESULT_BACK, intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
