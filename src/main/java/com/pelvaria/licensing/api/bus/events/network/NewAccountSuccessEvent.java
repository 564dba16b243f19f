/*
 * Wraps a raw Retrofit Response for posting on the bus.
 */
package com.pelvaria.licensing.api.bus.events.network;

import retrofit.client.Response;

public class NewAccountSuccessEvent {
	public Response response;
	
	public NewAccountSuccessEvent(Response response) {
		this.response=response;
	}
	
	/**
	 * Prints the Response's toString inside NewAccountSuccessEvent{...}.
	 */
	@Override
	public String toString() {
		return "NewAccountSuccessEvent{" +
			"response=" + response +
			'}';
	}
}
