/*
 * Turns the result of the CoreL activation call into one of two bus events. Success is posted only
 * when the server result equals RESULT_OK and a license object came back. Every other case,
 * including transport failures, posts the failure event carrying a response object.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.pelvaria.licensing.model.response.CorelActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CorelActivateCallback implements Callback<CorelActivateResponse> {

    public static final int RESULT_OK = 0;

    @Override
    public void success(CorelActivateResponse activateResponse, Response response) {
        // A result of zero with a null license still counts as failure, so success subscribers can
        // rely on license being present.
        if (activateResponse.result == RESULT_OK) {
            if (activateResponse.license == null) {
                BusProvider.getInstance().post(new CorelActivateFailedEvent(activateResponse));
            } else {
                BusProvider.getInstance().post(new CorelActivateSuccessEvent(activateResponse));
            }
        } else {
            BusProvider.getInstance().post(new CorelActivateFailedEvent(activateResponse));
        }
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // The new response carries only the network-error message; its other fields keep default
        // values, and no RetrofitError detail is passed on.
        CorelActivateResponse activateResponse = new CorelActivateResponse();
        activateResponse.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);
        BusProvider.getInstance().post(new CorelActivateFailedEvent(activateResponse));
    }
}
