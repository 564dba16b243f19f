/*
 * Bus event with no payload; subscribers match on its type alone.
 */
package com.pelvaria.licensing.api.bus.events;

/**
 * Events
 */

public class InvalidLicenseEvent {

    public InvalidLicenseEvent() {
    }
}
