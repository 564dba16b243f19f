/*
 * Shows a non-cancelable alert describing the license state and, once it is dismissed, sends the
 * user to the file browser if no document is open. onCreateDialog reads remaining license and
 * subscription days from the licensing utilities singleton and picks one of five messages. The OK
 * button calls dismiss, which leads to onDismiss. The activity passed to the constructor builds
 * the text view and dialog and is used to start and finish screens.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class ConnectToInternetDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Activity used for building the views and for starting the file browser; it is finished in
     * onDismiss.
     */
    Activity m_Activity;

    public ConnectToInternetDialog(Activity aActivity) {
        m_Activity = aActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView text1 = null;
        LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
        text1 = new TextView(m_Activity);
        int expiresIn = licensingUtils.GetRemainingDays();
        int subscriptionexpiresIn = licensingUtils.GetRemainingSubscriptionDays();

        // An expired license takes priority over the day-count checks, even when the two counts
        // differ.
        if (licensingUtils.isExpired()) {
            text1.setText(String.format(getResources().getString(R.string.licensing_error_expired), getResources().getString(ch.leica.sdk.R.string.app_name), getResources().getString(ch.leica.sdk.R.string.app_name)));
        } else if (expiresIn != subscriptionexpiresIn) {
            // When license days differ from subscription days, the "expired in" texts are used.
            // Exactly 1 day (for example, 1 against 30) picks the singular text; any other count,
            // including zero or negative, gets the plural text with the number.
            if (expiresIn == 1)
                text1.setText(String.format(getResources().getString(R.string.licensing_error_expired_in_less_day), getResources().getString(ch.leica.sdk.R.string.app_name), getResources().getString(ch.leica.sdk.R.string.app_name), expiresIn));
            else
                text1.setText(String.format(getResources().getString(R.string.licensing_error_expired_in_less_days), getResources().getString(ch.leica.sdk.R.string.app_name), getResources().getString(ch.leica.sdk.R.string.app_name), expiresIn));
        } else {
            // Both counts match here, so the "will expire" texts are used, with the same
            // singular/plural split at exactly one day.
            if (expiresIn == 1)
                text1.setText(String.format(getResources().getString(R.string.licensing_error_will_expire_1), getResources().getString(ch.leica.sdk.R.string.app_name)));
            else
                text1.setText(String.format(getResources().getString(R.string.licensing_error_will_expire_n), getResources().getString(ch.leica.sdk.R.string.app_name), expiresIn));
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        AlertDialog oDialog = null;
        oDialog = alertDialog.create();
        // The back button and outside touches cannot close the dialog, which leaves the OK button
        // as the user's way to close it.
        oDialog.setCancelable(false);
        oDialog.setCanceledOnTouchOutside(false);
        oDialog.setView(text1);
        oDialog.setTitle(ch.leica.sdk.R.string.app_name);
        oDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), this);


        return oDialog;

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs only when no document is open: the file browser starts with an empty "file" extra
        // and the current activity finishes; otherwise the current screen stays.
        if (CFxApplication.GetApplication().GetActiveDocument() == null) {
            Intent intent = new Intent(m_Activity, CFxFileBrowser.class);
            intent.putExtra("file", "");
            m_Activity.startActivity(intent);
            m_Activity.finish();
        }
    }
}
