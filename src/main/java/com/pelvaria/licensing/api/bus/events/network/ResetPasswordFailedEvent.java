/*
 * Carries the /password reply when the result is non-zero, or a placeholder on network error.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.BasicResponse;

public class ResetPasswordFailedEvent {

    public BasicResponse response;

    public ResetPasswordFailedEvent(BasicResponse response) {
        this.response = response;
    }
}
