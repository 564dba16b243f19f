// Stand-in for the Box Android SDK's BoxException: a failed Box request and the error it reports.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxError;

public class BoxException extends Exception {
    public BoxException(String message) {
        super(message);
    }

    public BoxError getAsBoxError() {
        return new BoxError(getMessage());
    }
}
