/*
 * Collects the values sent with a license activation request: the caller's email and token plus
 * build, product version, gde, device id and name, OS and time zone, all read from the application
 * at construction. The two-argument constructor runs the no-argument one first and then fills
 * email and token; setTrial only flips the trial flag.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

import java.util.TimeZone;

public class ActivateModel {
    public String email;
    public String token;
    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String deviceName;
    public String operatingSystem;
    public String version;
    public String timezone;
    public boolean bTrial;

    {
        // Runs before either constructor body, so every instance starts as non-trial until
        // setTrial is called.
        bTrial = false;
    }

    public ActivateModel() {
        CFxApplication app = CFxApplication.GetApplication();
        this.build = app.hostUtils().getBuildVersion();
        this.productVersion = "11.0";
        this.gde = String.valueOf(app.getResources().getInteger(R.integer.LicenseGde));
        this.deviceId = app.hostUtils().getHostId();
        this.deviceName = Settings.System.getString(app.getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        this.operatingSystem = "android";
        this.version = "1.0";
        // The raw offset is in milliseconds and ignores daylight saving, so dividing gives
        // seconds: UTC+1 gives "3600" and UTC-5 gives "-18000".
        this.timezone = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
    }

    public ActivateModel(String email, String token) {
        this();
        this.email = email;
        this.token = token;
    }

    public void setTrial() {
        bTrial = true;
    }
}
