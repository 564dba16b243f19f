/*
 * Runs the first registration step for a license account: a form for first name, last name, email
 * and password, linked to the host activity through CommunicatorRegister. onAttach binds the host,
 * and onCreateView restores earlier entries from the host's data object, wires the listeners and
 * returns the view. The listeners share two kinds of state. The saved default backgrounds replace
 * a red border once the user edits a field, and the bValidateField flag is cleared by the email
 * focus check and read by the Next button. On a complete form, Next writes the values back to the
 * host and asks it to move on.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvaria.ares.CFxLicenseAccountRegisterData;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;

public class LicenseAccountRegister extends Fragment
{
    /**
     * Host activity, cast in onAttach; every step that saves data or changes pages goes through
     * it, so onCreateView relies on onAttach having run first.
     */
    private CommunicatorRegister communicatorReg;

    Button                       btnNext;

    boolean                      eventSentFromRegisterFragment = false;

    /**
     * False after the email field lost focus holding text that failed the format check, and set
     * back to true by any edit of the email text; while false, the Next button does nothing.
     */
    boolean                      bValidateField                = true;

    EditText                     etFirstName, etLastName, etEmail, etPassword;

    /**
     * Backgrounds the fields had when created, kept so a text change can restore the normal look
     * after a red border.
     */
    Drawable                     drawableFirstName, drawableLastName, drawableEmail, drawablePassword;

    CheckBox                     cbShowPassword;

    CFxLicenseAccountRegisterData LicAccRegData;

    /**
     * Callbacks the host activity must implement; of these, this fragment calls
     * getAccountRegisterData, setAccountRegisterData, CreateLicenseAccountDetailsPageOne and
     * UpdateFragment.
     */
    public interface CommunicatorRegister
    {
        public void setMailAndPassword(String m, String p);

        public void showErrorFragment(String m);

        public void showLoadingDialog();

        public void dismissLoadingDialog();

        public void ActivationSuccess(String strEmail, boolean activationStatus);

        public void CreateLicenseAccountDetailsPageOne();

        void UpdateFragment(int pageNumber);

        public CFxLicenseAccountRegisterData getAccountRegisterData();

        void setAccountRegisterData(CFxLicenseAccountRegisterData licAccRegData);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        BusProvider.getInstance().register(this);

        // Rejects a host without the callbacks at attach time, so later calls through
        // communicatorReg need no type check.
        if (activity instanceof CommunicatorRegister)
        {
            communicatorReg = (CommunicatorRegister) activity;
        }
        else
        {
            throw new ClassCastException(activity.toString() + " must implemenet LicenseAccountRegister.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.license_account_new_layout, container, false);

        btnNext = (Button) rootView.findViewById(R.id.btnNextRegister);

        //get information from the correct fragment
        LicAccRegData = new CFxLicenseAccountRegisterData();
        // The fresh object is replaced by the host's copy, so entries made before leaving and
        // returning to this page reappear; if the host returns null, the prefills below are
        // skipped.
        LicAccRegData = communicatorReg.getAccountRegisterData();
        cbShowPassword = (CheckBox) rootView.findViewById(R.id.checkBoxRegisterPassword);
        etPassword = (EditText) rootView.findViewById(R.id.editTextRegisterPassword);
        etPassword.setTextColor(Color.BLACK);
        if (LicAccRegData != null)
        {
            String stPassword = LicAccRegData.getPassword();
            if (!stPassword.isEmpty()) etPassword.setText(stPassword);
        }

        // Added after the prefill, so restoring saved text does not trigger it.
        etPassword.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Clearing the background resource removes a red border, and the saved default
                // drawable then restores the normal look as soon as the user edits the field.
                etPassword.setBackgroundResource(0);
                etPassword.setBackgroundDrawable(drawablePassword);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // Captured here, after the watcher is added; the watcher only reads it on later edits, by
        // which time it is set.
        drawablePassword = etPassword.getBackground();

        etFirstName = (EditText) rootView.findViewById(R.id.editTextRegisterFirstName);
        etFirstName.setTextColor(Color.BLACK);
        if (LicAccRegData != null)
        {
            String stFirstName = LicAccRegData.getFirstName();
            if (!stFirstName.isEmpty()) etFirstName.setText(stFirstName);
        }

        etFirstName.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                etFirstName.setBackgroundResource(0);
                etFirstName.setBackgroundDrawable(drawableFirstName);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        drawableFirstName = etFirstName.getBackground();

        etLastName = (EditText) rootView.findViewById(R.id.editTextRegisterLastName);
        etLastName.setTextColor(Color.BLACK);
        if (LicAccRegData != null)
        {
            String stLastName = LicAccRegData.getLastName();
            if (!stLastName.isEmpty()) etLastName.setText(stLastName);
        }
        etLastName.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                etLastName.setBackgroundResource(0);
                etLastName.setBackgroundDrawable(drawableLastName);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        drawableLastName = etLastName.getBackground();

        etEmail = (EditText) rootView.findViewById(R.id.editTextRegisterEmail);
        etEmail.setTextColor(Color.BLACK);
        if (LicAccRegData != null)
        {
            String stEmail = LicAccRegData.getEmail();
            if (!stEmail.isEmpty()) etEmail.setText(stEmail);
        }

        // Prefill with the first Google account on the device
        if (etEmail.getText().toString().isEmpty())
        {
            Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
            if (accounts.length > 0) etEmail.setText(accounts[0].name);
        }

        etEmail.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                etEmail.setBackgroundResource(0);
                etEmail.setBackgroundDrawable(drawableEmail);
                // Any edit re-enables Next; the format is checked again when the field next loses
                // focus.
                bValidateField = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        etEmail.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                etEmail.setBackgroundResource(0);
                etEmail.setBackgroundDrawable(drawableEmail);
                // Moving focus to the password field takes it from the email field, which runs the
                // format check in the focus listener below.
                etPassword.setFocusableInTouchMode(true);
                etPassword.requestFocus();
            }
        });
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    final String email = etEmail.getText().toString().trim();
                    if (!email.isEmpty() && email.contains("@") && email.contains("."))
                    {
                    }
                    else
                    {
                        etEmail.setBackgroundResource(R.drawable.redborder);
                        bValidateField = false;
                    }
                }
            }
        });
        drawableEmail = etEmail.getBackground();

        btnNext.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // While the flag is false the click is ignored, with no message, until the email
                // text changes.
                if (bValidateField)
                {
                    Editable editTxt_FirstName = etFirstName.getText();
                    // subSequence over the full length followed by toString turns the whole field
                    // into a String.
                    final String firstName = editTxt_FirstName.subSequence(0, editTxt_FirstName.length()).toString();
                    if (firstName.isEmpty())
                    {
                        etFirstName.setBackgroundResource(R.drawable.redborder);
                    }

                    Editable editTxt_LastName = etLastName.getText();
                    final String lastName = editTxt_LastName.subSequence(0, editTxt_LastName.length()).toString();
                    if (lastName.isEmpty())
                    {
                        etLastName.setBackgroundResource(R.drawable.redborder);
                    }

                    Editable editTxt_RegisterEmail = etEmail.getText();
                    final String registerEmail = editTxt_RegisterEmail.subSequence(0, editTxt_RegisterEmail.length())
                            .toString();
                    // Email is checked here only for emptiness; its format is covered by
                    // bValidateField.
                    if (registerEmail.isEmpty())
                    {
                        etEmail.setBackgroundResource(R.drawable.redborder);
                    }

                    Editable editTxt_Password = etPassword.getEditableText();
                    final String password = editTxt_Password.subSequence(0, editTxt_Password.length()).toString();
                    if (password.isEmpty())
                    {
                        etPassword.setBackgroundResource(R.drawable.redborder);
                    }

                    // Every empty field already has a red border, but focus goes only to the first
                    // one in form order (first name, last name, email, password); for example, an
                    // empty last name and password sends focus to the last name.
                    if (firstName.isEmpty() || lastName.isEmpty() || registerEmail.isEmpty() || password.isEmpty())
                    {
                        if (firstName.isEmpty())
                        {
                            etFirstName.requestFocus();
                        }
                        else if (lastName.isEmpty())
                        {
                            etLastName.requestFocus();
                        }
                        else if (registerEmail.isEmpty())
                        {
                            etEmail.requestFocus();
                        }
                        else
                        {
                            etPassword.requestFocus();
                        }
                    }
                    else
                    {
                        // Values are stored untrimmed, and the host gets the updated object before
                        // it builds the next page, so that page and any return to this one see the
                        // new entries.
                        LicAccRegData.setFirstName(firstName);
                        LicAccRegData.setLastName(lastName);
                        LicAccRegData.setEmail(registerEmail);
                        LicAccRegData.setPassword(password);
                        setAccountRegisterData(LicAccRegData);
                        communicatorReg.CreateLicenseAccountDetailsPageOne();
                        updateFragment(2);
                    }
                }
            }
        });

        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // When checked, HideReturnsTransformationMethod leaves the characters visible;
                // when unchecked, PasswordTransformationMethod masks them again.
                int btnDrawable = android.R.drawable.checkbox_on_background;
                if (!isChecked)
                {
                    btnDrawable = android.R.drawable.checkbox_off_background;
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor at the end after the switch, so typing continues after the last
                // character.
                etPassword.setSelection(etPassword.getText().length());
                // Matches the button image to the new state with the platform's on or off checkbox
                // drawable.
                cbShowPassword.setButtonDrawable(btnDrawable);
            }
        });

        return rootView;
    }

    /**
     * Thin forward to the host's UpdateFragment.
     */
    private void updateFragment(int pageNumber)
    {
        communicatorReg.UpdateFragment(pageNumber);
    }

    /**
     * Thin forward that hands the filled data object to the host.
     */
    private void setAccountRegisterData(CFxLicenseAccountRegisterData licAccRegData)
    {
        communicatorReg.setAccountRegisterData(licAccRegData);
    }

}
