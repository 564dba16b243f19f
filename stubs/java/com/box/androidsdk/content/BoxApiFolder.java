// Stand-in for the Box Android SDK's BoxApiFolder: folder requests made through a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

/**
 * Each request holds only the session and an action text, not the SDK's typed request classes.
 */
public class BoxApiFolder {
    private final BoxSession mSession;

    public BoxApiFolder(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(String folderId) {
        return new BoxRequest<>(mSession, "list folder " + folderId);
    }

    public BoxRequest<BoxFolder> getInfoRequest(String folderId) {
        return new BoxRequest<>(mSession, "get folder " + folderId);
    }

    public BoxRequest<BoxFolder> getCreateRequest(String parentId, String name) {
        return new BoxRequest<>(mSession, "create folder " + name + " in " + parentId);
    }

    public BoxRequest<Void> getDeleteRequest(String folderId) {
        return new BoxRequest<>(mSession, "delete folder " + folderId);
    }
}
