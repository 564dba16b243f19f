/*
 * Declares the Retrofit REST interface, where each method maps to an HTTP verb and path. @Query
 * values go in the URL, @Body models are serialized as the request body, and @Header carries the
 * JWT. Every method is void with a trailing Callback, so Retrofit runs it asynchronously and hands
 * the result to the callback. Methods typed Callback<Response> get the raw response, and their
 * callers read bodies or headers themselves.
 */
package com.pelvaria.licensing.android;

import com.pelvaria.licensing.model.ActivateModel;
import com.pelvaria.licensing.model.CorelActivateModel;
import com.pelvaria.licensing.model.EnterpriseLGModel;
import com.pelvaria.licensing.model.LoginModel;
import com.pelvaria.licensing.model.LogoutModel;
import com.pelvaria.licensing.model.NewAccountModel;
import com.pelvaria.licensing.model.response.ActivateResponse;
import com.pelvaria.licensing.model.response.CorelActivateResponse;
import com.pelvaria.licensing.model.response.EnterpriseLGResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Interface for API services
 * <p/>
 */
public interface LicenseApi {

    @POST("/user/create")
    void newAccount(@Body NewAccountModel newAccount, Callback<Response> cb);

    /**
     * The raw body text is what GetExportsCallback stores as the export count.
     */
    @GET("/egi-export/get-exports-number")
    void checkExports(@Query("token")String token, @Query("deviceId")String deviceId, @Query("serialNumber")String serialNumber, Callback<Response> cb);

    @POST("/egi-export/set-exports-number")
    void updateExports(@Query("token")String token, @Query("deviceId")String deviceId, @Query("serialNumber")String serialNumber, @Query("exportsNumber")String exportedNumber, Callback<Response> cb);

    @POST("/egi-export/set-used-exports-number")
    void logExports(@Query("token")String token, @Query("deviceId")String deviceId, @Query("serialNumber")String serialNumber, @Query("timeStamp")String timeStamp, Callback<Response> cb);

    @POST("/activation/activate-lg")
    void getEnterpriseToken(@Body EnterpriseLGModel enterpriseLGModel, Callback<EnterpriseLGResponse> cb);

    /**
     * The result is a raw Response because the JWT is read from the response headers, not from a
     * body.
     */
    @GET("/user/verify-state")
    void getJwtToken(@Query("state")String state, Callback<Response> cb);

    /**
     * name is the last query parameter, so the request URL ends with name=<value>;
     * CapabilitiesCallback depends on this to recover the name from the URL.
     */
    @GET("/capability/check-availability")
    void checkCapability(@Query("token")String token, @Query("deviceId")String deviceId, @Query("name")String capabilityName, Callback<Response> cb);

    /**
     * Activation + Login
     */

    @POST("/activation/trial")
    void trial(@Body ActivateModel activateModel, Callback<ActivateResponse> cb);

    @POST("/activation/activate")
    void activate(@Body ActivateModel activateModel, Callback<ActivateResponse> cb);

    /**
     * login, loginWithJwtToken and activate share one path and differ only in body type and the
     * optional header.
     */
    @POST("/activation/activate")
    void login(@Body LoginModel loginModel, Callback<ActivateResponse> cb);

    @POST("/activation/activate")
    void loginWithJwtToken(@Header("x-auth-token")String jwtToken, @Body LoginModel loginModel, Callback<ActivateResponse> cb);

    @POST("/activation/unbind")
    void logout(@Body LogoutModel logoutModel, Callback<ActivateResponse> cb);

    //Used for CoreL
    @POST("/activate")
    void activateCorel(@Body CorelActivateModel corelActivateModel, Callback<CorelActivateResponse> cb);
}
