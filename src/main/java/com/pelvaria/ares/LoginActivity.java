/*
 * A sign-in screen for licensing. It prefills the last email from preferences and validates the
 * entered credentials. It then shows a loading dialog and posts a LoginEvent on the Otto bus. The
 * bus answers through the @Subscribe handlers, which dismiss the dialog and then show an error or
 * validate and activate the license. The activity registers with the bus in onCreate and again in
 * onActivityResult, and unregisters in finish. Once licensing is finished, finish also resets the
 * file browser and refreshes the active document. The feature_show_login_on_startup integer picks
 * between a startup layout and a layout with a back button.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.squareup.otto.Subscribe;

public class LoginActivity extends CFxActivity {
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!CFxApplication.GetApplication().IsInitialized())
        {
            finish();
            return;
        }

        // Registration happens before any sign-in can post a LoginEvent, so the response events
        // reach this instance.
        BusProvider.getInstance().register(this);
        setContentView(R.layout.license_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.licensing_login_email);
        mPasswordView = (EditText) findViewById(R.id.licensing_login_password);
        // The preferences file is named after the package with ".LICENSE" appended. "user" holds
        // the last email, and a true "MDM" flag suppresses prefilling it.
        SharedPreferences settings = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
        String lastEmail = settings.getString("user", "");
        boolean isMDMPolicy = settings.getBoolean("MDM", false);
        if (!isMDMPolicy) {
            mEmailView.setText(lastEmail);
        }

        TextView btnForgotPassword = (TextView)findViewById(R.id.licensing_login_forgot_password);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset page address is the LicenseManageAccountUrl resource plus a fixed
                // path. It opens in the in-app web view.
                String forgotPasswordUrl = CFxJNIEntryPoint.GetResource("LicenseManageAccountUrl") + "/login/forgetpassword";

                Intent intent = new Intent(view.getContext(), CFxWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", forgotPasswordUrl);
                intent.putExtra("title", LoginActivity.this.getResources().getString(R.string.licensing_reset_password));
                startActivity(intent);
            }
        });

        final ImageButton btnShowPassword = (ImageButton)findViewById(R.id.btnShowPassword);
        btnShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is saved before swapping the transformation method and restored
                // afterwards, so the cursor position survives the toggle.
                int start = mPasswordView.getSelectionStart();
                int end = mPasswordView.getSelectionEnd();

                // Comparing with == works because getInstance() returns a shared singleton. The
                // drawable shown names the action the next tap will perform.
                if (mPasswordView.getTransformationMethod() == PasswordTransformationMethod.getInstance()) {
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    btnShowPassword.setBackgroundResource(R.drawable.hidepass);
                } else {
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    btnShowPassword.setBackgroundResource(R.drawable.showpass);
                }
                mPasswordView.setSelection(start, end);
            }
        });


        EditText passWdView = (EditText) findViewById(R.id.licensing_login_password);
        passWdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The IME search or done action submits, and so does an Enter key-down from a
                // hardware keyboard. Returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE || ( keyEvent !=null && keyEvent.getAction()==KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    sighIn();
                    return true;
                }
                return false;
            }
        });

        Button btnSignIn = (Button) findViewById(R.id.btnSignin);
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sighIn();

            }
        });

        final Button btnSubcribe = (Button) findViewById(R.id.btn_subscribe);
        Button btnSimpleMode = (Button) findViewById(R.id.btn_simplemode);
        int feature_show_login_on_startup = getResources().getInteger(R.integer.feature_show_login_on_startup);
        // A value of 1 is the startup layout. The toolbar is hidden, and subscribe and simple mode
        // are each offered only when their own feature flag is 1.
        if (feature_show_login_on_startup == 1) {
            findViewById(R.id.page_toolbar1).setVisibility(View.GONE);
            final int enable_iap = getResources().getInteger(R.integer.feature_enable_iap);
            final LoginActivity activity = this;

            if (enable_iap != 1){
                btnSubcribe.setVisibility(View.GONE);
            } else {
                btnSubcribe.setOnClickListener((View v) -> {
                    // RecheckBillingSetup calls back with an error string. Null means billing is
                    // ready and the subscribe dialog loads; otherwise the error is shown on this
                    // activity.
                    CFxBilling.RecheckBillingSetup((String error)->{
                        if (error != null)
                            LicensingAndroidUtils.showErrorMessage(error, activity);
                        else
                            CFxDlgSubscribe.Load();
                    });
                });
            }
            int showSimpleMode = getResources().getInteger(R.integer.feature_simple_mode);
            if (showSimpleMode != 1) {
                btnSimpleMode.setVisibility(View.GONE);
            } else {
                btnSimpleMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes the button's context is this activity.
                        LoginActivity lc = (LoginActivity) v.getContext();
                        LicensingAndroidUtils lu = LicensingAndroidUtils.getInstance();
                        // finishLicensing runs before finish(), whose override tests
                        // isLicensingFinished() to decide whether to reset the browser and refresh
                        // the document.
                        lu.finishLicensing();
                        lc.finish();
                    }
                });
            }
            // Hide the "or" separator when neither alternative to signing in is offered
            if (enable_iap != 1 && showSimpleMode != 1) {
                TextView tvOr = findViewById(R.id.textViewOr);
                tvOr.setVisibility(View.GONE);
            }
        } else {
            // In the other layout, the back button just closes the screen, the title text is set,
            // and both alternatives and the "or" separator are hidden.
            findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoginActivity.this.finish();

                }
            });
            TextView textView = ((TextView) findViewById(R.id.tv_logo));
            String tvStr = getResources().getString(R.string.licensing_login_title);
            textView.setText(tvStr);
            btnSubcribe.setVisibility(View.GONE);
            btnSimpleMode.setVisibility(View.GONE);
            findViewById(R.id.textViewOr).setVisibility(View.GONE);
        }
        btnForgotPassword.setPaintFlags(btnForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView btnPrivacy = ((TextView) findViewById(R.id.btn_privacy));
        btnPrivacy.setPaintFlags(btnPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView btnTerms = ((TextView) findViewById(R.id.btn_terms_of_use));
        btnTerms.setPaintFlags(btnTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Checks run in order: empty email, empty password, then email format. The first failure shows
     * its message and returns without posting. For example, "abc" with any password passes the
     * first two checks and fails the format check. Only valid input shows the loading dialog and
     * posts the LoginEvent.
     */
    public void sighIn() {
        String mUserName = mEmailView.getText().toString();
        String mPassword = mPasswordView.getText().toString();
        if (mUserName.isEmpty()) {
            showErrorMessage(getResources().getString(R.string.licensing_email_required));
            return ;
        } else if (mPassword.isEmpty()) {
            showErrorMessage(getResources().getString(R.string.licensing_pw_required));
            return ;
        } else if (!isValidEmail(mUserName)) {
            showErrorMessage(getResources().getString(R.string.licensing_email_incorrect));
            return ;
        }

        LicensingAndroidUtils.getInstance().showLoadingDialog(this);
        BusProvider.getInstance().post(new LoginEvent(mUserName,mPassword));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Subscribe
    public void onLoginFailedEvent(LoginFailedEvent event) {
        // A response arriving after the activity began finishing is dropped, so no dialog is
        // dismissed or error shown on a closing screen.
        if (isFinishing())
            return;
        LicensingAndroidUtils.getInstance().dismissLoadingDialog(this);

        int enable_iap = getResources().getInteger(R.integer.feature_enable_iap);

        {
            // Logs status "0" for the failed login and shows the message carried in the event's
            // response.
            CFxApplication.GetApplication().GetAnalytics().logEvent("checkout_license", "status", "0");
            showErrorMessage(event.response.message);
        }

    }

    @Subscribe
    public void onLoginSussessEvent(LoginSuccessEvent event) {
        if (isFinishing())
            return;
        LicensingAndroidUtils instance = LicensingAndroidUtils.getInstance();
        instance.dismissLoadingDialog(this);
        // Validates the login response through OnLoginSussess with false as its second argument.
        // Analytics logs status "1" before this result is checked, so a response that fails
        // validation is still logged as success.
        boolean isValid = LoginSuccessEvent.OnLoginSussess(event,false);
        CFxApplication app = CFxApplication.GetApplication();
        app.GetAnalytics().logEvent("checkout_license", "status", "1");
        // On a failed validation the stored license and login token are both deleted and the
        // screen stays open for another attempt.
        if (!isValid) {
            String errorMsg = getResources().getString(R.string.licensing_error_validation_signature);
            showErrorMessage(errorMsg);
            instance.deleteLicense();
            instance.deleteLoginToken();
            return;
        }
        // The organization id is copied into a final local so the Runnable can capture it.
        // Activation then runs through the application's message queue rather than directly in
        // this handler.
        final int organizationId = event.response.organizationId;
        CFxMessageQueue.CFxRunnableEvent organizationEvent = app.GetMessageQueue().new CFxRunnableEvent(new Runnable() {
            @Override
            public void run() {
                CFxJNIEntryPoint.OnUserActivated(organizationId);
            }
        });

        app.GetMessageQueue().PostMessage(organizationEvent);
        CFxFileBrowser browser = app.GetBrowser();
        // A deep link the file browser is holding is handed to the application as the startup
        // drawing before this screen closes.
        if(browser != null)
            app.SetStartupKudoDrawingUri( browser.getPendingKudoDeepLink());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Otto throws IllegalArgumentException when an object that is already registered registers
        // again. The catch logs it and carries on.
        try {
            BusProvider.getInstance().register(this);
        } catch (IllegalArgumentException e) {
            Log.e("LoginActivity","onActivityResult()",e);
        }
        // A RESULT_OK from request code 100002 or 100003 closes this screen. Any other result is
        // passed to super.
        if ((requestCode == 100003 || requestCode == 100002) && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void finish() {
        super.finish();
        try {
            // Unregistering can throw if this instance never registered. This happens when
            // onCreate finished early because the application was not initialized.
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e("LoginActivity", "finish()",e);
        }

        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        // The browser reset and document refresh happen only once licensing has been marked
        // finished, as the simple-mode button does before calling finish().
        if( utils.isLicensingFinished() ) {
            CFxApplication app = CFxApplication.GetApplication();
            CFxFileBrowser browser = app.GetBrowser();
            if (browser != null ) browser.Reset();

            CFxDocumentActivity activeDocument = app.GetActiveDocument();
            if (activeDocument != null)
                activeDocument.RefreshDocumentUIAfterLicenseChanged();
        }
    }

    public void showErrorMessage(String message){
        LicensingAndroidUtils.showErrorMessage(message,this);
    }

    /**
     * Returns false for null or empty input. Otherwise the whole string must match
     * Patterns.EMAIL_ADDRESS.
     */
    public static final boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets result 1. In the startup layout it also finishes the file browser, since this
        // screen stands in front of it. It then finishes this screen and still passes the key to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1);

            Resources rs = CFxApplication.GetApplication().getResources();
            int feature_show_login_on_startup = rs.getInteger(R.integer.feature_show_login_on_startup);
            if (feature_show_login_on_startup == 1) {
                CFxFileBrowser fileBrowser =  CFxApplication.GetApplication().GetBrowser();
                if (fileBrowser != null)
                    fileBrowser.finish();
            }
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onTermsOfUseClicked(View view) {
            String strLanguage = CFxApplication.GetApplication().GetLanguage();
            // The terms page is a bundled asset under a folder named by the application's language
            // code.
            String url = "file:///android_asset/Support/messages/" + strLanguage + "/Terms_of_Use.html";

        Intent intent = new Intent(view.getContext(), CFxWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
        startActivity(intent);
    }

    public void onPrivacyClicked(View view) {

        try {
            String privacyUrl = getResources().getString(R.string.privacy_url);
            // Opens the privacy URL with an external ACTION_VIEW handler. If no activity can
            // handle it, an error dialog is shown instead of crashing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));

        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage( getResources().getString(R.string.licensing_internal_error) + ".");
            builder.setTitle(R.string.licensing_key_error);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.show();
        }

    }
}
