/*
 * Adds the fields of an activation reply to the shared result and message, including the token,
 * user names, license text, license type, organization id and bind status.
 */
package com.pelvaria.licensing.model.response;

public class ActivateResponse extends BasicResponse {

    /**
     * The constants name failure cases: signature check, missing bind status, time-out, other, and
     * code 2014. No code in this class assigns them.
     */
    public static final int LicensingResponseErrorSignatureValidationFailed = -2;
    public static final int LicensingResponseErrorBindStatusNil = -3;
    public static final int LicensingResponseErrorTimedOut = -4;
    public static final int LicensingResponseErrorOther = -5;
    public static final int LicensingResponseError2014 = 2014;

    public String token;
    public String email;
    public String firstName;
    public String lastName;
    public String license;
    public String licenseType;
    public String intercomAppId;
    public String intercomAndroidApiKey;
    public int organizationId;
    public int bindStatus;
    public String errorCode;
    public String errorMessage;
}
