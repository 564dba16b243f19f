/*
 * Carries the server reply, or a made-up one on network error, when the /enabled result is not 0.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.BasicResponse;

public class AccountEnabledFailedEvent {

    public BasicResponse response;

    public AccountEnabledFailedEvent(BasicResponse response) {
        this.response = response;
    }
}
