// Stand-in for the Box Android SDK's request classes: one call to the Box server, made with a session.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxSession;

public class BoxRequest<E> {
    private final BoxSession mSession;
    private final String mAction;

    public BoxRequest(BoxSession session, String action) {
        mSession = session;
        mAction = action;
    }

    /**
     * Names the fields the server should return; no server is reached, so nothing is narrowed.
     */
    public BoxRequest<E> setFields(String... fields) {
        return this;
    }

    /**
     * A request needs a signed-in session, and no sign-in completes here (there is no network), so
     * every request fails the way an unauthorized one does.
     */
    public E send() throws BoxException {
        if (mSession.getUser() == null)
            throw new BoxException(mAction + ": not signed in to Box");
        throw new BoxException(mAction + ": Box cannot be reached");
    }
}
