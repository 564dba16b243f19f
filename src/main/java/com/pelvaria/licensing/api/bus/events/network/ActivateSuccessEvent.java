/*
 * Wraps an ActivateResponse for posting on the bus.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class ActivateSuccessEvent {
	public ActivateResponse response;
	
	public ActivateSuccessEvent(ActivateResponse response) {
		this.response=response;
	}
	
	/**
	 * Embeds the response's own toString, or "null" when no response was given.
	 */
	@Override
	public String toString() {
		return "ActivateSuccessEvent{" +
			"response=" + response +
			'}';
	}
}
