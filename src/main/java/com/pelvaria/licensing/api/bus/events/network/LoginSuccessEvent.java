/*
 * Carries the ActivateResponse of a login and, through the static OnLoginSussess, applies it. The
 * license string is handed to LicensingAndroidUtils, and only if it is accepted are the user
 * details, CFxIntercom keys and MDM flag written to the package's .LICENSE preferences file, the
 * same file the export events read. CFxIntercom is then logged out and back in, after which
 * licensing is finished and checked again.
 */
package com.pelvaria.licensing.api.bus.events.network;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxIntercom;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.model.response.ActivateResponse;

public class LoginSuccessEvent {
    public ActivateResponse response;

    public LoginSuccessEvent(ActivateResponse response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "LoginSuccessEvent{" +
            "response=" + response +
            '}';
    }


    /**
     * Requires a non-null event and response; returns setLicenseString's result, and when that is
     * false nothing is stored and no further calls are made.
     */
    public static boolean OnLoginSussess(LoginSuccessEvent loginSuccessEvent, boolean mdm)
    {
        LicensingAndroidUtils utils = LicensingAndroidUtils.getInstance();
        boolean res = utils.setLicenseString(loginSuccessEvent.response.license);
        if(res)
        {
            String sKey = CFxApplication.GetApplication().GetPackageName() + ".LICENSE";
            SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(sKey,Activity.MODE_PRIVATE);
            Editor ed = pref.edit();
            // 0x80000000 is Integer.MIN_VALUE, -2147483648, stored in place of a day count.
            ed.putInt("remainingDays", 0x80000000);
            ed.putString("licenseType", loginSuccessEvent.response.licenseType);
            ed.putString("user", loginSuccessEvent.response.email);
            ed.putString("firstName",loginSuccessEvent.response.firstName);
            ed.putString("lastName",loginSuccessEvent.response.lastName);
            ed.putString("intercomEmail",loginSuccessEvent.response.email);
            ed.putString("intercomAndroidApiKey", loginSuccessEvent.response.intercomAndroidApiKey);
            ed.putString("intercomAppId", loginSuccessEvent.response.intercomAppId);
            ed.putBoolean("MDM", mdm);
            // commit writes synchronously, so the values are stored before CFxIntercom is logged
            // out.
            ed.commit();
            //Ensure every thing has been cleared before login again
            {
                CFxIntercom.getInstance().LogoutIntercom();
            }
            // The same editor is reused; the three CFxIntercom keys are written again after logout
            // so they are present when LoginIntercom runs, even if logout changed them.
            ed.putString("intercomEmail",loginSuccessEvent.response.email);
            ed.putString("intercomAndroidApiKey",loginSuccessEvent.response.intercomAndroidApiKey);
            ed.putString("intercomAppId",loginSuccessEvent.response.intercomAppId);
            ed.commit();
            //Login to intercom
            {
                CFxIntercom.getInstance().LoginIntercom();
            }
            // finishLicensing precedes checkLicense, and both run only after a license string was
            // accepted.
            utils.finishLicensing();

            utils.checkLicense();
        }
        return res;
    }
}
