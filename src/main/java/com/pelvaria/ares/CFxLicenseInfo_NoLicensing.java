/*
 * Reports a full version with no trial or unregistered state and a day count of -1, whatever
 * activity is passed.
 */
package com.pelvaria.ares;

import android.app.Activity;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxLicenseInfo_NoLicensing extends CFxLicenseInfo {

    public CFxLicenseInfo_NoLicensing() {
    }

    @Override
    public boolean IsTrialMode(Activity a) {
        return false;
    }

    @Override
    public boolean IsFullVersion(Activity a) {
        return true;
    }

    @Override
    public boolean IsUnregisteredMode(Activity a) {
        return false;
    }

    @Override
    public int GetLicenseDays(Activity a) {
        return -1;
    }

    /**
     * Ignores force and always asks the licensing utility singleton to check with force set to
     * true.
     */
    @Override
    public void CheckLicense(Activity activity, boolean force) {
        LicensingAndroidUtils.getInstance().checkLicense(activity, true);
    }

}
