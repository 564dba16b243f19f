package com.pelvaria.ares;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's update service, which Robolectric does not have: the factory hands
 * out Play Core's own FakeAppUpdateManager, one for each run of the program, which offers no update
 * until a test tells it to (fake(context).setUpdateAvailable(versionCode)).
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory
{
    private static Context application;
    private static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context)
    {
        return fake(context);
    }

    /** The update service of this run of the program (each test starts a new application). */
    public static synchronized FakeAppUpdateManager fake(Context context)
    {
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            store = new FakeAppUpdateManager(application);
        }
        return store;
    }
}
