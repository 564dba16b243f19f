// Stand-in for the Box Android SDK's BoxIteratorItems: one page of a folder listing.
package com.box.androidsdk.content.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoxIteratorItems implements Iterable<BoxItem> {
    private final List<BoxItem> mItems;

    public BoxIteratorItems(List<BoxItem> items) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Iterator<BoxItem> iterator() {
        return mItems.iterator();
    }
}
