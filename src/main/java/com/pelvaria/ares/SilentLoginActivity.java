/*
 * Runs a login without any screen of its own. It reads an email and a password from the launching
 * intent, posts them as a LoginEvent on the shared bus, and finishes when a failure or success
 * event comes back. Result code 1 means the login failed or the success check refused the event.
 */
package com.pelvaria.ares;

import android.os.Bundle;
import android.util.Log;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.squareup.otto.Subscribe;

public class SilentLoginActivity extends CFxActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    String email = extras.getString("email");
    String password = extras.getString("password");

    // Registering before posting means a reply event that is dispatched during or after the post
    // still reaches the subscriber methods below.
    BusProvider.getInstance().register(this);

    LoginEvent event = new LoginEvent(email, password);
    BusProvider.getInstance().post(event);
  }

  @Subscribe
  public void onLoginFailedEvent(LoginFailedEvent loginFailedEvent)
  {
    setResult(1);
    finish();
  }

  @Subscribe
  public void onLoginSussessEvent(LoginSuccessEvent event)
  {
    if (!LoginSuccessEvent.OnLoginSussess(event, true))
    {
      setResult(1);
    }
    finish();
  }

  @Override
  public void finish()
  {
    super.finish();

    try
    {
      // Otto throws IllegalArgumentException when the object is not registered, for example when
      // finish runs a second time.
      BusProvider.getInstance().unregister(this);
    }
    catch (IllegalArgumentException exc)
    {
      Log.e("SilentLoginActivity", "finish()", exc);
    }
  }
}
