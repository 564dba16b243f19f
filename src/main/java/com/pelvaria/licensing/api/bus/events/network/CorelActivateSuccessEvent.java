/*
 * Wraps a CorelActivateResponse for posting on the bus.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.CorelActivateResponse;

public class CorelActivateSuccessEvent {
	public CorelActivateResponse response;
	
	public CorelActivateSuccessEvent(CorelActivateResponse response) {
		this.response=response;
	}
	
	/**
	 * Output reads CorelActivateSuccessEvent{response=...} with the response's toString inside, or
	 * "null" when none was given.
	 */
	@Override
	public String toString() {
		return "CorelActivateSuccessEvent{" +
			"response=" + response +
			'}';
	}
}
