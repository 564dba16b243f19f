package com.pelvaria.licensing.android.callbacks;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * API qs callback
 * Handles responses from network and send events to bus
 * <p/>
 */
public class SetExportsCallback implements Callback<Response> {

    /**
     * Handles network responses
     *
     */

    @Override
    public void success(Response response, Response responseResponse) {

    }

    /**
     * Handles network problems and failed responses
     *
     * @param error
     */

    @Override
    public void failure(RetrofitError error) {

    }

}
