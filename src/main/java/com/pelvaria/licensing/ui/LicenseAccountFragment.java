/*
 * Sign-in page with email and password fields, a show-password checkbox and a forgot-password
 * link. The email is prefilled from the first Google account and checked whether it loses focus.
 * The result of that check is kept in bValidateField, which gates the sign-in button. A permitted
 * tap posts a LoginEvent with both fields on the Otto bus and shows the host's loading indicator.
 * The fragment registers on the bus in onAttach and receives the login result. Success hands the
 * returned license to the host. A failure with result 1018 stores the credentials in the host and
 * moves to page 3, and any other failure shows the response's error message. All host interaction
 * goes through CommunicatorAccount, which the host activity must implement.
 */
package com.pelvaria.licensing.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.squareup.otto.Subscribe;

public class LicenseAccountFragment extends Fragment {

    /**
     * True means the email is not flagged. The focus check clears it and any text change sets it
     * again, and the button sends a login only while it is true.
     */
    boolean bValidateField = true;
    AutoCompleteTextView etEmail;
    /**
     * The email field's normal background, kept so that it can replace the red error border on the
     * next edit.
     */
    Drawable drawableEmail;
    EditText etPassword;
    Button btn_Next;
    CheckBox checkBox_showpassword;
    private CommunicatorAccount communicatorAcc;

    /**
     * save back reference to the Activity that holds this Fragment.
     * Since we use registered observers here
     * also register the fragment on the event bus.
     *
     * @param activity - Class that holds this Fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // for otto event bus to get callback
        BusProvider.getInstance().register(this);

        if (activity instanceof CommunicatorAccount) {
            communicatorAcc = (CommunicatorAccount) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseAccountFragment.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_account_signin_layout, container, false);

        btn_Next = (Button) rootView.findViewById(R.id.signinbutton);
        etEmail = (AutoCompleteTextView) rootView.findViewById(R.id.licensing_login_email);
        etEmail.setTextColor(Color.BLACK);

        etPassword = (EditText) rootView.findViewById(R.id.editpassword);
        etPassword.setTextColor(Color.BLACK);

        checkBox_showpassword = (CheckBox) rootView.findViewById(R.id.checkBoxshowpassword);


        TextView linkForgotPassword = (TextView) rootView.findViewById(R.id.linkForgotPassword);
        etEmail.setMaxLines(1);
        etEmail.setSingleLine(true);

        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the resource removes the red border, then the saved drawable restores
                // the normal look. The flag is reset on every keystroke, so edited text counts as
                // valid until focus leaves again.
                etEmail.setBackgroundResource(0);
                etEmail.setBackgroundDrawable(drawableEmail);
                bValidateField = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This must run before the prefill at the end of onCreateView, because setText fires the
        // watcher, which applies this drawable.
        drawableEmail = etEmail.getBackground();

        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String email = etEmail.getText().toString().trim();
                    if (email.isEmpty() || !(email.contains("@") && email.contains("."))) {
                        etEmail.setBackgroundResource(R.drawable.redborder);
                        bValidateField = false;
                    }

                }
            }
        });


        btn_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag is false the tap does nothing beyond the red border already shown.
                if (bValidateField) {
                    Editable editTxt = etEmail.getText();
                    // subSequence over the full length copies the whole text. The email is sent
                    // untrimmed, unlike the value used in the focus check.
                    String email = editTxt.subSequence(0, editTxt.length()).toString();

                    Editable editPasswordTxt = etPassword.getEditableText();
                    String password = editPasswordTxt.subSequence(0, editPasswordTxt.length()).toString();

                    BusProvider.getInstance().post(new LoginEvent(email, password));
                    communicatorAcc.showLoadingDialog();
                }

            }
        });

        linkForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                communicatorAcc.showForgotPasswordDlg();
            }
        });

        checkBox_showpassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts with the checked image and switches to the unchecked one in the else
                // branch, so the box image follows the state.
                int btn_drawable = android.R.drawable.checkbox_on_background;

                if (isChecked) {
                    // HideReturnsTransformationMethod shows the password as plain text;
                    // PasswordTransformationMethod masks it again.
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    btn_drawable = android.R.drawable.checkbox_off_background;
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

                }

                // Puts the cursor back at the end of the text after the transformation method
                // changes.
                etPassword.setSelection(etPassword.getText().length());

                checkBox_showpassword.setButtonDrawable(btn_drawable);
            }
        });
        
        // Runs after the watcher is attached, so prefilling fires onTextChanged and leaves the
        // field marked valid with its normal background.
        Account[] accounts = AccountManager.get(getActivity())
                .getAccountsByType("com.google");

        if (accounts.length > 0) {
            etEmail.setText(accounts[0].name);
        }
        return rootView;
    }

    @Subscribe
    public void onLoginFailedEvent(LoginFailedEvent e) {
        communicatorAcc.dismissLoadingDialog();
        // Only this one result code is handled specially; every other failure falls through to the
        // error display.
        if (e.response.result == 1018) {
            // result 1018: hand the credentials to the activity and switch to page 3
            Editable editTxt = etEmail.getText();
            String email = editTxt.subSequence(0, editTxt.length()).toString();

            Editable editPasswordTxt = etPassword.getEditableText();
            String password = editPasswordTxt.subSequence(0, editPasswordTxt.length()).toString();

            communicatorAcc.setMailAndPassword(email, password);
            // Page 3 is passed straight to the host, which owns the page numbering.
            updateFragment(3);
        } else {
            communicatorAcc.showErrorFragment(e.response.completeErrorMessage());
        }
    }

    @Subscribe
    public void onLoginSuccessEvent(LoginSuccessEvent e) {
        // Passes the license from the success response and the fixed flag true to the host.
        communicatorAcc.ActivationSuccess(e.response.license, true);
    }

    private void updateFragment(int page) {
        communicatorAcc.UpdateFragment(page);
    }

    /**
     * Communicator that should be implemented by the Activity that
     * makes use of fragment
     */

    public interface CommunicatorAccount {
        void ActivationSuccess(String license, boolean an);

        void showErrorFragment(String message);

        void showLoadingDialog();

        void UpdateFragment(int page);

        void setMailAndPassword(String email, String password);

        void dismissLoadingDialog();

        void showForgotPasswordDlg();
    }
}
