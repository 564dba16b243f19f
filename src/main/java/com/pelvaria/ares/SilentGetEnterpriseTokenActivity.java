/*
 * Requests an enterprise login token for the email and name extras over the event bus, registering
 * before posting so the answer reaches the handlers. A failure or null token returns result 1 and
 * closes. Success stores the email as "user" in the ".LICENSE" preferences and saves the token. It
 * then starts SilentLicenseCheckActivity, whose result 1 is passed back; this activity finishes
 * after any result. finish also unregisters from the bus.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.EnterpriseLGEvent;
import com.pelvaria.licensing.api.bus.events.network.EnterpriseLGFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.EnterpriseLGSuccessEvent;
import com.squareup.otto.Subscribe;

public class SilentGetEnterpriseTokenActivity extends CFxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String email     = bundle.getString("email");
		String firstName = bundle.getString("firstname");
		String lastName  = bundle.getString("lastname");

		BusProvider.getInstance().register(SilentGetEnterpriseTokenActivity.this);

		BusProvider.getInstance().post(new EnterpriseLGEvent(email, firstName, lastName));
	}

	@Subscribe
	public void onEnterpriseLGFailedEvent( EnterpriseLGFailedEvent event )
	{
		setResult(1);
		finish();
	}

	@Subscribe
	public void onEnterpriseLGSussessEvent( EnterpriseLGSuccessEvent event )
	{
		LicensingAndroidUtils laUtils = LicensingAndroidUtils.getInstance();

		if( event.response.token == null )
		{
			setResult(1);
			finish();
			return;
		}

		CFxApplication application = CFxApplication.GetApplication();
		String email = getIntent().getExtras().getString("email");

		SharedPreferences share = application.getSharedPreferences(application.GetPackageName() + ".LICENSE", 0);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("user",  email);
		// commit writes synchronously, so the stored user is in place before the token is set and
		// the license check starts.
		editor.commit();

		laUtils.setLoginToken( event.response.token );

		Intent intent = new Intent(this, SilentLicenseCheckActivity.class);
		intent.putExtra("email", email);
		startActivityForResult(intent, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == 1)
		{
			Intent returnKey = new Intent();
			setResult(resultCode, returnKey);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// The bus throws IllegalArgumentException for an object that is not registered; it is
		// logged so finish still completes.
		try {
			BusProvider.getInstance().unregister(SilentGetEnterpriseTokenActivity.this);
		} catch (IllegalArgumentException e) {
			Log.e("SilentGetEnterpriseTokenActivity", "finish()", e);
		}
	};
}
