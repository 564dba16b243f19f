// Stand-in for the Box Android SDK's BoxFile: a file entry.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFile extends BoxItem {
    public BoxFile(String id, String name, Long size, Date modifiedAt) {
        super(id, name, size, modifiedAt);
    }
}
