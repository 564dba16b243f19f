/*
 * Base for licensing replies: a numeric result and message, plus a localized error line built from
 * them.
 */
package com.pelvaria.licensing.model.response;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class BasicResponse {

    public int result;
    public String message;

    @Override
    public String toString() {
        return "BasicResponse{" +
                "result=" + result +
                ", message='" + message + '\'' +
                '}';
    }

    public String completeErrorMessage(){
        // For example, result 401 and message "Denied" give the error label, a space, then "401:
        // Denied"; a null message prints as "null".
        return CFxApplication.GetApplication().getResources().getString(R.string.licensing_tab_error) + " " + String.valueOf(result) + ": " + message;
    }
}
