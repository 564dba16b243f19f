// Stand-in for the Box Android SDK's BoxItem: a file or folder entry with the values it is built with.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxItem {
    private final String mId;
    private final String mName;
    private final Long mSize;
    private final Date mModifiedAt;

    public BoxItem(String id, String name, Long size, Date modifiedAt) {
        mId = id;
        mName = name;
        mSize = size;
        mModifiedAt = modifiedAt;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Long getSize() {
        return mSize;
    }

    public Date getModifiedAt() {
        return mModifiedAt;
    }
}
