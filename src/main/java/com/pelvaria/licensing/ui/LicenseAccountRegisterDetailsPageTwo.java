/*
 * Builds the postal-address form from a data object the host keeps, checks the required fields
 * when Next is pressed, and only then copies every field back into that object and asks the host
 * to create and show the next page. The host activity must implement the communicator interface.
 * onAttach stores it and onCreateView uses it, so the view is built only after attachment. Typing
 * in a field clears its red border but saves nothing.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaria.ares.CFxLicenseAccountRegisterDetailsPageTwoData;
import com.pelvaria.ares.R;

/**
 * Third registration page, the postal address: address, city, zip and country are required, while
 * state is optional. Next stores the address with the host and moves on to the account-enabled page.
 */
public class LicenseAccountRegisterDetailsPageTwo extends Fragment
{
    /**
     * Set in onAttach; every call back to the host goes through this reference.
     */
    private CommunicatorRegisterDetailsPageTwo communicatorDet2;

    Button                                     btnNext;

    EditText                                   etAddress, etCity, etZip, etState, etCountry;

    /**
     * Read from the host on each onCreateView, so a rebuilt view shows the text saved by the last
     * successful Next.
     */
    CFxLicenseAccountRegisterDetailsPageTwoData LicAccRegDetailsPageTwoData;

    public interface CommunicatorRegisterDetailsPageTwo
    {

        void CreateLicenseAccountEnabledPage();

        void UpdateFragment(int pageNumber);

        String[] getAccountDetails1();

        CFxLicenseAccountRegisterDetailsPageTwoData getAccountRegisterDetailsPageTwoData();

        void setAccountRegisterDetailsPageTwoData(CFxLicenseAccountRegisterDetailsPageTwoData LicAccRegDetailsPageTwoData);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // Checking the host here makes a host without the interface fail at attach time, not at
        // the first button press.
        if (activity instanceof CommunicatorRegisterDetailsPageTwo)
        {
            communicatorDet2 = (CommunicatorRegisterDetailsPageTwo) activity;
        }
        else
        {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseRegisterDetailsPageTwo.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.license_account_details2_layout, container, false);

        // The host creates the data object with the activity, so it is never null here.
        LicAccRegDetailsPageTwoData = communicatorDet2.getAccountRegisterDetailsPageTwoData();

        etAddress = field(rootView, R.id.editTextAddressRegisterDetailsPageTwo, LicAccRegDetailsPageTwoData.getAddress());
        etCity = field(rootView, R.id.editTextCityRegisterDetailsPageTwo, LicAccRegDetailsPageTwoData.getCity());
        etZip = field(rootView, R.id.editTextZipRegisterDetailsPageTwo, LicAccRegDetailsPageTwoData.getZip());
        etState = field(rootView, R.id.editTextStateRegisterDetailsPageTwo, LicAccRegDetailsPageTwoData.getState());
        etCountry = field(rootView, R.id.editTextCountryRegisterDetailsPageTwo, LicAccRegDetailsPageTwoData.getCountry());

        btnNext = (Button) rootView.findViewById(R.id.btnNextRegisterDetailsPageTwo);

        btnNext.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Every empty required field gets a red border, but focus goes only to the first
                // one, in the order address, city, zip, country.
                EditText firstEmpty = null;
                // State is not in this list, so an empty state never turns red or blocks Next.
                // With address and zip empty, both get red borders and focus goes to address.
                for (EditText et : new EditText[] { etAddress, etCity, etZip, etCountry })
                {
                    if (et.getText().toString().isEmpty())
                    {
                        et.setBackgroundResource(R.drawable.redborder);
                        if (firstEmpty == null) firstEmpty = et;
                    }
                }

                if (firstEmpty != null)
                {
                    firstEmpty.requestFocus();
                }
                else
                {
                    // Runs only when all four required fields hold text; state is copied even when
                    // empty, as an empty string.
                    LicAccRegDetailsPageTwoData.setAddress(etAddress.getText().toString());
                    LicAccRegDetailsPageTwoData.setCity(etCity.getText().toString());
                    LicAccRegDetailsPageTwoData.setZip(etZip.getText().toString());
                    LicAccRegDetailsPageTwoData.setState(etState.getText().toString());
                    LicAccRegDetailsPageTwoData.setCountry(etCountry.getText().toString());

                    // The object goes back to the host before the next page is created, so the
                    // host already holds the address when CreateLicenseAccountEnabledPage and
                    // UpdateFragment(2) run.
                    communicatorDet2.setAccountRegisterDetailsPageTwoData(LicAccRegDetailsPageTwoData);
                    communicatorDet2.CreateLicenseAccountEnabledPage();
                    communicatorDet2.UpdateFragment(2);
                }
            }
        });

        return rootView;
    }

    /**
     * Finds the field, fills in the saved text and, like the first details page, lets any edit clear
     * a red border by restoring the field's own background.
     */
    private EditText field(View rootView, int id, String saved)
    {
        final EditText et = (EditText) rootView.findViewById(id);
        et.setTextColor(Color.BLACK);
        et.setText(saved);
        // Captured before any red border is set, so restoring it brings back the field's own look
        // rather than the border.
        final Drawable background = et.getBackground();
        // The watcher is added after setText, so filling in the saved text does not run it.
        et.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on every edit, even when no border is showing, and then simply reapplies
                // the same background.
                et.setBackgroundResource(0);
                et.setBackgroundDrawable(background);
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
        return et;
    }
}
