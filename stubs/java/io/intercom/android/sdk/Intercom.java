// Stand-in for the Intercom Android SDK's Intercom client: set-up, user registration, logout and the
// messenger. Nothing is sent anywhere; the client only keeps what it was given.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";

    public enum Visibility { VISIBLE }

    private static final Intercom s_Client = new Intercom();

    private String mAppId;
    private boolean mUserRegistered;
    private Visibility mInAppMessageVisibility;

    private Intercom() {
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        s_Client.mAppId = appId;
        s_Client.mUserRegistered = false;
    }

    /**
     * Calls made before initialize() are logged and ignored.
     */
    public static Intercom client() {
        return s_Client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        if (isInitialized())
            mUserRegistered = registration != null;
    }

    public synchronized void registerUnidentifiedUser() {
        if (isInitialized())
            mUserRegistered = true;
    }

    public synchronized void setInAppMessageVisibility(Visibility visibility) {
        if (isInitialized())
            mInAppMessageVisibility = visibility;
    }

    public synchronized void logout() {
        if (isInitialized())
            mUserRegistered = false;
    }

    /**
     * There is no conversation server, so the messenger is only recorded in the log.
     */
    public synchronized void displayMessenger() {
        if (isInitialized() && mUserRegistered)
            Log.i(TAG, "messenger shown for app " + mAppId);
        else if (isInitialized())
            Log.w(TAG, "messenger not shown: no user is registered");
    }

    private boolean isInitialized() {
        if (mAppId == null)
            Log.w(TAG, "Intercom is not initialized");
        return mAppId != null;
    }
}
