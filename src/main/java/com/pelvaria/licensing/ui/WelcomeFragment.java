/*
 * Shows the licensing welcome screen and passes the user's two choices to the hosting activity
 * through the Communicator interface. Each choice can be made from a text button or an image
 * button. The wording and behavior depend on whether the application's product value is 5: if so,
 * the choices are activate and free trial; otherwise they are sign in and register, which open
 * account fragments. The free-trial path posts a CorelActivateEvent on the Otto bus and waits for
 * a success or failure event. The fragment registers on the bus in onAttach, and its handlers act
 * only while bEventSentFromWelcomeFragment is set.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.MainActivityLicense;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.squareup.otto.Subscribe;

public class WelcomeFragment extends Fragment
{
    /**
     * Set in onAttach, which Android calls before onCreateView, so the click handlers and bus
     * handlers can call it directly.
     */
    private Communicator communicatorWelcome;

    //boolean to handle subscriptions & events for CorelActivate response only if event is sent from WelcomeFragment
    boolean bEventSentFromWelcomeFragment = false;

    @Override
    public void onAttach(Activity activity)
    {
        // Bus registration happens on attach so the two @Subscribe handlers can receive activation
        // results.
        super.onAttach(activity);

        //Bus registration
        BusProvider.getInstance().register(this);


        // Hosts that don't implement Communicator are rejected here, so later calls through
        // communicatorWelcome need no type check.
        if (activity instanceof Communicator)
            communicatorWelcome = (Communicator) activity;
        else
        {
            throw new ClassCastException(activity.toString()
                    + " must implemenet LicenseAccountFragment.Communicator");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.license_welcome_layout,
                container, false);

        TextView productname = (TextView) rootView.findViewById(R.id.tv_productname);

        // The title resource is a format string that receives the app name; in the non-5 branch
        // this text is replaced by the bare app name.
        productname.setText(String.format(getResources().getString(R.string.licensing_welcome_title), getResources().getString(R.string.app_name)));

        Button signin_btn = (Button) rootView.findViewById(R.id.signin);
        Button register_btn = (Button) rootView.findViewById(R.id.register);

        ImageButton signin_image_btn = (ImageButton) rootView.findViewById(R.id.btn_image_signin);
        ImageButton register_image_btn = (ImageButton) rootView.findViewById(R.id.btn_image_register);


        // A product value of 5 switches the screen to activation wording and button styles; any
        // other value hides textView3 and shows the sign-in prompt.
        if (CFxApplication.GetApplication().getProduct() == 5)
        {
            ( (TextView) rootView.findViewById(R.id.textView3)).setText(R.string.licensing_activation_description);

            signin_btn.setText(R.string.licensing_activation_activate);
            register_btn.setText(R.string.licensing_activation_free_trial);

            signin_image_btn.setBackgroundResource(R.drawable.shape_button_activatefull);
            register_image_btn.setBackgroundResource(R.drawable.shape_button_activatetrial);
        }
        else
        {
            ((TextView) rootView.findViewById(R.id.textView3)).setVisibility(View.GONE);
            ( (TextView) rootView.findViewById(R.id.textView2)).setText(R.string.licensing_welcome_prompt1);
            ( (TextView) rootView.findViewById(R.id.tv_productname)).setText(R.string.app_name);
            ( (ImageView) rootView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_license_lock2);
        }


        // The text button and the image button for each action share one handler, so both start
        // the same flow.
        signin_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();

            }
        });

        register_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();

            }
        });


        signin_image_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();

            }
        });

        register_image_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                register();

            }
        });

        return rootView;
    }

    /**
     * For a product value other than 5, creates the login fragment only if the host is not already
     * on LOGIN, marks the register page as not touched, and then asks for fragment 2. For product
     * 5, flags a full-activation request and asks for fragment 1.
     */
    private void signIn()
    {
        if(CFxApplication.GetApplication().getProduct()!=5)
        {
            if(communicatorWelcome.getAccountFragment() != MainActivityLicense.AccountFragment.LOGIN)
            {
                communicatorWelcome.CreateLicenseLoginFragment();
                RegisterPage(false);
            }
            updateFragment(2);
        }
        else
        {
            setRequestForActivateFull(true);
            updateFragment(1);
        }
    }

    private void register()
    {
        // Runs before the product check, so every register click marks the register page as
        // touched.
        RegisterPage(true);
        if(CFxApplication.GetApplication().getProduct()!=5)
        {
            communicatorWelcome.CreateLicenseRegisterFragment();
            updateFragment(2);
        }
        else
        {
            // Set before posting so the handlers below treat the resulting activation response as
            // belonging to this fragment.
            bEventSentFromWelcomeFragment = true;
            setRequestForActivateFull(false);
            // Activates with the key stored in the trial_key string resource; the request was
            // marked as not full just above.
            BusProvider.getInstance().post(new CorelActivateEvent(getResources().getString(R.string.trial_key)));
            communicatorWelcome.showLoadingDialog();
        }

    }

    /**
     * Ignores failures this fragment did not request. Clearing the flag first means a later event
     * from another sender is not mistaken for this one.
     */
    @Subscribe public void onActivateFailedEvent(CorelActivateFailedEvent e)
    {
        if(bEventSentFromWelcomeFragment)
        {
            bEventSentFromWelcomeFragment = false;
            communicatorWelcome.dismissLoadingDialog();
            communicatorWelcome.showErrorFragment(e.response.completeErrorMessage());
        }
    }

    /**
     * Passes false for bActivateFull because the only request this fragment posts is the trial
     * activation.
     */
    @Subscribe public void onActivateSuccessEvent(CorelActivateSuccessEvent e)
    {
        if(bEventSentFromWelcomeFragment)
        {
            bEventSentFromWelcomeFragment = false;
            communicatorWelcome.ActivationSuccess(e.response.license, false);
        }
    }


    /**
     * Interface all activities must implement
     */
    public interface Communicator
    {


        /**
         * This fragment passes 1 for the product-5 activation path and 2 for the login and
         * register paths.
         */
        void UpdateFragment(int nFragmentId);
        void RegisterPageTouched(boolean b);
        /**
         * Compared with LOGIN so signIn does not create the login fragment again when it is
         * already showing.
         */
        MainActivityLicense.AccountFragment getAccountFragment();
        void CreateLicenseLoginFragment();
        void CreateLicenseRegisterFragment();
        void showLoadingDialog();
        void dismissLoadingDialog();
        void showErrorFragment(String msg);
        void ActivationSuccess(String strLicense, boolean bActivateFull);

        void setRequestForActivateFull(boolean b);
    }

    /**
     * These three helpers pass calls straight to the host; they hold no state of their own.
     */
    private void updateFragment(int nFragmentId)
    {
        communicatorWelcome.UpdateFragment(nFragmentId);
    }

    private void RegisterPage(boolean b)
    {
        communicatorWelcome.RegisterPageTouched(b);
    }

    private void setRequestForActivateFull(boolean bActivateFull)
    {
        communicatorWelcome.setRequestForActivateFull(bActivateFull);
    }

}
