/*
 * Has no fields; an instance carries information only by its type.
 */
package com.pelvaria.licensing.api.bus.events.host;

public class AdvertisingIdErrorEvent {
    public AdvertisingIdErrorEvent() {}
}
