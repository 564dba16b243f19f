/*
 * Pairs a state string with a GetJwtTokenListener in one bus event; both are stored exactly as
 * given.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.android.callbacks.GetJwtTokenCallback;

public class GetJwtTokenEvent {
    public GetJwtTokenCallback.GetJwtTokenListener callback;
    public String state;

    public GetJwtTokenEvent(String state, GetJwtTokenCallback.GetJwtTokenListener callback) {
        this.state = state;
        this.callback = callback;
    }
}
