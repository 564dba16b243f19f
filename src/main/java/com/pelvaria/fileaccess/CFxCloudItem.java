package com.pelvaria.fileaccess;

import android.graphics.Bitmap;

/**
 * Plain data record for one cloud entry. Fields are public and never validated here.
 */
public class CFxCloudItem {
    public String name;
    public String integrationType;
    /**
     * true if this item is an integration point
     */
    public boolean isIntegration = false;
    public Bitmap icon;
    /**
     * size == "" means it is a folder
     */
    public String size;
    public Object id;
    public String owner;
    public long modificationDate;
    public long creationDate;
    public boolean hasFileSession = false;
    public boolean isAvailableInCache = false;
    /**
     * Unlike the other flags this one has no initializer, so it starts false by Java default.
     */
    public boolean isAvailableInCloud;
    public boolean isViewOnly = false;
    /**
     * true when it is a file
     */
    public boolean isFile = false;
}
