/*
 * Carries login credentials together with the build, product version, gde, device id and name, OS
 * and a version string gathered from the application. The two-argument constructor calls the
 * no-argument one first, so device details are filled before the email and password.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class LoginModel {
    public String email;
    public String password;
    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String deviceName;
    public String operatingSystem;
    public String version;

    public LoginModel(String email, String password) {
        this();
        this.email = email;
        this.password = password;
    }

    public LoginModel() {
        CFxApplication app = CFxApplication.GetApplication();
        this.build = app.hostUtils().getBuildVersion();
        this.productVersion = "11.0";
        this.gde = String.valueOf(app.getResources().getInteger(R.integer.LicenseGde));
        this.deviceId = app.hostUtils().getHostId();
        // Settings getString returns null when the device has no such setting.
        this.deviceName = Settings.System.getString(app.getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        this.operatingSystem = "android";
        this.version = "1.0";
    }
}
