/*
 * Thanks the user for the new account, showing the host's email in quotes. Its button posts an
 * AccountEnabledEvent for that email on the Otto bus while the host shows a loading indicator. The
 * fragment registers on the bus in onAttach and so receives the result. On failure it clears the
 * indicator and shows a long toast. On success it clears the indicator and asks the host to switch
 * to page 3. The host activity must implement CommunicatorAccountEnabled, which supplies the email
 * and handles the loading indicator and page changes.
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
import android.widget.Toast;

import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.AccountEnabledEvent;
import com.pelvaria.licensing.api.bus.events.network.AccountEnabledFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.AccountEnabledSuccessEvent;
import com.squareup.otto.Subscribe;

public class LicenseAccountEnabled extends Fragment {

    Button btnNext;
    /**
     * Set in onAttach. onCreateView reads the email through it, which works because attach always
     * runs before the view is created in the fragment lifecycle.
     */
    private CommunicatorAccountEnabled communicatorAccEnabled;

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
        if (activity instanceof CommunicatorAccountEnabled) {
            communicatorAccEnabled = (CommunicatorAccountEnabled) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseAccountActivationRequest.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_account_activation_request, container, false);
        TextView email = (TextView) rootView.findViewById(R.id.tv_account_thanks);

        String emailid = "\"" + communicatorAccEnabled.getEMail() + "\"";
        // String.format puts the quoted email into the placeholder of the resource string.
        email.setText(String.format(getResources().getString(R.string.licensing_success_account_thanks), emailid));

        btnNext = (Button) rootView.findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The email is fetched from the host again when the button is tapped, not taken
                // from the displayed text, so it reflects the host's current value.
                String email = communicatorAccEnabled.getEMail();
                BusProvider.getInstance().post(new AccountEnabledEvent(email));
                communicatorAccEnabled.showLoadingDialog();
            }
        });
        return rootView;
    }

    @Subscribe
    public void onAccountEnabledFailedEvent(AccountEnabledFailedEvent e) {
        communicatorAccEnabled.dismissLoadingDialog();
        Toast.makeText(getActivity(), R.string.licensing_success_account_email_verify,
                Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onAccountEnabledSuccessEvent(AccountEnabledSuccessEvent e) {
        communicatorAccEnabled.dismissLoadingDialog();
        // Page number 3 is passed straight to the host, which owns the page numbering.
        updateFragment(3);
    }

    private void updateFragment(int page) {
        communicatorAccEnabled.UpdateFragment(page);
    }

    /**
     * Communicator that should be implemented by the Activity that
     * makes use of fragment
     */

    public interface CommunicatorAccountEnabled {
        void dismissLoadingDialog();

        void showLoadingDialog();

        void UpdateFragment(int page);

        String getEMail();
    }
}
