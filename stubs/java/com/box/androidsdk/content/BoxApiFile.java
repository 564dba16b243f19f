// Stand-in for the Box Android SDK's BoxApiFile: file requests made through a session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.io.OutputStream;

public class BoxApiFile {
    private final BoxSession mSession;

    public BoxApiFile(BoxSession session) {
        mSession = session;
    }

    public BoxRequest<BoxFile> getInfoRequest(String fileId) {
        return new BoxRequest<>(mSession, "get file " + fileId);
    }

    public BoxRequest<BoxFile> getUploadRequest(File file, String folderId) {
        return new BoxRequest<>(mSession, "upload " + file.getName() + " to " + folderId);
    }

    /**
     * The file goes unused; the Box SDK uploads it.
     */
    public BoxRequest<BoxFile> getUploadNewVersionRequest(File file, String fileId) {
        return new BoxRequest<>(mSession, "upload new version of " + fileId);
    }

    /**
     * The stream goes unused; the SDK downloads into it.
     */
    public BoxRequest<Void> getDownloadRequest(OutputStream target, String fileId) {
        return new BoxRequest<>(mSession, "download " + fileId);
    }

    public BoxRequest<Void> getDeleteRequest(String fileId) {
        return new BoxRequest<>(mSession, "delete file " + fileId);
    }
}
