/*
 * Wraps an EnterpriseLGResponse in the success event type, the counterpart of
 * EnterpriseLGFailedEvent.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.EnterpriseLGResponse;

public class EnterpriseLGSuccessEvent {
    public EnterpriseLGResponse response;

    public EnterpriseLGSuccessEvent(EnterpriseLGResponse response) {
        this.response=response;
    }

    /**
     * Embeds the response's toString inside the braces, or "null" if no response was given.
     */
    @Override
    public String toString() {
        return "EnterpriseLGSuccessEvent{" +
            "response=" + response +
            '}';
    }
}
