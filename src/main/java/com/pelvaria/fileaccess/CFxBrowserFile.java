/*
 * Gives file entries Open, ShareAsPDF and Delete methods, which do nothing in this base.
 */
package com.pelvaria.fileaccess;

public abstract class CFxBrowserFile extends CFxFileBrowserItem {
    public void Open(){}
    public void ShareAsPDF(){}
    public void Delete(){}
}
