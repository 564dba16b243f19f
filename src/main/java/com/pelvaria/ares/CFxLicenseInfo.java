/*
 * Declares the license queries as abstract per-activity methods and adds static shortcuts that
 * forward to one shared instance, passing the application's active document as the activity. The
 * shared instance is whichever subclass was constructed last, because the constructor stores this
 * in a static field.
 */
package com.pelvaria.ares;

import android.app.Activity;

public abstract class CFxLicenseInfo {

    private static CFxLicenseInfo s_LicenseInfo;

    public static boolean IsTrialMode() {
        return s_LicenseInfo.IsTrialMode(CFxApplication.GetApplication().GetActiveDocument());
    }

    public abstract boolean IsTrialMode(Activity a);

    public static boolean IsUnregisteredMode() {
        return s_LicenseInfo.IsUnregisteredMode(CFxApplication.GetApplication().GetActiveDocument());
    }

    public abstract boolean IsUnregisteredMode(Activity a);

    public static boolean IsFullVersion() {
        return s_LicenseInfo.IsFullVersion(CFxApplication.GetApplication().GetActiveDocument());
    }

    public abstract boolean IsFullVersion(Activity a);

    public static int GetLicenseDays() {
        return s_LicenseInfo.GetLicenseDays(CFxApplication.GetApplication().GetActiveDocument());
    }

    public abstract int GetLicenseDays(Activity a);

    /**
     * Static queries need a subclass to have been constructed first, since they all read
     * s_LicenseInfo.
     */
    CFxLicenseInfo() {
        s_LicenseInfo = this;
    }

    public abstract void CheckLicense(Activity activity, boolean force);

}
