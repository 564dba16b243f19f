// Stand-in for the Leica DISTO SDK's ErrorObject: the error a device answered with.
package ch.leica.sdk.ErrorHandling;

public class ErrorObject {
    private final String mErrorMessage;

    public ErrorObject(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
