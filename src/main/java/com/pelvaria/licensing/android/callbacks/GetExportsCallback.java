/*
 * Saves the raw body of the export-count request in the app's private ".LICENSE" shared
 * preferences under "touch_exports". Failures are ignored, so the stored value stays whatever it
 * was before.
 */
package com.pelvaria.licensing.android.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.io.CharStreams;
import com.pelvaria.ares.CFxApplication;

import java.io.InputStream;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * API qs callback
 * Handles responses from network and send events to bus
 * <p/>
 */
public class GetExportsCallback implements Callback<Response> {

    /**
     * Handles network responses
     *
     */

    @Override
    public void success(Response response, Response responseResponse) {
        try {
            InputStream input = response.getBody().in();
            // The whole body is stored as text without being parsed as a number, and
            // InputStreamReader decodes it with the platform default charset.
            String exportedNumber = CharStreams.toString(new InputStreamReader(input));
            SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("touch_exports", exportedNumber);
            // commit() writes synchronously and returns whether it succeeded; that return value is
            // not checked here.
            edit.commit();
        } catch (Exception e) {
            // Any read or storage error is only printed, and the preference keeps its earlier
            // value.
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
