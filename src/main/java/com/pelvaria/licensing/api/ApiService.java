/*
 * Bridges bus events to the HTTP interface. Each @Subscribe method takes the model carried by one
 * request event, calls the matching LicenseApi method and hands it a new callback object. Results
 * do not come back through return values, because every handler is void. Instead the callbacks
 * post success, failure and finished events to the bus. The service keeps no per-request state,
 * and each call gets its own callback instance, so replies to requests that overlap are handled
 * separately.
 */
package com.pelvaria.licensing.api;

import com.pelvaria.licensing.api.bus.events.AccountEnabledEvent;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.ForgotPasswordEvent;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.NewAccountEvent;
import com.pelvaria.licensing.api.callbacks.AccountEnabledCallback;
import com.pelvaria.licensing.api.callbacks.ActivateCallback;
import com.pelvaria.licensing.api.callbacks.CorelActivateCallback;
import com.pelvaria.licensing.api.callbacks.LoginCallback;
import com.pelvaria.licensing.api.callbacks.NewAccountCallback;
import com.pelvaria.licensing.api.callbacks.ResetPasswordCallback;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class ApiService {

    private final String LOG_TAG = ApiService.class.getSimpleName();

    private LicenseApi mApi;

    private Bus mBus;

    public ApiService(LicenseApi api, Bus bus) {
        mApi = api;
        mBus = bus;
    }

    /* Login */

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // The interface method is void and takes a Callback, so Retrofit runs the request
        // asynchronously and this handler returns without waiting for the reply.
        mApi.login(event.login, new LoginCallback());
    }

    @Subscribe
    public void onActivateEvent(ActivateEvent event) {
        mApi.activate(event.activateModel, new ActivateCallback());
    }

    @Subscribe
    public void onNewAccount(NewAccountEvent event) {
        mApi.newAccount(event.newAccount, new NewAccountCallback());
    }

    @Subscribe
    public void onAccountEnabled(AccountEnabledEvent event) {
        mApi.accountEnabled(event.accountEnabled, new AccountEnabledCallback());
    }

    @Subscribe
    public void onResetPassword(ForgotPasswordEvent event) {
        mApi.resetPassword(event.passwordModel, new ResetPasswordCallback());
    }

    @Subscribe
    public void onCorelActivateEvent(CorelActivateEvent event) {
        mApi.activateCorel(event.activateModel, new CorelActivateCallback());
    }
}
