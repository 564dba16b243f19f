package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.pelvaria.licensing.model.response.ActivateResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * API qs callback
 * Handles responses from network and send events to bus
 * <p/>
 */
public class LoginCallback implements Callback<ActivateResponse> {

    public LoginCallback() {
    }

    /**
     * Handles network reponses
     *
     * @param response
     * @param responseResponse
     */

    @Override
    public void success(ActivateResponse response, Response responseResponse) {

        /*
         * On success
         * If login and/or license are valid post event LoginSuccessEvent to bus
         * If they are not post event LoginFailedEvent to bus
         * Callback should have listeners for these events
         * If username, password or serialnumber,devicnumber combination is not valid on server
         * we get response code 401
         * Login screen has a custom bus callback registered to bus which is/may be registered to bus later
         * We dont create LoginActivity to handle/bind to the bus, call it individually since it is registered to bus
         */

        if (response == null) return;

        // Unlike ActivateCallback, result is not copied from bindStatus, and a -1 status does not
        // clear the stored license or token.
        if(response.bindStatus == 0) {
            if (response.license == null) {
                response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_license_not_valid);
                BusProvider.getInstance().post(new LoginFailedEvent(response));
            } else {
                //save JWT token
                if (response.token != null) {
                    // The token is stored before LoginSuccessEvent is posted, so synchronous
                    // subscribers already see it.
                    LicensingAndroidUtils.getInstance().setLoginToken(response.token);
                }

                BusProvider.getInstance().post(new LoginSuccessEvent(response));
            }
        }
        else if(response.bindStatus == -1) {
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_license_not_valid);
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        } else if(response.bindStatus == 2) {
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_occupied_licenses);
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        } else {
            // Any status other than 0, -1 or 2 gets the network error text.
            response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);
            BusProvider.getInstance().post(new LoginFailedEvent(response));
        }

    }

    /**
     * Handles network problems and failed responses
     *
     * @param error
     */

    @Override
    public void failure(RetrofitError error) {

        /*
         * On failure post failure event to bus
         */

        ActivateResponse response  = new ActivateResponse();
        // This is the default text. Only a 401, or a 409 with a matching errorCode, replaces it.
        response.message = CFxApplication.GetApplication().getResources().getString(R.string.licensing_network_error);
        // This is null when no HTTP reply arrived, for example without connectivity. In that case
        // the network error text is kept.
        Response errResp = error.getResponse();
        //In case we receive a custom error we use a map object, and replace received message with cfx tools message
        if(errResp != null) {
            if(errResp.getStatus() == 401) {
                // The localized text is split on an ASCII or fullwidth colon, and only the last
                // piece is shown. For example, "Error: Wrong login" gives " Wrong login", keeping
                // the leading space. Text without a colon is used whole.
                List<String> messages = Arrays.asList(CFxApplication.GetApplication().getResources().getString(R.string.licensing_error_Incorrect_username_password).split("[:：]"));
                response.message = messages.get(messages.size() - 1);
            } else if (errResp.getStatus() == 409) {
                //when try to login with account that login at another device.
                JSONParser parser = new JSONParser();
                try {
                    // The body is expected to be a UTF-8 JSON object with string fields errorCode
                    // and errorMessage.
                    JSONObject res = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(errResp.getBody().in(), "UTF-8")));
                    String errorCode = (String) res.get("errorCode");
                    // This is a substring match, so any errorCode containing "2014" takes the
                    // server's errorMessage. Other 409 codes keep the network error text.
                    if(errorCode != null && errorCode.contains("2014")) {
                        response.message = (String) res.get("errorMessage");
                    }
                } catch (IOException e) {
                    // If reading or parsing fails, the default message is kept and the failed
                    // event is still posted.
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Exactly one LoginFailedEvent is posted per failure, whatever the branch.
        BusProvider.getInstance().post(new LoginFailedEvent(response));

    }

}
