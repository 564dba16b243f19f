/*
 * Logs the name, type and id it is constructed with, and keeps none of them.
 */
package com.pelvaria.filebrowser;

import android.util.Log;

public class CFxKudoIntegrationAccount
{
    static final String LOG_TAG = "CFxKudoIntegrationAccount";

    public CFxKudoIntegrationAccount(String name, String type, String id)
    {
        Log.d(LOG_TAG, "constructed, name=\"" + name + "\", type=" + type + ", id=\"" + id + "\"");
    }
}
