/*
 * Turns the /new reply into bus events. Result 0 posts NewAccountSuccessEvent and any other result
 * posts NewAccountFailedEvent. A transport failure posts a failed event with a placeholder
 * message. Every path also posts NetworkRequestFinishedEvent.
 */
package com.pelvaria.licensing.api.callbacks;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.NetworkRequestFinishedEvent;
import com.pelvaria.licensing.api.bus.events.network.NewAccountFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.NewAccountSuccessEvent;
import com.pelvaria.licensing.model.response.BasicResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewAccountCallback implements Callback<BasicResponse> {

    @Override
    public void success(BasicResponse basicResponse, Response response) {

        // Only result 0 counts as success; any non-zero code is handed to subscribers inside the
        // failed event.
        if (basicResponse.result == 0) {
            BusProvider.getInstance().post(new NewAccountSuccessEvent(basicResponse));
        } else {
            BusProvider.getInstance().post(new NewAccountFailedEvent(basicResponse));
        }

        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());
    }

    @Override
    public void failure(RetrofitError error) {
        // The finished event is posted before the failure event here, the reverse of success().
        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());

        // TODO: real retrofit error
        BasicResponse resp = new BasicResponse();
        resp.message = "Network error";
        BusProvider.getInstance().post(new NewAccountFailedEvent(resp));
    }
}
