package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Usage events for Firebase Analytics. Events are sent only while Firebase is enabled (feature_firebase
 * is 1 and EnableFirebase(true) was called) and analytics is not locked (the CollectData opt-in
 * holds); otherwise they are dropped. No crash reporter is linked, so the crash keys are kept in
 * memory and written to the log.
 */
public class CFxAnalytics
{
    private static final String TAG = "CFxAnalytics";

    private static final Map<String, String> s_CrashData = new LinkedHashMap<String, String>();

    private final CFxApplication m_Application;
    private volatile FirebaseAnalytics m_Firebase = null;
    private volatile boolean m_bLocked;
    private long m_lOpenStart = 0;
    private String m_sOpenExtension = "";

    public CFxAnalytics(CFxApplication application)
    {
        m_Application = application;
        // Starts from the stored opt-in, which defaults to true, until setLocked is called.
        SharedPreferences settings = application.getSharedPreferences(application.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        m_bLocked = !settings.getBoolean("CollectData", true);
    }

    /**
     * Keeps the last value of each key. A later value for the same key replaces the earlier one.
     */
    public static void logCrashlyticsData(String key, String value)
    {
        synchronized (s_CrashData)
        {
            s_CrashData.put(key, String.valueOf(value));
        }
        Log.i(TAG, key + " = " + value);
    }

    /**
     * Collection is switched on only when the feature flag is 1 as well, so enabling is ignored
     * in builds without Firebase.
     */
    public void EnableFirebase(boolean enable)
    {
        boolean bEnable = enable && m_Application.getResources().getInteger(R.integer.feature_firebase) == 1;
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(m_Application);
        firebase.setAnalyticsCollectionEnabled(bEnable);
        m_Firebase = bEnable ? firebase : null;
    }

    public void setLocked(boolean locked)
    {
        m_bLocked = locked;
    }

    public void logEvent(String event, String key, String value)
    {
        Bundle params = new Bundle();
        params.putString(key, value);
        send(event, params);
    }

    public void logEvent(String event, String key1, String value1, String key2, String value2)
    {
        Bundle params = new Bundle();
        params.putString(key1, value1);
        params.putString(key2, value2);
        send(event, params);
    }

    /**
     * For names that are not valid Firebase names: both are lower-cased and every character other
     * than a letter, digit or underscore becomes an underscore. Example: ("GoogleDrive",
     * "User Action", "Unlink") is sent as event googledrive with user_action = Unlink.
     */
    public void logCustom(String event, String key, String value)
    {
        logEvent(toName(event), toName(key), value);
    }

    public void OnApplicationStarted()
    {
        Bundle params = new Bundle();
        params.putString("language", m_Application.GetLanguage());
        send("application_started", params);
    }

    public void OnCommand(String command)
    {
        logEvent("command_started", "name", command);
    }

    /**
     * Only the file extension is kept, never the name. OnDrawingOpened reports it with the time
     * since this call.
     */
    public synchronized void OnDrawingOpen(String file)
    {
        m_lOpenStart = SystemClock.elapsedRealtime();
        int dot = (file != null) ? file.lastIndexOf('.') : -1;
        m_sOpenExtension = (dot >= 0) ? file.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public synchronized void OnDrawingOpened(int trialViolation)
    {
        Bundle params = new Bundle();
        params.putString("extension", m_sOpenExtension);
        params.putInt("trial_violation", trialViolation);
        if (m_lOpenStart > 0)
            params.putLong("duration_ms", SystemClock.elapsedRealtime() - m_lOpenStart);
        m_lOpenStart = 0;
        send("drawing_opened", params);
    }

    public void OnDrawingSaved()
    {
        send("drawing_saved", new Bundle());
    }

    /**
     * The license type and language become user properties. Nothing is set while events are not
     * sent.
     */
    public void updateUserProperties()
    {
        FirebaseAnalytics firebase = m_Firebase;
        if (firebase == null || m_bLocked)
            return;
        LicensingAndroidUtils.LicenseType type = LicensingAndroidUtils.getInstance().getLicenseType();
        firebase.setUserProperty("license_type", (type != null) ? type.name() : LicensingAndroidUtils.LicenseType.NONE.name());
        firebase.setUserProperty("language", m_Application.GetLanguage());
    }

    /**
     * Firebase uploads its events by itself, so only the crash keys held here are written out.
     */
    public void Flush()
    {
        synchronized (s_CrashData)
        {
            Log.i(TAG, "crash data: " + s_CrashData);
        }
    }

    private void send(String event, Bundle params)
    {
        FirebaseAnalytics firebase = m_Firebase;
        if (firebase == null || m_bLocked)
            return;
        firebase.logEvent(event, params);
    }

    private static String toName(String s)
    {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }
}
