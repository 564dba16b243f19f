/*
 * Request event that wraps a ready-made password model; ApiService sends it to the /password
 * endpoint.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.ForgotPasswordModel;

public class ForgotPasswordEvent {

    public ForgotPasswordModel passwordModel;

    public ForgotPasswordEvent(ForgotPasswordModel passwordModel) {
        this.passwordModel = passwordModel;
    }
}
