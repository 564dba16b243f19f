/*
 * Shows the welcome screen of the licensing flow and fills it from the LicensingAndroidUtils
 * singleton: a title built from the app name, then either the remaining days or, once the license
 * has expired, a prompt picked by the kind of expiry. The host activity must implement
 * CommunicatorWelcomeTrial, which onAttach checks. Activate clicks go through that interface to
 * switch the host to another fragment. Continue clicks finish licensing and close the host
 * activity. The fragment also registers itself on the shared bus when it is attached.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

public class LicenseWelcomeTrialFragment extends Fragment {

    boolean eventSentFromWelcomeFragment = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        BusProvider.getInstance().register(this);

        // Fails fast with ClassCastException, so a host without the interface breaks at attach
        // time instead of on the first button click.
        if (activity instanceof CommunicatorWelcomeTrial) {
            communicatorWelcomeTrial = (CommunicatorWelcomeTrial) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseWelcomeTrialFragment.CommunicatorWelcomeTrial");
        }
    }

    private CommunicatorWelcomeTrial communicatorWelcomeTrial;

    /**
     * These are the callbacks the host activity supplies. This fragment calls only UpdateFragment
     * and setRequestForActivateFull.
     */
    public interface CommunicatorWelcomeTrial {
        public void UpdateFragment(int whichOne);

        public void showLoadingDialog();

        public void dismissLoadingDialog();

        public String getEMail();

        public String getPassword();

        public void setRequestForActivateFull(boolean bActivateFull);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_welcome_trial_layout, container, false);

        LicensingAndroidUtils license = LicensingAndroidUtils.getInstance();

        int iRemainingDays = license.GetRemainingDays();

        TextView tvProductName = (TextView) rootView.findViewById(R.id.tv_productname);
        tvProductName.setText(String.format(getResources().getString(R.string.licensing_welcome_title),
                getResources().getString(R.string.app_name)));

        TextView tvRemainingDays = (TextView) rootView.findViewById(R.id.tv_remaining_days);

        Button btn_activate = (Button) rootView.findViewById(R.id.btn_activate);
        Button btn_continue = (Button) rootView.findViewById(R.id.btn_continue);
        ImageButton btn_image_activate = (ImageButton) rootView.findViewById(R.id.btn_image_activate);

        // In the expired branch the remaining-days text keeps its layout default. The prompt is
        // tested in a fixed order (trial, product key, full, then a generic title), and the first
        // match wins.
        if (license.isExpired()) {
            final TextView tvChoose = (TextView) rootView.findViewById(R.id.tv_choose);

            if (license.isExpiredTrial()) {
                tvChoose.setText(R.string.licensing_welcome_prompt3);
            } else if (license.isProductKeyExpired()) {
                tvChoose.setText(R.string.licensing_welcome_prompt4);
            } else if (license.isExpiredFull()) {
                // The format receives the app name twice, once for each of its two arguments.
                tvChoose.setText(String.format(getResources().getString(R.string.licensing_error_expired),
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.app_name)));
            } else {
                tvChoose.setText(R.string.licensing_error_title);
            }

            btn_continue.setText(R.string.licensing_welcome_simple);

            final LinearLayout layoutRight = (LinearLayout) rootView.findViewById(R.id.ll_right);
            LinearLayout layoutVert = (LinearLayout) rootView.findViewById(R.id.ll_vert);

            // Swaps the right-hand column for a plain image button. Width 0 with weight 1 lets the
            // button take the row's leftover space, and the 10 margin is in pixels, as
            // LayoutParams margins are.
            layoutVert.removeView(layoutRight);

            ImageButton imageButton = new ImageButton(getActivity());
            imageButton.setBackgroundResource(R.drawable.shape_button_simple);

            LinearLayout.LayoutParams loparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            loparams.leftMargin = 10;

            imageButton.setLayoutParams(loparams);

            layoutVert.addView(imageButton);

            // In the expired layout this added button does the same as the continue button.
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueLicensing();
                }
            });

            // The date-changed warning is checked only when the license has expired.
            if (license.isDateChanged()) {
                Toast.makeText(getActivity(), R.string.licensing_welcome_date_changed, Toast.LENGTH_LONG).show();
            }
        } else {
            // If the license has not expired, the day count fills the format string, so 12
            // remaining days puts 12 into its integer placeholder.
            tvRemainingDays.setText(String.format(getResources().getString(R.string.licensing_error_days_remaining), iRemainingDays));
        }

        btn_image_activate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        btn_activate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        btn_continue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                continueLicensing();
            }
        });

        // Tapping the remaining-days text also continues, the same as the continue button.
        tvRemainingDays.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                continueLicensing();
            }
        });
        return rootView;
    }

    /**
     * The full-activation request is set on the host before switching, so the host already has the
     * flag when fragment 1 is shown. Both branches end in the host's UpdateFragment(1); the
     * product check only decides whether the call goes through the helper.
     */
    private void activate() {
        setRequestForActivateFull(true);

        if (CFxApplication.GetApplication().getProduct() == 5) {
            communicatorWelcomeTrial.UpdateFragment(1);
        } else {
            updateFragment(1);
        }
    }

    /**
     * Licensing is finished on the singleton before the host activity closes.
     */
    private void continueLicensing() {
        LicensingAndroidUtils.getInstance().finishLicensing();

        getActivity().finish();
    }

    private void updateFragment(final int id) {
        communicatorWelcomeTrial.UpdateFragment(id);
    }

    private void setRequestForActivateFull(boolean bActivateFull) {
        communicatorWelcomeTrial.setRequestForActivateFull(bActivateFull);
    }
}
