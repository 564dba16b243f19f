/*
 * Activates the license silently through the event bus and ends in finish on every path. The
 * expiry state is recorded before the request. Both success events go to ActivationSuccess, which
 * stores the license or falls back to the login page. Both failure events go to ActivationFailed,
 * which picks a next step from the extras and feature flags. finish unregisters from the bus and
 * rechecks the license. It refreshes the UI when expiry changed and shows the expiry message while
 * expired.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.squareup.otto.Subscribe;

/* Silently checks the license; shows the login page on startup if it is expired */
public class SilentLicenseCheckActivity extends CFxActivity
{
	/**
	 * Request code for the silent login started on failure; its result closes this activity.
	 */
	public static final int SILENTLOGIN = 1000095;
	/**
	 * m_before holds the expiry state at creation, and m_result the last failure code, which stays
	 * 0 on success; finish compares and reports both.
	 */
	boolean m_before;
	int m_result = 0;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
	
	 	LicensingAndroidUtils laUtils = LicensingAndroidUtils.getInstance();
	 	m_before = laUtils.isExpired();
		
		BusProvider.getInstance().register(SilentLicenseCheckActivity.this);

	    // Product value 5 posts the fixed-key activation request instead of the token-based one.
	    if(CFxApplication.GetApplication().getProduct() != 5)
	    {
		    BusProvider.getInstance().post( new ActivateEvent( null, laUtils.getLoginToken() ) );
		}
	    else // Corel
		    BusProvider.getInstance().post(new CorelActivateEvent("FULLKEY220"));
	}

	@Subscribe
	public void onActivateFailedEvent( ActivateFailedEvent event )
	{
		ActivationFailed(event.response.result);
	}
	
	@Subscribe
	public void onActivateSuccessEvent( ActivateSuccessEvent event )
	{
		ActivationSuccess(event.response.license, event.response.organizationId);
	}

	@Subscribe
	public void onActivateFailedEvent( CorelActivateFailedEvent event )
	{
		ActivationFailed(event.response.result);
	}

	@Subscribe
	public void onActivateSuccessEvent( CorelActivateSuccessEvent event )
	{
		ActivationSuccess(event.response.license, 0);
	}

	private void ActivationFailed(int result)
	{
		m_result = result;
		LicensingAndroidUtils laUtils = LicensingAndroidUtils.getInstance();
		
		// deleteLicense also clears the login token and capabilities and queues the logged-out
		// notice to the core.
		if(result == 401) // License validation error - Unauthorized. Log out from this computer.
			ManageAccountActivity.deleteLicense();
		
		boolean isLicensingDisabled = getResources().getInteger( R.integer.feature_disable_licensing ) != 0;
		boolean showLoginOnStartUp = getResources().getInteger(R.integer.feature_show_login_on_startup) == 1;

		Bundle bundle = getIntent().getExtras();
		String email    = null;
		String password = null;

		if( bundle != null )
		{
		  	email    = bundle.getString("email");
		  	password = bundle.getString("password");
		}

		// Addin
		String addin = getResources().getString(R.string.id_lg_api_key);		
		// Branches are tried in order: a non-empty API key with an email returns result 1; an
		// email with a password starts a silent login; an expired license, with licensing enabled
		// and login-on-startup set, opens the login page; anything else finishes licensing.
		if(!addin.isEmpty() && email != null)
		{
			setResult(1);
			finish();
		}
		else
		if( email != null && password != null )
		{
			Intent withoutTokenIntent = new Intent(SilentLicenseCheckActivity.this, SilentLoginActivity.class);
			withoutTokenIntent.putExtra("email",    email);
			withoutTokenIntent.putExtra("password", password);
			startActivityForResult(withoutTokenIntent, SILENTLOGIN);
		}
		else
		if( laUtils.isExpired() && !isLicensingDisabled && showLoginOnStartUp )
		{
			OpenLoginPage();

			finish();
		}
		else
		{
			laUtils.finishLicensing();

			finish();
		}	  			 	
	}

	private void ActivationSuccess( String licenseString, int orgId )
	{
		final LicensingAndroidUtils laUtils = LicensingAndroidUtils.getInstance();

		boolean success = LicensingAndroidUtils.getInstance().setLicenseString(licenseString);
		
		// A rejected license string finishes licensing when licensing is disabled or
		// login-on-startup is off; otherwise the login page opens.
		if(!success)
		{
			int tempDisableLicensing = getResources().getInteger( R.integer.feature_disable_licensing );
			int showLoginOnStartup = getResources().getInteger( R.integer.feature_show_login_on_startup);
			if ( tempDisableLicensing != 0 || showLoginOnStartup != 1 )
				laUtils.finishLicensing();
			else
				OpenLoginPage();
		}
		else
		{
			// Reset the stored remaining days
			CFxApplication application = CFxApplication.GetApplication();
			SharedPreferences share = application.getSharedPreferences(application.GetPackageName() + ".LICENSE", 0);
			SharedPreferences.Editor editor = share.edit();
			// Integer.MIN_VALUE overwrites the stored remaining-days value to reset it.
			editor.putInt("remainingDays", Integer.MIN_VALUE);
			editor.commit();
			
			laUtils.finishLicensing();
			laUtils.checkLicense();

			// The core is told of the activation, with the organization id, through the message
			// queue; the fixed-key path passes 0.
			CFxMessageQueue.CFxRunnableEvent event = CFxApplication.GetApplication().GetMessageQueue().new CFxRunnableEvent(new Runnable()
			{
				@Override
				public void run()
				{
					CFxJNIEntryPoint.OnUserActivated( orgId );
				}
			});
			CFxApplication.GetApplication().GetMessageQueue().PostMessage(event);
		}
		
		finish();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the silent login's result closes this activity, whatever its result code.
		if(requestCode == SILENTLOGIN)
			finish();
	}

    @Override
	public void finish()
	{
		// Runs after every outcome above, so the bus registration made in onCreate is removed
		// here.
		super.finish();

		try{
			BusProvider.getInstance().unregister(SilentLicenseCheckActivity.this);
		} catch (IllegalArgumentException e) {
			Log.e("SilentLicenseCheck", "finish()", e);
		}
		LicensingAndroidUtils laUtils = LicensingAndroidUtils.getInstance();
		laUtils.checkLicense();
		boolean now = laUtils.isExpired();
		// A refresh happens only when expiry flipped either way. For example, not expired before
		// and expired now refreshes and also shows the expiry message, while expired both times
		// skips the refresh but still shows the message.
		if(!m_before && now || m_before && !now)
			LicensingAndroidUtils.RefreshUIAfterLicenseChanged(new int[] {m_result});
		if(now)
			laUtils.ShowMessageIfLicenseExpired(m_result);
	}
}
