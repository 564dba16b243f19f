/*
 * Collects the login token, host id and options string, plus the touch_exports count stored as
 * text in the package's .LICENSE preferences file.
 */
package com.pelvaria.licensing.api.bus.events;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class SetExportsEvent {
	public String token;
	public String deviceId;
	public String serialNumber;
	public String exportsNumber;
	
	public SetExportsEvent() {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        token = utils.getLoginToken();
        deviceId=CFxApplication.GetApplication().hostUtils().getHostId();
        serialNumber = utils.getOptions();
        SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE",Activity.MODE_PRIVATE);
        // A missing key yields "0", so a device with no stored count still sends a parseable
        // number.
        exportsNumber = pref.getString("touch_exports", "0");
	}
}
