// Stand-in for the Box Android SDK's BoxFolder: a folder entry.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFolder extends BoxItem {
    public BoxFolder(String id, String name, Long size, Date modifiedAt) {
        super(id, name, size, modifiedAt);
    }
}
