/*
 * Static helpers that read application-wide state through CFxApplication: the version string, a
 * dialog width fraction, switching the active document to its layout tool, and a stored session
 * ID.
 */
package com.pelvaria.smtouch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxTool;
import com.pelvaria.ares.R;
import com.pelvaria.filebrowser.CFxKPSMaxStorage;

public class SmTouchUtils {
    /**
     * Builds "versionName.versionCode"; for example "2.1" and 45 gives "2.1.45". If the package is
     * not found, the unformatted template is returned.
     */
    public static String GetAppVersionTouch() {
        String strVersion = "%1$s.%2$s";
        PackageInfo packageInfo;
        try {
            packageInfo = CFxApplication
                    .GetApplication()
                    .getPackageManager()
                    .getPackageInfo(CFxApplication.GetApplication().GetPackageName(), 0);
            strVersion = String.format(strVersion, packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strVersion;
    }
    /**
     * The share of the screen width left after subtracting the coefficient in dp; for example a
     * width of 600 and a coefficient of 60 give 0.9.
     */
    public static double GetEfficentScreenWidth() {

        Resources resources = CFxApplication.GetApplication().getResources();
        double screenWidth = resources.getConfiguration().screenWidthDp;
        final int coefficent = resources.getInteger(R.integer.java_dialog_width_coeff);
        return (screenWidth - coefficent) / screenWidth;
    }

    /**
     * Runs on the active document's UI thread and needs an active document. The layout tool is
     * made active before DoAction runs.
     */
    public static void OpenLayoutTool() {

        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CFxTool layoutTool = CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().GetTools().GetLayoutTool();
                CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveTool(layoutTool);
                layoutTool.DoAction();
            }
        });
    }

    /**
     * Passes through the session ID held by the CFxKPSMaxStorage singleton.
     */
    public static String GetKPSMaxSessionID() {
        return CFxKPSMaxStorage.getInstance().getKudoSessionID();
    }
}
