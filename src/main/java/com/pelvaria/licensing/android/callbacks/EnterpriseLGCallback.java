/*
 * Turns the enterprise token request result into one of two bus events. Success requires a zero
 * result code and a token, and anything else, including transport failures, posts the failure
 * event.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.EnterpriseLGFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.EnterpriseLGSuccessEvent;
import com.pelvaria.licensing.model.response.EnterpriseLGResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnterpriseLGCallback implements Callback<EnterpriseLGResponse> {

    public static final int RESULT_OK = 0;

    @Override
    public void success(EnterpriseLGResponse activateResponse, Response response) {
        // For example, result 0 with a null token posts EnterpriseLGFailedEvent with the server's
        // response object unchanged.
        if(activateResponse.result == RESULT_OK){
            if (activateResponse.token == null) {
                BusProvider.getInstance().post(new EnterpriseLGFailedEvent(activateResponse));
            } else {
                BusProvider.getInstance().post(new EnterpriseLGSuccessEvent(activateResponse));
            }
        } else {
            BusProvider.getInstance().post(new EnterpriseLGFailedEvent(activateResponse));
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // On transport or HTTP failure, the posted response holds only the network-error message,
        // and its remaining fields keep default values.
        EnterpriseLGResponse activateResponse = new EnterpriseLGResponse();
        activateResponse.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);
        BusProvider.getInstance().post(new EnterpriseLGFailedEvent(activateResponse));
    }
}
