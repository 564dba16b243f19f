/*
 * Answers license queries from the licensing utility's current license type. Each query first runs
 * a non-forced license check for the given activity.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxLicenseInfo_Pelvaria extends CFxLicenseInfo {

    private LicensingAndroidUtils m_licensing;

    public CFxLicenseInfo_Pelvaria(Context context) {
        super();
        m_licensing = LicensingAndroidUtils.getInstance(context);
    }

    @Override
    public boolean IsTrialMode(Activity a) {
        CheckLicense(a, false);
        return m_licensing.getLicenseType() == LicensingAndroidUtils.LicenseType.TRIAL;
    }

    @Override
    public boolean IsFullVersion(Activity a) {
        CheckLicense(a, false);
        return m_licensing.getLicenseType() == LicensingAndroidUtils.LicenseType.FULL;
    }

    @Override
    public boolean IsUnregisteredMode(Activity a) {
        CheckLicense(a, false);
        // Unregistered means any license type other than FULL or TRIAL, so for a given type
        // exactly one of the three mode queries is true.
        return m_licensing.getLicenseType() != LicensingAndroidUtils.LicenseType.FULL && m_licensing.getLicenseType() != LicensingAndroidUtils.LicenseType.TRIAL;
    }

    @Override
    public int GetLicenseDays(Activity a) {
        CheckLicense(a, false);
        // The check runs for its side effect only; the day count returned is always -1.
        return -1;
    }

    @Override
    public void CheckLicense(Activity activity, boolean force) {
        m_licensing.checkLicense(activity, force);
    }
}
