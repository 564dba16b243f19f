/*
 * Shows the licensing welcome screen and starts either a full activation or a free-trial
 * activation. The host activity must implement CommunicatorActivation and receives every
 * navigation and dialog request; the fragment also registers itself on the shared Otto bus when
 * attached. Full activation only hands control to the host. The trial path posts a trial
 * ActivateEvent carrying the device's Google account and a login token, then waits for the
 * matching success or failure event, which eventSentFromActivationFragment ties to this fragment's
 * own request.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.android.utils.AndroidHostUtils;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;
import com.squareup.otto.Subscribe;

public class  LicenseActivationFragment extends Fragment {



    /**
     * Host activity cast in onAttach; every delegate method below dereferences it, so none of them
     * may run before the fragment is attached.
     */
    private CommunicatorActivation communicatorAct;
    /**
     * Only ever assigned false, in freeTrial, so a success handled here always reports a non-full
     * license to the host.
     */
    boolean bFull;
    /**
     * Set just before a trial request is posted and cleared by the first success or failure reply,
     * so bus results caused by other screens are ignored.
     */
    boolean eventSentFromActivationFragment = false;
    public LicenseActivationFragment()
    {

    }

    /**
     * Callbacks the host activity provides for navigation, the loading dialog, error display and
     * recording whether full activation was requested.
     */
    public interface CommunicatorActivation{
        void UpdateFragment(int id);
        void CreateWelcomeFragment();
        void ActivationSuccess(String license, boolean full);

        void showLoadingDialog();
        void dismissLoadingDialog();
        void showErrorFragment(String msg);
        void setRequestForActivateFull(boolean bActivateFull);
    }

    @Override
    public void onAttach(Activity activity)  {
        super.onAttach(activity);
        // Registering makes the @Subscribe handlers below receive activation results posted on the
        // bus.
        BusProvider.getInstance().register(this);
        if (activity instanceof CommunicatorActivation) {
            communicatorAct = (CommunicatorActivation) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet LicenseAccountFragment.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_activation_layout,
                container, false);

        TextView productname = (TextView) rootView.findViewById(R.id.tv_productname);
        // The welcome title is a format string filled with the app name.
        productname.setText(String.format(getResources().getString(R.string.licensing_welcome_title), getResources().getString(R.string.app_name)));
        Button btnActivate = (Button) rootView.findViewById(R.id.btn_activate);
        Button btnFreetrial = (Button) rootView.findViewById(R.id.btn_freetrial);
        ImageButton btnImageActivate = (ImageButton) rootView.findViewById(R.id.btn_image_activatefull);
        ImageButton btnImageFreetrial = (ImageButton) rootView.findViewById(R.id.btn_image_activatetrial);

        // The text and image buttons are paired: both activate buttons call activate and both
        // trial buttons call freeTrial.
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        btnFreetrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeTrial();
            }
        });

        btnImageActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        btnImageFreetrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeTrial();
            }
        });

        return rootView;
    }

    /**
     * Records that full activation was requested, then asks the host to switch to fragment id 1;
     * no bus event is posted from this path.
     */
    private void activate(){
        setRequestForActivateFull(true);
        updateFragment(1);
    }

    private void freeTrial(){
        bFull=false;
        setRequestForActivateFull(false);
        AndroidHostUtils.getInstance().deviceHasGoogleAccount();
        String sGoogleAccount = AndroidHostUtils.getInstance().deviceGetGoogleAccount();
        // Set before posting so a reply delivered during or after the post is recognised as
        // answering this fragment's request.
        eventSentFromActivationFragment = true;
        BusProvider.getInstance().post(ActivateEvent.getTrial(sGoogleAccount, LicensingAndroidUtils.getInstance().getLoginToken()));
        // The failure handler below dismisses this dialog; the success handler passes control to
        // the host without dismissing it here.
        showLoadingDialog();
    }

    @Subscribe
    public void onActivateFailedEvent(ActivateFailedEvent e) {
        // Handles only replies to this fragment's own trial request; the host's error fragment
        // receives the response's complete error text.
        if(eventSentFromActivationFragment) {
            communicatorAct.dismissLoadingDialog();
            communicatorAct.showErrorFragment(e.response.completeErrorMessage());
            eventSentFromActivationFragment = false;
        }
    }

    @Subscribe
    public void onActivateSuccessEvent(ActivateSuccessEvent e) {
        if(eventSentFromActivationFragment) {
            // The license from the response goes to the host together with bFull, which is false
            // on this path.
            communicatorAct.ActivationSuccess(e.response.license, bFull);
            eventSentFromActivationFragment = false;
        }
    }



    private void showLoadingDialog(){
        communicatorAct.showLoadingDialog();
    }


    private void updateFragment(int id){
        communicatorAct.UpdateFragment(id);
    }

    private void setRequestForActivateFull(boolean bActivateFull){
        communicatorAct.setRequestForActivateFull(bActivateFull);
    }

}
