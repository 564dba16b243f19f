/*
 * Carries a single host id string, stored exactly as passed.
 */
package com.pelvaria.licensing.api.bus.events.host;

public class HostIdEvent {
	public String hostId;

	public HostIdEvent(String hostId) {
		this.hostId = hostId;
	}
}
