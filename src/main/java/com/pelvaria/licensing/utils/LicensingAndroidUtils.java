/*
 * Keeps the license and login-token strings as single-line files in the app's internal files
 * directory, and turns the license into a type, an expiry flag and remaining-day counts.
 * checkLicense() resets and recomputes all of that state, so the getters reflect the license file
 * only as of the last call to it. To detect a clock set back, the last remaining-day count is
 * stored in SharedPreferences, and any increase marks the license as expired.
 * checkLicense(Activity, boolean) uses the result to start the license activity or the silent
 * check activity. A context must be supplied through getInstance(context) or setContext before
 * getInstance() is used.
 */
package com.pelvaria.licensing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxStartupActivity;
import com.pelvaria.ares.MainActivityLicense;
import com.pelvaria.ares.SilentLicenseCheckActivity;
import com.pelvaria.licensing.model.LicensingInformationModel;
import com.pelvaria.licensing.ui.LicensingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LicensingAndroidUtils {

    private static final String LOG_TAG = LicensingAndroidUtils.class
            .getSimpleName();
    /**
     * A single eagerly created instance; each getInstance(context) call replaces the stored
     * context.
     */
    private static final LicensingAndroidUtils INSTANCE = new LicensingAndroidUtils();
    private static final String PREFS_FILE_NAME = "_licensing_prefs";
    private static final String PREFS_LICENSE = "_licensing_key";
    private static final String PREFS_TOKEN = "_licensing_token_key";
    private final String FILE_LICENSE_NAME = "license.lic";
    private final String FILE_TOKEN = "token";
    /**
     * Holds the last parsed license even when its signature check failed; checkLicense uses
     * bLoaded to tell the two cases apart.
     */
    private LicensingInformationModel mLicense = null;
    private Context mContext = null;
    private boolean bLoaded = false;
    private boolean bLicensingFinished = false;
    boolean  bExpired = true;
    /**
     * Integer.MIN_VALUE marks a count that has not been computed, for example when no license is
     * present.
     */
    int                       m_iRemainingDays             = Integer.MIN_VALUE;
    int                       m_iRemainingSubscriptionDays = Integer.MIN_VALUE;
    boolean                   bDateChanged = false;      //< true: date set into past
    boolean                   bProductKeyExpired = false; //< true: product key expired
    private LicensingDialog mLicenseDialog = null;

    public enum LicenseType {
        NONE, TRIAL, FULL
    }

    /**
     * Null until checkLicense or deleteLicense first runs, so getLicenseType can return null
     * before then.
     */
    private LicenseType mLicenseType;

    private LicensingAndroidUtils() {

    }

    public static LicensingAndroidUtils getInstance(Context context) {
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    /**
     * Throws if no context has been supplied yet, even though file access goes through
     * CFxApplication's context.
     */
    public static LicensingAndroidUtils getInstance() {
        if (INSTANCE.mContext == null) {
            throw new UnsupportedOperationException(
                    "Context has not been set for LicensingAndroidUtils. Use setContext or getInstance(context) first.");
        }
        return INSTANCE;
    }

    public static void setContext(Context applicationContext) {
        INSTANCE.mContext = applicationContext;
    }

    public boolean setLoginToken(String loginToken) {
        boolean written = writeFile(getFile(FILE_TOKEN), loginToken);
        if (written) {
            return true;
        }

        return false;
    }

    /**
     * getFile creates an empty file when none exists, and readLine on an empty file returns null,
     * so a missing token reads as null.
     */
    public String getLoginToken() {
        return readFile(getFile(FILE_TOKEN));

    }

    public boolean deleteLoginToken() {
        File f = getFile(FILE_TOKEN);

        // getFile has just created the file if it was absent, so this deletes a file that exists;
        // it returns false only if the delete fails.
        return f.delete();
    }

    private boolean hasLicense() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        return pref.contains(PREFS_LICENSE);
    }

    /**
     * Returns true only if the string was written, parsed and its signature verified. mLicenseType
     * stays as it was until checkLicense runs.
     */
    public boolean setLicenseString(String licenseString) {
        boolean written = writeLicense(licenseString);
        if (written) {
            boolean loaded = loadLicense();

            return loaded;
        }

        return false;
    }

    private boolean loadLicense() {
        String licenseString = readLicense();
        if (licenseString != null) {
            // The parsed model is kept even when the signature check below fails; only the return
            // value reports the failure.
            mLicense = LicensingUtils.getInstance().analyse(licenseString);
            if (mLicense != null && LicensingUtils.getInstance().verifySignature(mLicense))
                return true;
        }

        return false;
    }

    /**
     * Clears the in-memory license so later type and expiry queries report none until a new
     * license is loaded.
     */
    public boolean deleteLicense() {
        mLicense = null;
        mLicenseType = LicenseType.NONE;
        File f = getFile(FILE_LICENSE_NAME);
        return f.delete();
    }

    private String readLicense() {
        File file = getFile(FILE_LICENSE_NAME);

        try {

            BufferedReader br = new BufferedReader(new FileReader(file));
            // Only the first line is read, so a license must fit on one line; an empty file yields
            // null.
            return br.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean writeLicense(String license) {

        return writeFile(getFile(FILE_LICENSE_NAME), license);
    }

    /**
     * Builds the path from the application's files directory rather than mContext. A missing file
     * is first created empty, so readers see no content instead of an exception. The File is
     * returned even if creating it failed.
     */
    private File getFile(String sFile) {
        Context appContext = CFxApplication.GetApplication().getApplicationContext();
        String emptyContent = "";
        String path = appContext.getFilesDir().getAbsolutePath() + "/"
                + sFile;
        File file = new File(path);

        boolean bFound = file.exists();
        if (!bFound) {
            try {
                FileOutputStream fos = appContext.openFileOutput(sFile,
                        Context.MODE_PRIVATE);
                fos.write(emptyContent.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    private String readFile(File file) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            return br.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * FileWriter replaces the whole file content; an IOException is logged and reported as false.
     */
    private boolean writeFile(File file, String license) {
        try {
            FileWriter fw = new FileWriter(file);
            fw.write(license);
            fw.flush();
            fw.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    /**
     * Matches only the exact lowercase three-letter month names and returns the Calendar month
     * index, so "mar" gives 2; anything else, including "Mar", gives -1.
     */
    private int toMonth(String sMonth)
    {
        int iMonth = -1;
        if ( sMonth.compareTo ( "jan" ) == 0 )
            iMonth = 0;
        else  if ( sMonth.compareTo ( "feb" ) == 0 )
            iMonth = 1;
        else  if ( sMonth.compareTo ( "mar" ) == 0 )
            iMonth = 2;
        else  if ( sMonth.compareTo ( "apr" ) == 0 )
            iMonth = 3;
        else  if ( sMonth.compareTo ( "may" ) == 0 )
            iMonth = 4;
        else  if ( sMonth.compareTo ( "jun" ) == 0 )
            iMonth = 5;
        else  if ( sMonth.compareTo ( "jul" ) == 0 )
            iMonth = 6;
        else  if ( sMonth.compareTo ( "aug" ) == 0 )
            iMonth = 7;
        else  if ( sMonth.compareTo ( "sep" ) == 0 )
            iMonth = 8;
        else  if ( sMonth.compareTo ( "oct" ) == 0 )
            iMonth = 9;
        else  if ( sMonth.compareTo ( "nov" ) == 0 )
            iMonth = 10;
        else if ( sMonth.compareTo ( "dec" ) == 0 )
            iMonth = 11;
        return iMonth;
    }

    /**
     * Expects day-month-year separated by hyphens, for example "15", "mar" and a year give month
     * index 2 and day 15. The time is set to 23:59:59.999 local time so the whole final day
     * counts. Fewer than three parts gives null; a day or year that is not numeric throws
     * NumberFormatException.
     */
    private Calendar getLicDate(String sLicDate)
    {
        String list [] = sLicDate.split("\\-");
        if (list.length < 3)
            return null;
        int iDay = Integer.parseInt(list[0]);
        int iMonth = toMonth(list[1]);
        int iYear = Integer.parseInt(list[2]);
        Calendar licDate = new GregorianCalendar();
        licDate.set(Calendar.YEAR, iYear );
        licDate.set(Calendar.MONTH, iMonth);
        licDate.set(Calendar.DATE, iDay);
        licDate.set(Calendar.HOUR_OF_DAY, 23);
        licDate.set(Calendar.MINUTE, 59);
        licDate.set(Calendar.SECOND, 59);
        licDate.set(Calendar.MILLISECOND, 999);
        return licDate;
    }

    private int getDiffDays(String sLicDate)
    {
        Calendar today = Calendar.getInstance ( );
        Calendar licDate = getLicDate(sLicDate);
        if (licDate == null)
            return 0;
        long startTime = today.getTimeInMillis();
        long endTime   = licDate.getTimeInMillis();
        // Whole days from now to the end of the license day; integer division truncates toward
        // zero, so 36 hours left gives 1 and 12 hours past the end gives 0.
        return(int)((endTime - startTime)/(24L * 3600L * 1000L));
    }

    /**
     * Compares the new remaining-day count with the stored one. If more days remain than at the
     * last check (stored 10, now 12), the clock went back: bDateChanged is set, the stored count
     * is left alone and true is returned. Otherwise the new count is stored, and the license is
     * unexpired while now is not after the end of the license day. The first check finds no stored
     * value and skips the comparison.
     */
    private boolean isExpired(String sLicDate)
    {
        boolean bReturn = true;
        SharedPreferences preferences = CFxApplication.GetApplication().getSharedPreferences(
                CFxApplication.GetApplication().GetPackageName() + ".LICENSE",
                Context.MODE_PRIVATE);
        int iOldRemainingDays = preferences.getInt("remainingDays", Integer.MIN_VALUE);
        m_iRemainingDays = getDiffDays ( sLicDate );
        if (iOldRemainingDays != Integer.MIN_VALUE && (iOldRemainingDays < m_iRemainingDays))
        {
            bDateChanged = true;
        }
        else
        {
            bDateChanged = false;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("remainingDays", m_iRemainingDays);
            editor.commit();
            Calendar today = Calendar.getInstance ( );
            Calendar licDate = getLicDate(sLicDate);
            if (today.compareTo(licDate) <= 0)
                bReturn = false;
        }
        return bReturn;
    }

    /**
     * Expiry is computed for any parsed license, but a type is set only when the signature
     * verified and the license is not expired. A "permanent" expireDate gives zero remaining days
     * and never expires.
     */
    public void checkLicense() {
        mLicenseType = LicenseType.NONE;
        bLoaded = loadLicense();
        bExpired = true;
        m_iRemainingDays = Integer.MIN_VALUE;
        m_iRemainingSubscriptionDays = Integer.MIN_VALUE;
        if (mLicense != null)
        {
            if (mLicense.expireDate.compareTo("permanent") == 0)
            {
                bExpired = false;
                m_iRemainingDays = 0;
                m_iRemainingSubscriptionDays = 0;
            }
            else
            {
                bExpired = isExpired(mLicense.expireDate);
                m_iRemainingSubscriptionDays = getDiffDays(mLicense.expireSubsciptDate);
            }
        }
        if (bLoaded && !bExpired)
        {

            // Options starting with TRIALKEY mark a trial license; any other options count as
            // full.
            if (mLicense.options.startsWith("TRIALKEY"))
                mLicenseType = LicenseType.TRIAL;
            else
                mLicenseType = LicenseType.FULL;
        }
    }

    private boolean isLicenseDialogVisible() {
        // Counts the dialog as visible only when it is attached to an activity and not hidden.
        return (mLicenseDialog != null && mLicenseDialog.isAdded() && !mLicenseDialog.isHidden());
    }

    /**
     * A trial license opens the license activity only at startup. No usable license, other than an
     * expired full one, opens it for a result. A full or expired full license starts the silent
     * check when fewer than 30 days remain or the license has expired; a permanent license has 0
     * days and so also starts it. Exactly 30 days reports licensing finished. The second
     * checkLicense call makes the return value reflect the file as it is now.
     */
    public boolean checkLicense(Activity activity, boolean bStartup) {
        checkLicense();
        if(mLicenseType == LicenseType.TRIAL)
        {
            if(bStartup)
            {
                Intent loginIntent = new Intent(activity,
                        MainActivityLicense.class);
                activity.startActivityForResult(loginIntent, 0);
            }
        }
        else if(mLicenseType != LicenseType.FULL && !isExpiredFull())
        {
            Intent loginIntent = new Intent(activity,
                    MainActivityLicense.class);
            activity.startActivityForResult(loginIntent, 0);
        }
        else
        {
            if ((m_iRemainingDays < 30) || isExpiredFull())
            {
                Intent loginIntent = new Intent(activity, SilentLicenseCheckActivity.class);
            activity.startActivity(loginIntent);
            }
            if (m_iRemainingDays == 30)
            {
                // At exactly 30 remaining days the activity must be a CFxStartupActivity, or this
                // cast throws ClassCastException.
                CFxStartupActivity cFxStartupActivity = (CFxStartupActivity) activity;
                cFxStartupActivity.onLicensingFinished(0);
            }
        }
        checkLicense();
        return(mLicenseType == LicenseType.FULL || mLicenseType == LicenseType.TRIAL);
    }

    public int GetRemainingDays()
    {
        // Integer.MIN_VALUE when no license was parsed, 0 for a permanent license, otherwise the
        // days computed by the last checkLicense.
        return m_iRemainingDays;
    }

    public int GetRemainingSubscriptionDays()
    {
        return m_iRemainingSubscriptionDays;
    }

    public boolean isExpired()
    {
    	return bExpired;
    }

    /**
     * False when no license was parsed; bExpired is also true when the clock was set back, so this
     * covers that case for trial keys.
     */
    public boolean isExpiredTrial()
    {
    	boolean bReturn = false;
    	if (mLicense != null)
    	{
    		if (bExpired && (mLicense.options.startsWith("TRIALKEY")))
    			bReturn = true;
    		else
    			bReturn = false;
    	}
    	return bReturn;
    }

    /**
     * The same test as isExpiredTrial with the TRIALKEY prefix condition reversed.
     */
    public boolean isExpiredFull()
    {
    	boolean bReturn = false;
    	if (mLicense != null)
    	{
    		if (bExpired && !(mLicense.options.startsWith("TRIALKEY")))
    			bReturn = true;
    		else
    			bReturn = false;
    	}
    	return bReturn;
    }

    public boolean isProductKeyExpired()
    {
        // Only setProductKeyExpired changes this flag; the class itself never sets it.
        return bProductKeyExpired;
    }

    public void setProductKeyExpired(boolean b)
    {
        bProductKeyExpired = b;
    }

    public void finishLicensing() {
        // A one-way flag: the shown code never sets it back to false.
        bLicensingFinished = true;
    }

    public boolean isLicensingFinished() {
        return bLicensingFinished;
    }

    public boolean isDateChanged()
    {
        // Updated only when isExpired runs during a checkLicense call for a license that is not
        // permanent.
        return bDateChanged;
    }

}
