/*
 * Carries a CorelActivateModel built from a key, optionally with a status, so it can be posted as
 * one event.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.CorelActivateModel;

public class CorelActivateEvent {
	public CorelActivateModel activateModel;

	public CorelActivateEvent(String key) {
		activateModel = new CorelActivateModel(key);
		
	}
	
	public CorelActivateEvent(String key, String status) {
		activateModel = new CorelActivateModel(key, status);
	}
}
