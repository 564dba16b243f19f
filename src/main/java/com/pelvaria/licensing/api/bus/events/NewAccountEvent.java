/*
 * Wraps a NewAccountModel built from email, password, first and last names and the int k.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.NewAccountModel;

public class NewAccountEvent {
	public NewAccountModel newAccount;

    public NewAccountEvent(String email, String pass, String first, String last, int k) {
        newAccount = new NewAccountModel(email, pass, first, last, k);
	}
}
