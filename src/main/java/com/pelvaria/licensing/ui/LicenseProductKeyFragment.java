/*
 * Collects a product key, checks it locally and, when it passes, posts an activation request on
 * the Otto bus. The field gets a red border when focus leaves it holding non-digit text, and any
 * later edit clears that flag; the Next button does nothing while the flag is set. A key that
 * passes IsProductKeyValid shows the host's loading dialog and posts one of two activation event
 * types chosen by the application's product id. Success and failure replies of both event families
 * are handled only while eventSentFromProdKeyFragment is set, and every success reaches the host
 * as a full activation.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.pelvaria.licensing.model.LicensingInformationModel;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LicenseProductKeyFragment extends Fragment {
    Button btnNext_ProductKey;
    private CommunicatorProductKey communicatorProductKey;
    EditText editText_ProductKeyValue;
    TextView tVErrorPk;
    TextView tVErrorMsgPk;
    /**
     * Original background of the key field, captured in onCreateView and put back on each text
     * change to remove the red border.
     */
    Drawable drawableProductKey;
    /**
     * License file name inside the app's files directory; whether that file exists decides if
     * IsProductKeyValid applies its prefix check.
     */
    private final String FILE_LICENSE_NAME = "license.lic";
    /**
     * Set when a request is posted and cleared by the first matching reply, so bus results caused
     * by other screens are ignored.
     */
    boolean eventSentFromProdKeyFragment = false;
    /**
     * False after focus left the field holding non-digit text; while it is false, clicks on Next
     * are ignored.
     */
    boolean bValidateField = true;



    public LicenseProductKeyFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering enables the four @Subscribe handlers below.
        BusProvider.getInstance().register(this);
        if (activity instanceof CommunicatorProductKey) {
            communicatorProductKey = (CommunicatorProductKey) activity;
        } else {
            throw new ClassCastException(
                    activity.toString()
                            + " must implemenet LicenseProductKeyFragment.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_productkey_layout,
                container, false);

        btnNext_ProductKey = (Button) rootView
                .findViewById(R.id.btnNextProductKey);
        editText_ProductKeyValue = (EditText) rootView
                .findViewById(R.id.editTextProductKeyValue);
        editText_ProductKeyValue.setTextColor(Color.BLACK);

        // Any edit restores the saved background and re-enables Next until the next focus-loss
        // check.
        editText_ProductKeyValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editText_ProductKeyValue.setBackgroundResource(0);
                editText_ProductKeyValue.setBackgroundDrawable(drawableProductKey);
                bValidateField=true;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Captured after the watcher is added but before any text changes, so the saved drawable
        // is the layout's own background.
        drawableProductKey = editText_ProductKeyValue.getBackground();
        editText_ProductKeyValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // TextUtils.isDigitsOnly returns true for empty text, so an empty field is not
                    // flagged here.
                    boolean digitsOnly = TextUtils.isDigitsOnly(editText_ProductKeyValue.getText());
                    if (!digitsOnly){
                        editText_ProductKeyValue.setBackgroundResource(R.drawable.redborder);
                        bValidateField=false;
                    }
                }
            }
        });

        tVErrorPk = (TextView) rootView
                .findViewById(R.id.tV_error_pk);
        tVErrorPk.setVisibility(View.INVISIBLE);
        tVErrorMsgPk = (TextView) rootView
                .findViewById(R.id.tV_error_msg_pk);
        tVErrorMsgPk.setVisibility(View.INVISIBLE);

        btnNext_ProductKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A field flagged as non-numeric blocks the click silently; the red border is the
                // only feedback.
                if(bValidateField) {

                    Editable editsProductKey = editText_ProductKeyValue
                            .getEditableText();
                    String sProductKey = editsProductKey.subSequence(0,
                            editsProductKey.length()).toString();
                    if (IsProductKeyValid(sProductKey)) {

                        // Set before posting so a reply delivered while the event is being
                        // dispatched is still accepted.
                        eventSentFromProdKeyFragment = true;
                        communicatorProductKey.showLoadingDialog();
                        // Product id 5 sends only the key, using a separate event type. All other
                        // products also send the host's e-mail.
                        if (CFxApplication.GetApplication().getProduct() != 5) {
                            BusProvider.getInstance().post(new ActivateEvent(getEMail(), sProductKey));
                        }
                        else
                        {
                            BusProvider.getInstance().post(new CorelActivateEvent(sProductKey));
                        }

                    } else { // set field red as border
                        // A key that fails the local check gets the red border and a long toast;
                        // bValidateField stays true, so the user can press Next again without
                        // editing.
                        editText_ProductKeyValue
                                .setBackgroundResource(R.drawable.redborder);
                        Toast.makeText(getView().getContext(),R.string.licensing_key_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return rootView;
    }

    public interface CommunicatorProductKey {
        void ActivationSuccess(String license, boolean full);
        String getEMail();
        String getPassword();
        void showLoadingDialog();
        void dismissLoadingDialog();
        void showErrorFragment(String msg);
    }

    @Subscribe
    public void onActivateFailedEvent(ActivateFailedEvent e) {
        // The flag is cleared first so a duplicate reply is ignored; the error fragment then shows
        // the response's complete error text.
        if (eventSentFromProdKeyFragment) {
            eventSentFromProdKeyFragment = false;
            communicatorProductKey.dismissLoadingDialog();
            communicatorProductKey.showErrorFragment(e.response.completeErrorMessage());
        }
    }

    @Subscribe
    public void onActivateSuccessEvent(ActivateSuccessEvent e) {
        if (eventSentFromProdKeyFragment) {
            eventSentFromProdKeyFragment = false;
            // Key activation always reports a full license to the host.
            communicatorProductKey.ActivationSuccess(e.response.license, true);
        }
    }

    /**
     * Otto dispatches by parameter type, so these overloads handle the product-5 event family
     * separately from ActivateEvent replies, with the same flag and host calls.
     */
    @Subscribe
    public void onActivateFailedEvent(CorelActivateFailedEvent e) {
        if (eventSentFromProdKeyFragment) {
            eventSentFromProdKeyFragment = false;
            communicatorProductKey.dismissLoadingDialog();
            communicatorProductKey.showErrorFragment(e.response.completeErrorMessage());
        }
    }

    @Subscribe
    public void onActivateSuccessEvent(CorelActivateSuccessEvent e) {
        if (eventSentFromProdKeyFragment) {
            eventSentFromProdKeyFragment = false;
            communicatorProductKey.ActivationSuccess(e.response.license, true);
        }
    }

    private String getEMail() {
        return communicatorProductKey.getEMail();
    }

    private String getPassword() {
        return communicatorProductKey.getPassword();
    }

    /**
     * Returns true for an empty key and, when no license file exists, for any key; only when the
     * file exists must the key start with the decimal form of the id_gde or id_gde_touch integer
     * resource.
     */
    private boolean IsProductKeyValid(String sProductKey) {
        boolean bValid =true;
        if (!sProductKey.isEmpty()) {
            bValid = true;
            Context ctx = CFxApplication.GetApplication()
                    .getApplicationContext();
            String path = ctx.getFilesDir().getAbsolutePath() + "/"
                    + FILE_LICENSE_NAME;
            File file = new File(path);
            boolean bFound = file.exists();
            if (bFound) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    br.readLine();
                    new LicensingInformationModel();
                    int sGDE = getResources().getInteger(R.integer.id_gde);
                    int sGDE_Touch = getResources().getInteger(R.integer.id_gde_touch);
                    // The comparison is textual: each integer is turned into its decimal string
                    // and matched against the start of the key.
                    if (sProductKey.startsWith(String.valueOf(sGDE)) ||
                        sProductKey.startsWith(String.valueOf(sGDE_Touch))

                            ) {

                        bValid = true;

                    } else {
                        bValid = false;
                    }

                } catch (FileNotFoundException e) {
                    // A read failure is only logged and leaves bValid true, so the key is
                    // accepted.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return bValid;
    }

    /**
     * Computes a base-16 check character: hex digit values are weighted alternately by 2 and 1
     * from the right, and the result is the digit that brings the total to a multiple of 16.
     */
    private char generateChecksum(String sKey)
    {
        final int mappingItems = 16;
        char[] mapping = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        int factor = 2;
        int sum = 0;
        int checkCodePoint = 0;

        // Walks leftwards from the second-to-last character; the last character is left out of the
        // sum.
        for (int i = sKey.length() - 2; i >= 0; i--) {
            char codePoint = sKey.charAt(i);

            int j;
            // Linear search for the character's digit value; characters outside 0-9 and uppercase
            // A-F end with j equal to 16 and are skipped without toggling the weight.
            for (j = 0; (j < mappingItems) && (mapping[j] != codePoint); j++)
                ;

            if (j < mappingItems) {
                int addend = j * factor;
                if (factor == 2)
                    factor = 1;
                else
                    factor = 2;
                // Adds the two base-16 digits of the weighted value: 'A' (10) doubled gives 20,
                // which is 0x14, so 1 + 4 = 5 is added.
                addend = (addend / mappingItems) + (addend % mappingItems);

                sum += addend;
            }
        }

        int remainder = sum % mappingItems;

        // Trace for "1A0": 'A' contributes 5, '1' with weight 1 contributes 1, sum 6, 16 - 6 = 10,
        // giving 'A'; the modulo below turns a remainder of 0 into '0' rather than index 16.
        checkCodePoint = mappingItems - remainder;

        checkCodePoint = checkCodePoint % mappingItems;

        return mapping[checkCodePoint];
    }
}
