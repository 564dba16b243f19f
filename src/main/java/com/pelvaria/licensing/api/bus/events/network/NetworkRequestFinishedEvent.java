/*
 * Empty event posted by every callback after a request completes, whether it succeeded or failed.
 */
package com.pelvaria.licensing.api.bus.events.network;

public class NetworkRequestFinishedEvent {

    public NetworkRequestFinishedEvent() {
    }
}
