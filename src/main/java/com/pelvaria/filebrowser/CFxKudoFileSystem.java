/*
 * Serves as the entry point for a cloud file system: it hands out file handles for paths, lists
 * folders, and keeps path-change listeners. Each registration is stored as an inner Listener.
 * Firing a listener passes the owning file system back to the callback.
 */
package com.pelvaria.filebrowser;

import android.util.Log;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class CFxKudoFileSystem
{
    private static final String LOG_TAG = "Kudo FS";

    /**
     * Returns a new instance on every call.
     */
    public static CFxKudoFileSystem forAccount(CFxKudoAccountManager.Account a)
    {
        return new CFxKudoFileSystem();
    }

    /**
     * Logs the requested folder's name and returns a freshly built mutable list.
     */
    public static List<CFxKudoFileInfo> listFolder(CFxKudoPath p)
    {
        List<CFxKudoFileInfo> ret = new LinkedList<>();

        Log.d(LOG_TAG, "list folder \"" + p.getName() + "\"");

        return ret;
    }

    /**
     * Callback for changes under a watched path; Mode has a single value covering the path itself
     * or its children.
     */
    public interface PathListener
    {
        enum Mode
        {
            PATH_OR_CHILD
        }

        void onPathChange(CFxKudoFileSystem fs, CFxKudoPath p, Mode m);
    }

    /**
     * Non-static so that fire can hand the enclosing file system to the callback through
     * CFxKudoFileSystem.this.
     */
    private class Listener
    {
        final PathListener pathListener;
        final CFxKudoPath path;
        final PathListener.Mode mode;

        Listener(PathListener pl, CFxKudoPath p, PathListener.Mode m)
        {
            pathListener = pl;
            path = p;
            mode = m;
        }

        void fire(CFxKudoPath p, PathListener.Mode m)
        {
            pathListener.onPathChange(CFxKudoFileSystem.this, p, m);
        }
    }

    /**
     * Registrations in the order they were added; the same listener may be stored more than once.
     */
    private LinkedList<Listener> listeners = new LinkedList<Listener>();

    public void addPathListener(PathListener pl, CFxKudoPath p, PathListener.Mode m)
    {
        listeners.add(new Listener(pl, p, m));
    }

    public void removePathListener(PathListener pl, CFxKudoPath p, PathListener.Mode m)
    {
    }

    /**
     * Walks registrations in insertion order and calls each one's callback with that
     * registration's stored path and mode.
     */
    private void firePathListeners(CFxKudoPath p, PathListener.Mode m)
    {
        for (Listener l : listeners)
        {
            l.fire(l.path, l.mode);
        }
    }

    /**
     * Both create and open wrap the path in a new CFxKudoFile without touching storage.
     */
    public CFxKudoFile create(CFxKudoPath p)
    {
        return new CFxKudoFile(p);
    }

    public CFxKudoFile open(CFxKudoPath p)
    {
        return new CFxKudoFile(p);
    }

    public URL fetchShareLink(CFxKudoPath path, boolean image)
    {
        return null;
    }

}
