/*
 * Holds two cache-state flags for a file, both false until set.
 */
package com.pelvaria.filebrowser;

public class CFxKudoFileStatus
{
    public boolean isLatest = false;
    public boolean isCached = false;
}
