/*
 * Reports the unbind result to one listener. null means success, and a non-null string is the
 * network-error message. The response body is ignored.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.model.response.ActivateResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LogoutCallback implements Callback<ActivateResponse> {

    private OnLogoutListener logoutListener;

    public LogoutCallback(OnLogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    @Override
    public void success(ActivateResponse activateResponse, Response response) {

        // The listener is called without a null check, so the constructor must receive one.
        logoutListener.onResult(null);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        String message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);

        logoutListener.onResult(message);
    }

    public interface OnLogoutListener {
        void onResult(String s);
    }
}
