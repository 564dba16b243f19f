/*
 * Request event that carries an AccountEnabledModel built from an email; ApiService turns it into
 * an /enabled POST.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.AccountEnabledModel;

public class AccountEnabledEvent {

    public AccountEnabledModel accountEnabled;

    public AccountEnabledEvent(String email) {
        accountEnabled = new AccountEnabledModel(email);
    }
}
