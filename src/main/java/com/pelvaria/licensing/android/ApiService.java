/*
 * Bridges an Otto event bus to a Retrofit REST client. Each @Subscribe handler takes a request
 * event, pulls out its fields and makes the matching asynchronous LicenseApi call with a new
 * callback object. Results never come back through this class. The callbacks handle them, some by
 * posting result events to a bus and others by calling a listener carried in the event. The
 * constructor only stores the bus reference and does not register with it, so the instance must be
 * registered before events reach these handlers.
 */
package com.pelvaria.licensing.android;

import com.pelvaria.licensing.android.callbacks.ActivateCallback;
import com.pelvaria.licensing.android.callbacks.CapabilitiesCallback;
import com.pelvaria.licensing.android.callbacks.CorelActivateCallback;
import com.pelvaria.licensing.android.callbacks.EnterpriseLGCallback;
import com.pelvaria.licensing.android.callbacks.GetExportsCallback;
import com.pelvaria.licensing.android.callbacks.GetJwtTokenCallback;
import com.pelvaria.licensing.android.callbacks.LogExportsCallback;
import com.pelvaria.licensing.android.callbacks.LoginCallback;
import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.android.callbacks.NewAccountCallback;
import com.pelvaria.licensing.android.callbacks.SetExportsCallback;
import com.pelvaria.licensing.android.utils.AndroidHostUtils;
import com.pelvaria.licensing.api.bus.events.ActivateEvent;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;
import com.pelvaria.licensing.api.bus.events.CorelActivateEvent;
import com.pelvaria.licensing.api.bus.events.EnterpriseLGEvent;
import com.pelvaria.licensing.api.bus.events.GetExportsEvent;
import com.pelvaria.licensing.api.bus.events.GetJwtTokenEvent;
import com.pelvaria.licensing.api.bus.events.LogExportsEvent;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.LogoutEvent;
import com.pelvaria.licensing.api.bus.events.NewAccountEvent;
import com.pelvaria.licensing.api.bus.events.SetExportsEvent;
import com.pelvaria.licensing.utils.HostUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.RestAdapter;

/**
 * Service to make APi request to connect the touch and the REST API
 * <p/>
 */
public class ApiService {

    private final String LOG_TAG = ApiService.class.getSimpleName();

    private LicenseApi mApi;

    private Bus mBus;

    public ApiService(String apiUrl, Bus bus) {
        // NONE stops Retrofit from logging requests or responses.
        RestAdapter.LogLevel level = RestAdapter.LogLevel.NONE;

        // The endpoint is fixed here, and every LicenseApi path is resolved against apiUrl.
        mApi = new RestAdapter.Builder()
                .setEndpoint(apiUrl)
                .setLogLevel(level)
                .build()
                .create(LicenseApi.class);

        mBus = bus;
    }

    /**
     * Returns the shared Android HostUtils singleton on each call; the service keeps no reference
     * of its own.
     */
    public HostUtils hostUtils() {
        return AndroidHostUtils.getInstance();
    }

    /*
     * Handles events from the bus by sending the matching network requests
     */

    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // A non-null JWT goes out in the x-auth-token header. Both branches post the same
        // LoginModel to the same activate path, and both report through a LoginCallback.
        if(event.jwtToken != null) {
            mApi.loginWithJwtToken(event.jwtToken, event.login, new LoginCallback());
        } else {
            mApi.login(event.login, new LoginCallback());
        }
    }

    @Subscribe
    public void onLogoutEvent(LogoutEvent event) {
        // The listener carried in the event gets null on success or a network-error message on
        // failure.
        mApi.logout(event.logoff, new LogoutCallback(event.logoutListener));
    }

    @Subscribe
    public void onActivateEvent(ActivateEvent event) {
        // bTrial picks the endpoint: true posts to /activation/trial and false to
        // /activation/activate. Either way ActivateCallback handles the ActivateResponse.
        if(event.activateModel.bTrial){
            mApi.trial(event.activateModel, new ActivateCallback());
        } else {
            mApi.activate(event.activateModel, new ActivateCallback());
        }
    }

    @Subscribe
    public void onEnterpriseLGEvent(EnterpriseLGEvent event) {
        mApi.getEnterpriseToken(event.enterpriseLGModel, new EnterpriseLGCallback());
    }

    @Subscribe
    public void onCapabilitiesEvent(CapabilitiesEvent event) {
        // The event's Runnable goes to the callback, which runs it after updating the capability
        // set, on success and on failure.
        mApi.checkCapability(event.token, event.deviceId, event.name, new CapabilitiesCallback(event.callback));
    }

    @Subscribe
    public void onGetExportsEvent(GetExportsEvent event) {
        mApi.checkExports(event.token, event.deviceId, event.serialNumber, new GetExportsCallback());
    }

    @Subscribe
    public void onSetExportsEvent(SetExportsEvent event) {
        // exportsNumber travels as the exportsNumber query parameter, as a String.
        mApi.updateExports(event.token, event.deviceId, event.serialNumber, event.exportsNumber, new SetExportsCallback());
    }

    @Subscribe
    public void onLogExportsEvent(LogExportsEvent event) {
        // loggedExports is sent as the timeStamp query parameter.
        mApi.logExports(event.token, event.deviceId, event.serialNumber, event.loggedExports, new LogExportsCallback());
    }

    @Subscribe
    public void onGetJwtTokenEvent(GetJwtTokenEvent event) {
        // The listener in the event receives the token read from the response header, or null.
        mApi.getJwtToken(event.state, new GetJwtTokenCallback(event.callback));
    }

    @Subscribe
    public void onNewAccount(NewAccountEvent event) {
        mApi.newAccount(event.newAccount, new NewAccountCallback());
    }

    @Subscribe
    public void onCorelActivateEvent(CorelActivateEvent event) {
        mApi.activateCorel(event.activateModel, new CorelActivateCallback());
    }

}
