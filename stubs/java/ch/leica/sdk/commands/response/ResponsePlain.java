// Stand-in for the Leica DISTO SDK's ResponsePlain: an answer given as text.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.ErrorHandling.ErrorObject;

public class ResponsePlain extends Response {
    private final String mReceivedDataString;

    public ResponsePlain(ErrorObject error, String receivedDataString) {
        super(error);
        mReceivedDataString = receivedDataString;
    }

    public String getReceivedDataString() {
        return mReceivedDataString;
    }
}
