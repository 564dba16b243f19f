/*
 * Shows an activation error with retry and contact-support actions. The constructor stores the id
 * of the fragment that was showing before the error and the message to display; onCreateView
 * reports that id to the host, which must implement CommunicatorError. Retrying asks the host to
 * reinitialise that fragment and, for id 2, to reopen the account sub-page the user was on. The
 * static sendMailToSupport builds a support e-mail from either the feedback keyword or an error
 * message and opens a mail chooser, and it can be called without a fragment instance.
 */
package com.pelvaria.licensing.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.MainActivityLicense.AccountFragment;
import com.pelvaria.ares.R;

public class LicenseErrorFragment extends Fragment implements View.OnClickListener{
    /**
     * Id of the fragment shown before the error; passed to the host when the view is created and
     * used by tryAgain, where the value 2 triggers restoring an account sub-page.
     */
    int mOldFragment;
    /**
     * Heading text; it must not be null because onCreateView calls isEmpty on it, and an empty
     * string keeps the layout's default heading.
     */
    String msg;
    private CommunicatorError communicatorErr;

    public LicenseErrorFragment(int oldFragment, String msg)
    {
        mOldFragment = oldFragment;
        this.msg = msg;
    }

    public interface CommunicatorError{
        void Initialize(int id);
        void CreateLicenseRegisterFragment();
        void sendDataToActivity(int oldFragment);
        void CreateLicenseAccountDetailsPageOne();
        void CreateLicenseAccountDetailsPageTwo();
        void CreateLicenseAccountEnabledPage();
        AccountFragment getAccountFragment();
    }
    @Override
    public void onAttach(Activity activity)  {
        super.onAttach(activity);
        if (activity instanceof CommunicatorError) {
            communicatorErr = (CommunicatorError) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet LicenseErrorFragment.Communicator");
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.license_error_layout,container, false);
        if (!msg.isEmpty())
        {
            TextView tvHead = (TextView) rootView.findViewById(R.id.tv_head);
            tvHead.setText(msg);
        }

        Button tryagain = (Button) rootView.findViewById(R.id.btn_tryagain);
        tryagain.setOnClickListener(this);
        Button contactsupport = (Button) rootView.findViewById(R.id.btn_contactsupport);
        contactsupport.setOnClickListener(this);
        ImageButton tryagainImage = (ImageButton) rootView.findViewById(R.id.btn_image_tryagain);
        tryagainImage.setOnClickListener(this);
        ImageButton contactsupportImage = (ImageButton) rootView.findViewById(R.id.btn_image_contactsupport);
        contactsupportImage.setOnClickListener(this);


        // Reports the previous fragment id to the host every time the view is created, including
        // when it is recreated.
        communicatorErr.sendDataToActivity(mOldFragment);


        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each action has a text button and an image button, so two ids map to each case; any
        // other id is ignored.
        switch (v.getId()) {

            case R.id.btn_image_tryagain:
            case R.id.btn_tryagain:
                tryAgain();
                break;
            case R.id.btn_image_contactsupport:
            case R.id.btn_contactsupport:
                // The displayed message is reused as the content of the support mail.
                sendMailToSupport(v.getContext(), msg);
                break;
            default:
                break;
        }
    }

    // Opens a mail chooser with a support mail for feedback or the given error message
    public static void sendMailToSupport(Context context, String msg) {

        // The version stays empty if the package lookup fails, and the mail is still composed.
        String sVersion = "";
        try {
            PackageInfo pInfo = CFxApplication.GetApplication().getPackageManager().getPackageInfo(CFxApplication.GetApplication().GetPackageName(), 0);
            sVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Resources res = CFxApplication.GetApplication().getResources();
        final String sEmailSubject, sEmailBody;
        // The literal "feedback" selects a feedback mail; msg is then cleared so no error text is
        // appended to the body.
        if(msg.equals("feedback")) {
            sEmailSubject = res.getString(R.string.app_name) + " " + res.getString(R.string.feedback);
            sEmailBody = res.getString(R.string.licensing_supportmail_descr_feedback) + ":\n\n";
            msg ="";
        } else { //here msg is an errormessage
            String sError = res.getString(R.string.licensing_tab_error);
            // Text before the first colon becomes the subject's error label: for "E12: Key
            // rejected" the split gives two parts and sError is "E12", while a message without a
            // colon keeps the generic error title.
            String[] lst = msg.split(":");
            if(lst.length>1) {
                sError = lst[0];
            }
            sEmailSubject = String.format(res.getString(R.string.licensing_supportmail_subject), sError);
            sEmailBody = res.getString(R.string.licensing_supportmail_descr_error) + ":\n\n";
        }

        // The body is the intro line and a blank line, then the support template filled with
        // version, app name and msg in that order.
        String sFullBody = sEmailBody
                + String.format(res.getString(R.string.licensing_supportmail_body),
                        sVersion,
                        res.getString(R.string.app_name),
                        msg);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{res.getString(R.string.licensing_supportmail_address)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sEmailSubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sFullBody);
        try {
            context.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.licensing_supportmail_activity)));
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the chooser intent, a long toast is shown instead of failing.
            Toast.makeText(context, R.string.licensing_supportmail_error, Toast.LENGTH_LONG ).show();
        }
    }

    public void tryAgain(){
        // Defaults to LOGIN, which opens no extra page below; the host's current account tab is
        // only read when the old fragment id is 2.
        AccountFragment lastAccountTab = AccountFragment.LOGIN;
        if(mOldFragment ==2) {
            lastAccountTab = communicatorErr.getAccountFragment();
        }
        // The tab is read before Initialize is called; keep this order if Initialize can change
        // what getAccountFragment returns.
        communicatorErr.Initialize(mOldFragment);

        // Reopens the account sub-page the user was on; LOGIN or any other value leaves only what
        // Initialize set up.
        if(mOldFragment ==2) {
            if(lastAccountTab == AccountFragment.REGISTER) {
                communicatorErr.CreateLicenseRegisterFragment();
            } else if(lastAccountTab == AccountFragment.DETAILS1) {
                communicatorErr.CreateLicenseAccountDetailsPageOne();
            } else if(lastAccountTab == AccountFragment.DETAILS2) {
                communicatorErr.CreateLicenseAccountDetailsPageTwo();
            } else if(lastAccountTab == AccountFragment.ENABLED) {
                communicatorErr.CreateLicenseAccountEnabledPage();
            }
        }
    }
}
