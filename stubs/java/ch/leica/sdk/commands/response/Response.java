// Stand-in for the Leica DISTO SDK's Response: a device's answer to one command.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.ErrorHandling.ErrorObject;

/**
 * An answer is built complete, with the error it carries (null when the command succeeded), so
 * there is nothing left to wait for.
 */
public class Response {
    private final ErrorObject mError;

    public Response(ErrorObject error) {
        mError = error;
    }

    public void waitForData() {
    }

    public ErrorObject getError() {
        return mError;
    }
}
