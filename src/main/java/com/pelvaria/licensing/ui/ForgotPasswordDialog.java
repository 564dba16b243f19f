/*
 * Shows a one-field dialog where the user enters an email to reset a password. The field is
 * prefilled from the first Google account on the device. On OK the dialog hides the keyboard,
 * posts a ForgotPasswordEvent on the Otto bus and asks the host activity to show a loading
 * indicator. The fragment registers itself on the bus when attached, so the reset-password network
 * results reach its two subscriber methods. Those methods clear the indicator and then show either
 * the response's error message or a confirmation toast. The host activity must implement
 * CommunicatorResetPW, and every callback goes through that reference.
 */
package com.pelvaria.licensing.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ForgotPasswordEvent;
import com.pelvaria.licensing.api.bus.events.network.ResetPasswordFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ResetPasswordSuccessEvent;
import com.pelvaria.licensing.model.ForgotPasswordModel;
import com.squareup.otto.Subscribe;

public class ForgotPasswordDialog extends DialogFragment {

    /**
     * Set in onAttach and null before it, so the OK button and both bus handlers rely on the
     * fragment being attached first.
     */
    private CommunicatorResetPW communicatorResetPW;


    /**
     * overriden to retrieve back reference to the activity
     * that uses this Dialog
     * the activity needs to implement {@link CommunicatorResetPW} interface
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // for otto event bus to get callback
        BusProvider.getInstance().register(this);

        // Fails as soon as the dialog is attached, not at the first callback, when the host does
        // not implement the interface.
        if (activity instanceof CommunicatorResetPW) {
            communicatorResetPW = (CommunicatorResetPW) activity;
        } else throw new ClassCastException(activity.toString()
                + " must implement ForgotPasswordDialog.Communicator");
    }

    /**
     * dialog to enter your registered email for reseting password
     * @param savedInstanceState
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built in code rather than inflated; the OK listener later reads this final reference for
        // both the text and the window token.
        final EditText et = new EditText(getActivity());

        et.setHint(R.string.licensing_account_signin_email);
        et.setSingleLine();

        Account[] accounts = AccountManager.get(getActivity())
                .getAccountsByType("com.google");

        // An empty array leaves the field blank with only the hint; when there are several
        // accounts only the first is used.
        if (accounts.length > 0) {
            et.setText(accounts[0].name);
        }

        return new AlertDialog.Builder(getActivity()).setView(et)
                .setTitle(R.string.licensing_request_password)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // hide the soft keyboard explicitly
                        InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                        // The text is sent as typed, with no trimming or format check.
                        BusProvider.getInstance().post(new ForgotPasswordEvent(new ForgotPasswordModel(et.getText().toString())));
                        communicatorResetPW.showLoadingDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Subscribe
    public void onResetPasswordFailedEvent(ResetPasswordFailedEvent e) {
        communicatorResetPW.dismissLoadingDialog();
        // The text from the failure's response is handed to the host, which decides how to show
        // it.
        communicatorResetPW.showErrorFragment(e.response.completeErrorMessage());
    }

    @Subscribe
    public void onResetPasswordSuccessEvent(ResetPasswordSuccessEvent e) {
        communicatorResetPW.dismissLoadingDialog();
        Toast.makeText(getActivity(), R.string.licensing_forget_password_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Communicator that should be implemented by the Activity that
     * makes use of fragment
     */

    public interface CommunicatorResetPW {
        void dismissLoadingDialog();

        void showErrorFragment(String message);

        void showLoadingDialog();
    }

}
