// Stand-in for the Box Android SDK's BoxApiUser: user requests made through a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiUser {
    private final BoxSession mSession;

    public BoxApiUser(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxUser> getCurrentUserInfoRequest() {
        return new BoxRequest<>(mSession, "get current user");
    }
}
