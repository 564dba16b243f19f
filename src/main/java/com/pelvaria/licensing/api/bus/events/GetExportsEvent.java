/*
 * Captures the login token, host id and the getOptions string at construction time; the fields do
 * not follow later changes in those sources.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class GetExportsEvent {
	public String token;
	public String deviceId;
	public String serialNumber;
	
	public GetExportsEvent() {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        token = utils.getLoginToken();
        deviceId=CFxApplication.GetApplication().hostUtils().getHostId();
        serialNumber = utils.getOptions();
	}
}
