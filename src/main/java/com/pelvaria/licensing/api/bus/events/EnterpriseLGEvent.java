/*
 * Wraps an EnterpriseLGModel built from an email, password and user id so they travel as a single
 * event.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.EnterpriseLGModel;

public class EnterpriseLGEvent  {
    public EnterpriseLGModel enterpriseLGModel;

    public EnterpriseLGEvent(String email, String password, String userId) {
        enterpriseLGModel = new EnterpriseLGModel(email, password, userId);
    }
}
