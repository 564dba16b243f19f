/*
 * Carries a LogoutModel built from the given token plus the listener passed in, which may be null.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.android.callbacks.LogoutCallback;
import com.pelvaria.licensing.model.LogoutModel;

public class LogoutEvent {
	public LogoutModel logoff;
	public LogoutCallback.OnLogoutListener logoutListener = null;
	
	public LogoutEvent(String token, LogoutCallback.OnLogoutListener logoutListener) {
		logoff = new LogoutModel(token);
		this.logoutListener = logoutListener;
	}
}
