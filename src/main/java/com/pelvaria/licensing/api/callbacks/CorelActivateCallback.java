/*
 * Turns the reply to the second /activate call into its success or failure event, then posts
 * NetworkRequestFinishedEvent. Unlike the login and activate callbacks, it does no token handling:
 * there is no expiry code, and nothing is saved or deleted. Network errors become a failure event
 * with a placeholder message.
 */
package com.pelvaria.licensing.api.callbacks;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.CorelActivateSuccessEvent;
import com.pelvaria.licensing.api.bus.events.network.NetworkRequestFinishedEvent;
import com.pelvaria.licensing.model.response.CorelActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CorelActivateCallback implements Callback<CorelActivateResponse> {

    public static final int RESULT_OK = 0;

    @Override
    public void success(CorelActivateResponse basicResponse, Response response) {

        if (basicResponse.result == RESULT_OK) {

            // TODO: FIND better way
            if (basicResponse.license == null) {
                // A reply with result 0 but no license is treated as a failure, the same rule the
                // other activation callbacks use.
                BusProvider.getInstance().post(new CorelActivateFailedEvent(basicResponse));
            } else {
                BusProvider.getInstance().post(new CorelActivateSuccessEvent(basicResponse));
            }
        } else {
            BusProvider.getInstance().post(new CorelActivateFailedEvent(basicResponse));
        }

        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());
    }

    @Override
    public void failure(RetrofitError error) {
        // The finished event is posted before the failure event here, the reverse of success().
        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());

        // TODO: real retrofit error
        CorelActivateResponse resp = new CorelActivateResponse();
        resp.message = "Network error";
        BusProvider.getInstance().post(new CorelActivateFailedEvent(resp));
    }
}
