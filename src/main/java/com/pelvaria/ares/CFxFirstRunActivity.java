/*
 * Shows the quick tour, a local HTML page, in a WebView placed inside a ViewFlipper. Two buttons
 * close the screen, and a check box is bound to the show-on-startup preference. A WebView built
 * ahead through PreallocateWebView is handed over once, in onCreate. Otherwise onCreate builds its
 * own WebView, or finishes via an error message when none can be made.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvaria.swig.CFxPreferences;
import com.pelvaria.ui.CFxWebViewAvailableChecker;

public class CFxFirstRunActivity extends CFxActivity {

    private ViewFlipper m_Flipper;

    /**
     * Holds a WebView between PreallocateWebView and the next onCreate, which clears it after
     * attaching the view.
     */
    private static WebView s_SavedWebView;

    /**
     * Builds the WebView with the application context instead of an activity, ahead of onCreate.
     */
    public static void PreallocateWebView() {
        s_SavedWebView = CFxWebViewAvailableChecker.getWebView(CFxApplication.GetApplication());
    }

    public static void DiscardWebView(){
        s_SavedWebView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_with_bar);
        m_Flipper = findViewById(R.id.flipper);

        // The path is joined to "index.htm" with no separator added, so it must end with one.
        String local_path = CFxApplication.GetApplication().getQuicktourPath();
        final String htm = "index.htm";
        String url = local_path + htm;
        final Button btnOk = findViewById(R.id.btnOk);
        final CheckBox showOnStart = findViewById(R.id.showOnStart);
        ((TextView)findViewById(R.id.tv_logo)).setText(R.string.quick_help);

        // Without a preallocated view one is built here with this activity as its context.
        if (s_SavedWebView == null) {
            s_SavedWebView = CFxWebViewAvailableChecker.getWebView(this);
        }
        if (s_SavedWebView == null) {
            // finish is passed as the callback to the error message, and onCreate returns before
            // any view setup.
            CFxWebViewAvailableChecker.showErrorMessage(this, () -> finish());
            return;
        }

        s_SavedWebView.getSettings().setBuiltInZoomControls(false);
        s_SavedWebView.getSettings().setJavaScriptEnabled(true);
        // Geolocation data for the page is kept under the app's private files folder.
        s_SavedWebView.getSettings().setGeolocationDatabasePath( getFilesDir().getPath() );

        s_SavedWebView.setWebChromeClient(new CFxHelpWebChromeClient());
        s_SavedWebView.setWebViewClient(new CFxHelpWebViewClient());

        s_SavedWebView.loadUrl(url);

        m_Flipper.addView(s_SavedWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Cleared after the view is attached, so a later onCreate builds a fresh WebView instead
        // of adding one that already has a parent, which addView would reject.
        DiscardWebView();
        m_Flipper.setVisibility(View.INVISIBLE);
        btnOk.setVisibility(View.INVISIBLE);
        showOnStart.setVisibility(View.INVISIBLE);

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CFxFirstRunActivity.this.finish();
            }
        });

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CFxFirstRunActivity.this.finish();
            }
        });

        //setup current Show On Start value from profile
        {
            CFxPreferences cfxPrefs = CFxApplication.GetApplication().GetPreferences();
            // Defaults to checked when the preferences or their Touch section are unavailable.
            Boolean showOnStartChecked = true;

            if (cfxPrefs != null && cfxPrefs.Touch() != null){
                showOnStartChecked = cfxPrefs.Touch().GetShowQuicktourOnStartup();
            }
            showOnStart.setChecked(showOnStartChecked);
        }

        //add the handler after first setup, otherwise it could write back values
        showOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CFxPreferences cfxPrefs = CFxApplication.GetApplication().GetPreferences();
                if (cfxPrefs != null && cfxPrefs.Touch() != null) {
                    cfxPrefs.Touch().SetShowQuicktourOnStartup(isChecked);
                }
                // The profile is saved on every change, even when the preferences could not be
                // reached.
                CFxJNIEntryPoint.ProfileSave();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero for both animations turns off the transition shown while this screen leaves.
        overridePendingTransition(0, 0);
    }

    /**
     * Answers page requests for location with a dialog; OK grants, while Cancel or cancelling the
     * dialog denies.
     */
    public class CFxHelpWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Asks the user; retain=false means the answer is not remembered.
            new AlertDialog.Builder(CFxFirstRunActivity.this)
                    .setMessage(origin + " wants to use your location.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
                    .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                    .show();
        }

    }
}
