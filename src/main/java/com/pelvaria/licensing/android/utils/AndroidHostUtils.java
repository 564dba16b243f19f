/*
 * Produces and caches a per-device host id for licensing, and answers a few host queries such as
 * the build version and the key path. generateHostId first checks SharedPreferences, and if an id
 * is stored it posts that id at once as a HostIdEvent. Otherwise it fetches the advertising id on
 * a background AsyncTask or, without Play Services or an advertising id, hashes android_id into a
 * UUID. New ids are posted and then stored under one preferences key, which getHostId later reads
 * through the context given to setContext. Results arrive only through the event bus, so listeners
 * must be registered before generateHostId is called.
 */
package com.pelvaria.licensing.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.host.HostIdEvent;
import com.pelvaria.licensing.utils.HostUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AndroidHostUtils implements HostUtils
{
    /**
     * Eagerly built single instance; the private constructor makes getInstance the only way to
     * obtain it.
     */
    private final static AndroidHostUtils INSTANCE = new AndroidHostUtils();

    /**
     * Set by setContext; getHostId and deviceGetGoogleAccount dereference it, so it must be set
     * before they are called.
     */
    private Context mContext;

    private AndroidHostUtils(){ }

    public static AndroidHostUtils getInstance()
    {
        return INSTANCE;
    }

    private static final String PREFS_NAME = "HostUtilsPrefs";
    private static final String PREFS_KEY  = "PREFS_UUID_HOST_ID_KEY";


    @Override
    public String getHostId()
    {
        // Returns null until some generateHostId path has stored an id; mode 0 is MODE_PRIVATE.
        return mContext.getSharedPreferences(PREFS_NAME, 0).getString(PREFS_KEY, null);
    }

    @Override
    public void setContext(Context context)
    {
        mContext = context;
    }

    @Override
    public void generateHostId(Context context)
    {
        int servicesOk = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        String lastMac = getLastHostId(context);

        // reuse a previously stored id if there is one
        if (lastMac != null && !lastMac.isEmpty())
        {
            // A reused id is only posted, not stored again, because it is already in preferences.
            BusProvider.getInstance().post(new HostIdEvent(lastMac));
        }
        else
        {

            if (servicesOk == ConnectionResult.SUCCESS)
            {
                // The lookup runs off the calling thread, so this call returns before any event is
                // posted; the post comes later from onPostExecute.
                new AdvertisingTask(context).execute();
            }
            else
            {
                // no Play Services: derive the id from android_id
                alternativeHostId(context);
            }
        }
    }

    private String getLastHostId(Context context)
    {
        return context
                .getSharedPreferences(PREFS_NAME, 0)
                .getString(PREFS_KEY, null);
    }

    private boolean storeHostId(Context context, String hostId)
    {
        // commit writes synchronously and returns whether the write succeeded.
        return context
                .getSharedPreferences(PREFS_NAME, 0)
                .edit()
                .putString(PREFS_KEY, hostId)
                .commit();
    }

    private void alternativeHostId(Context context)
    {
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));

        // Concatenation turns a null android_id into the text "null", so all such devices hash to
        // the same id.
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);


        // nameUUIDFromBytes builds a name-based MD5 UUID from the default-charset bytes, so the
        // same android_id always yields the same host id.
        String id = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
        BusProvider.getInstance().post(new HostIdEvent(id));
        storeHostId(context,id);
    }

    public boolean deviceHasGoogleAccount()
    {
        return deviceGetGoogleAccount() != null;
    }

    /**
     * Needs setContext first; the name of the device's first Google account, or null when it has none.
     */
    public String deviceGetGoogleAccount()
    {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    @Override
    public String getPrivateKeyPath()
    {
        return CFxJNIEntryPoint.makeFullPath(2, "License" + File.separator + "private.key");
    }

    @Override
    public String getBuildVersion() {

        // Reads the app's own package info through the global application context, so it works
        // without setContext; a missing package yields the literal "Error".
        Context appContext = CFxApplication.GetApplication().getApplicationContext();
        PackageManager manager = appContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    appContext.getPackageName(), 0);

            return info.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            return "Error";
        }

    }

    /**
     * Inner, non-static class so its callbacks can reach storeHostId and alternativeHostId on the
     * singleton; its own mContext field shadows the outer one.
     */
    private class AdvertisingTask extends AsyncTask<Void, Void, String>
    {
        private Context mContext;

        private AdvertisingTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String id = null;
            try
            {
                // getAdvertisingIdInfo blocks, which is why it is called from doInBackground
                // rather than the main thread.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                if (info == null) return null;
                id = info.getId();
            }
            catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException exception)
            {
            }
            // Any caught failure leaves id null, which sends onPostExecute to the android_id
            // fallback.
            return id;
        }

        @Override
        protected void onPostExecute(String id)
        {
            super.onPostExecute(id);

            if (id != null && !id.isEmpty())
            {
                // Runs on the main thread and posts before storing, in the same order as
                // alternativeHostId.
                BusProvider.getInstance().post(new HostIdEvent(id));
                storeHostId(mContext,id);
            }
            else
            {
                // no advertising id: derive the id from android_id
                alternativeHostId(mContext);
            }
        }
    }
}
