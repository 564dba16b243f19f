/*
 * Reads the /activate reply, posts ActivateSuccessEvent or ActivateFailedEvent, and keeps the
 * stored login token in step with the reply. A result of 0 counts as success only when a license
 * is present. A token-expiry result clears the stored token. Network errors become a failed event
 * with a placeholder response.
 */
package com.pelvaria.licensing.api.callbacks;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.ActivateFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.ActivateSuccessEvent;
import com.pelvaria.licensing.api.bus.events.network.NetworkRequestFinishedEvent;
import com.pelvaria.licensing.model.response.ActivateResponse;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivateCallback implements Callback<ActivateResponse> {

    /**
     * Server result code that this callback handles by deleting the stored login token.
     */
    public static final int RESULT_TOKEN_EXPIRED = 1101;

    public static final int RESULT_OK = 0;

    @Override
    public void success(ActivateResponse basicResponse, Response response) {

        if (basicResponse.result == RESULT_OK) {

            // TODO: FIND better way
            if (basicResponse.license == null) {
                // A reply with result 0 but no license is still reported as a failure, yet the
                // token check below still runs.
                BusProvider.getInstance().post(new ActivateFailedEvent(basicResponse));
            } else {
                BusProvider.getInstance().post(new ActivateSuccessEvent(basicResponse));
            }

            // This runs on both branches above, so a reply with result 0 and no license still
            // updates the stored token.
            if (basicResponse.token != null) {
                LicensingAndroidUtils.getInstance().setLoginToken(basicResponse.token);
            }
        } else if (basicResponse.result == RESULT_TOKEN_EXPIRED) {
            // For result 1101, the token is removed before the failure event is posted, so
            // subscribers already see the cleared state.
            LicensingAndroidUtils.getInstance().deleteLoginToken();

            BusProvider.getInstance().post(new ActivateFailedEvent(basicResponse));
        } else {
            BusProvider.getInstance().post(new ActivateFailedEvent(basicResponse));
        }

        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());
    }

    @Override
    public void failure(RetrofitError error) {
        BusProvider.getInstance().post(new NetworkRequestFinishedEvent());

        // TODO: real retrofit error
        ActivateResponse resp = new ActivateResponse();
        resp.message = "Network error";
        BusProvider.getInstance().post(new ActivateFailedEvent(resp));
    }
}
