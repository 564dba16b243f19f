/*
 * Builds a logout request from a session token plus the build, product version, gde, host id, OS
 * and version read from the application; unlike the login and activation requests, it carries no
 * device name.
 */
package com.pelvaria.licensing.model;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class LogoutModel {
    public String token;
    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String operatingSystem;
    public String version;

    public LogoutModel(String token) {
        this.token = token;
        this.build = CFxApplication.GetApplication().hostUtils().getBuildVersion();
        this.productVersion = "11.0";
        this.gde = String.valueOf(CFxApplication.GetApplication().getResources().getInteger(R.integer.LicenseGde));
        this.deviceId = CFxApplication.GetApplication().hostUtils().getHostId();
        this.operatingSystem = "android";
        this.version = "1.0";
    }
}
