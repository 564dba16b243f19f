/*
 * Forwards the account-creation result to the bus. Success posts the raw Response, and failure
 * posts the error's HTTP response, which Retrofit leaves null when no response arrived.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.NewAccountFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.NewAccountSuccessEvent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewAccountCallback implements Callback<Response> {

    @Override
    public void success(Response s, Response response) {
        BusProvider.getInstance().post(new NewAccountSuccessEvent(s));
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        BusProvider.getInstance().post(new NewAccountFailedEvent(retrofitError.getResponse()));
    }

}
