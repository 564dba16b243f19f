/*
 * Collects the login token, host id and options string like GetExportsEvent, plus the
 * logged_exports entry from the private preferences file named after the package with a .LICENSE
 * suffix.
 */
package com.pelvaria.licensing.api.bus.events;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class LogExportsEvent {
	public String token;
	public String deviceId;
	public String serialNumber;
	public String loggedExports;
	
	public LogExportsEvent() {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        token = utils.getLoginToken();
        deviceId=CFxApplication.GetApplication().hostUtils().getHostId();
        serialNumber = utils.getOptions();
        SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE",Activity.MODE_PRIVATE);
        // An absent key yields an empty string rather than null.
        loggedExports = pref.getString("logged_exports", "");
	}

}
