// Stand-in for the Box Android SDK's BoxResponse: the result or the failure of a finished task.
package com.box.androidsdk.content.requests;

public class BoxResponse<E> {
    private final E mResult;
    private final Exception mException;

    public BoxResponse(E result, Exception exception) {
        mResult = result;
        mException = exception;
    }
}
