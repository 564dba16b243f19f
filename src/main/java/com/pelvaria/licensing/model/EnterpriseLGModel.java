/*
 * Builds a request with a user's email and name, device and build details, and an API key read
 * from string resources, all gathered in the single constructor. The password is set to null, so
 * only the email and names come from the caller.
 */
package com.pelvaria.licensing.model;

import android.provider.Settings;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class EnterpriseLGModel {
    public String email;
    public String password;
    public String firstName;
    public String lastName;
    public String build;
    public String productVersion;
    public String gde;
    public String deviceId;
    public String deviceName;
    public String operatingSystem;
    public String version;
    public String lgApiKey;

    public EnterpriseLGModel(String email, String firstName, String lastName) {
        CFxApplication app = CFxApplication.GetApplication();
        this.email = email;
        this.password = null;
        this.build = app.hostUtils().getBuildVersion();
        this.productVersion = "11.0";
        // Decimal text of the integer resource; for example, 8 becomes "8".
        this.gde = String.valueOf(app.getResources().getInteger(R.integer.LicenseGde));
        this.deviceId = app.hostUtils().getHostId();
        // Settings getString returns null when the setting is absent, so deviceName may be null.
        this.deviceName = Settings.System.getString(app.getApplicationContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        this.operatingSystem = "android";
        this.lgApiKey = app.getResources().getString(R.string.id_lg_api_key);
        this.firstName = firstName;
        this.lastName = lastName;
        this.version = "1.0";
    }
}
