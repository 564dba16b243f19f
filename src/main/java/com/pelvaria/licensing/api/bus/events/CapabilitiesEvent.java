/*
 * Bundles a name, token and callback with this device's host id, which is read once at
 * construction from the application's host utilities.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.ares.CFxApplication;

public class CapabilitiesEvent {
	public String token;
	public String deviceId;
	public String name;
	public Runnable callback;
	
	public CapabilitiesEvent(String name, String token, Runnable callback) {
		this.token=token;
		deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
		this.name = name;
		this.callback = callback;
	}
	/**
	 * Leaves callback null.
	 */
	public CapabilitiesEvent(String name, String token) {
		this(name, token, null);
	}
}
