/*
 * Keeps the app's licensing state in one process-wide instance: it stores a license string, a
 * login token and encrypted capabilities as one-line files in the app's private files directory,
 * parses and signature-checks the license, and derives a license type, an expiry flag and
 * remaining-day counts from it. checkLicense() rebuilds that state from the license file, the
 * token and in-app billing. checkLicense(Activity, boolean) then chooses the startup path: it
 * launches silent login, license-check or enterprise-token activities, or marks licensing finished
 * on the startup activity. A CountDownTimer repeats the silent license check at a fixed interval
 * while a token exists. Other helpers show expiry, error and loading dialogs and refresh the
 * document and file browser after the license changes.
 */
package com.pelvaria.licensing.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBilling;
import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxIntercom;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.CFxStartupActivity;
import com.pelvaria.ares.R;
import com.pelvaria.ares.SilentGetEnterpriseTokenActivity;
import com.pelvaria.ares.SilentLicenseCheckActivity;
import com.pelvaria.ares.SilentLoginActivity;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxStorageContentProvider;
import com.pelvaria.licensing.model.LicensingInformationModel;
import com.pelvaria.licensing.ui.LoadingDialog;
import com.pelvaria.licensing.utils.LicensingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Singleton holding licensing state. Call setContext or getInstance(Context) before the
 * no-argument getInstance, which throws otherwise.
 */
public class LicensingAndroidUtils
{
    private static final String LOG_TAG = LicensingAndroidUtils.class.getSimpleName();

    /**
     * SharedPreferences file and key read by hasLicense. The license text itself is kept in the
     * license file, not in these preferences.
     */
    private final static String PREFS_FILE_NAME = "_licensing_prefs";
    private final static String PREFS_LICENSE = "_licensing_key";
    private final static String PREFS_TOKEN = "_licensing_token_key";


    public static final int BUY_REQUEST = 100002;
    public static final int CONFIRM_SUBSCRIPTION_REQUEST = 100003;
    /**
     * Period of the repeating silent license check: 1000 * 60 * 30 ms = 1,800,000 ms, or 30
     * minutes. It is not final, so the running app can change the interval used by later re-arms.
     */
    public static long LICENSE_CHECK_INTERVALL = 1000 * 60 * 30;

    /**
     * Names of files under getFilesDir(). Each holds a single line, and only that first line is
     * read back.
     */
    private final String FILE_LICENSE_NAME = "license.lic";
    private final String FILE_TOKEN = "token";
    private final String FILE_CAPABILITIES = "capabilities";

    /**
     * Key passed to LicensingUtils.encrypt and decrypt for the capabilities file. setCapabilities
     * and getCapabilities both use this field, so they always agree on the key.
     */
    private final String PASSWORD_CAPABILITIES = "k%sRCK3tqL%Y(]-T";

    /**
     * Created when the class loads. The constructor reads app resources, so CFxApplication must
     * already be available at that point.
     */
    private static final LicensingAndroidUtils INSTANCE = new LicensingAndroidUtils();
    /**
     * Whether the last checkLicense() loaded a license whose signature verified.
     */
    private boolean bLoaded;
    private LicensingInformationModel mLicense = null;
    /**
     * Set by finishLicensing and cleared by unFinishLicensing; read through isLicensingFinished.
     */
    private boolean bLicensingFinished;

    public static enum LicenseType
    {
        NONE, TRIAL, FULL
    }

    /**
     * Null until checkLicense or deleteLicense assigns it.
     */
    private LicenseType mLicenseType;
    private Context mContext = null;
    /**
     * Starts true, and checkLicense resets it to true before each evaluation, so the license
     * counts as expired unless a check proves otherwise.
     */
    private boolean bExpired = true;
    /**
     * Integer.MIN_VALUE means "not computed". A permanent license sets both day counts to 0
     * instead.
     */
    private int m_iRemainingDays = Integer.MIN_VALUE;
    private int m_iRemainingSubscriptionDays = Integer.MIN_VALUE;
    /**
     * Set by isExpired when the stored remaining-day count is smaller than the freshly computed
     * one, that is, when the device date has moved backwards.
     */
    boolean bDateChanged = false;
    /**
     * SystemClock.elapsedRealtime() value taken when the periodic check timer last started.
     */
    long mLastCountDownTimerStartPoint = 0;
    boolean mIsTimerRunning = false;
    LoadingDialog mLoadingDialog;
    CountDownTimer mCountDownTimer;
    /**
     * Single-element holder for an error number whose message could not be shown yet. Null means
     * nothing is pending.
     */
    int[] m_bPostponeExpireMessageErrorNumber = null; 
    
    /**
     * Stays null unless the feature_enable_iap resource equals 1.
     */
    CFxBilling mBilling = null;

    private LicensingAndroidUtils()
    {
        if (CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_enable_iap) == 1)
            mBilling = CFxBilling.getInstance(CFxApplication.GetApplication());
    }

    /**
     * Replaces the shared context on every call, so the most recent caller's context is the one
     * used.
     */
    public static LicensingAndroidUtils getInstance(Context context)
    {
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    public static LicensingAndroidUtils getInstance()
    {
        if (INSTANCE.mContext == null)
            throw new UnsupportedOperationException(
                    "Context has not been set for LicensingAndroidUtils. Use setContext or getInstance(context) first.");

        return INSTANCE;
    }

    public static void setContext(Context context)
    {
        INSTANCE.mContext = context;
    }

    /**
     * Writes the token as plain text, overwriting the previous content. getFile creates the file
     * first if it is missing.
     */
    public boolean setLoginToken(String token)
    {
        File tokenFile = getFile(FILE_TOKEN);
        return writeFile(tokenFile, token);
    }

    /**
     * Returns the first line of the token file. A fresh, empty file yields null, so callers treat
     * both null and "" as "no token".
     */
    public String getLoginToken()
    {
        File tokenFile = getFile(FILE_TOKEN);
        
        return readFile(tokenFile);
    }

    /**
     * Returns false if the file could not be removed.
     */
    public boolean deleteLoginToken()
    {
        File tokenFile = getFile(FILE_TOKEN);
        return tokenFile.delete();
    }

    /**
     * Encrypts before writing, so the capabilities file never holds the plain string.
     */
    public boolean setCapabilities(String caps)
    {
        String str = LicensingUtils.encrypt(caps, PASSWORD_CAPABILITIES);
        File capsFile = getFile(FILE_CAPABILITIES);
        return writeFile(capsFile, str);
    }

    /**
     * Reads the first line and decrypts it with the same key used by setCapabilities.
     */
    public String getCapabilities()
    {
        File capsFile = getFile(FILE_CAPABILITIES);
        final String str = readFile(capsFile);
        return LicensingUtils.decrypt(str, PASSWORD_CAPABILITIES);
    }

    public boolean deleteCapabilities()
    {
        File capsFile = getFile(FILE_CAPABILITIES);
        return capsFile.delete();
    }

    private boolean hasLicense()
    {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_FILE_NAME, 0);
        return settings.contains(PREFS_LICENSE);
    }

    /**
     * Writes the string and then reloads it, so mLicense reflects the new text. Returns false if
     * the write fails or if loadLicense rejects the text, in which case the file has been deleted.
     */
    public boolean setLicenseString(String pLicense)
    {
        boolean bWritten = writeLicense(pLicense);
        if (bWritten)
        {
            return loadLicense();
        }

        return false;
    }

    /**
     * Reads the first line, parses it with LicensingUtils.analyse and accepts it only when parsing
     * succeeds and the signature verifies. If the file is empty, it returns false and leaves
     * mLicense as it was. If parsing or verification fails, it deletes the file and resets
     * mLicense and mLicenseType.
     */
    private boolean loadLicense()
    {
        String pLicense = readLicense();
        if (pLicense == null)
        {
            return false;
        }

        mLicense = LicensingUtils.getInstance().analyse(pLicense);
        if (mLicense != null && LicensingUtils.getInstance().verifySignature(mLicense))
        {
            return true;
        }
        deleteLicense();

        return false;
    }

    /**
     * Clears the in-memory license and type before deleting the file, so they are reset even if
     * the delete fails.
     */
    public boolean deleteLicense()
    {
        mLicense = null;
        mLicenseType = LicenseType.NONE;
        File licenseFile = getFile(FILE_LICENSE_NAME);
        return licenseFile.delete();
    }

    private String readLicense()
    {
        File file = getFile(FILE_LICENSE_NAME);
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            line = br.readLine();

            return line;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private boolean writeLicense(String pLicense)
    {
        File file = getFile(FILE_LICENSE_NAME);
        return writeFile(file, pLicense);
    }

    /**
     * Builds the path inside the application's private files directory, independent of mContext. A
     * missing file is first created empty with MODE_PRIVATE, so readers get null from readLine
     * rather than a FileNotFoundException. Creation errors are only printed, and the File is
     * returned anyway.
     */
    private File getFile(String name)
    {
        Context context = CFxApplication.GetApplication().getApplicationContext();
        String path = context.getFilesDir().getAbsolutePath() + "/" + name;
        File file = new File(path);
        if (!file.exists())
        {
            try
            {
                FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
                fos.write("".getBytes());
                fos.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return file;
    }

    /**
     * Returns only the first line. It returns null for an empty file or on an I/O error.
     */
    private String readFile(File file)
    {
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            line = br.readLine();

            return line;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * FileWriter without append mode replaces the whole file. Returns true only after write, flush
     * and close all succeed.
     */
    private boolean writeFile(File file, String content)
    {
        try
        {
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.flush();
            writer.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public LicenseType getLicenseType()
    {
        return mLicenseType;
    }

    /**
     * Maps a case-insensitive three-letter English month to Calendar's zero-based month index; for
     * example "FEB" gives 1 and "dec" gives 11. Any other text gives -1.
     */
    private int toMonth(String sMonth)
    {
        if (sMonth.equalsIgnoreCase("Jan"))
            return 0;
        if (sMonth.equalsIgnoreCase("Feb"))
            return 1;
        if (sMonth.equalsIgnoreCase("Mar"))
            return 2;
        if (sMonth.equalsIgnoreCase("Apr"))
            return 3;
        if (sMonth.equalsIgnoreCase("May"))
            return 4;
        if (sMonth.equalsIgnoreCase("Jun"))
            return 5;
        if (sMonth.equalsIgnoreCase("Jul"))
            return 6;
        if (sMonth.equalsIgnoreCase("Aug"))
            return 7;
        if (sMonth.equalsIgnoreCase("Sep"))
            return 8;
        if (sMonth.equalsIgnoreCase("Oct"))
            return 9;
        if (sMonth.equalsIgnoreCase("Nov"))
            return 10;
        if (sMonth.equalsIgnoreCase("Dec"))
            return 11;
        return -1;
    }

    /**
     * Splits "dd-MMM-yyyy" on '-' and returns null when there are fewer than three parts. For
     * example, "13-FEB-2015" becomes 13 February 2015 at 23:59:59.999 local time, so the license
     * stays valid through the whole expiry day. A non-numeric day or year makes Integer.parseInt
     * throw NumberFormatException.
     */
    private Calendar getLicDate(String sDate)
    {
        String[] sSplitted = sDate.split("\\-");
        if (sSplitted.length < 3)
            return null;

        int iDay = Integer.parseInt(sSplitted[0]);
        int iMonth = toMonth(sSplitted[1]);
        int iYear = Integer.parseInt(sSplitted[2]);

        Calendar licDate = new GregorianCalendar();
        licDate.set(Calendar.YEAR, iYear);
        licDate.set(Calendar.MONTH, iMonth);
        licDate.set(Calendar.DAY_OF_MONTH, iDay);
        licDate.set(Calendar.HOUR_OF_DAY, 23);
        licDate.set(Calendar.MINUTE, 59);
        licDate.set(Calendar.SECOND, 59);
        licDate.set(Calendar.MILLISECOND, 999);

        return licDate;
    }

    /**
     * Integer division truncates toward zero. For example, from 10 Feb 12:00 to 13 Feb
     * 23:59:59.999 the difference is about 3.5 days, giving 3. A date about 1.5 days in the past
     * gives -1. An unparsable date gives 0.
     */
    private int getDiffDays(String sMaxDate)
    {
        // date format:
        // dd-MMM-yyyy (13-FEB-2015)
        Calendar today = Calendar.getInstance();
        Calendar maxDate = getLicDate(sMaxDate);

        if (maxDate == null)
            return 0;

        long diff = maxDate.getTimeInMillis() - today.getTimeInMillis();
        int remainingDays = (int) (diff / (1000 * 60 * 60 * 24));

        return remainingDays;
    }

    /**
     * Detects the clock being set back, using the last remaining-day count stored under
     * "remainingDays" in the "<package>.LICENSE" preferences. For example, if 5 is stored and 7 is
     * computed now, it flags bDateChanged and reports expired without overwriting the stored 5.
     * The check therefore keeps failing until the computed count drops to 5 or below. Otherwise it
     * stores the current count and compares now against the end of the expiry day.
     */
    private boolean isExpired(String sMaxDate)
    {
        // date format:
        // dd-MMM-yyyy (13-FEB-2015)
        SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
        SharedPreferences.Editor editor = null;

        // Integer.MIN_VALUE means no count has been stored yet, so the first run never triggers
        // the date-change path.
        int iStoredRemainingDays = prefs.getInt("remainingDays", Integer.MIN_VALUE);
        int iCurRemainingDays = getDiffDays(sMaxDate);
        m_iRemainingDays = iCurRemainingDays;
        if (iStoredRemainingDays != Integer.MIN_VALUE && iStoredRemainingDays < iCurRemainingDays)
        {
            bDateChanged = true;
            return true;
        }
        bDateChanged = false;
        {
            // store the remaining days
            editor = prefs.edit();
            editor.putInt("remainingDays", m_iRemainingDays);
            editor.commit();
        }

        Calendar now = Calendar.getInstance();

        Calendar licDate = getLicDate(sMaxDate);

        // True only after 23:59:59.999 of the expiry day.
        return (now.compareTo(licDate) > 0);
    }

    /**
     * Rebuilds the license type and expiry state from scratch. It resets the type to NONE, reloads
     * the license file, handles a leftover token, computes expiry and remaining days, and then
     * picks TRIAL or FULL. An options string starting with "TRIALKEY" means TRIAL. When there is
     * no valid unexpired license and IAP is enabled, a premium purchase grants FULL.
     */
    public void checkLicense()
    {
    	mLicenseType = LicenseType.NONE;

        CFxApplication appContext = CFxApplication.GetApplication(); 
    	int iEnableIAP = appContext.getResources().getInteger(R.integer.feature_enable_iap);
        int iPeriodicChecks = appContext.getResources().getInteger(R.integer.FeaturePeriodicLicenseChecks);

		bLoaded = loadLicense();	// user might have deleted license.lic file - check for it
		 
		// Calling loadLicense() might have failed, but maybe we have a fitting token
		if (!bLoaded)
		{
			// Token present but no valid license: stored and in-memory capabilities are removed in
			// every case. The token itself is kept when periodic checks are enabled, so the next
			// silent check can use it.
			String token = getLoginToken();
			if (token != null && !token.isEmpty())
			{
				// If we have token but are not allowed to login again when token is invalid, assume logged out user
				if (iPeriodicChecks == 0)
				{
					deleteLoginToken();
		        	CFxIntercom.getInstance().LogoutIntercom();
				}

				deleteCapabilities();
		        CFxCapabilities.getInstance().RemoveAllCapabilities();

			    CFxMessageQueue msgQ = CFxApplication.GetApplication().GetMessageQueue();
			    // Wrapped in an event and posted to the application message queue, so
			    // CFxJNIEntryPoint.OnUserLoggedOut is called when the queue processes the event,
			    // not inline here.
			    CFxMessageQueue.CFxRunnableEvent evt = msgQ.new CFxRunnableEvent(() ->
			    {
		            CFxJNIEntryPoint.OnUserLoggedOut();
			    });
			    CFxApplication.GetApplication().GetMessageQueue().PostMessage(evt);
    		}
		}

		// Load or reset remaining days
		bExpired = true;
		// Resetting here means a missing license leaves both counts at the Integer.MIN_VALUE "not
		// computed" marker.
		m_iRemainingDays = Integer.MIN_VALUE;
		m_iRemainingSubscriptionDays = Integer.MIN_VALUE;
		if (mLicense != null)
    	{
    		// The literal "permanent" never expires and reports 0 remaining days for both counts.
    		if (mLicense.expireDate.compareTo("permanent") == 0)
	        {
	            bExpired = false;
	            m_iRemainingDays = 0;
	            m_iRemainingSubscriptionDays = 0;
	        }
	        else
	        {
	            bExpired = isExpired(mLicense.expireDate);
	            // The subscription day count is computed from its own date and has no effect on
	            // bExpired.
	            m_iRemainingSubscriptionDays = getDiffDays(mLicense.expireSubsciptDate);
	        }
    	}
        
		if (bLoaded && !bExpired)
		{
            if ((mLicense.options).startsWith("TRIALKEY"))
            {
                // we have a valid trial key
            	mLicenseType = LicenseType.TRIAL;
            }
            else
            {
                // we have a valid full version key
                mLicenseType = LicenseType.FULL;
            }
		}
		else if (iEnableIAP == 1) 
		{
			// check bought license
			if (mBilling.IsPremium())
			{
				// A premium in-app purchase overrides a missing or expired license key.
				mLicenseType = LicenseType.FULL;
				bExpired = false;
			}
		}
    }

    /**
     * Re-evaluates the license and then routes startup. Branches that finish licensing or open the
     * login page cast the activity to CFxStartupActivity, so it must be one when those branches
     * run. Returns true when the type is FULL or TRIAL after the final re-evaluation.
     */
    public boolean checkLicense(final Activity activity, boolean bFinishStartObjectLoder) {
        checkLicense();

        CFxApplication appContext = CFxApplication.GetApplication();
        int bDisableLicensing = appContext.getResources().getInteger(R.integer.feature_disable_licensing);
        int bShowLoginOnStartup = appContext.getResources().getInteger(R.integer.feature_show_login_on_startup);
	    int iEnableIAP = appContext.getResources().getInteger(R.integer.feature_enable_iap);
        int iPeriodicChecks = appContext.getResources().getInteger(R.integer.FeaturePeriodicLicenseChecks);
        String strIdLgApiKey = appContext.getResources().getString(R.string.id_lg_api_key);

        String email = null, password = null, firstname = null, lastname = null;
        Intent intent = activity.getIntent();

        // Credentials and names are taken from the intent extras only when the intent comes from
        // another app. Otherwise they stay null.
        if (CFxStartupActivity.fileSentFromOtherApp(intent)) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                email = bundle.getString("email");
                password = bundle.getString("password");
                firstname = bundle.getString("firstname");
                lastname = bundle.getString("lastname");
            }
        }

        String token = LicensingAndroidUtils.getInstance().getLoginToken();
        boolean tokenExists = (token != null && !token.isEmpty());
        
		// A valid trial acts only when bFinishStartObjectLoder is set. It finishes immediately if
		// licensing is disabled or login is not shown on startup, and opens the login page
		// otherwise.
		if (mLicenseType == LicensingAndroidUtils.LicenseType.TRIAL) {
            if (bFinishStartObjectLoder) {
                CFxStartupActivity cFxStartupActivity = (CFxStartupActivity)activity;
                if (bDisableLicensing == 1 || bShowLoginOnStartup == 0) {
                    LicensingAndroidUtils.getInstance().finishLicensing();
                    cFxStartupActivity.onLicensingFinished(0);
                } else {
                    cFxStartupActivity.OpenLoginPage();
                }
            }
        } else if (mLicenseType == LicenseType.FULL || isExpiredFull()) {

            // Defaults to "", so on first use any incoming email differs from the last
            // authenticated user.
            SharedPreferences prefs = appContext.getSharedPreferences(appContext.GetPackageName() + ".LICENSE", 0);
            String lastAuthenticatedUser = prefs.getString("user", "");
            
            // Order of choices: premium purchase without a token finishes at once; an API key plus
            // a new email requests an enterprise token; every other case runs the silent license
            // check, passing the email, or email and password, when available.
            if (iEnableIAP == 1 && LicensingAndroidUtils.getInstance().GetBilling().mIsPremium && !tokenExists) {
                CFxStartupActivity cFxStartupActivity = (CFxStartupActivity)activity;
                LicensingAndroidUtils.getInstance().finishLicensing();
                cFxStartupActivity.onLicensingFinished(0);
            } else if (!strIdLgApiKey.isEmpty() && email != null && !email.equals(lastAuthenticatedUser)) {
                Intent obtainEnterpriseTokenIntent = new Intent(activity, SilentGetEnterpriseTokenActivity.class);
                obtainEnterpriseTokenIntent.putExtra("email", email);
                obtainEnterpriseTokenIntent.putExtra("firstname", firstname);
                obtainEnterpriseTokenIntent.putExtra("lastname", lastname);
                activity.startActivityForResult(obtainEnterpriseTokenIntent, 0);
            } else {
                Intent loginIntent = new Intent(activity, SilentLicenseCheckActivity.class);
                if (!strIdLgApiKey.isEmpty() && email != null) {
                    loginIntent.putExtra("email", email);
                } else if (email != null && password != null) {
                    loginIntent.putExtra("email", email);
                    loginIntent.putExtra("password", password);
                }
                activity.startActivityForResult(loginIntent, 0);
            }
        } else {
            // No usable license: enterprise token if an API key and email exist, then silent login
            // with email and password, and otherwise the feature flags decide.
            if (!strIdLgApiKey.isEmpty() && email != null) {
                Intent obtainEnterpriseTokenIntent = new Intent(activity, SilentGetEnterpriseTokenActivity.class);
                obtainEnterpriseTokenIntent.putExtra("email", email);
                obtainEnterpriseTokenIntent.putExtra("firstname", firstname);
                obtainEnterpriseTokenIntent.putExtra("lastname", lastname);
                activity.startActivityForResult(obtainEnterpriseTokenIntent, 0);
            } else if (email != null && password != null) {
                Intent obtainTokenIntent = new Intent(activity, SilentLoginActivity.class);
                obtainTokenIntent.putExtra("email", email);
                obtainTokenIntent.putExtra("password", password);
                activity.startActivityForResult(obtainTokenIntent, 0);
            } else {
                // Licensing disabled finishes at once. Without login on startup, an existing token
                // triggers a silent license check and no token finishes. Otherwise the login page
                // opens.
                if (bDisableLicensing == 1) {
                    CFxStartupActivity cFxStartupActivity = (CFxStartupActivity)activity;
                    LicensingAndroidUtils.getInstance().finishLicensing();
                    cFxStartupActivity.onLicensingFinished(0);
                } else if (bShowLoginOnStartup == 0) {
                    if (tokenExists) {
                         activity.startActivityForResult(new Intent(activity, SilentLicenseCheckActivity.class), 0);
                    } else {
                        CFxStartupActivity cFxStartupActivity = (CFxStartupActivity)activity;
                        LicensingAndroidUtils.getInstance().finishLicensing();
                        cFxStartupActivity.onLicensingFinished(0);
                    }
                } else {
                    CFxStartupActivity cFxStartupActivity = (CFxStartupActivity)activity;
                    cFxStartupActivity.OpenLoginPage();
                }
            }
        }

        // Re-evaluates before returning. Activities started above deliver their results later
        // through onActivityResult, so the return value reflects the state at this moment only.
        checkLicense();

        if (iPeriodicChecks == 1)
        {
            // Runs on the UI thread because a CountDownTimer delivers its callbacks on the thread
            // that created it.
            activity.runOnUiThread( () -> RunSilentLicenseCheckPeriodically(LICENSE_CHECK_INTERVALL) );
        }

        return mLicenseType == LicenseType.FULL || mLicenseType == LicenseType.TRIAL;
    }

    /**
     * Clears the running flag so that the next RunSilentLicenseCheckPeriodically call can start a
     * new timer.
     */
    public void StopTimer()
    {
        if (mCountDownTimer != null)
        {
            mIsTimerRunning = false;
            mCountDownTimer.cancel();
        }
    }

    public long getLastTimerStartPoint()
    {
        return mLastCountDownTimerStartPoint;
    }
    
    /**
     * Returns at once while a timer is running, so repeated calls never stack timers. onTick does
     * nothing; only onFinish acts. onFinish re-arms with LICENSE_CHECK_INTERVALL rather than the
     * passed value, so a first call with 5000 ms fires once after 5 s and then every 30 minutes.
     */
    public void RunSilentLicenseCheckPeriodically(long timeInMillis)
    {
        if (mIsTimerRunning)
            return;

        mIsTimerRunning = true;

        mLastCountDownTimerStartPoint = SystemClock.elapsedRealtime();

        mCountDownTimer = new CountDownTimer(timeInMillis, 1000)
        {
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish()
			{
				// The flag must be cleared before re-arming; otherwise the guard at the top
				// returns and the chain stops.
				mIsTimerRunning = false;
				RunSilentLicenseCheckPeriodically(LICENSE_CHECK_INTERVALL);

                CFxApplication appContext = CFxApplication.GetApplication();
            
            	// If User was previously logged in, check license again
                String token = getInstance().getLoginToken();
                boolean tokenExists = (token != null && !token.isEmpty());
            	// The chain keeps running without a token; it just skips the check on each expiry.
            	if (!tokenExists)
            		return;
            
		        Activity activity = appContext.GetTopActivity();
                Intent intent = new Intent(activity, SilentLicenseCheckActivity.class);
                activity.startActivity(intent);
			}
		}.start();
    }

    /**
     * A null argument shows the billing-expired message; otherwise the license message is shown
     * for the first error number. Then the active document is refreshed and the file list is
     * rebuilt with a new storage provider.
     */
    public static void RefreshUIAfterLicenseChanged(int[] piOccupiedErrorNumber)
    {
    	Activity topActivity = CFxJavaDialog.GetParent();
        if (piOccupiedErrorNumber == null)
        {
        	CFxBilling.ShowMessageIfBillingExpired(topActivity);
        }
        else
        {
        	getInstance().ShowMessageIfLicenseExpired(piOccupiedErrorNumber[0]);		
        }
       
        CFxApplication appContext = CFxApplication.GetApplication();
        CFxFileBrowser fileBrowser = appContext.GetBrowser();
        CFxDocumentActivity cFxDocumentActivity = appContext.GetActiveDocument();

        if (cFxDocumentActivity != null)
        {
        	cFxDocumentActivity.RefreshDocumentUIAfterLicenseChanged();
        }

        if (fileBrowser != null)
        {
            CFxFileList list = fileBrowser.GetFileList();
            list.SetProvider(new CFxStorageContentProvider(""));
            list.Rebuild();
        }
    }

    /**
     * Does nothing in the full version. If the parent activity is neither a document nor the file
     * browser, the error number is stored for later instead of being shown. Text precedence: the
     * portal or admin message, replaced by the connect message when offline, replaced in turn by
     * the occupied-licenses message when errorNumber is 2. Retry starts the silent license check.
     */
    public void ShowMessageIfLicenseExpired(int errorNumber)
    {
    	if (CFxJNIEntryPoint.IsFullVersion())
    		return;
    	
        Activity activity = CFxJavaDialog.GetParent();

    	if (!(activity instanceof CFxDocumentActivity) && !(activity instanceof CFxFileBrowser) )
        {
       		m_bPostponeExpireMessageErrorNumber = new int[1];
       		m_bPostponeExpireMessageErrorNumber[0] = errorNumber;
       		return;

        }
        Resources r = activity.getResources();

        String sMsg;
        if (LicensingUtils.isCustomerPortalUser())
            sMsg = String.format(r.getString(R.string.licensing_no_license_found_support), errorNumber);
        else
            sMsg = String.format(r.getString(R.string.licensing_no_license_found_admin), errorNumber);

		if (!isNetworkAvailable())
			sMsg = r.getString(R.string.licensing_please_connect);

   		if (errorNumber == 2)
   			sMsg = r.getString(R.string.licensing_occupied_licenses);

   		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
   		builder.setMessage(sMsg); 				 
   		builder.setNegativeButton(R.string.cancel, null);
   		builder.setPositiveButton(R.string.licensing_retry, 
   		new DialogInterface.OnClickListener() 
   		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
        		activity.startActivity(new Intent(activity, SilentLicenseCheckActivity.class));
        	}
        });
        builder.show();

        // Cleared only after a dialog has been shown, so a postponed message stays pending until
        // then.
        m_bPostponeExpireMessageErrorNumber = null;
    }

    /**
     * Returns the pending holder without clearing it. Null means no message is waiting.
     */
    public int[] ShowPostponedExpireMessage()
    {
        return m_bPostponeExpireMessageErrorNumber;
    }

    /**
     * The recheck waits for a billing callback, so it runs on an AsyncTask background thread
     * rather than the caller's thread.
     */
    public void RecheckBillingOnMoveToForeground()
    {
	    RecheckBillingOnMoveToForegroundTask recheckBillingTask = new RecheckBillingOnMoveToForegroundTask();
	    recheckBillingTask.execute();
    }

    private static class RecheckBillingOnMoveToForegroundTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params)
        {
    		// Blocks this background thread until the billing recheck callback calls resume. The
    		// callback's changed-state argument is ignored.
    		WaitObject sync = new WaitObject();
	    	CFxBilling.RecheckBillingSetupAndPurchases((hasBillingStateChanged) ->
	    	{
	    		sync.resume();
	    	});
	    	sync.suspend();

	    	// Reset all licensing info after billing status check
	    	if (LicensingAndroidUtils.getInstance().mBilling.mIsPremium)
	    	{
	        	// The premium flag alone decides the type here, overriding whatever checkLicense
	        	// derived from a license key.
	        	LicensingAndroidUtils.getInstance().mLicenseType = LicensingAndroidUtils.LicenseType.FULL;
	        	LicensingAndroidUtils.getInstance().bExpired = false;
	    	} 
	    	else
	    	{
	        	LicensingAndroidUtils.getInstance().mLicenseType = LicensingAndroidUtils.LicenseType.NONE;
	        	LicensingAndroidUtils.getInstance().bExpired = true;
	    	}

	        // Refresh after check is finished
	        Activity activity = CFxApplication.GetApplication().GetTopActivity();
	        // The UI refresh runs on the top activity's UI thread, and only when the user is not
	        // premium.
	        activity.runOnUiThread(() ->
	        {
	    	   	if (!(LicensingAndroidUtils.getInstance().mBilling.mIsPremium))
	    	   	{	        	
					LicensingAndroidUtils.RefreshUIAfterLicenseChanged(null);
	    	   	}
	        });
            return null;
        }
    }

    public int GetRemainingDays()
    {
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
     * Meaningful only after checkLicense. True when a license exists, it is expired, and its
     * options mark it as a trial key.
     */
    public boolean isExpiredTrial()
    {
    	if (mLicense == null || !bExpired)
    	{
        	return false;
    	}
    	
    	return (mLicense.options).startsWith("TRIALKEY");
    }

    /**
     * Same as isExpiredTrial but for non-trial keys. checkLicense(Activity, boolean) routes such
     * licenses to the silent check.
     */
    public boolean isExpiredFull()
    {
    	if (mLicense == null || !bExpired)
    	{
        	return false;
    	}

    	return !(mLicense.options).startsWith("TRIALKEY");
    }

    /**
     * Set on the startup paths that continue without a login; isLicensingFinished reports it.
     */
    public void finishLicensing()
    {
    	bLicensingFinished = true;
    }
    
    public void unFinishLicensing()
    {
    	bLicensingFinished = false;
    }
    
    public boolean isLicensingFinished()
    {
    	return bLicensingFinished;
    }

    public boolean isDateChanged()
    {
    	return bDateChanged;
    }
    
    /**
     * Null when no license is loaded.
     */
    public String getOptions()
    {
    	if (mLicense == null)
    	{
        	return null;
    	}
    	return mLicense.options;
    }

    public CFxBilling GetBilling()
    {
        return mBilling;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)CFxApplication.GetApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void showErrorMessage(String message, Activity context)
    {
        Resources r = context.getResources();
        String title = r.getString(R.string.licensing_error_title);

        showMessage(message, title, context);
    }

    /**
     * Skips activities that are finishing, since a dialog there has no live window. The view is
     * looked up after show(), once the dialog has inflated license_alert. The message is rendered
     * as HTML with clickable links.
     */
    public static void showMessage(String message, String title, Activity context)
    {
        if (context.isFinishing())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(R.layout.license_alert);
        builder.setTitle(title);

        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setText(Html.fromHtml(message));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setClickable(true);
    }

    /**
     * Non-cancelable and tagged "loading". dismissLoadingDialog finds it by that tag rather than
     * through mLoadingDialog.
     */
    public void showLoadingDialog(final Activity context)
    {
        mLoadingDialog = new LoadingDialog();
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show(context.getFragmentManager(), "loading");
    }

    /**
     * Lookup by tag also finds a fragment the framework recreated. dismissAllowingStateLoss avoids
     * the exception that dismiss throws after the activity's state has been saved.
     */
    public void dismissLoadingDialog(final Activity context)
    {
        DialogFragment loadingDialog = (DialogFragment) context.getFragmentManager().findFragmentByTag("loading");
        if (loadingDialog != null)
        {
            loadingDialog.dismissAllowingStateLoss();
        }
    }
}
