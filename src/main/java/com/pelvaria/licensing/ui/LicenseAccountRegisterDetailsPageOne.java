/*
 * Runs the company-details step of license account registration: a form for company name, website,
 * department, phone and fax, linked to the host activity through
 * CommunicatorRegisterDetailsPageOne. onCreateView restores earlier entries from the host's data
 * object and wires the listeners. Company name and phone are required, and the phone may hold only
 * digits. A red border marks a bad field and the saved default background replaces it on the next
 * edit, while bValidateField, cleared by the phone focus check and reset on phone edits, gates the
 * Next button. A complete form goes to the host both as separate strings and in the data object
 * before the host builds the next page.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaria.ares.CFxLicenseAccountRegisterDetailsPageOneData;
import com.pelvaria.ares.R;

public class LicenseAccountRegisterDetailsPageOne extends Fragment
{
    /**
     * Host activity, cast in onAttach; onCreateView and the click handler call it, so attach must
     * come first.
     */
    private CommunicatorRegisterDetailsPageOne communicatorDet1;

    Button                                     btnNext;

    EditText                                   etPhone, etFax, etCompName, etCompWebSite, etDepartment;

    /**
     * Default backgrounds of the two required fields, restored by their watchers after a red
     * border; the optional fields get no watcher and no border.
     */
    Drawable                                   drawableCompName, drawablePhone;

    /**
     * Cleared when the phone field loses focus holding a non-digit, set again by any phone edit;
     * Next does nothing while it is false.
     */
    boolean                                    bValidateField = true;

    CFxLicenseAccountRegisterDetailsPageOneData LicAccRegDetailsPageOneData;

    public interface CommunicatorRegisterDetailsPageOne
    {

        void CreateLicenseAccountDetailsPageTwo();

        void UpdateFragment(int pageNumber);

        CFxLicenseAccountRegisterDetailsPageOneData getAccountRegisterDetailsPageOneData();

        void setAccountRegisterDetailsPageOneData(CFxLicenseAccountRegisterDetailsPageOneData LicAccRegDetailsPageOneData);

        void setAccountDetails1(String compName, String compWebSite, String department, String phone, String fax);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // Fails at attach time if the host lacks the callbacks, so later calls through
        // communicatorDet1 need no type check.
        if (activity instanceof CommunicatorRegisterDetailsPageOne)
        {
            communicatorDet1 = (CommunicatorRegisterDetailsPageOne) activity;
        }
        else
        {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseRegisterDetailsPageOne.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.license_account_details1_layout, container, false);

        //get information from the correct fragment
        LicAccRegDetailsPageOneData = new CFxLicenseAccountRegisterDetailsPageOneData();
        // The fresh object is replaced by the host's copy so earlier entries reappear; a null from
        // the host skips every prefill below.
        LicAccRegDetailsPageOneData = communicatorDet1.getAccountRegisterDetailsPageOneData();


        etCompName = (EditText) rootView.findViewById(R.id.editTextCompNameRegisterDetailsPageOne);
        etCompName.setTextColor(Color.BLACK);
        if (LicAccRegDetailsPageOneData != null)
        {
            String stCompName = LicAccRegDetailsPageOneData.getCompName();
            if (!stCompName.isEmpty()) etCompName.setText(stCompName);
        }

        // Added after the prefill, so restoring saved text does not trigger it.
        etCompName.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Removes a red border and puts back the default background, captured just below,
                // as soon as the user types.
                etCompName.setBackgroundResource(0);
                etCompName.setBackgroundDrawable(drawableCompName);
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
        drawableCompName = etCompName.getBackground();

        etCompWebSite = (EditText) rootView.findViewById(R.id.editTextCompWebSiteRegisterDetailsPageOne);
        etCompWebSite.setTextColor(Color.BLACK);
        if (LicAccRegDetailsPageOneData != null)
        {
            String stCompWebSite = LicAccRegDetailsPageOneData.getCompWebSite();
            // Website and department are optional: they are prefilled but never validated or
            // bordered.
            if (!stCompWebSite.isEmpty()) etCompWebSite.setText(stCompWebSite);
        }

        etDepartment = (EditText) rootView.findViewById(R.id.editTextDepartmentRegisterDetailsPageOne);
        etDepartment.setTextColor(Color.BLACK);
        if (LicAccRegDetailsPageOneData != null)
        {
            String stDepartment = LicAccRegDetailsPageOneData.getDepartment();
            if (!stDepartment.isEmpty()) etDepartment.setText(stDepartment);
        }

        etPhone = (EditText) rootView.findViewById(R.id.editTextPhoneRegisterDetailsPageOne);
        etPhone.setTextColor(Color.BLACK);
        if (LicAccRegDetailsPageOneData != null)
        {
            String stPhone = LicAccRegDetailsPageOneData.getPhone();
            if (!stPhone.isEmpty()) etPhone.setText(stPhone);
        }

        etPhone.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                etPhone.setBackgroundResource(0);
                etPhone.setBackgroundDrawable(drawablePhone);
                // Any phone edit re-enables Next until the next focus loss checks the digits
                // again.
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

        drawablePhone = etPhone.getBackground();

        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // TextUtils.isDigitsOnly is true for empty text, so an empty phone passes here
                    // and is caught by the Next button instead; "0301234" passes, while "+49 30"
                    // fails on the plus sign and the space.
                    boolean digitsOnly = TextUtils.isDigitsOnly(etPhone.getText());
                    if (!digitsOnly)
                    {
                        etPhone.setBackgroundResource(R.drawable.redborder);
                        bValidateField = false;
                    }
                }
            }
        });

        etFax = (EditText) rootView.findViewById(R.id.editTextFaxRegisterDetailsPageOne);
        etFax.setTextColor(Color.BLACK);
        if (LicAccRegDetailsPageOneData != null)
        {
            String stFax = LicAccRegDetailsPageOneData.getFax();
            // Fax is optional, like website and department.
            if (!stFax.isEmpty()) etFax.setText(stFax);
        }
        btnNext = (Button) rootView.findViewById(R.id.btnNextRegisterDetailsPageOne);

        btnNext.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Ignored while the phone has failed its digit check, until the phone text
                // changes.
                if (bValidateField)
                {
                    Editable editTxt_CompName = etCompName.getText();
                    final String compName = editTxt_CompName.subSequence(0, editTxt_CompName.length()).toString();
                    if (compName.isEmpty())
                    {
                        etCompName.setBackgroundResource(R.drawable.redborder);
                    }

                    Editable editTxt_Phone = etPhone.getEditableText();
                    final String phone = editTxt_Phone.subSequence(0, editTxt_Phone.length()).toString();
                    if (phone.isEmpty())
                    {
                        etPhone.setBackgroundResource(R.drawable.redborder);
                    }

                    // Both empty fields are already bordered, but focus goes to the company name
                    // first and to the phone only when the name is present.
                    if (compName.isEmpty() || phone.isEmpty())
                    {
                        if (compName.isEmpty())
                        {
                            etCompName.requestFocus();
                        }
                        else
                        {
                            etPhone.requestFocus();
                        }
                    }
                    else
                    {
                        // Optional fields are read only once the required ones are present; empty
                        // strings are passed on unchanged.
                        Editable editTxt_CompWebSite = etCompWebSite.getText();
                        final String compWebSite = editTxt_CompWebSite.subSequence(0, editTxt_CompWebSite.length())
                                .toString();

                        Editable editTxt_Department = etDepartment.getText();
                        final String department = editTxt_Department.subSequence(0, editTxt_Department.length())
                                .toString();

                        Editable editTxt_Fax = etFax.getEditableText();
                        final String fax = editTxt_Fax.subSequence(0, editTxt_Fax.length()).toString();

                        // The host receives the values twice, as separate strings here and inside
                        // the data object stored next, before it creates the next page and
                        // switches to page 2.
                        communicatorDet1.setAccountDetails1(compName, compWebSite, department, phone, fax);
                        LicAccRegDetailsPageOneData.setCompName(compName);
                        LicAccRegDetailsPageOneData.setCompWebSite(compWebSite);
                        LicAccRegDetailsPageOneData.setDepartment(department);
                        LicAccRegDetailsPageOneData.setPhone(phone);
                        LicAccRegDetailsPageOneData.setFax(fax);

                        setAccountRegisterDetailsPageOneData(LicAccRegDetailsPageOneData);
                        communicatorDet1.CreateLicenseAccountDetailsPageTwo();
                        updateFragment(2);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Thin forward to the host's UpdateFragment.
     */
    private void updateFragment(int pageNumber)
    {
        communicatorDet1.UpdateFragment(pageNumber);
    }

    /**
     * Thin forward that hands the filled data object to the host.
     */
    private void setAccountRegisterDetailsPageOneData(CFxLicenseAccountRegisterDetailsPageOneData licAccRegDetailsPageOneData)
    {
        communicatorDet1.setAccountRegisterDetailsPageOneData(licAccRegDetailsPageOneData);
    }
}
