/*
 * Reuses ActivateResponse as its payload, the same type LoginSuccessEvent carries, so both
 * outcomes expose the same fields.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class LoginFailedEvent {
    public ActivateResponse response;

    public LoginFailedEvent(ActivateResponse response) { this.response = response; }
}
