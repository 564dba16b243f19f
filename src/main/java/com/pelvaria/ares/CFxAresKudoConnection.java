/*
 * Connects the file browser to a cloud storage service and keeps a per-user local cache of its
 * folders and files in step with it. A stack of folders records where the user is browsing: the
 * root is at index 0, the active integration at index 1, and subfolders follow. Folder listings
 * from CFxCloudStorage are merged with the cache directory whose path mirrors that stack, and
 * extended attributes (id, availableInCloud, offlineModified, versionId, owner, wsId) on cached
 * entries carry the cloud state. Downloads, uploads and file sessions go through asynchronous
 * CFxCloudStorage requests with listeners. Open sessions live in an in-memory map and in a JSON
 * list in shared preferences. The static helpers (LookupKudoItem, UploadReferences,
 * ResolveReferences, BuildFlourinePath) block on WaitObject until those callbacks arrive.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.filebrowser.CFxAresKudoContentProvider;
import com.pelvaria.filebrowser.CFxAresKudoDrawing;
import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxKudoAccountManager;
import com.pelvaria.filebrowser.CFxKudoItem;
import com.pelvaria.filebrowser.CFxStorageContentProvider;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Cloud-storage connection used by the file browser. It supplies the per-user cache path, file
 * info and storage name required by CFxCloudConnection, and adds folder navigation, cache merging,
 * file transfer and session tracking on top.
 */
public class CFxAresKudoConnection extends CFxCloudConnection
{

    /**
     * Tag for every android Log call in this class.
     */
    private static final String LOG_TAG = "CFxAresKudoConn";
    /**
     * Callback that FinishConnection uses to pass on the outcome of a connection attempt.
     */
    public static interface OnConnectedListener
    {
        void onConnected(boolean result);
    }

    /**
     * Set through SetOnConnectedListener. It may stay null, and FinishConnection checks for that
     * before calling it.
     */
    OnConnectedListener m_ConnectedListener;
    /**
     * Limit passed to WaitObject.suspend by the blocking lookups and uploads. Some waits, such as
     * the content update in UploadReferences and the upload in SaveOpendDrawingFromAreskudoPage,
     * call suspend() without it.
     */
    private static final int timeout = 30000;

    /**
     * Pair of a folder item that has only its id set and the file item, stored by
     * OpenDrawingFromAresKudo after a deep-linked drawing opens. When it is non-null,
     * UploadReferences uploads into its first element instead of resolving the path, and
     * SaveOpendDrawingFromAreskudoPage reads its second element.
     */
    private Pair<CFxKudoItem, CFxKudoItem> m_opendDrawingFromAreskudoPage = null;

    /**
     * Set by the cancel button of the ResolveReferences loading dialog or by
     * setResolveReferencesCancelled(true). continueWithDownload then discards downloaded content,
     * and ResolveReferences returns false between its steps. It stays set until
     * setResolveReferencesCancelled(false) clears it.
     */
    protected boolean m_bLoadingExternalReferencesCancelled = false;
    /**
     * Filled in the constructor. The request methods below call CFxCloudStorage.getInstance()
     * directly instead of using this field.
     */
    private CFxCloudStorage m_cloudStorage;

    /**
     * Null when setup in the constructor threw. IsLinked and LinkAccount then report "not linked",
     * and LinkAccount starts no link.
     */
    private CFxKudoAccountManager m_kudoAcctMgr;


    /**
     * Bottom of m_FolderStack. PushFolder refuses to push it again while it is the only entry, and
     * LookupKudoItem starts every path resolution from it.
     */
    CFxKudoItem m_RootFolder = new CFxKudoItem("ARES Kudo Integrations");
    /**
     * Folder at stack index 1. PushFolder sets it when the stack holds only the root, and
     * PopFolder clears it when the stack shrinks back to one entry. BuildFlourinePath starts its
     * walk here.
     */
    CFxKudoItem m_ActiveIntgrationRootFolder = null;

    /**
     * Used for toasts, dialogs and runOnUiThread. Callbacks may arrive off the UI thread, so view
     * changes are posted through it.
     */
    Activity m_ParentActivity;
    /**
     * Navigation path. Index 0 is the root, index 1 the integration, and higher indexes are
     * subfolders. subpath and makeDirectories read it by index, so the cache directory layout has
     * to follow the same order.
     */
    Stack<CFxKudoItem> m_FolderStack;

    /**
     * File sessions by item. As a TreeMap without a comparator it orders and finds keys through
     * CFxKudoItem's compareTo, so a lookup matches any item that compares equal, not only the same
     * instance.
     */
    private Map<CFxKudoItem, CFxCloudStorage.CFxKudoFileSession> m_FileSessionsMap;

    public CFxAresKudoConnection(CFxFileBrowser parentActivity)
    {
        // The folder stack starts empty. The first PushFolder call pushes any folder, and the
        // integration rule only applies once one entry exists.
        m_ParentActivity = parentActivity;
        m_FolderStack = new Stack<CFxKudoItem>();

        m_FileSessionsMap = new TreeMap<CFxKudoItem, CFxCloudStorage.CFxKudoFileSession>();

        // Both singletons are fetched together. Any Throwable from either leaves m_kudoAcctMgr
        // null, which switches linking off for this connection.
        try
        {
            m_kudoAcctMgr = CFxKudoAccountManager.getInstance();
            m_cloudStorage = CFxCloudStorage.getInstance();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // The message is shown as a long toast on the parent activity, which must already be
            // set at this point.
            String msg = String.format("AresKudo connection failed: %s", ex.getMessage());
            Toast.makeText(m_ParentActivity, msg, Toast.LENGTH_LONG).show();
            m_kudoAcctMgr = null;
        }


    }

    /**
     * Cached files of this connection live under the per-user cache directory. The returned path
     * ends with a separator.
     */
    @Override
    String GetCachePath()
    {
        return GetCacheDirForUser();
    }

    /**
     * Replaces any earlier listener. Passing null stops FinishConnection from reporting.
     */
    public void SetOnConnectedListener(OnConnectedListener connectedListener)
    {
        m_ConnectedListener = connectedListener;
    }

    /**
     * Needs both a working account manager and a linked account on record.
     */
    public boolean IsLinked()
    {
        return m_kudoAcctMgr != null && CFxKudoAccountManager.hasLinkedAccount();
    }

    /**
     * Starts linking only when no account is linked yet and a parent activity exists, passing the
     * endpoint resource, the host id and the current login token. The return value is
     * hasLinkedAccount() as it stands once startLink returns.
     */
    public boolean LinkAccount()
    {
        // Check if there has been an exception while setting up the account manager - abort in that case
        if (m_kudoAcctMgr == null)
            return false;

        if (!CFxKudoAccountManager.hasLinkedAccount())
        {
            if (m_ParentActivity != null)
            {
                m_kudoAcctMgr.startLink(
                        CFxJNIEntryPoint
                                .GetResource("AresKudoEndpoint"), CFxApplication
                                .GetApplication().hostUtils().getHostId(),
                        LicensingAndroidUtils.getInstance().getLoginToken());
            }
        }

        // Re-checks the linked state after the link attempt rather than reporting whether
        // startLink was called.
        boolean bRet = m_kudoAcctMgr != null && CFxKudoAccountManager.hasLinkedAccount();
        return bRet;
    }

    /**
     * Relays the result to the registered listener, if any. Without one the result is dropped.
     */
    public void FinishConnection(boolean result)
    {
        if (m_ConnectedListener != null)
        {
            m_ConnectedListener.onConnected(result);
        }
    }

    /**
     * After unlinking, pops every folder above the root. The last pop brings the stack to one
     * entry, which also clears the active integration.
     */
    public void Unlink()
    {
        m_kudoAcctMgr.unlink();
        while (m_FolderStack.size() > 1)
            PopFolder();
    }

    public CFxKudoItem GetRootFolder() { return m_RootFolder; }
    public CFxKudoItem GetActiveIntgrationRootFolder() { return m_ActiveIntgrationRootFolder; }

    /**
     * At depth one the pushed folder becomes the active integration, unless it is the root again,
     * in which case nothing is pushed. Example: [root] push A gives [root, A] with A active; push
     * B gives [root, A, B] with A still active.
     */
    public void PushFolder(CFxKudoItem folder)
    {
        if (m_FolderStack.size() == 1)
        {
            if (folder == m_RootFolder)
                return;
            else
                m_ActiveIntgrationRootFolder = folder;
        }

        m_FolderStack.push(folder);
    }

    /**
     * Returns the removed folder, or null when the stack was empty; the EmptyStackException is
     * only printed. If the stack then holds exactly the root, the active integration is cleared.
     * Popping the root itself leaves it unchanged.
     */
    public CFxKudoItem PopFolder()
    {
        CFxKudoItem result;
        try
        {
            result = m_FolderStack.pop();
        }
        catch (EmptyStackException ex)
        {
            ex.printStackTrace();
            result = null;
        }

        if (m_FolderStack.size() == 1)
        {
            m_ActiveIntgrationRootFolder = null;
        }

        return result;
    }

    /**
     * Top of the stack, or null before the first push.
     */
    public CFxKudoItem GetCurrentFolder()
    {
        CFxKudoItem result = null;
        if (m_FolderStack.size() >= 1) result = m_FolderStack.get(m_FolderStack.size() - 1);
        return result;
    }


    /**
     * Second entry from the top, or null while the stack holds fewer than two folders.
     */
    public CFxKudoItem GetBackFolder()
    {
        CFxKudoItem result = null;
        if (m_FolderStack.size() > 1) result = m_FolderStack.get(m_FolderStack.size() - 2);
        return result;
    }

    /**
     * Example: the stack [root, Drive, Plans] gives "Drive/Plans", and a stack holding only the
     * root gives "".
     */
    public String GetCurrentFolderVirtualPath()
    {
        // The folder path of all folders, excluding the root folder
        return subpath(-1);
    }

    /**
     * Returns the subfolder path built from the names in m_FolderStack, skipping the root folder
     *
     * @param level The stack index at which to stop (exclusive), or -1 for the whole stack
     * @return The names of m_FolderStack[1..level-1], separated by directory separators
     * Note: m_FolderStack[0] is the root of the cloud space, m_FolderStack[1] is the first integration or folder displayed in ARES Kudo on mobile.
     * The other items, if any, are subfolders.
     */
    private String subpath(int level)
    {
        // Builds the path by appending names from index 1 upward. It stops at the first index
        // equal to level or at the end of the stack. Example: with [root, A, B], level 2 gives
        // "A", level 1 gives "", and -1 never equals an index, so it gives "A/B".
        String sPath = "";
        for (int idx = 1; idx != level && idx < m_FolderStack.size(); ++idx)
        {
            CFxKudoItem p = m_FolderStack.get(idx);
            // The separator is added only between names, so the result has no leading or trailing
            // separator. Callers append it straight to GetCacheDirForUser(), which ends with one.
            if (!sPath.isEmpty()) sPath += File.separator;
            sPath += p.name;
        }

        return sPath;
    }

    /**
     * Number of cached files of a handled type seen by the last mergeLocalFolder, counted only
     * while the network is available. mergeLocalFolder and RequestFolderContent reset it, and
     * FolderContainsLocalFiles reads it.
     */
    private int m_localFiles;

    /**
     * Merges a local file list with the newly fetched one
     *
     * @param local      local folder to be merged
     * @param list       as filled by the ARES Kudo query. Contains at least folders, but may also already contain local files
     * @param checkCloud whether the cloud availability of local-only items is taken from the cached attributes;
     *                   if false, local-only folders are marked as not available in the cloud.
     *                   Cached files may be deleted if the remote file is newer
     */
    private void mergeLocalFolder(String local, List<CFxKudoItem> list, boolean isIntegration, boolean checkCloud)
    {
        // The scans below assume list holds folders first and then files, each group sorted by
        // name. A scan can then stop at the first entry that sorts after the local name, and
        // inserting an unmatched local entry at that index keeps the order.
        String sBuf;
        // A directory that does not exist or is not a directory leaves list unchanged. The "new"
        // button update at the end is skipped as well.
        final File dir = new File(local);
        final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
        m_localFiles = 0;
        if (dir.isDirectory())
        {
            // listFiles returns entries in no fixed order. The sorted insertion keeps list ordered
            // whatever order they come in.
            for (final File item : dir.listFiles())
            {
                sBuf = item.getName();
                // The cloud id recorded for the cached entry. A missing attribute becomes "",
                // which lets the entry match any same-named cloud item.
                String s = xattrs.getxattr(item.getAbsolutePath(), "id");
                if (s == null) s = "";
                // WebDAV ids carry a connection number; compare them with a static WebDAV identifier as well
                String sIdRegExKludge = s.replaceFirst("^WD\\d+\\+WEBDAV", "WD+WEBDAV");

                // Folders are matched only against the folder part of list.
                if (item.isDirectory())
                {
                    // The first loop never goes past the first file in list, so a folder that is
                    // not found is inserted before all files.
                    String path = item.getAbsolutePath();
                    boolean localItemPresentInList = false;
                    int index = 0;

                    for (index = 0; index < list.size(); ++index)
                    {
                        final CFxKudoItem existingItem = list.get(index);
                        if (existingItem.isFile)
                            break;
                        // iq is the case-insensitive order of the listed name against the local
                        // name. ip, the exact order, is computed only when iq is 0.
                        int iq = existingItem.name.compareToIgnoreCase(sBuf), ip = 0;
                        if (0 <= iq)
                        {
                            // A match needs the exact name, and the local id has to be unknown or
                            // equal to the cloud id. Example: listed "Plans" and local "plans"
                            // give iq 0 and ip -32, so the scan moves past "Plans", and "plans"
                            // ends up as a separate entry after it.
                            if (0 == iq && ((ip = existingItem.name.compareTo(sBuf)) == 0 && (s.isEmpty() || s.compareTo(existingItem.id) == 0)))
                            {
                                localItemPresentInList = true;
                                existingItem.isAvailableInCache = true;
                                // A local folder with no recorded id adopts the cloud id, so later
                                // merges compare ids instead of names only.
                                if (s.isEmpty()) xattrs.setxattr(path, "id", existingItem.id);
                                // a cloud item of the same name exists, so the attribute is unset
                                xattrs.removexattr(path, "availableInCloud");
                                break;
                            } else if (0 < iq || (0 == iq && 0 < ip))
                            {
                                break;
                            }
                        }
                    }

                    // The folder exists only in the cache and is added as its own entry.
                    if (!localItemPresentInList)
                    {
                        final CFxKudoItem localItem = new CFxKudoItem(sBuf);
                        localItem.isAvailableInCache = true;
                        // The assignment copies isIntegration into the new item, and the branch
                        // runs only when it is true. Integration folders then get their type and
                        // root folder id back from the cache attributes.
                        if (localItem.isIntegration = isIntegration)
                        {
                            localItem.integrationType = xattrs.getxattr(path, "integrationType");
                            localItem.rootFolderId = xattrs.getxattr(path, "rootFolderId");
                        }
                        localItem.isFile = false;
                        if (!s.isEmpty()) localItem.id = s;
                        // checkCloud is false after a fresh remote listing, so a folder missing
                        // from it is marked and recorded as not in the cloud. With checkCloud
                        // true, as when offline, a missing attribute counts as available and only
                        // "false" marks it local-only.
                        if (!checkCloud)
                        {
                            // Reset
                            localItem.isAvailableInCloud = false;
                            xattrs.setxattr(path, "availableInCloud", "false");
                            // remove stale attributes of folders that no longer exist
                            if (!(new File(path).exists()))
                            {
                                xattrs.delete(path);
                                Log.w(LOG_TAG, "Old xattrs removed for non-existing " + path);
                            }
                        } else
                            localItem.isAvailableInCloud = !"false".equals(xattrs.getxattr(path, "availableInCloud"));
                        // Inserting at the scan position keeps name order. If the scan reached the
                        // end of the folder part, the folder lands just before the first file.
                        list.add(index, localItem);
                    }
                } else
                {
                    // Only the four file types below are merged. Files of any other type are
                    // neither listed nor counted in m_localFiles.
                    final CFxFileBrowserContentProvider filebrowserContentProvider = CFxApplication.GetApplication()
                            .GetBrowser().GetFileList().GetProvider();
                    switch (filebrowserContentProvider.GetFileType(item.getName()))
                    {
                        case Drawing:
                        case Image:
                        case Pdf:
                        case Other:
                            int index = 0;
                            CFxKudoItem existingItem = null;
                            boolean localItemPresentInList = false;
                            // Unlike the folder scan, this loop steps over folders without
                            // stopping, because files follow them in list.
                            for (index = 0; index < list.size(); ++index)
                            {
                                existingItem = list.get(index);
                                if (existingItem.isFile)
                                {
                                    int iq = existingItem.name.compareToIgnoreCase(sBuf);
                                    if (0 <= iq)
                                    {
                                        // Besides an exact name and an unknown or equal id, a
                                        // WebDAV id that differs only in its connection number
                                        // also counts as a match, through sIdRegExKludge.
                                        if (0 == iq && sBuf.equals(existingItem.name)
                                                && (s.isEmpty() || s.compareTo(existingItem.id) == 0 || sIdRegExKludge.compareTo(existingItem.id) == 0))
                                        {
                                            localItemPresentInList = true;
                                            // The version id comes from the cache attribute, so
                                            // the item describes the cached copy.
                                            existingItem.versionId = xattrs.getxattr(item.getAbsolutePath(), "versionId");
                                            existingItem.isAvailableInCache = true;
                                            // A newer local copy, for example one edited offline,
                                            // shows its own modification time and byte size in
                                            // place of the remote values.
                                            if (existingItem.modificationDate < item.lastModified())
                                            {
                                                existingItem.modificationDate = item.lastModified();
                                                existingItem.size = item.length() + " B";
                                                existingItem.sizeValue = item.length();
                                            } else if (existingItem.modificationDate / 1000 > item.lastModified() / 1000
                                                    && !"true".equals(xattrs.getxattr(item.getAbsolutePath(), "offlineModified")))
                                            {
                                                Log.v(LOG_TAG, "Deleting local file because remote file has been modified");
                                                Log.v(LOG_TAG,
                                                        CFxKudoItem.millisToIso8601(existingItem.modificationDate)
                                                                + " > " + CFxKudoItem.millisToIso8601(item.lastModified()));
                                                item.delete();
                                                xattrs.delete(item.getAbsolutePath());
                                                existingItem.isAvailableInCache = false;
                                                existingItem.versionId = null;
                                            }
                                            // Stores the cloud id, the wsId when present and the
                                            // owner on the cached file, so the offline listing can
                                            // rebuild the item without the server.
                                            if (s.isEmpty()) xattrs.setxattr(item.getAbsolutePath(), "id", existingItem.id);
                                            if (existingItem.wsId != null && !existingItem.wsId.isEmpty())
                                                xattrs.setxattr(item.getAbsolutePath(), "wsId", existingItem.wsId);
                                            xattrs.setxattr(item.getAbsolutePath(), "owner", existingItem.owner);
                                            break;
                                        } else if (0 < iq || 0 < existingItem.name.compareTo(sBuf)) break;
                                    }
                                }
                            }

                            // The file exists only in the cache. The item is rebuilt entirely from
                            // the file and its attributes.
                            if (!localItemPresentInList)
                            {
                                final CFxKudoItem localItem = new CFxKudoItem(sBuf);
                                localItem.isAvailableInCache = true;
                                localItem.isFile = true;
                                localItem.id = s;
                                localItem.wsId = xattrs.getxattr(item.getAbsolutePath(), "wsId");
                                localItem.size = item.length() + " B";
                                localItem.sizeValue = item.length();
                                localItem.modificationDate = item.lastModified();
                                localItem.owner = xattrs.getxattr(item.getAbsolutePath(), "owner");
                                localItem.versionId = xattrs.getxattr(item.getAbsolutePath(), "versionId");
                                // With checkCloud true, a file without an id counts as in the
                                // cloud only if its attribute says "true", and a file with an id
                                // does unless it says "false". With checkCloud false the flag
                                // keeps whatever value the new item was constructed with.
                                if (checkCloud)
                                {
                                    if (s.isEmpty()) localItem.isAvailableInCloud = "true".equals(xattrs.getxattr(item.getAbsolutePath(), "availableInCloud"));
                                    else localItem.isAvailableInCloud = !"false".equals(xattrs.getxattr(item.getAbsolutePath(), "availableInCloud"));
                                }
                                list.add(index, localItem);
                            }
                            // Counts each handled file, matched or not, but only while the network
                            // is available. FolderContainsLocalFiles reads the total.
                            if (LicensingAndroidUtils.isNetworkAvailable()) ++m_localFiles;
                            break;
                    }
                }
            }

            // After a directory was merged, the "new" button is shown on the UI thread, except
            // when the browser's provider is CFxStorageContentProvider.
            if (!(CFxApplication.GetApplication()
                    .GetBrowser().GetFileList().GetProvider() instanceof CFxStorageContentProvider))
                m_ParentActivity
                        .runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CFxApplication.GetApplication()
                                        .GetBrowser().ShowNewButton(View.VISIBLE);
                            }
                        });
        } // isDirectory()
    }


    /**
     * True when the last merge counted at least one cached file while online.
     */
    public boolean FolderContainsLocalFiles()
    {
        return m_localFiles > 0;
    }

    /**
     * Merges the cache root as integrations, keeping cached cloud flags, and then rebuilds each
     * remaining folder as an integration item from its attributes.
     */
    public void ListIntegrationsFromCache(List<CFxKudoItem> list)
    {
        mergeLocalFolder(GetCacheDirForUser(), list, true, true);
        // Walks backwards so that removing a file does not shift entries that have not been
        // visited yet.
        for (int i = list.size() - 1; i >= 0; --i)
        {
            CFxKudoItem item = list.get(i);
            if (item.isFile)
            {
                list.remove(i);
            } else
            {
                final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
                item.isIntegration = true;
                item.isAvailableInCache = false;
                // Each integration folder sits directly under the user cache directory, so its
                // attributes are looked up by name there.
                String path = GetCacheDirForUser() + item.name;
                item.integrationType = xattrs.getxattr(path, "integrationType");
                item.rootFolderId = xattrs.getxattr(path, "rootFolderId");
                String ids = xattrs.getxattr(path, "id");
                // A cached id replaces the item's id only when the attribute exists.
                if (ids != null)
                    item.id = ids;
                // Replaces the first " - " and everything after it with ".png". Example: "Drive -
                // Work" gives the icon file "Drive.png" in the cache root.
                String iconPath = GetCacheDirForUser() + item.name.replaceFirst(" - .*", ".png");
                File iconFile = new File(iconPath);
                if (iconFile.exists())
                {
                    try
                    {
                        // The whole icon is read into memory. A short read is only logged, and the
                        // buffer is decoded at full length anyway.
                        int iconLength = (int) iconFile.length();
                        byte[] bytes = new byte[iconLength];
                        FileInputStream fin = new FileInputStream(iconFile);
                        if (fin.read(bytes) != iconLength)
                            Log.e(LOG_TAG, "unexpected icon length");
                        fin.close();
                        item.icon = BitmapFactory.decodeByteArray(bytes, 0, iconLength);
                    }
                    catch (Exception exc)
                    {
                        // Any read or decode failure only costs the icon. The item stays in the
                        // list.
                        Log.e(LOG_TAG, "cannot read icon file \"" + iconPath + "\"", exc);
                    }
                }

            }
        }
    }

    /**
     * Folder listing callback with an empty default. Callers override onResult to receive the
     * merged list.
     */
    public static class RequestFolderContentListener
    {
        public void onResult(List<CFxKudoItem> folderList)
        {

        }

    }

    /**
     * Requests the content of a folder, merged with the cached local folder contents; offline, only the cache is used
     */
    public void RequestFolderContent(CFxKudoItem initFolder, RequestFolderContentListener onFolderContentListener)
            throws JSONException
    {
        // Resets the cached-file counter before listing. Offline mode follows the network state,
        // and -1 uses the whole folder stack for the offline cache path.
        m_localFiles = 0;
        intermediateFolderContent(initFolder, !LicensingAndroidUtils.isNetworkAvailable(), -1, onFolderContentListener);
    }

    /**
     * Merges a given list of remote KUDO items with cached local folder contents
     *
     * @param incompletePathDepth Stack level up to which m_FolderStack is used for the offline cache path, or -1 for the whole stack
     */
    public void intermediateFolderContent(CFxKudoItem initFolder, boolean offline, int incompletePathDepth, final RequestFolderContentListener onFolderContentListener)
            throws JSONException
    {
        // Offline, the listener is called before this method returns. Online, it is called from
        // the CFxCloudStorage callback. Only the offline path uses incompletePathDepth, while the
        // online folder path merges with the cache directory of the whole current stack.
        final CFxKudoItem localRootFolder = initFolder;

        // Result for the offline paths. On the online integrations path it is handed over still
        // empty when the server sends no list.
        final List<CFxKudoItem> localFolderContent = new ArrayList<CFxKudoItem>();

        if (offline)
        {
            // A folder with an empty id stands for the root, whose content is the list of
            // integrations. A null folder falls through to the cache directory of the current
            // stack.
            if (localRootFolder != null && localRootFolder.id.isEmpty())
                ListIntegrationsFromCache(localFolderContent);
            else
            {
                final String localDir = GetCacheDirForUser() + subpath(incompletePathDepth);
                // checkCloud true keeps the availability recorded in the cache, because no remote
                // list exists to compare with.
                mergeLocalFolder(localDir, localFolderContent, false, true);
            }

            onFolderContentListener.onResult(localFolderContent);
        } else if (localRootFolder.id.isEmpty())
        {
            //Extract all integrationTypes
            CFxCloudStorage.getInstance()
                    .requestIntegrations(new CFxCloudStorage.OnFolderContentListener()
                    {
                        @Override
                        public void onResult(boolean isSuccess, final List<CFxKudoItem> folderList)
                        {
                            if (isSuccess)
                            {
                                // Creates the user cache root before the per-integration
                                // attributes are written below it.
                                new File(GetCacheDirForUser()).mkdirs();
                                if (folderList != null)
                                {
                                    final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
                                    for (final CFxKudoItem item : folderList)
                                    {
                                        File f = new File(GetCacheDirForUser() + item.name);
                                        String type = xattrs.getxattr(f.getAbsolutePath(), "integrationType");
                                        // The integration type is rewritten only when it is
                                        // missing or has changed.
                                        boolean doUpdate = type == null || !type.equals(item.integrationType);
                                        if (doUpdate)
                                            xattrs.setxattr(f.getAbsolutePath(), "integrationType", item.integrationType);
                                        // Items without a root folder id keep whatever root folder
                                        // id is already recorded.
                                        if (item.rootFolderId == null)
                                            continue;
                                        String root = xattrs.getxattr(f.getAbsolutePath(), "rootFolderId");
                                        if (root == null || !root.equals(item.rootFolderId))
                                            xattrs.setxattr(f.getAbsolutePath(), "rootFolderId", item.rootFolderId);
                                    }
                                }
                            }

                            // The integrations list from the server is passed on as is, without
                            // merging the cache. Without a list the listener gets an empty one.
                            if (folderList == null)
                                onFolderContentListener.onResult(localFolderContent);
                            else
                                onFolderContentListener.onResult(folderList);

                        }
                    });
        } else if (localRootFolder.isIntegration)
        {
            // Logs which integration type was opened, using "Undefined" when the item has none.
            CFxApplication.GetApplication().GetAnalytics().logEvent("access_storage", "storage", "ARES Kudo", "integration", (localRootFolder.integrationType != null) ? localRootFolder.integrationType : "Undefined");

            CFxCloudStorage.getInstance().requestIntegrationContent(localRootFolder, new CFxCloudStorage.OnFolderContentListener()
            {
                @Override
                public void onResult(boolean isSuccess, List<CFxKudoItem> folderList)
                {
                    // A failed or empty response becomes an empty list, so cached-only content is
                    // still shown.
                    if (folderList == null)
                        folderList = new LinkedList<CFxKudoItem>();
                    // The integration's cache folder is named after the integration. checkCloud
                    // false marks cached entries missing from the response as local-only.
                    mergeLocalFolder(GetCacheDirForUser() + localRootFolder.name, folderList, false, false);
                    onFolderContentListener.onResult(folderList);
                }
            });
        } else
        {
            CFxCloudStorage.getInstance()
                    .requestFolderContent(localRootFolder,
                            new CFxCloudStorage.OnFolderContentListener()
                            {
                                @Override
                                public void onResult(boolean bSuccess, List<CFxKudoItem> folderList)
                                {

                                    // A null list is replaced so that mergeLocalFolder can insert
                                    // cached entries.
                                    if (folderList == null)
                                        folderList = new ArrayList<CFxKudoItem>();

                                    // Merge local folder
                                    final String localDir = GetCacheDirForUser() + GetCurrentFolderVirtualPath();
                                    // checkCloud false: any cached entry the server did not list
                                    // is marked and recorded as not in the cloud.
                                    mergeLocalFolder(localDir, folderList, false, false);

                                    onFolderContentListener.onResult(folderList);
                                }
                            });

        }
    }

    /**
     * The current user's cache directory tree path
     */
    public static String GetCacheDirForUser()
    {
        // Reads the user name saved under "user" in the "<package>.LICENSE" preferences. The
        // default "-" is logged but still used, so all unknown users share one folder.
        SharedPreferences preferences = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        String fullName = preferences.getString("user", "-");
        if ("-".equals(fullName))
        {
            Log.e(LOG_TAG, "Unknown Kudo user name");
        }

        // Gives <app cache>/ATX/<user>/ with a trailing separator. Callers append names or virtual
        // paths directly.
        return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separator + "ATX" + File.separator + fullName + File.separator;
    }

    /**
     * builds the complete directory tree of a cached folder/node in the cloud according to the current folder stack
     *
     * @param level Level in the folder stack; 0 is the cache's root folder, which needs no update
     * @param path  The cache path of the node to build the directory tree for
     * @return Cloud availability status ("availableInCloud")
     */
    private String makeDirectories(int level, String path)
    {
        // Recurses from the stack level of path down to level 1. Example: level 2 with
        // .../u/Drive/Plans, both folders new, returns "true" from level 0. Drive is created with
        // the id of stack[1], then Plans with the id of stack[2], each storing the parent's
        // availability.
        if (0 == level) return "true"; // no need to update the cache root's xattrs
        final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
        String availableInCloud = "true";
        // The path must match the folder stack level for level, because each created folder takes
        // the id of m_FolderStack.get(level).
        File lastdir = new File(path);
        // A folder that exists and already has an id ends the recursion. Its stored availability
        // is returned and may be null if never recorded.
        if (!lastdir.exists() || xattrs.getxattr(path, "id") == null)
        {

            // Drops the last path component together with any separators around it. Example:
            // ".../Drive/Plans/" gives ".../Drive".
            String parentPath = path.replaceFirst("/+[^/]+/*$", ""); // strip the last path component
            availableInCloud = makeDirectories(level - 1, parentPath);
            // A folder that already exists but has no id is not recreated; it only gets its
            // attributes.
            if (!lastdir.exists() && !lastdir.mkdir())
                Log.e(LOG_TAG, "cannot make directory " + path);
            xattrs.setxattr(path, "id", m_FolderStack.get(level).id);
            xattrs.setxattr(path, "availableInCloud", availableInCloud);
        } else
            availableInCloud = xattrs.getxattr(path, "availableInCloud");
        return availableInCloud;
    }


    /**
     * Result callback with an empty default. sLocalFile is the cached path or null, and error is a
     * message or null.
     */
    public static class OnSyncCachedFileListener
    {
        public void onResult(String sLocalFile, String error)
        {

        }
    }

    /**
     * Lets one thumbnail download run at a time. While it is set, SyncCachedThumbnail returns
     * without calling its listener.
     */
    private boolean m_bLoadingThumbnail = false;

    /*
     * Returns the cached thumbnail file, or null if there is none or it is outdated
     */
    public String GetThumbnailFile(final CFxKudoItem kudoItem, final String sPath)
    {
        // Thumbnails are cached as "<id>.THUMB" inside the item's cache folder.
        final String filename = GetCacheDirForUser() + sPath;
        final String sCacheFileName = filename + File.separator + kudoItem.id + ".THUMB";
        File cacheFile = new File(sCacheFileName);

        boolean bExists = cacheFile.exists();
        // Staleness is checked only online. Offline, any existing thumbnail is returned.
        if (LicensingAndroidUtils.isNetworkAvailable())
        {
            if (bExists)
            {
                // The thumbnail must be strictly newer than the item; an equal timestamp also
                // counts as stale. The stale file is deleted and the icon cleared so a fresh one
                // is fetched.
                if (kudoItem.modificationDate >= cacheFile.lastModified())
                {
                    cacheFile.delete();
                    kudoItem.icon = null;
                    return null;
                }
            }
        }

        if (bExists)
        {
            return sCacheFileName;
        }

        return null;
    }

    /**
     * Uses the same cache naming as GetThumbnailFile. A missing or outdated thumbnail is
     * downloaded and decoded into kudoItem.icon before the listener hears of it.
     */
    public void SyncCachedThumbnail(final CFxKudoItem kudoItem, final String sPath, final OnSyncCachedFileListener onSyncCachedFileListener)
    {
        final String filename = GetCacheDirForUser() + sPath;
        final String sCacheFileName = filename + File.separator + kudoItem.id + ".THUMB";
        File cacheFile = new File(sCacheFileName);

        boolean bExists = cacheFile.exists();
        if (!LicensingAndroidUtils.isNetworkAvailable())
        {
            // Offline, the listener gets the existing thumbnail path or null, and never an error.
            onSyncCachedFileListener.onResult(bExists ? sCacheFileName : null, null);
            return;
        }

        if (bExists)
        {
            // For whole milliseconds this is modificationDate < lastModified. Example: item 5000
            // and file 5001 give -1, so the cached thumbnail is used. With equal times it is
            // deleted and reloaded.
            if (kudoItem.modificationDate - cacheFile.lastModified() <= -1)
            {
                onSyncCachedFileListener.onResult(sCacheFileName, null);
                return;
            }
            cacheFile.delete();
        }

        // A second request while one is running is dropped without calling its listener.
        if (m_bLoadingThumbnail) return;

        m_bLoadingThumbnail = true;

        // The cache path of the current stack must exist before the thumbnail file can be written
        // into it.
        makeDirectories(m_FolderStack.size() - 1, filename);

        CFxCloudStorage.getInstance().requestFileThumbnail(kudoItem, new CFxCloudStorage.OnFileContentListener()
        {
            @Override
            public void onResult(boolean bSuccess, String sFileName, byte[] fileContent, String sError)
            {
                boolean bLoaded = false;
                // Only a successful, non-empty response is written. Anything else reports (null,
                // null).
                if (bSuccess && fileContent.length > 0)
                {
                    FileOutputStream fos = null;
                    try
                    {
                        fos = new FileOutputStream(sCacheFileName);
                        fos.write(fileContent);
                        bLoaded = true;
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "could not write thumbnail", e);
                    }
                    finally
                    {
                        try
                        {
                            // If closing fails, the partly written thumbnail is deleted and
                            // treated as not loaded.
                            if (null != fos) fos.close();
                        }
                        catch (IOException e)
                        {
                            bLoaded = false;
                            File f = new File(sCacheFileName);
                            f.delete();
                        }
                    }
                }

                if (bLoaded)
                {
                    // The icon is decoded before the flag is cleared and the listener called, so
                    // the listener sees it set.
                    kudoItem.icon = BitmapFactory.decodeFile(sCacheFileName);
                    m_bLoadingThumbnail = false;
                    onSyncCachedFileListener.onResult(sCacheFileName, null);
                    return;
                }
                m_bLoadingThumbnail = false;
                onSyncCachedFileListener.onResult(null, null);
            }
        });
    }

    public void SyncCachedFile(final CFxKudoItem kudoItem, final String sPath, final boolean showProgress, final boolean bForceDownload, final OnSyncCachedFileListener onSyncCachedFileListener)
    {
        // The cached file is <user cache><sPath>/<name>. sPath is a virtual path relative to the
        // user cache directory.
        final String filename = GetCacheDirForUser() + sPath;
        final String sCacheFileName = filename + "/" + kudoItem.name;
        String id = null;
        File cacheFile = new File(sCacheFileName);
        CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
        id = xattrs.getxattr(sCacheFileName, "id");
        // An empty id attribute counts as no id. idModified is the WebDAV-normalised form of the
        // id, or "" when there is none.
        if (id != null && id.isEmpty()) id = null;
        String idModified = (id != null ? id.replaceFirst("^WD\\d+\\+WEBDAV", "WD+WEBDAV") : "");

        boolean bExists = cacheFile.exists();

        if (bExists)
        {
            // A cached file whose item is not in the cloud is always used as is.
            if (!kudoItem.isAvailableInCloud)
            {
                onSyncCachedFileListener.onResult(sCacheFileName, null);
                return;
            }

            long localModTime = cacheFile.lastModified();
            // Two ids count as the same unless both are known and they differ both directly and
            // after WebDAV normalisation.
            boolean sameId = (kudoItem.id == null || kudoItem.id.isEmpty() || id == null || 0 == kudoItem.id.compareTo(id) || 0 == kudoItem.id.compareTo(idModified));
            // Compared in whole seconds. Example: remote 12999 ms and local 12000 ms give 12 <=
            // 12, so the cache is up to date.
            boolean upToDate = kudoItem.modificationDate / 1000 <= localModTime / 1000;
            // An offline edit counts only when the cache holds the same file, so an edit of
            // another file with the same name is not kept.
            boolean modified = sameId && "true".equals(CFxFileAttributes.getInstance().getxattr(sCacheFileName, "offlineModified"));
            // Nothing needs downloading when the cache is current or holds unsent edits, unless a
            // download is forced or the ids differ.
            if ((upToDate || modified) && !bForceDownload && sameId)
            {
                // Offline edits, callers without progress and an offline device all get the cached
                // copy at once. Otherwise CheckLastModificationDate is asked, and its success flag
                // decides whether to download again.
                if (modified || !showProgress || !LicensingAndroidUtils.isNetworkAvailable())
                {
                    onSyncCachedFileListener.onResult(sCacheFileName, null);
                    return;
                } else
                {
                    final String _id = id;
                    CheckLastModificationDate(kudoItem.id, sCacheFileName, kudoItem.modificationDate, (success, versionId) ->
                    {
                        CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                        // A version change is only logged. The new version id is stored on the
                        // item and the cached file either way.
                        if (null != kudoItem.versionId && !kudoItem.versionId.equals(versionId))
                            Log.e(LOG_TAG, "Version IDs differ: " + kudoItem.versionId + ", " + versionId);

                        kudoItem.versionId = versionId;
                        attrs.setxattr(sCacheFileName, "versionId", kudoItem.versionId);

                        if (success)
                        {
                            continueWithDownload(kudoItem, _id, filename, onSyncCachedFileListener);
                        } else
                        {
                            onSyncCachedFileListener.onResult(sCacheFileName, null);
                        }
                    });

                    return;
                }
            }
            // Reached for stale, forced or different-id copies. Since items not in the cloud
            // returned above, this branch reports the network as unavailable.
            if (!LicensingAndroidUtils.isNetworkAvailable() || !kudoItem.isAvailableInCloud)
            {
                CFxApplication app = CFxApplication.GetApplication();
                onSyncCachedFileListener.onResult(null, app.getString(LicensingAndroidUtils.isNetworkAvailable() ? R.string.cloud_file_does_not_exist : R.string.internet_unavailable));
                return;
            }
            // A cached file with a different id is never overwritten. With progress, the conflict
            // dialog is shown and its OK button reports (null, null); without progress that result
            // comes at once.
            if (!sameId)
            {
                Log.w(LOG_TAG, "SyncCachedFile about to destroy different file with same name!");
                if (showProgress)
                {
                    m_ParentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(CFxAresKudoConnection.this.m_ParentActivity)
                                    .setTitle(R.string.conflict)
                                    .setMessage(R.string.other_file_with_same_name_exists)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            onSyncCachedFileListener.onResult(null, null);
                                        }
                                    }).show();
                        }
                    });
                } else
                    onSyncCachedFileListener.onResult(null, null);
                return;
            }
        }

        // Also reached when nothing is cached. A download needs the network, a cloud item and a
        // visible-progress caller.
        if (LicensingAndroidUtils.isNetworkAvailable() && kudoItem.isAvailableInCloud && showProgress)
        {
            continueWithDownload(kudoItem, id, filename, onSyncCachedFileListener);
        } else
        {
            CFxApplication app = CFxApplication.GetApplication();

            // Callers without progress get no message. Otherwise the message names the missing
            // connection or the missing cloud file.
            String sError = !showProgress ? null : !LicensingAndroidUtils.isNetworkAvailable() ? app.getString(R.string.internet_unavailable) :
                    app.getString(R.string.cloud_file_does_not_exist);
            onSyncCachedFileListener.onResult(null, sError);
        }
    }

    public void continueWithDownload(final CFxKudoItem file, String _id, final String filename, final OnSyncCachedFileListener onSyncCachedFileListener)
    {

        final String sCacheFileName = filename + "/" + file.name;

        // The cache folders for the current stack are created before writing, so filename must
        // belong to that stack.
        makeDirectories(m_FolderStack.size() - 1, filename);

        // An item without an id takes the id found on the cached file, so the content request has
        // an id to use.
        if (file.id.isEmpty() && _id != null)
            file.id = _id;

        CFxCloudStorage.getInstance().requestFileContent(file, new CFxCloudStorage.OnFileContentListener()
        {
            @Override
            public void onResult(boolean bSuccess, String versionId, byte[] fileContent, String error)
            {
                // Write the downloaded content to the cache file
                if (bSuccess && !m_bLoadingExternalReferencesCancelled && fileContent != null)
                {
                    FileOutputStream fos = null;
                    try
                    {
                        File cacheFile = new File(sCacheFileName);
                        // Makes a cached copy that was set read-only writable again so it can be
                        // overwritten.
                        cacheFile.setWritable(true);
                        fos = new FileOutputStream(cacheFile);
                        try
                        {
                            fos.write(fileContent);
                        }
                        finally
                        {
                            fos.close();
                        }
                        file.isAvailableInCache = true;
                        file.isAvailableInCloud = true;
                        CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
                        // Marks the copy as freshly downloaded: no offline edits, the remote time
                        // in ISO 8601 form, the id and the owner.
                        xattrs.setxattr(sCacheFileName, "offlineModified", "false");
                        xattrs.setxattr(sCacheFileName, "remoteModification", CFxKudoItem.millisToIso8601(file.modificationDate));
                        xattrs.setxattr(sCacheFileName, "id", new String(file.id));
                        xattrs.setxattr(sCacheFileName, "owner", file.owner);
                        CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
                        // Gives the cached file the remote modification time, so the whole-second
                        // comparisons in SyncCachedFile and mergeLocalFolder find it current.
                        new File(sCacheFileName).setLastModified(file.modificationDate);
                        // Without a version id in the response, the id and wsId are fetched
                        // separately. optString yields "" for a missing key, and the listener
                        // below is called without waiting for this request.
                        if (null == versionId)
                        {
                            CFxCloudStorage.getInstance().requestFileInfo(file.id, new CFxCloudStorage.OnFileInfoListener()
                            {
                                @Override
                                public void onResult(boolean bSuccess, byte[] result)
                                {
                                    if (!bSuccess) return;
                                    try
                                    {
                                        CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
                                        JSONObject obj = new JSONObject(new String(result));
                                        file.versionId = obj.optString("versionId");
                                        xattrs.setxattr(sCacheFileName, "versionId", file.versionId);
                                        file.wsId = obj.optString("wsId");
                                        xattrs.setxattr(sCacheFileName, "wsId", file.wsId);
                                    } catch (JSONException e)
                                    {
                                        Log.e(LOG_TAG, "Unexpected JSON exception");
                                    }
                                }
                            });
                        } else
                        {
                            file.versionId = versionId;
                            CFxFileAttributes.getInstance().setxattr(sCacheFileName, "versionId", versionId);
                        }
                    }
                    catch (Exception e)
                    {
                        CFxApplication app = CFxApplication.GetApplication();
                        Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, "Cannot open file " + file.name, e);

                        onSyncCachedFileListener.onResult(null, app.getString(R.string.cache_write_error));
                        return;
                    }
                    onSyncCachedFileListener.onResult(sCacheFileName, null);

                } else
                {
                    CFxApplication app = CFxApplication.GetApplication();
                    onSyncCachedFileListener.onResult(null, app.getString(R.string.download_failed));
                }
            }
        });
    }

    /**
     * Rename result callback: success and the name the file ended up with.
     */
    public interface OnRenameFileListener
    {
        void onResult(boolean bSuccess, String newname);
    }

    /**
     * Gets the update date and the current version ID of a file
     *
     * @param id ID of the file in the cloud
     * @param l  Callback receiving the file's update date and version ID, or 0 and null if an error occurred
     */
    @Override
    void GetFileInfo(String id, final OnGetFileInfo l)
    {
        // "updateDate" is read with getLong, so a missing or non-numeric value throws and leads to
        // (0, null) like a failed request. optString turns a missing "versionId" into "".
        CFxCloudStorage.getInstance().requestFileInfo(id, new CFxCloudStorage.OnFileInfoListener()
        {
            @Override
            public void onResult(boolean bSuccess, final byte[] result)
            {
                String versionId = null;
                if (bSuccess)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(new String(result));
                        long date = obj.getLong("updateDate");
                        versionId = obj.optString("versionId");
                        l.onGetFileInfo(date, versionId);
                        return;
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                l.onGetFileInfo(0, null);
            }
        });
    }

    /**
     * True only for a stored session opened for editing. The TreeMap matches by compareTo.
     */
    public boolean HasEditFileSession(CFxKudoItem item)
    {
        CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(item);
        return session != null && session.m_bEdit;
    }

    /**
     * Null when no session is stored for the item.
     */
    public CFxCloudStorage.CFxKudoFileSession GetKudoSession(CFxKudoItem item)
    {
        return m_FileSessionsMap.get(item);
    }

    /**
     * Opens the file without asking for the editor role.
     */
    public void requestFileOpen(final CFxKudoItem item, final CFxCloudStorage.OnFileOpenListener onFileOpenListener)
    {
        requestFileOpen(item, false, onFileOpenListener);

    }

    /**
     * Offline or for files not in the cloud, the listener gets an edit session with an empty
     * session id that is not stored in the map. A second edit session for an item that already has
     * one is refused.
     */
    public void requestFileOpen(final CFxKudoItem file, boolean asEditor, final CFxCloudStorage.OnFileOpenListener onFileOpenListener)
    {
        if (HasEditFileSession(file))
        {
            onFileOpenListener.onResult(false, null);
            return;
        }

        if (!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud)
        {
            CFxCloudStorage.CFxKudoFileSession session = CFxCloudStorage.getInstance().new CFxKudoFileSession();
            session.m_bEdit = true;
            session.m_FileId = file.id;
            session.m_SessionnId = "";
            onFileOpenListener.onResult(true, session);
            return;
        }

        CFxCloudStorage.getInstance().requestFileOpen(file, asEditor,
                new CFxCloudStorage.OnFileOpenListener()
                {
                    @Override
                    public void onResult(boolean isSuccess,
                                         final CFxCloudStorage.CFxKudoFileSession session)
                    {

                        if (isSuccess)
                        {
                            // An edit session may have appeared while the request was running. The
                            // new session is then closed on the server, and the listener reports
                            // failure only after the close answers.
                            if (HasEditFileSession(file))
                            {
                                CFxCloudStorage.getInstance().requestFileClose(file.id, session.m_SessionnId,
                                        closed -> onFileOpenListener.onResult(false, null));
                                return;
                            }
                            // Stored before the listener runs, so HasEditFileSession already sees
                            // it from inside the callback.
                            m_FileSessionsMap.put(file, session);

                            // Store Data in cache

                            CFxApplication application = CFxApplication.GetApplication();
                            // Sessions are persisted as {"files":[{"file_id":..,"session_id":..}]}
                            // under "FileSessions" in the "<package>.KUDO" preferences.
                            final SharedPreferences prefs = application
                                    .getSharedPreferences(application
                                            .GetPackageName()
                                            + ".KUDO", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor edit = prefs.edit();

                            String sessionJsonString = prefs
                                    .getString("FileSessions", "");
                            // The json-simple parser only tests whether a stored list exists and
                            // parses. Missing or unparsable data is replaced by a new list holding
                            // just this session.
                            JSONParser parser = new JSONParser();
                            org.json.simple.JSONObject o_sessions = null;
                            if (sessionJsonString.length() > 0)
                            {
                                try
                                {
                                    o_sessions = (org.json.simple.JSONObject) parser
                                            .parse(sessionJsonString);
                                } catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            if (null == o_sessions)
                            {
                                JSONObject newSession = new JSONObject();
                                try
                                {
                                    newSession.put("file_id", file.id);
                                    newSession.put("session_id",
                                            session.m_SessionnId);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                JSONArray sessionArray = new JSONArray();
                                sessionArray.put(newSession);
                                JSONObject jsSessionsObj = new JSONObject();
                                try
                                {
                                    jsSessionsObj.put("files", sessionArray);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                edit.putString("FileSessions",
                                        jsSessionsObj.toString());
                                edit.commit();

                            } else
                            {
                                try
                                {
                                    JSONObject newSession = new JSONObject(
                                            sessionJsonString);
                                    JSONArray fileArray = newSession
                                            .getJSONArray("files");
                                    boolean bFound = false;
                                    for (int i = 0; i < fileArray.length(); i++)
                                    {
                                        JSONObject fileEntry = (JSONObject) fileArray
                                                .get(i);
                                        // File ids are compared case-insensitively. An existing
                                        // entry is kept with its old session id rather than
                                        // updated.
                                        if (fileEntry != null
                                                && fileEntry.getString("file_id")
                                                .compareToIgnoreCase(
                                                        file.id) == 0)
                                        {
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    if (!bFound)
                                    {
                                        JSONObject sessionFile = new JSONObject();
                                        try
                                        {
                                            sessionFile.put("file_id", file.id);
                                            sessionFile.put("session_id",
                                                    session.m_SessionnId);
                                        } catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                        fileArray.put(sessionFile);
                                    }
                                    newSession.put("files", fileArray);
                                    edit.putString("FileSessions",
                                            newSession.toString());
                                    edit.commit();

                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        } else
                        {
                            Log.e(LOG_TAG, "requestFileOpen failed for \"" + file.name + "\"");
                        }
                        // The listener gets the server's result and session on both branches.
                        onFileOpenListener.onResult(isSuccess, session);
                    }
                }
        );

    }

    /**
     * Offline or for local-only files nothing is closed, and the map entry stays in place.
     */
    public void requestFileClose(final CFxKudoItem item)
    {
        if (!LicensingAndroidUtils.isNetworkAvailable() || !item.isAvailableInCloud)
            return;

        CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(item);
        if (null == session)
            return;


        final String id = item.id;
        final String sessionId = session.m_SessionnId;
        // The close runs on the server while the map entry is removed right away below, whatever
        // the outcome.
        CFxCloudStorage.getInstance().requestFileClose(id, sessionId,
                isSuccess ->
                {
                    // Only a confirmed close removes the stored entries whose file_id matches the
                    // id case-insensitively.
                    if (isSuccess)
                    {
                        // Remove Sessions from Cache
                        final CFxApplication application = CFxApplication
                                .GetApplication();
                        final SharedPreferences prefs = application
                                .getSharedPreferences(application
                                        .GetPackageName()
                                        + ".KUDO", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor edit = prefs.edit();

                        String sessionJsonString = prefs
                                .getString("FileSessions", "");
                        JSONParser parser = new JSONParser();
                        org.json.simple.JSONObject o_sessions = null;
                        try
                        {
                            o_sessions = (org.json.simple.JSONObject) parser
                                    .parse(sessionJsonString);
                        } catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        if (null != o_sessions)
                        {

                            try
                            {
                                JSONObject newSession = new JSONObject(
                                        sessionJsonString);
                                JSONArray fileArray = newSession.getJSONArray("files");
                                JSONArray newfileArray = new JSONArray();

                                for (int i = 0; i < fileArray.length(); i++)
                                {
                                    JSONObject file = (JSONObject) fileArray
                                            .get(i);
                                    if (null != file)
                                    {
                                        if (file.getString("file_id")
                                                .compareToIgnoreCase(
                                                        id) != 0)
                                        {
                                            newfileArray.put(file);
                                        }
                                    }
                                }
                                newSession.put("files", newfileArray);
                                edit.putString("FileSessions",
                                        newSession.toString());
                                edit.commit();
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );

        // Removed before the close reply arrives, so HasEditFileSession returns false from here
        // on.
        m_FileSessionsMap.remove(item);
    }

    /**
     * Uploads a local cache file as a new cloud file and optionally opens a file session for it in the active document
     */
    public void RequestNewFile(final String name,
                               CFxKudoItem parent,
                               final String sPath, boolean bOpenEditorOnSuccess,
                               final CFxCloudStorage.OnCreateFileListener onCreateFileListener) throws JSONException, IOException
    {
        // to ensure a folder is created in the cache, start out with its parent directory name
        String parentPath = sPath.replaceFirst("/+[^/]+/*$", ""); // strip the last path component
        // sPath must be a cache file inside the folder of the current stack, since makeDirectories
        // gives the created folders ids from m_FolderStack.
        makeDirectories(m_FolderStack.size() - 1, parentPath);

        // The whole file is read into memory and uploaded as one request.
        RandomAccessFile f = new RandomAccessFile(sPath, "r");
        final byte[] buf = new byte[(int) f.length()];
        final long fileSize = buf.length;
        f.readFully(buf);
        f.close();

        CFxCloudStorage.getInstance()
                .requestCreateFile(name, parent,
                        buf, new CFxCloudStorage.OnCreateFileListener()
                        {
                            @Override
                            public void onResult(boolean bSuccess, final String newFileId, String error)
                            {
                                CFxFileAttributes xattrs;
                                if (bSuccess)
                                {
                                    xattrs = CFxFileAttributes.getInstance();
                                    // Records the new file as cloud-backed, with no pending
                                    // offline edits, under its new id.
                                    xattrs.setxattr(sPath, "availableInCloud", "true");
                                    xattrs.setxattr(sPath, "offlineModified", "false");
                                    xattrs.setxattr(sPath, "id", newFileId);
                                    // Sets the modification time one second ahead of now, keeping
                                    // the cached copy from looking older than a remote date taken
                                    // around upload time.
                                    new File(sPath).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);

                                    // Without the editor option the listener reports success right
                                    // away.
                                    if (!bOpenEditorOnSuccess)
                                    {
                                        onCreateFileListener.onResult(true, newFileId, null);
                                        return;
                                    }
                                    final CFxKudoItem kudoItem = new CFxKudoItem(name);
                                    kudoItem.isAvailableInCache = true;
                                    kudoItem.isFile = true;
                                    kudoItem.id = newFileId;

                                    kudoItem.sizeValue = fileSize;
                                    kudoItem.modificationDate = System.currentTimeMillis();
                                    kudoItem.isAvailableInCloud = true;
                                    // Only an active document takes over the new file. Its
                                    // modification flag is reset and it is marked as a cloud file
                                    // before the edit session is requested.
                                    final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
                                    if (null != document)
                                    {
                                        Log.v("RequestNewFile", "Opening newly created file, name \"" + name + "\", isCloudFile=" + document.m_isCloudFile);
                                        CFxJNIEntryPoint.setDBMOD(0);
                                        document.m_isCloudFile = true;

                                        requestFileOpen(kudoItem, true, new CFxCloudStorage.OnFileOpenListener()
                                        {
                                            @Override
                                            public void onResult(boolean isSuccess,
                                                                 final CFxCloudStorage.CFxKudoFileSession session)
                                            {

                                                if (isSuccess && session != null)
                                                {
                                                    Log.v("RequestNewFile", "File session opened: " + session.m_SessionnId + ", mode " + (session.m_bEdit ? "edit" : "read-only") + ", file ID " + newFileId);
                                                    onCreateFileListener.onResult(true, newFileId, null);

                                                    if (1 == CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureCloudCommenting))
                                                    {
                                                        // Sends "_REFRESHKUDOINFO", the file id and the
                                                        // session id as three newline-terminated lines,
                                                        // formatted with Locale.US.
                                                        CFxRunCommandTool.ExecuteCommand(String.format(Locale.US, "%s\n%s\n%s\n", "_REFRESHKUDOINFO", newFileId, session.m_SessionnId));
                                                    }

                                                    // The document keeps the item so that its session
                                                    // can be closed later.
                                                    document.setKudoItemToBeClosed(kudoItem);
                                                } else
                                                {
                                                    Log.e(LOG_TAG, "Could not open file session for \"" + name + "\"");
                                                    onCreateFileListener.onResult(false, newFileId, null);
                                                }
                                            }
                                        });
                                    } else
                                    {
                                        Log.v("RequestNewFile", "Not open as active document, name = \"" + name + "\"");
                                        onCreateFileListener.onResult(true, newFileId, null);
                                    }
                                } else
                                {
                                    // A failed upload leaves the file local-only with pending
                                    // edits, so a later sync can send it.
                                    xattrs = CFxFileAttributes.getInstance();
                                    xattrs.setxattr(sPath, "availableInCloud", "false");
                                    xattrs.setxattr(sPath, "offlineModified", "true");
                                    onCreateFileListener.onResult(false, newFileId, error);
                                }
                            }
                        });
    }

    public boolean ExistsInCloud(final CFxKudoItem item, final String sPath)
    {
        // An open session proves the file is in the cloud. Otherwise the cached attribute decides,
        // and only a missing attribute triggers the blocking LookupCloudFile.
        if (m_FileSessionsMap.get(item) != null)
            return true;
        String availableInCloud = CFxFileAttributes.getInstance().getxattr(sPath, "availableInCloud");
        return availableInCloud != null ? "true".equals(availableInCloud) : LookupCloudFile(sPath);
    }

    /**
     * upload file contents from a local cache file to its cloud counterpart
     */
    public void SyncAreskudoFile(final CFxKudoItem kudoItem, final String sPathName, final CFxCloudStorage.OnUpdateFileContentListener onUpdateFileContentListener) throws IOException
    {
        // Offline, the listener is told HTTP_OK with no ids, and the file is flagged as edited
        // offline for a later upload.
        if (!LicensingAndroidUtils.isNetworkAvailable())
        {
            onUpdateFileContentListener.onResult(null, null, null, HttpURLConnection.HTTP_OK, null);
            CFxFileAttributes.getInstance().setxattr(sPathName, "offlineModified", "true");
            return;
        }

        // Reads the whole cache file and sends it with the item's session, which is null when none
        // was opened.
        RandomAccessFile f = new RandomAccessFile(sPathName, "r");
        final byte[] buf = new byte[(int) f.length()];
        f.readFully(buf);
        f.close();
        kudoItem.isAvailableInCache = true;

        CFxCloudStorage.CFxKudoFileSession session = m_FileSessionsMap.get(kudoItem);
        CFxCloudStorage.getInstance().updateFileContent(kudoItem, session, buf, onUpdateFileContentListener);
    }

    public void requestRenameFile(final CFxKudoItem file, final String newName, final OnRenameFileListener listener)
    {
        // Passes null as the second argument and forwards the result only if a listener was given.
        CFxCloudStorage.getInstance().requestRenameFile(file, null, newName, new CFxCloudStorage.OnRenameFileListener()
        {
            @Override
            public void onResult(boolean bSuccess, final String newname)
            {
                if ((listener) != null)
                {
                    listener.onResult(bSuccess, newname);
                }
            }
        });
    }

    public void requestDeleteFile(final CFxKudoItem item, final CFxCloudStorage.OnResultListener l)
    {
        CFxCloudStorage.getInstance().requestDeleteFile(item, l);
    }

    public void requestCreateFolder(final CFxKudoItem parent,
                                    final String folderName,
                                    final CFxCloudStorage.OnCreateFolderListener onCreateFolderListener)
    {
        // An integration parent without a root folder id first has its content requested, and the
        // folder is created afterwards whatever that request returns.
        if (parent != null && parent.isIntegration && parent.rootFolderId == null)
        {
            CFxCloudStorage.getInstance().requestIntegrationContent(parent, new CFxCloudStorage.OnFolderContentListener()
            {
                @Override
                public void onResult(boolean isSuccess, List<CFxKudoItem> folderList)
                {
                    CFxCloudStorage.getInstance().requestCreateFolder(parent, folderName, onCreateFolderListener);
                }
            });
        } else
        {
            CFxCloudStorage.getInstance().requestCreateFolder(parent, folderName, onCreateFolderListener);
        }
    }

    public void requestDeleteFolder(final CFxKudoItem item,
                                    final CFxCloudStorage.OnDeleteFolderListener listener)
    {
        CFxCloudStorage.getInstance().requestDeleteFolder(item, listener);
    }

    /**
     * Mutable result holder, because the anonymous callbacks can only reach effectively final
     * locals. bItemFound starts true so the first path component is looked up.
     */
    private static class LookupKudoItemHelper
    {
        String itemName;
        boolean bItemFound = true;
        CFxKudoItem kudoItem, kudoFolder;
        boolean bOpened = false;
        boolean bUploaded = false;
        String newFilename = null;
        String versionId = null;
        String fileId = null;
        int errorNumber = 0;
        String errorMessage = null;
    }

    /**
     * Looks for the cloud item that corresponds to the given cache path
     * The item is probed folder by folder, as there is no other way to retrieve a CFxKudoItem object
     *
     * @param path         cache path of the item
     * @param resultHelper The only means of returning the found item and metadata
     * @return Success status. If false is returned, all bundle contents are invalid
     */
    private static boolean LookupKudoItem(String path, LookupKudoItemHelper resultHelper)
    {

        // Strip the cache path away
        String cacheDir = GetCacheDirForUser();
        // Merges doubled separators, which appear when a virtual path with a leading "/" is
        // appended to the cache directory.
        String resPath = path.replace("//", "/");

        // Both paths are split into components. The leading components equal to the cache
        // directory's are then dropped. Example: ".../ATX/u/Drive/Plans/a.dwg" leaves ["Drive",
        // "Plans", "a.dwg"].
        final String[] cacheDirParts = cacheDir.split("/");
        final String[] resPathParts = resPath.split("/");

        ArrayList<String> resPathPartArray = new ArrayList<String>(Arrays.asList(resPathParts));

        // A path made only of separators, such as "/", splits to an empty array.
        if (resPathPartArray.isEmpty()) return false;

        for (final String str : cacheDirParts)
        {
            if (resPathPartArray.get(0).contentEquals(str))
                resPathPartArray.remove(0);
            else break;
        }

        // As a static method it works on the browser's connection instance.
        final CFxAresKudoConnection areskudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        resultHelper.kudoItem = areskudo.GetRootFolder();
        // The last component names the item itself.
        resultHelper.itemName = resPathPartArray.get(resPathPartArray.size() - 1);
        resultHelper.kudoFolder = resultHelper.kudoItem;

        int intermediatePathDepth = 0;

        // Each component is looked up in the folder found for the previous one, starting at the
        // root.
        pathResolution:
        for (final String component : resPathPartArray)
        {
            final WaitObject wait = new WaitObject();

            // Before each step kudoFolder becomes the parent of the component being resolved,
            // which the upload uses as its target folder.
            resultHelper.kudoFolder = resultHelper.kudoItem;
            // Going deeper needs the previous component to be found and to be a folder.
            if (resultHelper.bItemFound && !resultHelper.kudoItem.isFile)
            {
                resultHelper.bItemFound = false;
                ++intermediatePathDepth;

                try
                {
                    // Intermediate components come from the cache and the last one from the
                    // server. Example: with three components, depths 1 and 2 are offline and depth
                    // 3 is online.
                    boolean offline = true;
                    if (intermediatePathDepth < resPathPartArray.size())
                    {
                        offline = true;
                    } else
                    {
                        offline = false;
                    }

                    do
                    {
                        areskudo.intermediateFolderContent(resultHelper.kudoFolder, offline, intermediatePathDepth,
                                new RequestFolderContentListener()
                                {
                                    @Override
                                    public void onResult(List<CFxKudoItem> folderList)
                                    {
                                        if (folderList != null)
                                        {
                                            for (CFxKudoItem item : folderList)
                                            {
                                                // A later same-named entry replaces an earlier one.
                                                // The scan stops at the first entry that is in the
                                                // cloud.
                                                if (item.name.contentEquals(component))
                                                {
                                                    resultHelper.bItemFound = true;
                                                    resultHelper.kudoItem = item;
                                                    if (item.isAvailableInCloud)
                                                        break; // a cloud item is preferred, otherwise keep looking
                                                }
                                            }
                                        }
                                        wait.resume();
                                    }
                                });

                        // If no answer comes within the timeout, whatever was found so far is
                        // used.
                        wait.suspend(timeout);

                        // retry online if only an offline item was found below the first level
                        if ((resultHelper.bItemFound && (resultHelper.kudoItem.isAvailableInCloud || intermediatePathDepth == 1)) || !offline || !LicensingAndroidUtils.isNetworkAvailable())
                            break;
                        offline = false;
                        // Resets the wait object so the next suspend blocks again.
                        wait.reset();
                    }
                    while (true);
                }
                catch (JSONException ex)
                {
                    Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else
            {
                // The component cannot be descended into. The active document's loading dialog is
                // dismissed, and false means none of the helper's fields can be trusted.
                CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                Log.d(LOG_TAG, (resultHelper.bItemFound ? "Path component is not a directory: \"" : "Path component not found: \"") + component + "\"");
                return false;
            }
        }

        // Also returns true when the last component was not found, so callers check bItemFound.
        return true;
    }

    /**
     * Looks for a Kudo file that corresponds to the given cache path
     *
     * @return  Found in the cloud && isAvailableInCloud
     */
    public boolean LookupCloudFile(String cachePath)
    {
        // True only if the whole path resolves and its final item is in the cloud.
        LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
        if (LookupKudoItem(cachePath, resultHelper))
        {
            return resultHelper.bItemFound && resultHelper.kudoItem.isAvailableInCloud;
        }
        return false;
    }

    /**
     * Maps the HTTP codes 400, 401, 403, 404 and 500 to their upload messages and every other code
     * to the generic upload error.
     */
    public static String mapHttpResult(int rc)
    {
        int resourceId;
        switch (rc)
        {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                resourceId = R.string.upload_error_400;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                resourceId = R.string.upload_error_401;
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                resourceId = R.string.upload_error_403;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                resourceId = R.string.upload_error_404;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                resourceId = R.string.upload_error_500;
                break;
            default:
                resourceId = R.string.upload_error;
                break;
        }
        return (CFxApplication.GetApplication()).getResources().getString(resourceId);
    }

    /**
     * Uploads the cache file sURL to the cloud and blocks until the upload and any error dialog
     * are done. It returns whether the upload succeeded.
     */
    public static boolean UploadReferences(String sURL)
    {
        final CFxApplication application = CFxApplication.GetApplication();
        final Resources resources = application.getResources();
        final CFxAresKudoConnection conn = application.GetBrowser().GetAresKudo();

        LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
        Pair<CFxKudoItem, CFxKudoItem> kudoItemfromAresKudoPage = conn.OpendDrawingFromAreskudoPage();
        // For a deep-linked drawing the target is the stored folder, and a new item named after
        // the file. bItemFound false sends it down the create-file path.
        if (kudoItemfromAresKudoPage != null)
        {
            String s = sURL.replaceFirst(".*/", "");
            resultHelper.kudoFolder = kudoItemfromAresKudoPage.first;
            resultHelper.kudoItem = new CFxKudoItem(s);
            resultHelper.itemName = s;
            resultHelper.bItemFound = false;
        } else
        {
            // see if this is the path and name of a file (or a former file) displayed in the Ares Kudo mobile frontend

            CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            boolean bPathInKudoListToBeChecked = true;
            if (browser != null)
            {
                String currentKudoPath = GetCacheDirForUser() + browser.GetAresKudo().GetCurrentFolderVirtualPath();
                // Checks whether the file lies in the folder the browser shows. Example:
                // ".../ATX/u/Drive/a.dwg" minus its name gives ".../ATX/u/Drive", which equals the
                // cache directory plus "Drive".
                if (sURL.replaceFirst("/[^/]*$", "").equals(currentKudoPath))
                {
                    // also produces file name
                    String s = sURL.replaceFirst(".*/", "");
                    CFxFileList files = browser.GetFileList();
                    for (int i = files.GetUnfilteredCount() - 1; i >= 0; --i)
                    {
                        CFxFileBrowserItem item = files.GetUnfilteredItem(i);
                        if (item instanceof CFxAresKudoDrawing)
                        {
                            CFxKudoItem kudoItem = ((CFxAresKudoDrawing) item).GetKudoItem();
                            // Only an exact name match in the unfiltered list, with an item
                            // provider that knows its folder, skips the path lookup.
                            if (kudoItem != null && s.equals(kudoItem.name)) // exact match!
                            {
                                CFxFileBrowserContentProvider contentProvider = files.GetProvider();
                                if (contentProvider instanceof CFxAresKudoContentProvider)
                                {
                                    resultHelper.kudoFolder = ((CFxAresKudoContentProvider) contentProvider).GetFolderKudoItem();
                                    resultHelper.kudoItem = kudoItem;
                                    resultHelper.itemName = resultHelper.kudoItem.name;
                                    resultHelper.bItemFound = true;
                                    bPathInKudoListToBeChecked = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // if this isn't the case, try to find the remote counterpart by matching its virtual path to the one in the cache

            if (bPathInKudoListToBeChecked && !LookupKudoItem(sURL, resultHelper))
            {
                // The path could not be resolved, so nothing is uploaded and no dialog is shown.
                return false;
            }

        }
        // The loading dialog appears only when a document is active.
        CFxDocumentActivity activity = application.GetActiveDocument();
        if (activity != null)
            activity.showLoadingDialog(resources.getString(R.string.loading_title), resources.getString(R.string.uploading), null);

        // A known cloud item gets its content updated. Anything else is created as a new file in
        // kudoFolder.
        if (resultHelper.bItemFound && resultHelper.kudoItem.isAvailableInCloud)
        {
            final WaitObject wait = new WaitObject();

            try
            {
                conn.SyncAreskudoFile(resultHelper.kudoItem, sURL, new CFxCloudStorage.OnUpdateFileContentListener()
                {
                    @Override
                    public void onResult(String fileId, String versionId, String newFileName, int error, String errorMessage)
                    {
                        resultHelper.fileId = fileId;
                        resultHelper.versionId = versionId;
                        resultHelper.newFilename = newFileName;
                        resultHelper.bUploaded = error == HttpURLConnection.HTTP_OK;
                        resultHelper.errorNumber = error;
                        resultHelper.errorMessage = errorMessage;
                        wait.resume();
                    }
                });
            }
            catch (IOException ex)
            {
                wait.resume();
            }

            // Waits without a timeout. The IOException branch resumes at once so this does not
            // block.
            wait.suspend();
        } else
        {
            try
            {
                final WaitObject wait = new WaitObject();

                conn.RequestNewFile(
                        resultHelper.itemName,
                        resultHelper.kudoFolder,
                        sURL,
                        false,
                        new CFxCloudStorage.OnCreateFileListener()
                        {
                            @Override
                            public void onResult(boolean bSuccess, String newFileId, String error)
                            {
                                resultHelper.fileId = newFileId;
                                resultHelper.bUploaded = bSuccess;
                                resultHelper.errorMessage = error;
                                wait.resume();
                            }
                        });

                // Creation waits at most the timeout. Without an answer, bUploaded stays false.
                wait.suspend(timeout);
            }
            catch (JSONException ex)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (IOException ex)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (resultHelper.bOpened)
            conn.requestFileClose(resultHelper.kudoItem);
        final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
        if (resultHelper.bUploaded)
        {
            // The item takes the returned id (the new one when the file was created), the version
            // and the current time.
            if (resultHelper.kudoItem != null)
            {
                resultHelper.kudoItem.id = resultHelper.fileId; // the given one or the newly assigned one
                resultHelper.kudoItem.versionId = resultHelper.versionId;
                resultHelper.kudoItem.modificationDate = System.currentTimeMillis();
                resultHelper.kudoItem.isAvailableInCloud = true;
            }
            // The server stored the file under another name. The cached file is renamed, its
            // attributes move to the new path and the user is told.
            if (resultHelper.newFilename != null)
            {
                Log.e(LOG_TAG, "Cannot fully handle server-side renaming to " + resultHelper.newFilename);
                // Example: ".../Drive/a.dwg" with the new name "a (1).dwg" gives ".../Drive/a
                // (1).dwg".
                String newPath = sURL.replaceFirst("/[^/]+$", "/") + resultHelper.newFilename;
                File newFile = new File(newPath);
                new File(sURL).renameTo(newFile);

                xattrs.delete(sURL);
                newFile.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
                xattrs.setxattr(newPath, "offlineModified", "false");
                xattrs.setxattr(newPath, "availableInCloud", "true");
                xattrs.setxattr(newPath, "id", resultHelper.fileId);
                xattrs.setxattr(newPath, "versionId", resultHelper.versionId);

                CFxAresKudoDrawing.ShowRenameMessage(resultHelper.kudoItem.name, resultHelper.newFilename, newPath, null, null, null);
            } else
            {
                // Same bookkeeping as after creating a file: one second ahead, no pending edits,
                // in the cloud, with id and version.
                new File(sURL).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
                xattrs.setxattr(sURL, "offlineModified", "false");
                xattrs.setxattr(sURL, "availableInCloud", "true");
                xattrs.setxattr(sURL, "id", resultHelper.fileId);
                xattrs.setxattr(sURL, "versionId", resultHelper.versionId);
                Log.d(LOG_TAG, "File uploaded: \"" + sURL + "\"");
            }


        } else
        {
            // The file stays flagged for a later upload, and the call blocks until the user
            // dismisses the error message.
            xattrs.setxattr(sURL, "offlineModified", "true");
            Log.d(LOG_TAG, "File upload failed: \"" + sURL + "\"");

            final String txt;
            // Creating a file does not set errorNumber, so a failed creation is reported with code
            // 0 and the generic message.
            txt = conn.GetUploadError(resultHelper.errorNumber, resultHelper.errorMessage);

            final WaitObject wait = new WaitObject();
            CFxAresKudoContentProvider.ShowUploadMessage(false, txt, (dialog, which) -> wait.resume());
            wait.suspend();

        }
        // With a document the dialog is dismissed. Otherwise the browser list is refreshed on the
        // UI thread.
        if (activity != null)
            activity.dismissLoadingDialog();
        else
        {
            final CFxFileBrowser browser = application.GetBrowser();
            if (browser != null)
            {
                browser.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        browser.NotifyDataSetChanged();
                    }
                });
            }
        }
        return resultHelper.bUploaded;
    }

    /**
     * Deletes a local file from a cached cloud drawing, but keeps the file in the file list if it still contains a counterpart file in the cloud
     */
    public static boolean RemoveFromDevice(final String fpath)
    {
        // Returns whether the file was deleted. Attributes are only dropped when the file lies in
        // the folder the browser shows and a cached drawing item of that name is listed there.
        File f = new File(fpath);
        if (f.delete())
        {
            CFxFileBrowser b = CFxApplication.GetApplication().GetBrowser();
            if (b != null)
            {
                final String currentKudoPath = GetCacheDirForUser() + b.GetAresKudo().GetCurrentFolderVirtualPath();
                if (fpath.replaceFirst("/[^/]*$", "").equals(currentKudoPath))
                {
                    // also produces file name
                    final String s = fpath.replaceFirst(".*/", "");
                    final CFxFileList files = b.GetFileList();
                    for (int i = files.GetUnfilteredCount() - 1; i >= 0; --i)
                    {
                        final CFxFileBrowserItem item = files.GetUnfilteredItem(i);
                        if (item instanceof CFxAresKudoDrawing)
                        {
                            final CFxKudoItem kudoItem = ((CFxAresKudoDrawing) item).GetKudoItem();
                            // The match has to be exact and the item has to be marked as cached.
                            if (kudoItem != null && s.equals(kudoItem.name) && kudoItem.isAvailableInCache) // exact match!
                            {
                                Runnable makeLocalItemCloudOnly = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        final CFxFileAttributes xattrs = CFxFileAttributes.getInstance();
                                        final String aic = xattrs.getxattr(fpath, "availableInCloud");
                                        // A file recorded as in the cloud stays listed as
                                        // cloud-only. Any other file is removed from the list.
                                        if ("true".equals(aic))
                                        {
                                            kudoItem.isAvailableInCache = false;
                                            xattrs.delete(fpath);
                                            b.NotifyDataSetChanged();
                                        } else
                                        {
                                            xattrs.delete(fpath);
                                            files.remove(item);
                                        }
                                    }
                                };
                                b.runOnUiThread(makeLocalItemCloudOnly);
                                break;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets an interruption flag to stop any downloads of externally referenced files
     * Calling this functions with a false argument will reset the flag and allow the download again
     *
     * @param bCancelled
     */
    public static void setResolveReferencesCancelled(boolean bCancelled)
    {
        // Changes and logs the flag only when it differs. Without a connection nothing happens.
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        final CFxAresKudoConnection conn = browser.GetAresKudo();
        if (conn != null && conn.m_bLoadingExternalReferencesCancelled != bCancelled)
        {
            conn.m_bLoadingExternalReferencesCancelled = bCancelled;
            Log.i(LOG_TAG, bCancelled ? "external references are blocked" : "external references can now be loaded again");
        }
    }

    public static boolean getResolveReferencesCancelled()
    {
        final CFxAresKudoConnection conn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        // Reports false when no connection exists.
        return conn != null ? conn.m_bLoadingExternalReferencesCancelled : false;
    }

    /**
     * Loads an externally referenced file into the cache folder
     *
     * @param sReferenceFile path of the referenced file, either relative or inside the cache
     * @param sMasterPath    cache path of the referencing drawing
     * @return Whether the referenced file has been downloaded into the cache
     */
    public static synchronized boolean ResolveReferences(String sReferenceFile, String sMasterPath)
    {
        // Synchronized on the class, so one reference resolution runs at a time. A cancel from an
        // earlier call aborts at once until the flag is reset.
        final CFxAresKudoConnection conn = CFxApplication.GetApplication().GetBrowser().GetAresKudo();

        // Abort if the user has cancelled the download before
        if (conn.m_bLoadingExternalReferencesCancelled)
            return false;

        // Result holder that the listener callbacks can write to.
        class ResolveReferencesHelper
        {
            CFxKudoItem referencedFile = null;
            String path = null;
            boolean bDownloaded = false;
        }
        ResolveReferencesHelper resultHelper = new ResolveReferencesHelper();

        String cacheDir = GetCacheDirForUser();
        final String[] cacheDirParts = cacheDir.split("/");

        // referenced file, referenced file in Windows representation and master path are used to construct the cache paths
        final String[] rfBasePathParts = sReferenceFile.split("/");
        // Splits on both "/" and "\". Example: "sub\b.dwg" is a single component when split on "/"
        // only, but gives ["sub", "b.dwg"] here.
        final String[] pcRfBasePathParts = sReferenceFile.split("[/\\\\]"); // may mix Windows and UNIX separators
        final String[] rfMasterPathParts = sMasterPath.split("/");

        ArrayList<String> rfBasePathArray = new ArrayList<String>(Arrays.asList(rfBasePathParts));
        ArrayList<String> pcRfBasePathArray = new ArrayList<String>(Arrays.asList(pcRfBasePathParts));
        ArrayList<String> masterPathArray = new ArrayList<String>(Arrays.asList(rfMasterPathParts));

        Log.d(LOG_TAG, "===== ResolveReferences(referenceFile=\"" + sReferenceFile + "\", masterPath=\"" + sMasterPath + "\")");

        final Resources resources = CFxApplication.GetApplication().getResources();
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(
                resources.getString(R.string.loading_title),
                resources.getString(R.string.downloading),
                new CFxLoadingDialog.OnCancelListener()
                {

                    @Override
                    public void onCancelled()
                    {
                        conn.m_bLoadingExternalReferencesCancelled = true;
                        Log.i(LOG_TAG, "cancelling external reference download");
                    }
                });

        try
        {
            int i;

            // && binds tighter than ||, so this removes every "." and every empty component except
            // the first. The leading empty component of an absolute path stays and lines up with
            // the cache directory's own leading empty component.
            for (i = rfBasePathArray.size() - 1; i >= 0; --i)
                if (rfBasePathArray.get(i).equals(".") || rfBasePathArray.get(i).equals("") && i > 0)
                    rfBasePathArray.remove(i);

            // The Windows variant drops only "." components.
            for (i = pcRfBasePathArray.size() - 1; i >= 0; --i)
                if (pcRfBasePathArray.get(i).equals("."))
                    pcRfBasePathArray.remove(i);

            // Only a bare file name without "/" counts as relative. It is then searched for in the
            // master drawing's folder.
            boolean isRelativeFilePath = rfBasePathArray.size() == 1;
            // Remove the cache part, which also contains the account name;
            // for the referenced file only if its path is not relative
            for (final String str : cacheDirParts)
            {
                // Removes the cache prefix, including the user name, from the master path.
                if (str.contentEquals(masterPathArray.get(0)))
                    masterPathArray.remove(0);
                else break;
            }
            if (!isRelativeFilePath)
            {
                for (final String str : cacheDirParts)
                {
                    if (str.contentEquals(rfBasePathArray.get(0)))
                        rfBasePathArray.remove(0);
                    else break;
                }
                for (final String str : cacheDirParts)
                {
                    if (str.contentEquals(pcRfBasePathArray.get(0)))
                        pcRfBasePathArray.remove(0);
                    else break;
                }
            }
            // Example: for "sub\b.dwg", itemName is "sub\b.dwg" while pcItemName is "b.dwg".
            String itemName = rfBasePathArray.get(rfBasePathArray.size() - 1);
            String pcItemName = pcRfBasePathArray.get(pcRfBasePathArray.size() - 1);

            String virtualPath = "";

            // Example: ".../ATX/u/Drive/Plans/m.dwg" gives the virtual path "/Drive/Plans".
            // Dropping "Drive" leaves ["Plans"], which BuildFlourinePath resolves from the active
            // integration.
            masterPathArray.remove(masterPathArray.size() - 1);
            for (final String str : masterPathArray) virtualPath += "/" + str;
            if (!masterPathArray.isEmpty())
                masterPathArray.remove(0);
            CFxKudoItem kudoFolder = conn.BuildFlourinePath(masterPathArray);

            CFxKudoItem kudoPCFolder = kudoFolder;
            CFxKudoItem kudoRfFolder = kudoPCFolder;
            String rfPath = virtualPath;
            String pcRfPath = rfPath;

            // An absolute reference gets its own folder the same way. The Windows form is looked
            // up separately only when its path differs.
            if (!isRelativeFilePath)
            {
                rfPath = "";
                rfBasePathArray.remove(rfBasePathArray.size() - 1);
                for (final String str : rfBasePathArray) rfPath += "/" + str;
                if (!rfBasePathArray.isEmpty())
                    rfBasePathArray.remove(0);
                kudoRfFolder = conn.BuildFlourinePath(rfBasePathArray);

                pcRfPath = "";
                pcRfBasePathArray.remove(pcRfBasePathArray.size() - 1);
                for (final String str : pcRfBasePathArray) pcRfPath += "/" + str;
                if (!pcRfBasePathArray.isEmpty())
                    pcRfBasePathArray.remove(0);
                // No separate lookup if the Windows representation yields the same path
                kudoPCFolder = pcRfPath.equals(rfPath) ? null : conn.BuildFlourinePath(pcRfBasePathArray);
            }

            final String masterPath = virtualPath;
            final String referencePath = rfPath;
            final String pcReferencePath = pcRfPath;
            final CFxKudoItem pcReferenceFolder = kudoPCFolder;

            final WaitObject wait = new WaitObject();
            try
            {
                // Try to find the reference file where the master is, first

                if (resultHelper.referencedFile == null && !virtualPath.equals(rfPath))
                {
                    Log.d(LOG_TAG, "===== RequestFolderContent(3)");
                    conn.RequestFolderContent(kudoFolder, new RequestFolderContentListener()
                    {
                        @Override
                        public void onResult(List<CFxKudoItem> folderList)
                        {
                            // An exact name match wins. Otherwise the first match of the
                            // Windows-form name is used.
                            CFxKudoItem reverse = null;
                            for (CFxKudoItem item : folderList)
                            {
                                if (!item.isFile)
                                    continue;
                                if (item.name.contentEquals(itemName))
                                {
                                    resultHelper.referencedFile = item;
                                    resultHelper.path = masterPath;
                                    break;
                                }
                                if (reverse == null && item.name.contentEquals(pcItemName))
                                    reverse = item;
                            }
                            if (resultHelper.referencedFile == null)
                            {
                                resultHelper.referencedFile = reverse;
                                resultHelper.path = masterPath;
                            }
                            wait.resume();
                        }
                    });
                    wait.suspend(timeout);
                }

                // Checks for a cancel after each lookup, so the user can stop between steps.
                if (conn.m_bLoadingExternalReferencesCancelled)
                    return false;
                wait.reset();
                // A match found here replaces one from the master's folder.
                if (kudoRfFolder != null)
                {
                    conn.RequestFolderContent(kudoRfFolder, new RequestFolderContentListener()
                    {
                        @Override
                        public void onResult(List<CFxKudoItem> folderList)
                        {
                            // Falls back to the Windows-form name only when there is no separate
                            // Windows folder to search and the two names differ.
                            boolean bReverseMode = pcReferenceFolder == null && !itemName.equals(pcItemName);
                            CFxKudoItem reverse = null;
                            for (CFxKudoItem item : folderList)
                            {
                                if (item.isFile && item.name.contentEquals(itemName))
                                {
                                    resultHelper.referencedFile = item;
                                    resultHelper.path = referencePath;
                                    break;
                                }
                                if (bReverseMode && item.name.contentEquals(pcItemName))
                                {
                                    bReverseMode = false;
                                    reverse = item;
                                }
                            }
                            if (resultHelper.referencedFile == null && reverse != null)
                            {
                                resultHelper.referencedFile = reverse;
                                resultHelper.path = referencePath;
                            }

                            wait.resume();
                        }
                    });
                    wait.suspend(timeout);
                }
                if (conn.m_bLoadingExternalReferencesCancelled)
                    return false;
                wait.reset();
                // The separate Windows-form folder is searched only when nothing has been found
                // yet.
                if (resultHelper.referencedFile == null && kudoPCFolder != null)
                {
                    conn.RequestFolderContent(kudoPCFolder, new RequestFolderContentListener()
                    {
                        @Override
                        public void onResult(List<CFxKudoItem> folderList)
                        {
                            for (CFxKudoItem item : folderList)
                            {
                                if (item.isFile && item.name.contentEquals(pcItemName))
                                {
                                    resultHelper.referencedFile = item;
                                    resultHelper.path = pcReferencePath;
                                    break;
                                }
                            }
                            wait.resume();
                        }
                    });
                    wait.suspend(timeout);
                }
            }
            catch (JSONException ex)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (conn.m_bLoadingExternalReferencesCancelled)
                return false;

            if (resultHelper.referencedFile != null)
            {
                final WaitObject wait2 = new WaitObject();

                // Downloads with progress, without forcing, into the cache folder under the
                // virtual path of the found folder.
                conn.SyncCachedFile(resultHelper.referencedFile, resultHelper.path, true, false, new OnSyncCachedFileListener()
                {
                    @Override
                    public void onResult(String sLocalFile, String error)
                    {
                        resultHelper.bDownloaded = sLocalFile != null && !sLocalFile.isEmpty();
                        wait2.resume();
                    }
                });

                wait2.suspend(timeout);

                if (conn.m_bLoadingExternalReferencesCancelled)
                {
                    // The download was cancelled; remove the possibly incomplete file

                    if (resultHelper.referencedFile != null)
                    {
                        String sFile = resultHelper.path + File.separator + resultHelper.referencedFile.name;
                        Log.i(LOG_TAG, "removing cancelled incomplete file \"" + sFile + "\"");
                        (new File(sFile)).delete();
                        CFxFileAttributes.getInstance().delete(sFile);
                    }

                    return false;
                }
            }
        }
        finally
        {
            // Runs on every exit, including the early returns after a cancel.
            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        }

        return resultHelper.bDownloaded;
    }

    /**
     * Walks pathParts from the active integration, one listing per component, taking the first
     * folder with that exact name. An empty list returns the integration itself.
     */
    public CFxKudoItem BuildFlourinePath(ArrayList<String> pathParts)
    {
        class BuildFlourinePathHelper
        {
            CFxKudoItem resultFolder = null;
            boolean bSubPathFound = false;
        }

        BuildFlourinePathHelper resultHelper = new BuildFlourinePathHelper();
        resultHelper.resultFolder = GetActiveIntgrationRootFolder();
        final WaitObject wait = new WaitObject();

        if (pathParts.isEmpty()) return resultHelper.resultFolder;

        for (int i = 0; i < pathParts.size(); ++i)
        {
            final String folderName = pathParts.get(i);
            try
            {
                // Look to traverse subfolders of the current folder

                RequestFolderContent(resultHelper.resultFolder, new RequestFolderContentListener()
                {
                    @Override
                    public void onResult(List<CFxKudoItem> folderList)
                    {
                        for (CFxKudoItem item : folderList)
                        {
                            if (!item.isFile && item.name.contentEquals(folderName))
                            {
                                resultHelper.resultFolder = item;
                                resultHelper.bSubPathFound = true;
                                break;
                            }
                        }
                        wait.resume();
                    }
                });
                wait.suspend(timeout);
            }
            catch (JSONException ex)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The walk stops and returns null as soon as a step ends with bSubPathFound false.
            if (!resultHelper.bSubPathFound)
            {
                resultHelper.resultFolder = null;
                break;
            }
        }

        return resultHelper.resultFolder;
    }

    public void OpenDrawingFromAresKudo(Uri data)
    {
        // A deep link must have exactly two path segments: the folder id and then the drawing id.
        // The drawing's name comes from the "name" query parameter.
        List<String> segments = data.getPathSegments();
        if (segments.size() != 2)
        {
            return;
        }
        final CFxApplication application = CFxApplication.GetApplication();
        LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
        application.getSharedPreferences(application.GetPackageName() + ".LICENSE", 0);
        CFxCapabilities capabilities = CFxCapabilities.getInstance();
        boolean isCloudAccessAvailable = capabilities.HasCapability("arestouch.areskudo");
        Activity activity = application.GetTopActivity();
        CFxFileBrowser fileBrowser = application.GetBrowser();

        String drawingName = data.getQueryParameter("name");

        // Without cloud access or with an expired license the drawing is not opened. If a link is
        // already pending it is dropped silently. Otherwise a dialog offers the login, which keeps
        // the link pending.
        if (!isCloudAccessAvailable || licensingAndroidUtils.isExpired())
        {
            if (fileBrowser.getPendingKudoDeepLink() != null)
            {
                fileBrowser.setPendingKudoDeepLink(null);
                return;
            }
            Resources resources = activity.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(String.format(resources.getString(R.string.kudo_deeplink_no_valid_license), drawingName))
                    .setNegativeButton(R.string.licensing_login_title, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fileBrowser.setPendingKudoDeepLink(data);
                            fileBrowser.OpenLoginPage();
                        }
                    })
                    .setPositiveButton(R.string.cancel, null);

            AlertDialog alert = builder.show();
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            return;
        }
        // The link is handled now, so it is no longer pending.
        fileBrowser.setPendingKudoDeepLink(null);

        String drawingId = segments.get(1);

        // Deep-linked drawings are written to the "local" folder of the app cache, not to the
        // per-user tree.
        String cacheDir = application.getCacheDir().getAbsolutePath() + File.separator + "local";
        new File(cacheDir).mkdirs();
        final String localPath = cacheDir + File.separator + drawingName;
        // The name comes from the link, so names that resolve outside the folder, such as "../x",
        // are refused.
        if (!isInsideFolder(cacheDir, localPath))
        {
            Log.e(LOG_TAG, "Drawing name does not denote a file in the local cache: \"" + drawingName + "\"");
            return;
        }

        // The item exists only for this link: a cloud file with the drawing id.
        final CFxKudoItem file = new CFxKudoItem(drawingName);
        file.isFile = true;
        file.id = drawingId;
        file.isAvailableInCloud = true;

        licensingAndroidUtils.showLoadingDialog(activity);
        CFxCloudStorage.getInstance().requestFileContent(file, new CFxCloudStorage.OnFileContentListener()
        {
            @Override
            public void onResult(boolean bSuccess, String fileid, byte[] fileContent, String error)
            {
                // Write the downloaded drawing to the local file
                if (bSuccess && fileContent != null)
                {
                    FileOutputStream fos = null;
                    try
                    {
                        // Write failures are only printed. The session is still requested.
                        fos = new FileOutputStream(localPath);
                        fos.write(fileContent);
                        fos.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    // Opens without the editor role. Only an edit session granted by the server
                    // leaves the file writable; anything else makes it read-only.
                    requestFileOpen(file, new CFxCloudStorage.OnFileOpenListener()
                    {
                        @Override
                        public void onResult(boolean isSuccess, CFxCloudStorage.CFxKudoFileSession session)
                        {
                            licensingAndroidUtils.dismissLoadingDialog(activity);
                            boolean isReadOnly = !isSuccess || session == null || !session.m_bEdit;

                            File f = new File(localPath);
                            if (isReadOnly)
                            {
                                f.setReadOnly();
                            } else
                            {
                                f.setWritable(true);
                            }

                            String sessionId = session != null ? session.m_SessionnId : "";
                            // If the document opens, the folder and file pair is kept for later
                            // uploads and saves. Otherwise a session that was opened is closed
                            // again.
                            if (application.OpenDocument("ARES Kudo", localPath, file.id, file.wsId, sessionId))
                            {
                                String folderId = segments.get(0);
                                CFxKudoItem folderItem = new CFxKudoItem();
                                folderItem.id = folderId;
                                m_opendDrawingFromAreskudoPage = new Pair<CFxKudoItem, CFxKudoItem>(folderItem, file);
                            } else
                            {
                                if (isSuccess)
                                {
                                    requestFileClose(file);
                                }
                            }
                        }
                    });

                } else
                {
                    licensingAndroidUtils.dismissLoadingDialog(activity);
                }
            }
        });
    }

    private static boolean isInsideFolder(String folder, String path)
    {
        try
        {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator keeps a sibling such as "/a/local2/x" from counting as inside
            // "/a/local". A path that cannot be canonicalised counts as outside.
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Null until a deep-linked drawing has opened.
     */
    public Pair<CFxKudoItem, CFxKudoItem> OpendDrawingFromAreskudoPage()
    {
        return m_opendDrawingFromAreskudoPage;
    }

    public void SetOpendDrawingFromAreskudoPage(Pair<CFxKudoItem, CFxKudoItem> opendDrawingFromAreskudoPage)
    {
        this.m_opendDrawingFromAreskudoPage = opendDrawingFromAreskudoPage;
    }

    /**
     * Uploads the deep-linked drawing from <app cache>/<name> and blocks until the upload and any
     * error dialog finish. A drawing must have been opened from a link, and a document must be
     * active.
     */
    public void SaveOpendDrawingFromAreskudoPage()
    {
        CFxApplication application = CFxApplication.GetApplication();
        CFxKudoItem file = OpendDrawingFromAreskudoPage().second;
        final String localPath = application.getCacheDir().getAbsolutePath() + File.separator + file.name;

        Resources resources = application.getResources();
        final CFxDocumentActivity activity = application.GetActiveDocument();
        activity.showLoadingDialog(file.name, resources.getString(R.string.saving), null);

        // Asks for a session first when no edit session is stored, waiting without a timeout. The
        // upload runs whatever that request returns.
        if (!HasEditFileSession(file))
        {
            final WaitObject wait1 = new WaitObject();
            requestFileOpen(file, new CFxCloudStorage.OnFileOpenListener()
            {
                @Override
                public void onResult(boolean isSuccess, CFxCloudStorage.CFxKudoFileSession session)
                {
                    wait1.resume();
                }
            });
            wait1.suspend();
        }

        final WaitObject wait = new WaitObject();
        try
        {
            SyncAreskudoFile(file, localPath, new CFxCloudStorage.OnUpdateFileContentListener()
            {
                @Override
                public void onResult(String fileId, String versionId, String newFileName, int error, String errorMessage)
                {
                    activity.dismissLoadingDialog();
                    String txt;
                    txt = GetUploadError(error, errorMessage);
                    // A successful upload resumes at once. A failure shows the error and resumes
                    // when the dialog is closed.
                    if (txt == null)
                    {
                        wait.resume();
                        return;
                    }
                    CFxAresKudoContentProvider.ShowUploadMessage(false, txt, (dialog, which) -> wait.resume());
                }
            });
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A read failure dismisses the dialog and resumes, so the wait below returns.
            activity.dismissLoadingDialog();
            wait.resume();
        }
        wait.suspend();
    }

    /**
     * Returns an error text for a failed upload, or null if the response code indicates success
     */
    public String GetUploadError(int error, String errorMessage)
    {
        // Codes from 100 to 200 inclusive count as success. Example: 200 gives null, while 201
        // gives an error text.
        if (error >= 100 && error <= 200)
        {
            return null;
        }
        String txt;
        Resources resources = CFxApplication.GetApplication().getResources();
        Log.w(LOG_TAG, "Upload failed, user interaction required");
        // The text holds the code and its mapped message, plus the server's message when one was
        // given.
        txt = errorMessage != null
                ? String.format(resources.getString(R.string.upload_error_format_3args), error, mapHttpResult(error), errorMessage)
                : String.format(resources.getString(R.string.upload_error_format), error, mapHttpResult(error));
        return txt;
    }

    @Override
    String GetStorageName()
    {
        // Fixed storage name used by the CFxCloudConnection base class.
        return "ARES Kudo";
    }

    /**
     * Return-code callback with an empty default. Callers override onResult.
     */
    public static class OnUpdateFileContentListener
    {
        public void onResult(int returnCode)
        {
        }
    }

}
