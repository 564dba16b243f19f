/*
 * Wraps a raw Retrofit Response, not a parsed model, for the failure case.
 */
package com.pelvaria.licensing.api.bus.events.network;

import retrofit.client.Response;

public class NewAccountFailedEvent {
    public Response response;

    public NewAccountFailedEvent(Response response) {
        this.response = response;
    }
}
