/*
 * Shows a login form with email and password fields, a show-password toggle and a forgot-password
 * link that opens ForgotPasswordDialog. The Login button posts an ActivateEvent carrying the
 * email, hides the keyboard and shows a non-cancelable loading dialog. The dialog listens on the
 * bus from onAttach to onDismiss. On success it closes itself, stores the returned license string
 * and posts ValidLicenseEvent if the license is accepted. On a failure with result code 1042 it
 * shows the server message as an error on the email field.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.ValidLicenseEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;
import com.squareup.otto.Subscribe;

public class LoginDialog extends DialogFragment {
    private static final String LOG_TAG = LoginDialog.class.getSimpleName();
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private CheckBox mShowPasswordCb;
    LoadingDialog mLoadingDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_licensing_login, null, false);
        mEmailView = (AutoCompleteTextView) v.findViewById(R.id.licensing_login_email);
        mPasswordView = (EditText) v.findViewById(R.id.licensing_login_password);
        mShowPasswordCb = (CheckBox) v.findViewById(R.id.licensing_login_show_pw);
        mShowPasswordCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password as plain text;
                // PasswordTransformationMethod masks it again.
                if (isChecked) {
                    mPasswordView.setTransformationMethod(null);
                }
                else {
                    mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                }
                // Keeps the cursor at the end of the password after the display mode changes.
                mPasswordView.setSelection(mPasswordView.length());
            }
        });
        v.findViewById(R.id.licensing_login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ForgotPasswordDialog().show(getFragmentManager(), "forgotPw");
            }
        });
        // The Login button is built with a null listener and rewired in onShow, so a click does
        // not dismiss the form. It stays open until onActivateSuccess closes it.
        final AlertDialog d = new AlertDialog.Builder(getActivity()).setPositiveButton("Login", null).setView(v).create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = mEmailView.getText().toString();
                        String password = mPasswordView.getText().toString();
                        // The activation number is empty on the email login path.
                        BusProvider.getInstance().post(new ActivateEvent(email, ""));
                        // INPUT_METHOD_SERVICE is a static constant reached through the activity
                        // instance. Hiding the keyboard uses the clicked button's window token.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        showLoadingDialog();
                    }
                });
            }
        });
        return d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(this);
    }

    /**
     * Both show overrides only delegate to DialogFragment.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregister");
    }

    private void showLoadingDialog() {
        mLoadingDialog = new LoadingDialog();
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show(getFragmentManager(), "loading");
    }

    /**
     * The form is dismissed before the toast, but the dialog object still supplies the toast's
     * context.
     */
    @Subscribe
    public void onActivateSuccess(ActivateSuccessEvent e) {
        dismissLoadingDialog();
        Dialog d = getDialog();
        if (d != null) {
            d.dismiss();
            Toast.makeText(d.getContext(), "Login successful.", Toast.LENGTH_SHORT).show();
        }
        // ValidLicenseEvent is posted only when setLicenseString reports the license as accepted.
        boolean valid = LicensingAndroidUtils.getInstance().setLicenseString(e.response.license);
        if (valid) {
            BusProvider.getInstance().post(new ValidLicenseEvent());
        }
    }

    /**
     * Only result code 1042 gives visible feedback here. Other failures just close the loading
     * dialog.
     */
    @Subscribe
    public void onActivateFailed(ActivateFailedEvent e) {
        dismissLoadingDialog();
        if (e.response.result == 1042) {
            mEmailView.setError(e.response.message);
        }
    }

    /**
     * Finds the loading dialog by its "loading" tag and does nothing if none is present.
     */
    private void dismissLoadingDialog() {
        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("loading");
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
