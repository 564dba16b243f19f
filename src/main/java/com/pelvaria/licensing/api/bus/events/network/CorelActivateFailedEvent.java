/*
 * Wraps a CorelActivateResponse in its own event type so subscribers can separate it from the
 * success event.
 */
package com.pelvaria.licensing.api.bus.events.network;

import com.pelvaria.licensing.model.response.CorelActivateResponse;

public class CorelActivateFailedEvent {
    public CorelActivateResponse response;

    public CorelActivateFailedEvent(CorelActivateResponse response) {
        this.response = response;
    }
}
