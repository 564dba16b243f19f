/*
 * Shows the current account's email, name, license status and remaining days, and lets the user
 * open account management, sign in or sign out. Data comes from the licensing singleton and from
 * the package's ".LICENSE" shared preferences. Sign-out goes through the static logout, which
 * checks the network and unlinks cloud connections. It then posts a LogoutEvent whose callback
 * calls deleteLicenseAndFinish. That method runs deleteLicense to clear license state and notify
 * the core through the message queue. It then opens the login page or resets the browser.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LogoutEvent;
import com.pelvaria.licensing.utils.LicensingUtils;

public class ManageAccountActivity extends CFxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without initialization the activity closes before inflating any layout, and the return
		// keeps the rest of onCreate from running.
		if(!CFxApplication.GetApplication().IsInitialized())
		{
			finish();
			return;
		}

		setContentView( R.layout.license_manage_account );

		TextView logo  = findViewById(R.id.tv_logo);
		logo.setText(R.string.my_account);

		final LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
		// Runs before the license type, expiry and remaining-day queries further down.
		licensingAndroidUtils.checkLicense();

		Button button = findViewById( R.id.btnManageAccount );
		button.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// The page address is looked up through the native entry point by resource key and
				// handed to the web view activity with a title.
				intent.putExtra("url", CFxJNIEntryPoint.GetResource("LicenseManageAccountUrl"));
				intent.putExtra("title", getResources().getString(R.string.licensing_manage_account));
                startActivity(intent);
			}
		});

		final String token = licensingAndroidUtils.getLoginToken();
		// Signed in means a non-null, non-empty token, and the result is read once here. The
		// sign-out listener and the label setup below both use this value, so a token change while
		// the screen is open is not picked up.
		final boolean isSignedIn = (token !=null && !token.isEmpty());
		
		Button btnSignOut = findViewById( R.id.btnSignOut );
		btnSignOut.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Signed out, the button opens the login page and closes this screen; signed in,
				// it logs out, with the view's context cast to Activity.
				if(!isSignedIn)
				{
					CFxApplication.GetApplication().GetBrowser().OpenLoginPage();
					finish();
				}
				else
					logout((Activity) v.getContext());
			}
		});

		Button btnBackButton = findViewById( R.id.btn_back );
		btnBackButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// TextViews
		TextView remainingDays = findViewById(R.id.remainingDays);
		TextView mail = findViewById(R.id.tv_mail);
		TextView userName = findViewById(R.id.tv_user_name);
		TextView licenseStatus = findViewById(R.id.tv_license_status);

		// Same preferences file that the silent enterprise and license-check activities write to;
		// missing keys read as empty strings.
		SharedPreferences share = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
		String user = share.getString("user", "" );
		String first_name = share.getString("firstName", "" );
		String last_name = share.getString("lastName", "" );

		if (isSignedIn)
		{
			// User name and e-mail
			mail.setText(user);
			// With no stored names this shows a single space.
			userName.setText(first_name + " " + last_name);

			// Account management is usable only when signed in; at 0.7 alpha the disabled button
			// is dimmed.
			button.setEnabled(true);
			button.setAlpha((float) 1.0);

			btnSignOut.setText(R.string.licensing_logout);
			btnSignOut.setCompoundDrawablesWithIntrinsicBounds( R.drawable.signout,0,0,0);
		}
		else
		{
			mail.setText(R.string.licensing_unreg_user);
			userName.setText("");

			button.setEnabled(false);
			button.setAlpha((float) 0.7);

			btnSignOut.setText(R.string.licensing_login);
			btnSignOut.setCompoundDrawablesWithIntrinsicBounds( R.drawable.signin,0,0,0);
		}
		
		//get the number of remaining days
		int remaining_days;

		// A trial shows the trial label, and an expired non-trial license shows simple mode; both
		// count days with GetRemainingDays. Every other case counts subscription days.
		if( licensingAndroidUtils.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL || licensingAndroidUtils.isExpired()) // get remaining Trial days
		{
			if( licensingAndroidUtils.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL )
				licenseStatus.setText(R.string.licensing_trial);
			else
				licenseStatus.setText(R.string.licensing_simple_mode);
			
			remaining_days = licensingAndroidUtils.GetRemainingDays();
		}
		else // get remaining subscription days
		{
			String options = licensingAndroidUtils.getOptions();

			if (options != null)
			{
				TextView tv_invoice_type = findViewById(R.id.tv_license_invoice_type);

				// Only the "NFR" and "EDU" suffixes reveal the invoice-type label; otherwise it is
				// left as the layout sets it.
				if (options.endsWith("NFR"))
				{
					tv_invoice_type.setVisibility(View.VISIBLE);
					tv_invoice_type.setText(R.string.licensing_nfr);
				}
				else if (options.endsWith("EDU"))
				{
					tv_invoice_type.setVisibility(View.VISIBLE);
					tv_invoice_type.setText(R.string.licensing_edu);
				}
			}

			// Any stored type not matched below, including an empty one, shows the generic active
			// label.
			String licenseType = share.getString("licenseType", "");

			if (licenseType.equals("ANNUAL"))
				licenseStatus.setText(R.string.licensing_annual);
			else if (licenseType.equals("FLEXCLOUDANNUAL"))
				licenseStatus.setText(R.string.licensing_flex_cloud_annual);
			else if (licenseType.equals("FLEXCLOUDTHREEYEAR"))
				licenseStatus.setText(R.string.licensing_flex_cloud_3year);
			else if (licenseType.equals("ENTERPRISE"))
				licenseStatus.setText(R.string.licensing_enterprise);
			else
				licenseStatus.setText(R.string.licensing_active);

			remaining_days = licensingAndroidUtils.GetRemainingSubscriptionDays();
		}		

		String sRemainingDays = String.valueOf(remaining_days);

		// Examples: 0 days gives "< 1" with the plural string, 1 gives the singular string with
		// "1", and 5 gives the plural with "5". Expiry replaces the count with the infinity sign
		// and always uses the plural, even when remaining_days is 1.
		if( remaining_days == 0 )
			sRemainingDays = "< 1";
		if(licensingAndroidUtils.isExpired())
			sRemainingDays = "\u221E";

		String remainingDaysText = (licensingAndroidUtils.isExpired() || remaining_days != 1) ?
			String.format(CFxApplication.GetApplication().getResources().getString(R.string.licensing_days_remaining), sRemainingDays) :
			String.format(CFxApplication.GetApplication().getResources().getString(R.string.licensing_day_remaining), sRemainingDays);

		remainingDays.setText(remainingDaysText);
	}

	public static void logout(final Activity activity)
	{
		// Without a network the user sees an error and nothing is unlinked or deleted.
		if (!LicensingAndroidUtils.isNetworkAvailable())
		{
			LicensingAndroidUtils.showErrorMessage(CFxApplication.GetApplication().getResources().getString(R.string.licensing_iap_no_internet_connection), activity);
			return;
		}

		// Cloud accounts are unlinked only when this feature value is at least 1. The second
		// connection is checked only inside this block and only when its own feature value is
		// exactly 1.
		if (activity.getResources().getInteger(R.integer.feature_cloud_areskudo) >= 1)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxAresKudoConnection akudo = browser.GetAresKudo();

			if (akudo != null && akudo.IsLinked())
				akudo.Unlink();

			if (activity.getResources().getInteger(R.integer.feature_cloud_kpsmax) == 1)
			{
				CFxKPSMaxConnection kpsMaxConnection = browser.GetKPSMaxConnection();

				if (kpsMaxConnection != null && kpsMaxConnection.IsLinked())
					kpsMaxConnection.Unlink();
			}
		}

		final LicensingAndroidUtils licensing = LicensingAndroidUtils.getInstance();
		// The dialog is dismissed inside the logout callback, which then deletes the license
		// whether or not the server reported an error; status "1" is logged for success and "0"
		// for failure.
		licensing.showLoadingDialog(activity);

		BusProvider.getInstance().post(new LogoutEvent(licensing.getLoginToken(), new LogoutCallback.OnLogoutListener()
		{
		    @Override
		    public void onResult(String error)
		    {
				licensing.dismissLoadingDialog(activity);

				String status = (error == null) ? "1" : "0";
				CFxApplication.GetApplication().GetAnalytics().logEvent("checkin_license", "status", status);

				deleteLicenseAndFinish(activity);
			}
		}));
	}

	/**
	 * Clears the stored license, login token and capabilities both in the licensing store and in
	 * CFxCapabilities. A non-empty FeatureSSO string enables the success message, when a browser
	 * exists, and a new SSO run.
	 */
	public static void deleteLicense()
	{
		LicensingUtils licensing = LicensingUtils.getInstance();
		LicensingAndroidUtils licensingAndroid = LicensingAndroidUtils.getInstance();
		CFxApplication application = CFxApplication.GetApplication();
		CFxFileBrowser browser = application.GetBrowser();

		licensingAndroid.deleteLicense();
		licensingAndroid.deleteLoginToken();
		licensingAndroid.deleteCapabilities();
		CFxCapabilities.getInstance().RemoveAllCapabilities();
		
		Resources resources = application.getResources();
		String sso = resources.getString(R.string.FeatureSSO);

		// Clear Intercom data
		CFxIntercom.getInstance().LogoutIntercom();

		// Display logout success message
		if (browser != null && !sso.isEmpty())
		{
			LicensingAndroidUtils.showMessage(
					String.format(resources.getString(R.string.licensing_logout_success), resources.getString(R.string.app_name)),
					null,
					browser
			);
		}

		// Disable KUDO message
		if(CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"))
			CFxCapabilities.getInstance().RemoveCapability("arestouch.areskudo");
		licensing.mKudoMessageLocked = false;

		// Sign out from core and update UI
		CFxMessageQueue.CFxRunnableEvent event = application.GetMessageQueue().new CFxRunnableEvent(new Runnable()
		{
			@Override
			public void run()
			{
				CFxJNIEntryPoint.OnUserLoggedOut();
			}
		});
		CFxApplication.GetApplication().GetMessageQueue().PostMessage(event);

		// Run SSO again after logout, if SSO is enabled
		if(!sso.isEmpty())
		{
			Activity ctx = CFxApplication.GetApplication().GetTopActivity();

			// SSO restarts only when the top activity is a CFxActivity; otherwise nothing happens.
			if (ctx instanceof CFxActivity)
				((CFxActivity) ctx).RunSSO(true);
		}
	}

	static void deleteLicenseAndFinish(final Activity activity) 
	{
		deleteLicense();
		
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		int showLoginOnStartUp = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_show_login_on_startup);

		// A feature value of 1 sends the user to the login page and marks licensing as unfinished;
		// any other value resets the browser.
		if(showLoginOnStartUp == 1)
		{
			browser.OpenLoginPage();
			LicensingAndroidUtils.getInstance().unFinishLicensing();
		}
		else
		{
			browser.Reset();
		}

		// Finish the ManageAccountActivity activity
		//but not the LicensingActivity activity that shows the main screen
		if(activity instanceof ManageAccountActivity)
			activity.finish();
	}

	@Override
	public void onPause()
	{
		super.onPause();
        // Suppresses the exit transition, in line with the no-animation flag used on the intents
        // started here.
        overridePendingTransition( 0, 0 );
	}
}
