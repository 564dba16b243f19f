/*
 * Sets up the licensing plumbing when the process starts. It builds the REST client, wraps it in
 * an ApiService and registers both that service and the application itself on the shared Otto bus,
 * so request events posted elsewhere reach the network layer. It then gives the host helper a
 * context, asks it to generate a host id, and creates the licensing utility singleton with this
 * context. The application also subscribes to bus events itself, for example logging each host id
 * it receives.
 */
package com.pelvaria.licensing;

import android.app.Application;
import android.util.Log;

import com.pelvaria.licensing.api.ApiService;
import com.pelvaria.licensing.api.LicenseApi;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.host.HostIdEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.utils.HostUtils;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit.RestAdapter;

public class LicensingApplication extends Application {

    private final String LOG_TAG = getClass().getSimpleName();

    private Bus mBus = BusProvider.getInstance();

    private ApiService mApiService;

    @Override
    public void onCreate() {
        super.onCreate();

        // The service gets the same bus instance it is registered on in the next line. Its
        // @Subscribe handlers receive request events only after that register call.
        mApiService = new ApiService(buildApi(), mBus);
        mBus.register(mApiService);
        // Registering the application lets its two @Subscribe methods receive events posted on the
        // shared bus.
        mBus.register(LicensingApplication.this);

        HostUtils.getInstance().setContext(this);
        HostUtils.getInstance().generateHostId(this);

        LicensingAndroidUtils.getInstance(this);
    }

    private LicenseApi buildApi() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://api.example/activation/android")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        return restAdapter.create(LicenseApi.class);
    }

    @Subscribe
    public void onHostIdEvent(HostIdEvent event) {
        Log.d(LOG_TAG, "hostIdEvent: " + event.hostId);
    }

    @Subscribe
    public void onActivateFailedEvent(ActivateFailedEvent event) {
        LicensingAndroidUtils.LicenseType licenseType = LicensingAndroidUtils.getInstance().getLicenseType();
        if (licenseType == LicensingAndroidUtils.LicenseType.FULL || licenseType != LicensingAndroidUtils.LicenseType.TRIAL) {
        }
    }
}
