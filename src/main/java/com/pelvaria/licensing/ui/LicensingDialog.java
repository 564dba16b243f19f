/*
 * Shows a dialog with three boxes (trial, activation and restricted read-only) plus three
 * AlertDialog buttons whose handlers are attached once the dialog is shown. onUpdateDialog fills
 * the texts from the license type and remaining days, and it runs again after each
 * ValidLicenseEvent. Starting a trial depends on the Google accounts on the device. With exactly
 * one account, a trial ActivateEvent is posted at once. With several, the account picker opens and
 * the event is posted from onActivityResult. With none, LoginDialog opens. Between onAttach and
 * onDismiss the dialog listens on the Otto bus for activation results and shows or hides a
 * LoadingDialog tagged "loading". When activation succeeds it stores the returned license string
 * and posts ValidLicenseEvent if the license is accepted.
 */
package com.pelvaria.licensing.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.InvalidLicenseEvent;
import com.pelvaria.licensing.api.bus.events.ValidLicenseEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.utils.LicensingAndroidUtils.LicenseType;
import com.squareup.otto.Subscribe;

public class LicensingDialog extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Request code used to match the account picker's result in onActivityResult.
     */
    private static final int PICK_ACCOUNT_REQUEST = 42;
    private static final String LOG_TAG = LicensingDialog.class.getSimpleName();
    private View mView;
    private AlertDialog mDialog;
    LoadingDialog mLoadingDialog;
    /**
     * While this is false, the negative button starts a trial instead of dismissing the dialog.
     */
    private boolean bInTrial = false;

    /**
     * Button handlers are attached in onShow, because AlertDialog buttons exist only after
     * showing. Handlers set there also stop a click from dismissing the dialog automatically.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        onUpdateDialog();
        mDialog.setOnShowListener(this);
        return mDialog;
    }

    /**
     * mView and mDialog are created on the first call and reused afterwards, so later calls only
     * refresh texts and button states.
     */
    public void onUpdateDialog() {
        if (mView == null) {
            mView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.dialog_licensing, null, false);
        }

        LicensingAndroidUtils license = LicensingAndroidUtils.getInstance();

        LicenseType licType = license.getLicenseType();

        int iRemainingDays = license.GetRemainingDays();

        boolean bTrial =
                                     licType == LicenseType.TRIAL;
        boolean bFull =
                                     licType == LicenseType.FULL;

        // For example, 12 remaining days gives "12 days left".
        String sRemainingDays = Integer.toString(iRemainingDays) + " days left";

        if (bTrial) {
            setData(mView.findViewById(R.id.licensing_dialog_trial),
                    "Trial Mode",
                    sRemainingDays,
                    "Continue");
        } else {
            setData(mView.findViewById(R.id.licensing_dialog_trial),
                    "Trial Mode",
                    "Start your 30 days trial period (full featured)",
                    "Start Trial Period");
        }

        // With a full license the activation box shows the days left instead of the registration
        // hint.
        if (bFull) {
            setData(mView.findViewById(R.id.licensing_dialog_activate),
                    "Activation",
                    sRemainingDays,
                    "Activate License");
        } else {
            setData(mView.findViewById(R.id.licensing_dialog_activate),
                    "Activation",
                    "Register your obtained license to this machine",
                    "Activate License");
        }

        setData(mView.findViewById(R.id.licensing_dialog_restricted),
                "Restricted Mode",
                "No save, export or print commands available",
                "Run read-only");

        // The negative button reads "Continue" only when days remain. Zero or a negative count
        // leaves "Start Trial Period".
        String trialRes = "Start Trial Period";

        if (iRemainingDays > 0) {
            trialRes = "Continue";
        }

        // The builder gets null listeners here; onShow replaces them with the real handlers.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(getActivity())
                    .setView(mView)
                    .setPositiveButton("Run read-only", null)
                    .setNeutralButton("Activate License", null)
                    .setNegativeButton(trialRes, null)
                    .create();
        }

        if (bTrial) {
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(trialRes);
        }

        // With a full license the neutral button gets the trial text, and the trial and restricted
        // box buttons are disabled.
        if (bFull) {
            mDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setText(trialRes);
            setEnabledButton(mView.findViewById(R.id.licensing_dialog_trial),
                    false);
            setEnabledButton(mView.findViewById(R.id.licensing_dialog_restricted),
                    false);
        }
    }

    private void setEnabledButton(View container,
                                  boolean bEnabled) {
        Button btn = (Button) container.findViewById(R.id.licensing_box_button);
        btn.setEnabled(bEnabled);
    }

    /**
     * This overload takes literal strings and also makes the description bold. The resource-id
     * overload below leaves the typeface alone.
     */
    private void setData(View container,
                         String titleRes,
                         String descStr,
                         String buttonRes) {
        TextView title = (TextView) container.findViewById(R.id.licensing_box_title);
        TextView desc = (TextView) container.findViewById(R.id.licensing_box_description);
        Button btn = (Button) container.findViewById(R.id.licensing_box_button);

        title.setText(titleRes);
        desc.setText(descStr);
        desc.setTypeface(null,
                Typeface.BOLD);
        btn.setText(buttonRes);
    }

    private void setData(View container,
                         int titleRes,
                         int descRes,
                         int buttonRes) {
        TextView title = (TextView) container.findViewById(R.id.licensing_box_title);
        TextView desc = (TextView) container.findViewById(R.id.licensing_box_description);
        Button btn = (Button) container.findViewById(R.id.licensing_box_button);

        title.setText(titleRes);
        desc.setText(descRes);
        btn.setText(buttonRes);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering in onAttach and unregistering in onDismiss ties the event subscriptions to
        // the dialog's shown life.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Read-only mode just closes the dialog without touching the license.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!bInTrial) {
                            startTrial();
                        } else {
                            mDialog.dismiss();
                        }
                    }
                });

        mDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivation();
                    }
                });
    }

    /**
     * Only accounts of type "com.google" count. The account count chooses the trial path.
     */
    private void startTrial() {
        AccountManager manager =
                AccountManager.get(getActivity());
        Account[] accounts =
                manager.getAccountsByType("com.google");

        if (accounts.length == 1) {
            // The single-account path passes "" as the second argument, while the picker path
            // passes the stored login token.
            BusProvider.getInstance()
                    .post(ActivateEvent.getTrial(accounts[0].name,
                            ""));
            showLoadingDialog();
        } else if (accounts.length > 0) {
            showGoogleAccountPicker();
        } else {
            showLoginDialog();
        }
    }

    /**
     * Rechecks the stored license, then refreshes the dialog texts and button states in place.
     */
    @Subscribe
    public void onValidLicenseEvent(ValidLicenseEvent e) {
        LicensingAndroidUtils.getInstance()
                .checkLicense();
        onUpdateDialog();
        Toast.makeText(getActivity(),
                "License activated.",
                Toast.LENGTH_SHORT)
                .show();
    }

    @Subscribe
    public void onInvalidLicenseEvent(InvalidLicenseEvent e) {
        Toast.makeText(getActivity(),
                "No valid license found.",
                Toast.LENGTH_SHORT)
                .show();
    }

    @Subscribe
    public void onActivateFailedEvent(ActivateFailedEvent e) {
        dismissLoadingDialog();
        // A failure without a server message is reported as a network error; otherwise the server
        // message is shown.
        if (e.response.message == null) {
            Toast.makeText(getActivity(),
                    "Network error",
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(getActivity(),
                    e.response.message,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The dialog may already be gone, so the toast is shown only when a Dialog exists to supply a
     * context. ValidLicenseEvent is posted only if setLicenseString accepts the license, and this
     * dialog's own onValidLicenseEvent then receives it.
     */
    @Subscribe
    public void onActivateSuccess(ActivateSuccessEvent e) {
        dismissLoadingDialog();
        Dialog d = getDialog();
        if (d != null) {
            Toast.makeText(d.getContext(),
                    "Login successful.",
                    Toast.LENGTH_SHORT)
                    .show();
        }
        boolean valid = LicensingAndroidUtils.getInstance()
                .setLicenseString(e.response.license);
        if (valid) {
            BusProvider.getInstance()
                    .post(new ValidLicenseEvent());
        }
    }

    private void showLoginDialog() {
        LoginDialog dialog = new LoginDialog();
        dialog.show(getFragmentManager(),
                "login");
    }

    /**
     * Activation always goes through the email login dialog.
     */
    private void startActivation() {
        showLoginDialog();
    }

    /**
     * The picker is limited to Google accounts. Passing true makes it prompt even when only one
     * account exists.
     */
    private void showGoogleAccountPicker() {
        Intent googlePicker = AccountPicker.newChooseAccountIntent(null,
                null,
                new String[]{"com.google"},
                true,
                null,
                null,
                null,
                null);
        startActivityForResult(googlePicker,
                PICK_ACCOUNT_REQUEST);
    }

    private void showLoadingDialog() {
        // Not cancelable, so the user cannot dismiss it while a request is pending. It closes only
        // through dismissLoadingDialog.
        mLoadingDialog = new LoadingDialog();
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show(getFragmentManager(),
                "loading");
    }

    private void dismissLoadingDialog() {
        // Looks the dialog up by tag instead of using mLoadingDialog, so it closes whatever dialog
        // this fragment manager holds under "loading". It does nothing when none is found.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("loading");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Cancelled picks and other request codes are ignored, so no event is posted and no
        // loading dialog is shown.
        if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
            String accountName =
                                    data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            Log.d(LOG_TAG,
                    "Account Name=" + accountName);

            BusProvider.getInstance()
                    .post(ActivateEvent.getTrial(accountName,
                            LicensingAndroidUtils.getInstance()
                                    .getLoginToken()));
            showLoadingDialog();
        }
    }
}
