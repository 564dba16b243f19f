/*
 * Shows the final licensing screen after a successful activation and ends the licensing flow. The
 * host must implement CommunicatorSuccess and reports whether full activation was requested; that
 * answer and the application's product id pick the description text. Next finishes licensing
 * through LicensingAndroidUtils and then closes the hosting activity.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

public class LicenseSuccessFragment extends Fragment {

    /**
     * Host cast in onAttach and read by requestForActivationFull while the view is built.
     */
    private CommunicatorSuccess communicatorSuccess;

    public LicenseSuccessFragment() {}

    public interface CommunicatorSuccess {
        boolean getRequestForActivationFull();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CommunicatorSuccess) {
            communicatorSuccess = (CommunicatorSuccess) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet LicenseSuccessFragment.CommunicatorSuccess");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_success_layout, container, false);
        TextView tvBold = (TextView) rootView.findViewById(R.id.textView2);
        // The bold heading is a format string filled with the app name.
        tvBold.setText(String.format(getResources().getString(R.string.licensing_success_bold), getResources().getString(R.string.app_name)));

        LicensingAndroidUtils.getInstance();
        // Three texts are possible: the trial text when full activation was not requested, the
        // product-5 text for a full activation on product 5, and the standard full-activation text
        // otherwise.
        if (!requestForActivationFull()) {
            TextView tvSuccess = (TextView) rootView.findViewById(R.id.textView3);
            tvSuccess.setText(getResources().getString(R.string.licensing_success_description_trial));
        }
        else
        {
            if(CFxApplication.GetApplication().getProduct() == 5){
                TextView tvSuccess = (TextView) rootView.findViewById(R.id.textView3);
                tvSuccess.setText(getResources().getString(R.string.licensing_success_description_Corel));
            }
            else {
                TextView tvSuccess = (TextView) rootView.findViewById(R.id.textView3);
                tvSuccess.setText(getResources().getString(R.string.licensing_success_description));
            }
        }

        Button btnNext = (Button) rootView.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishLicensing is called first, then the hosting activity is finished, leaving
                // the licensing screens.
                LicensingAndroidUtils.getInstance().finishLicensing();
                getActivity().finish();
            }
        });


        return rootView;
    }

    private boolean requestForActivationFull() {
        return communicatorSuccess.getRequestForActivationFull();
    }

}
