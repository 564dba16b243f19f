/*
 * Each folder's JSON maps a file's last path name to an object of attribute name/value strings.
 * Every public call first resolves the folder's cache through lookupXattrs, which holds only one
 * folder's cache at a time and writes the previous one back when the folder changes. Edits change
 * the cached object, mark it sticky, and then call flush. Flush writes the JSON, or deletes the
 * file when no entries remain.
 */
package com.pelvaria.ares;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides storage for file extended attributes in an emulated form.
 *
 * The attributes of all files in a folder are kept as JSON in a single ".xattr" file
 * inside that folder.
 */
public class CFxFileAttributes {

    private static final String LOG_TAG = "CFxFileAttributes";
    private static final String XATTR_FILENAME = ".xattr";

    // flush after every modification
    final private static boolean IMPLICIT_FLUSH = true;

    /**
     * In-memory copy of one folder's ".xattr" file, tied to its path; m_sticky tells whether the
     * copy differs from disk.
     */
    private class XattrCache {

        private JSONObject    m_cachedXattr;
        private String        m_xattrFilename;
        private boolean       m_sticky; // modified but not yet flushed

        /**
         * Reads the whole file into m_cachedXattr, first creating an empty file if none exists.
         * Any failure to create, read fully or parse ends in an empty object, so unreadable
         * contents count as no attributes and are overwritten by the next flush that writes.
         */
        XattrCache(String xattrFilename)
        {
            m_xattrFilename = xattrFilename;
            m_sticky        = false;

            File xattrFile = new File(xattrFilename);
            FileInputStream xattrInput = null;
            try {
                Boolean create = xattrFile.exists() || xattrFile.createNewFile();
                if (!create) {
                    Log.e(LOG_TAG, "cannot create xattr file \""+xattrFilename+"\"");
                }

                xattrInput = new FileInputStream(xattrFile);
                int inputSize = (int)xattrFile.length();
                byte[] bytes = new byte[inputSize];
                int inputReadCnt = xattrInput.read(bytes);
                // A short read would leave truncated JSON text, so it is turned into an exception
                // and handled like any other failure.
                if (inputReadCnt != inputSize) {
                    Log.e(LOG_TAG, "unexected read length "+inputReadCnt);
                    throw new IOException("Unexpected file size change");
                }
                m_cachedXattr = new JSONObject(new String(bytes, "UTF-8"));
            } catch (Exception e) {
                Log.w(LOG_TAG, "unhandled exception "+e.getMessage());
                m_cachedXattr = new JSONObject();
            } finally {
                if (xattrInput != null) {
                    try {
                        xattrInput.close();
                    } catch (IOException e) {}
                }
            }
        }

        void flush()
        {
            // With no entries left, the file is removed instead of written, so a folder without
            // attributes keeps no ".xattr" file.
            if (m_cachedXattr.length() == 0) {
                synchronized (this) {
                    // if JSONObject is empty, .xattr file can be considered as unnecessary
                    File xattrFile = new File(m_xattrFilename);
                    if (xattrFile.exists()) {
                        if (!xattrFile.delete()) {
                            Log.e(LOG_TAG, "cannot delete xattr file \""+m_xattrFilename+"\"");
                        }
                    }
                    m_sticky = false;
                }
            } else {
                String xattrDir = m_xattrFilename.replaceFirst("/.*$", "");
                if (!xattrDir.isEmpty()) {
                    File xattrParent = new File(xattrDir);
                    if (!xattrParent.exists()) {
                        if (xattrParent.mkdir()) {
                            Log.v(LOG_TAG, "folder created: \""+xattrDir+"\"");
                        } else {
                            Log.e(LOG_TAG, "cannot make folder for xattr file: \""+xattrDir+"\"");
                        }
                    }
                }
                File xattrFile = new File(m_xattrFilename);
                try {
                    synchronized (this) {
                        xattrFile.createNewFile();
                        // FileOutputStream truncates the file, so the new JSON replaces the old
                        // contents entirely.
                        FileOutputStream xattrOutput = new FileOutputStream(xattrFile);
                        try {
                            xattrOutput.write(m_cachedXattr.toString().getBytes());
                        } finally {
                            xattrOutput.close();
                        }

                        // Cleared only after a successful write; on an IOException m_sticky stays
                        // true, so a later flush tries again.
                        m_sticky = false;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "unexpected IO exception for \""+m_xattrFilename+"\"", e);
                }
            }
        }
    }

    private static CFxFileAttributes s_instance = null;

    /**
     * The single cached folder; a call for a file in another folder replaces it.
     */
    private static XattrCache s_recentXattrCache = null;

    /**
     * Returns the cache for the folder holding fullname, reusing the current one when the ".xattr"
     * path matches. Otherwise a sticky cache is written back before being dropped, so pending
     * edits are kept, and the new folder's file is read.
     */
    private XattrCache lookupXattrs(String fullname)
    {
        XattrCache res = null;
        File fullnameFile = new File(fullname);
        // Strips the last path name and any trailing slashes, then appends ".xattr":
        // "/sd/proj/a.dwg" and "/sd/proj/a.dwg/" both give "/sd/proj/.xattr".
        String xattrName = fullname.replaceFirst("[^/]+/*$", "")+XATTR_FILENAME;
        synchronized (this) {
            if (s_recentXattrCache != null) {
                res = s_recentXattrCache;
                if (!xattrName.equals(s_recentXattrCache.m_xattrFilename)) {
                    if (s_recentXattrCache.m_sticky) {
                        s_recentXattrCache.flush();
                    }
                    res = null;
                }
            }
            if (res == null) {
                res = s_recentXattrCache = new XattrCache(xattrName);
            }
        }
        return res;
    }

    public static CFxFileAttributes getInstance()
    {
        if (s_instance == null) {
            s_instance = new CFxFileAttributes();
        }
        return s_instance;
    }

    /**
     * Returns the value, or null when the file has no entry or the entry lacks attrName;
     * getJSONObject throws for a missing entry, which is caught.
     */
    public String getxattr(String fullname, String attrName)
    {
        XattrCache xattrCache = lookupXattrs(fullname);
        File file_fullname = new File(fullname);
        // Keeps only the last path name, e.g. "/sd/proj/a.dwg" gives "a.dwg"; this is the key
        // inside the folder's JSON object.
        String shortname = fullname.replaceFirst(".*/([^/]+)/*$", "$1");
        String strAttribute = null;
        try {
            strAttribute = xattrCache.m_cachedXattr.getJSONObject(shortname).optString(attrName, null);
        } catch (JSONException e) {}

        return strAttribute;
    }

    /**
     * Adds or overwrites one attribute, creating the file's entry if it has none, then writes the
     * folder's file at once.
     */
    public void setxattr(String fullname, String attrName, String attrValue)
    {
        XattrCache xattrCache = lookupXattrs(fullname);
        File file_fullname = new File(fullname);
        String shortname = fullname.replaceFirst(".*/([^/]+)/*$", "$1");
        synchronized (xattrCache) {
            try {
                JSONObject fileAttrs = null;
                if (xattrCache.m_cachedXattr.has(shortname)) {
                    fileAttrs = xattrCache.m_cachedXattr.getJSONObject(shortname);
                } else {
                    fileAttrs = new JSONObject();
                }
                fileAttrs.put(attrName, attrValue);
                xattrCache.m_cachedXattr.put(shortname, fileAttrs);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "unexpected JSON exception: "+e.getMessage());
            }

            xattrCache.m_sticky = true; // IMPLICIT_FLUSH
        }

        // move out of synchronized block
        if (IMPLICIT_FLUSH) {
            // Called after leaving the cache lock, so the instance lock that flush takes is never
            // requested while the cache lock is held.
            flush();
        }
    }

    /**
     * Returns an iterator over the file's attribute names, or an empty one when it has none; the
     * cached object is read without locking.
     */
    public Iterator<String> listxattr(String fullname)
    {
        XattrCache xattrCache = lookupXattrs(fullname);
        File file_fullname = new File(fullname);
        String shortname = fullname.replaceFirst(".*/([^/]+)/*$", "$1");
        JSONObject fileAttrs = xattrCache.m_cachedXattr.optJSONObject(shortname);
        if (fileAttrs == null) {
            fileAttrs = new JSONObject();
        }

        return fileAttrs.keys();
    }

    /**
     * Removes one attribute; when it was the file's last one the entry goes too, and if the folder
     * then holds no entries the flush deletes its ".xattr" file. A file with no entry throws from
     * getJSONObject, leaving m_sticky unchanged.
     */
    public void removexattr(String fullname, String attrName)
    {
        XattrCache xattrCache = lookupXattrs(fullname);
        File file_fullname = new File(fullname);
        String shortname = fullname.replaceFirst(".*/([^/]+)/*$", "$1");
        synchronized (xattrCache) {
            // BEGIN synchronized block
            try {
                JSONObject fileAttrs = xattrCache.m_cachedXattr.getJSONObject(shortname);
                Object prevValue = fileAttrs.remove(attrName);

                if (fileAttrs.length() == 0) {
                    xattrCache.m_cachedXattr.remove(shortname);
                } else {
                    xattrCache.m_cachedXattr.put(shortname, fileAttrs);
                }

                xattrCache.m_sticky = true; // IMPLICIT_FLUSH
            } catch (JSONException e) {
                // non-existence is not an issue for the caller to take into account
            }
        } // END synchronized block

        // move out of synchronized block
        if (IMPLICIT_FLUSH) {
            flush();
        }
    }

    /**
     * Drops every attribute stored for the file; the cache is marked sticky only if an entry
     * existed, and flush acts only on a sticky cache.
     */
    public void delete(String fullname)
    {
        XattrCache xattrCache = lookupXattrs(fullname);
        File file_fullname = new File(fullname);
        String shortname = fullname.replaceFirst(".*/([^/]+)/*$", "$1");
        synchronized (xattrCache) {
            // BEGIN synchronized block
            if (xattrCache.m_cachedXattr.has(shortname)) {
                xattrCache.m_cachedXattr.remove(shortname);

                xattrCache.m_sticky = true; // IMPLICIT_FLUSH
            }
        } // END synchronized block

        // move out of synchronized block
        if (IMPLICIT_FLUSH) {
            flush();
        }
    }

    /**
     * Writes back only the currently cached folder and only when it has unsaved edits; other
     * folders were flushed when lookupXattrs switched away from them.
     */
    public void flush()
    {
        // BEGIN synchronized block
        synchronized (this) {
            if (s_recentXattrCache != null && s_recentXattrCache.m_sticky) {
                s_recentXattrCache.flush();
            }
        }  // END synchronized block
    }
}
