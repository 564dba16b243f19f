/*
 * Home screen with four buttons: three open the licensing or login dialog and one calls
 * deleteLicense. Each show method first looks up a fragment under a fixed tag, creates a new one
 * only when none is found, and then shows it under that same tag. The activity is registered on
 * the Otto bus only while it is resumed.
 */
package com.pelvaria.licensing.ui;

import android.app.FragmentManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;

public class HomeActivity extends AppCompatActivity {

    /**
     * The fragment manager uses these tags to find a dialog it already holds, so the existing
     * instance is reused instead of being recreated.
     */
    private final String LOGIN_DIALOG = "login_dialog";
    private final String LICENSE_DIALOG = "license_dialog";

    TextView mLicensingView;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_home);

        mLicensingView = (TextView) findViewById(R.id.licensing_string);

        findViewById(R.id.license_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialog();
            }
        });

        findViewById(R.id.license_dialog_remaining_days).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenseDialogWithDays();
            }
        });

        findViewById(R.id.login_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        findViewById(R.id.delete_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLicense();
            }
        });
    }

    private void deleteLicense() {
    }

    private void showLicenseDialog() {
        FragmentManager fm = getFragmentManager();
        // findFragmentByTag returns null when no fragment carries this tag, and only in that case
        // is a fresh LicensingDialog created.
        LicensingDialog dialog = (LicensingDialog) fm.findFragmentByTag(LICENSE_DIALOG);
        if (dialog == null)
            dialog = new LicensingDialog();
        dialog.show(fm, LICENSE_DIALOG);
    }

    /**
     * Uses the same tag and class as showLicenseDialog, so this button opens the same dialog.
     */
    private void showLicenseDialogWithDays() {
        FragmentManager fm = getFragmentManager();
        LicensingDialog dialog = (LicensingDialog) fm.findFragmentByTag(LICENSE_DIALOG);
        if (dialog == null)
            dialog = new LicensingDialog();
        dialog.show(fm, LICENSE_DIALOG);
    }

    private void showLoginDialog() {
        FragmentManager fm = getFragmentManager();
        LoginDialog dialog = (LoginDialog) fm.findFragmentByTag(LOGIN_DIALOG);
        if (dialog == null)
            dialog = new LoginDialog();
        dialog.show(fm, LOGIN_DIALOG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume is paired with unregistration in onPause, so the bus holds this
        // activity only between those two calls.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
