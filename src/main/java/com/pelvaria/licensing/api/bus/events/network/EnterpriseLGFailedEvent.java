/*
 * Wraps an EnterpriseLGResponse in its own event type so subscribers can separate it from the
 * success event.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.EnterpriseLGResponse;

public class EnterpriseLGFailedEvent {
    public EnterpriseLGResponse response;

    public EnterpriseLGFailedEvent(EnterpriseLGResponse response) {
        this.response = response;
    }
}
