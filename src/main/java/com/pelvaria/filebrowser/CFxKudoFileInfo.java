/*
 * Models one entry of a folder listing: a path built from the containing folder plus a name, a
 * folder flag, a size and a modification time. Entries sort with folders first and then by name.
 */
package com.pelvaria.filebrowser;

import java.util.Date;

/**
 * Entries compare by folder flag first and name second, so a sorted list shows all folders ahead
 * of files.
 */
public class CFxKudoFileInfo implements Comparable<CFxKudoFileInfo>
{
    public CFxKudoPath path;

    public CFxKudoFileInfo(CFxKudoPath currentPath, String name)
    {
        path = new CFxKudoPath(currentPath, name);
    }

    public boolean isFolder = false;
    public long size;
    public Date modifiedTime;

    @Override
    public int compareTo(CFxKudoFileInfo o)
    {
        if (isFolder != o.isFolder)
        {
            return isFolder ? -1 : +1;
        }
        // Uses case-sensitive String order, so with the same folder flag "B" sorts before "a".
        return path.getName().compareTo(o.path.getName());
    }
}
