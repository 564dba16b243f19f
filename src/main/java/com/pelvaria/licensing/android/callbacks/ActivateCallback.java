package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.model.response.ActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * API qs callback
 * Handles responses from network and send events to bus
 * <p/>
 */
public class ActivateCallback implements Callback<ActivateResponse> {

    public ActivateCallback() {
    }

    /**
     * Handles network responses
     *
     * @param response
     * @param responseResponse
     */

    @Override
    public void success(ActivateResponse response, Response responseResponse) {

        /*
         * On success
         * If login and/or license are valid post event ActivateSuccessEvent to bus
         * If they are not post event ActivateFailedEvent to bus
         * Callback should have listeners for these events
         * If username, password or serialnumber,devicnumber combination is not valid on server
         * we get response code 401
         * Login screen has a custom bus callback registered to bus which is/may be registered to bus later
         * We dont create LoginActivity to handle/bind to the bus, call it individually since it is registered to bus
         */

        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();

        // result mirrors bindStatus so listeners can read result alone. Below, it is overwritten
        // with -3 (bound but no license) or -5 (unknown status).
        response.result = response.bindStatus;

        if(response.bindStatus == 0) {
            if (response.license == null) {
                response.result = -3;
                response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_license_not_valid);
                BusProvider.getInstance().post(new ActivateFailedEvent(response));
            } else {
                // Otto delivers synchronously, so subscribers of this event run before the token
                // below is stored.
                BusProvider.getInstance().post(new ActivateSuccessEvent(response));

                //save JWT token
                if (response.token != null) {
                    utils.setLoginToken(response.token);
                }
            }
            // Returning here keeps status 0 out of the failure branches below.
            return;
        }

        // On -1 the stored license and capabilities are always deleted. The login token is deleted
        // only when FeaturePeriodicLicenseChecks is 0. checkLicense then runs on the cleared
        // state.
        if(response.bindStatus == -1){ //invalid license
            utils.deleteLicense();
            if(CFxApplication.GetApplication().getResources().getInteger(R.integer.FeaturePeriodicLicenseChecks) == 0) {
                utils.deleteLoginToken();
            }
            utils.deleteCapabilities();
            utils.checkLicense();
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_license_not_valid);
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        }
        else if(response.bindStatus == 2) { //occupied licenses
            // result stays 2, so listeners can tell occupied seats apart from an invalid license.
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_occupied_licenses);
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        } else { //really should not reach here
            // Any status other than 0, -1 or 2 is reported as a network error, with result -5.
            response.result= -5; //network error;
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);
            BusProvider.getInstance().post(new ActivateFailedEvent(response));
        }

    }

    /**
     * Handles network problems and failed responses
     *
     * @param error
     */

    @Override
    public void failure(RetrofitError error) {

        /*
         * On failure post failure event to bus
         */

        ActivateResponse response  = new ActivateResponse();

        // Default -5 covers replies with no HTTP response. Only a 401 status replaces it, so bad
        // credentials can be told apart. The message text is the same in both cases.
        response.result = -5; //network error;
        if(error != null && error.getResponse() != null) {
            if (error.getResponse().getStatus() == 401) {
                response.result = 401;
            }
        }
        response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);

        BusProvider.getInstance().post(new ActivateFailedEvent(response));
    }

}
