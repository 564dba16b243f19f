package com.pelvaria.licensing.android.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * API qs callback
 * Handles responses from network and send events to bus
 * <p/>
 */
public class LogExportsCallback implements Callback<Response> {

    /**
     * Handles network responses
     *
     */

    @Override
    public void success(Response response, Response responseResponse) {
        try {
            // After the server accepts the log, "logged_exports" is set to an empty string rather
            // than removed. On failure the stored value stays as it was.
            SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("logged_exports", "");
            edit.commit();
        } catch (Exception e) {
            // Errors are only printed, and the pending value stays.
            e.printStackTrace();
        }
    }

    /**
     * Handles network problems and failed responses
     *
     * @param error
     */

    @Override
    public void failure(RetrofitError error) {

    }

}
