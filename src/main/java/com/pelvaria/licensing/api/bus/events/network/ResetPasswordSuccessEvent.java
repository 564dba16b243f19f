/*
 * Carries the /password reply when its result is 0.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.BasicResponse;

public class ResetPasswordSuccessEvent {

    public BasicResponse response;

    public ResetPasswordSuccessEvent(BasicResponse response) {
        this.response = response;
    }

    /**
     * Readable form for logging; the nested value prints through BasicResponse's own toString.
     */
    @Override
    public String toString() {
        return "ResetPasswordSuccessEvent{" +
                "response=" + response +
                '}';
    }
}
