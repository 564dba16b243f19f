/*
 * Carries an ActivateModel for the bus, built from an email and activation number or, through
 * getTrial, as a trial request.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.ActivateModel;

public class ActivateEvent {
	public ActivateModel activateModel;

	public ActivateEvent(String email, String activationNumber) {
		activateModel = new ActivateModel(email, activationNumber);
	}

	private ActivateEvent() {}

	public static ActivateEvent getTrial(String email, String token) {
		ActivateEvent tmp = new ActivateEvent();
		tmp.activateModel = new ActivateModel();
		// A non-null token is sent instead of the email, so only one of the two is ever set.
		if (token == null) {
			tmp.activateModel.email = email;
		} else {
			tmp.activateModel.token = token;
		}
		tmp.activateModel.setTrial();
		return tmp;
	}
}
