/*
 * Shows a web page in a WebView inside a ViewFlipper, with the address and header text taken from
 * the intent extras "url" and "title" and a back button that finishes the activity. When no
 * WebView can be obtained, an error is shown and the activity finishes from its callback. A
 * loading dialog appears after loadUrl is called and is dismissed by the client's onPageFinished.
 * Subclasses can swap the layout through getmContentView and the client through getWebViewClient.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.ui.CFxWebViewAvailableChecker;

public class CFxWebViewActivity extends CFxActivity {

    private ViewFlipper m_Flipper;

    /**
     * Factory that subclasses can override; onCreate calls it once and installs the result on the
     * WebView.
     */
    CFxWebViewClient getWebViewClient() {
        return new CFxWebViewClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getmContentView());

        Button backBtn = (Button) findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // getExtras returns null when the intent carries no extras, so this code requires extras
        // to be present.
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        String title = extras.getString("title");

        ((TextView) findViewById(R.id.tv_logo)).setText(title);

        WebView webView = CFxWebViewAvailableChecker.getWebView(this);
        if (webView == null) {
            CFxWebViewAvailableChecker.showErrorMessage(this, () -> {
                finish();
            });

            return;
        }

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The geolocation database lives in the app's files directory and serves the location
        // prompts handled by CFxWebChromeClient.
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        webView.setWebChromeClient(new CFxWebChromeClient());
        webView.setWebViewClient(getWebViewClient());
        webView.loadUrl(url);
        m_Flipper = (ViewFlipper) findViewById(R.id.flipper);
        m_Flipper.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LicensingAndroidUtils.getInstance().showLoadingDialog(this);
    }


    public int getmContentView() {
        return R.layout.webview;
    }

    public class CFxWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The cast assumes the WebView's context is an Activity.
            LicensingAndroidUtils.getInstance().dismissLoadingDialog((Activity) view.getContext());
        }
    }

    public class CFxWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(CFxWebViewActivity.this)
                    .setMessage(origin + " wants to use your location.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }
    }
}
