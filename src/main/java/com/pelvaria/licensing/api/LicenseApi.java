/*
 * Declares the licensing HTTP endpoints for Retrofit, which builds the implementation in the
 * application class on top of the adapter's base endpoint. Every method is an asynchronous POST
 * that sends its model as the request body and delivers the converted response to the callback.
 */
package com.pelvaria.licensing.api;

import com.pelvaria.licensing.model.AccountEnabledModel;
import com.pelvaria.licensing.model.ActivateModel;
import com.pelvaria.licensing.model.CorelActivateModel;
import com.pelvaria.licensing.model.ForgotPasswordModel;
import com.pelvaria.licensing.model.LoginModel;
import com.pelvaria.licensing.model.NewAccountModel;
import com.pelvaria.licensing.model.response.ActivateResponse;
import com.pelvaria.licensing.model.response.BasicResponse;
import com.pelvaria.licensing.model.response.CorelActivateResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface LicenseApi {

    @POST("/login")
    void login(@Body LoginModel login, Callback<ActivateResponse> cb);

    @POST("/activate")
    void activate(@Body ActivateModel activate, Callback<ActivateResponse> cb);

    @POST("/new")
    void newAccount(@Body NewAccountModel newAccount, Callback<BasicResponse> cb);

    @POST("/enabled")
    void accountEnabled(@Body AccountEnabledModel accountEnabled, Callback<BasicResponse> cb);

    @POST("/password")
    void resetPassword(@Body ForgotPasswordModel passwordModel, Callback<BasicResponse> cb);

    /**
     * Uses the same /activate path as activate, but it sends a different body model and parses the
     * reply into a different response type.
     */
    @POST("/activate")
    void activateCorel(@Body CorelActivateModel activateModel, Callback<CorelActivateResponse> cb);
}
