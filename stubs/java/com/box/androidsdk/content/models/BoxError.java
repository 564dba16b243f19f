// Stand-in for the Box Android SDK's BoxError: the error text of a failed request.
package com.box.androidsdk.content.models;

public class BoxError {
    private final String mError;

    public BoxError(String error) {
        mError = error;
    }

    public String getError() {
        return mError;
    }
}
