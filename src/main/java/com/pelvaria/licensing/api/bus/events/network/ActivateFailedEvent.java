/*
 * Wraps an ActivateResponse in an event type distinct from ActivateSuccessEvent, so subscribers
 * can tell the outcomes apart.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.ActivateResponse;

public class ActivateFailedEvent {
    public ActivateResponse response;

    public ActivateFailedEvent(ActivateResponse response) {
        this.response = response;
    }
}
