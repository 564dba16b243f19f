/*
 * Connects the file browser to a cloud storage back end and keeps a per-user local cache directory
 * that mirrors the remote folder tree. Per-file state such as id, availableInCloud,
 * offlineModified and versionId is stored through CFxFileAttributes. Navigation runs through
 * m_FolderStack: the folders on the stack give the cache subpath and the ids that makeDirectories
 * writes onto new cache folders. Folder listings come from the server and are merged with the
 * cache by mergeLocalFolder, or come from the cache alone when offline. SyncCachedFile and
 * continueWithDownload fill the cache, while SyncAreskudoFile and RequestNewFile upload from it.
 * Edit sessions live in m_FileSessionsMap and are also persisted as JSON in shared preferences.
 * The static helpers (LookupKudoItem, UploadReferences, ResolveReferences) and BuildFlourinePath
 * turn the asynchronous callbacks into blocking calls by suspending a WaitObject until the
 * callback resumes it.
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
import com.pelvaria.filebrowser.CFxKPSMaxAccountManager;
import com.pelvaria.filebrowser.CFxKPSMaxContentProvider;
import com.pelvaria.filebrowser.CFxKPSMaxDrawing;
import com.pelvaria.filebrowser.CFxKPSMaxStorage;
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
import java.util.List;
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

public class CFxKPSMaxConnection extends CFxCloudConnection
{
    private static final String LOG_TAG = "CFxKPSMaxConn";

    /**
     * Limit passed to WaitObject.suspend for the blocking waits on folder listings, file creation
     * and reference downloads; calls to suspend() without an argument do not use it.
     */
    private static final int timeout = 30000;

    /**
     * Receives the login outcome when FinishConnection is called; it stays null until
     * SetOnConnectedListener is used, and FinishConnection then does nothing.
     */
    OnConnectedListener m_ConnectedListener;

    Activity m_ParentActivity;
    /**
     * Folders from the first one pushed up to the current one. PushFolder treats index 0 as the
     * root, index 1 as the active integration root, and subpath maps indices 1 and up to cache
     * subdirectories.
     */
    Stack<CFxKudoItem> m_FolderStack;
    /**
     * Open edit sessions per item. It is a TreeMap built without a comparator, so lookups use
     * CFxKudoItem's compareTo ordering rather than object identity.
     */
    private Map<CFxKudoItem,CFxKPSMaxStorage.CFxKudoFileSession> m_FileSessionsMap;

    private CFxKPSMaxAccountManager m_kudoAcctMgr;
    private CFxKPSMaxStorage m_cloudStorage;
    /**
     * Top of the hierarchy, named after the storage; PushFolder refuses to push it a second time
     * while it is the only stack entry.
     */
    CFxKudoItem m_RootFolder = new CFxKudoItem("KPS.MAX");

    /**
     * Folder and file pair recorded when a drawing opened through a deep link has been handed to
     * the document viewer; UploadReferences and SaveOpendDrawingFromAreskudoPage use it to upload
     * without a path lookup.
     */
    private Pair<CFxKudoItem, CFxKudoItem> m_opendDrawingFromAreskudoPage = null;

    /**
     * Set by the loading dialog's cancel action in ResolveReferences or by
     * setResolveReferencesCancelled; continueWithDownload and ResolveReferences check it to stop
     * reporting downloaded content.
     */
    protected boolean m_bLoadingExternalReferencesCancelled = false;

    /**
     * The singletons are fetched inside a catch-all. A failure shows a toast and leaves
     * m_kudoAcctMgr null, and IsLinked and LinkAccount then report false instead of throwing.
     */
    public CFxKPSMaxConnection(CFxFileBrowser parent)
    {
        m_ParentActivity = parent;
        m_FolderStack = new Stack<>();
        m_FileSessionsMap = new TreeMap<>();
        try
        {
            m_kudoAcctMgr = CFxKPSMaxAccountManager.getInstance();
            m_cloudStorage = CFxKPSMaxStorage.getInstance();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            String errormessage = String.format("AresKudo connection failed: %s", t.getMessage());
            Toast.makeText(m_ParentActivity, errormessage, Toast.LENGTH_LONG).show();
            m_kudoAcctMgr = null;
        }
    }

    @Override
    String GetCachePath()
    {
        return GetCacheDirForUser();
    }

    public void SetOnConnectedListener(OnConnectedListener listener)
    {
        m_ConnectedListener = listener;
    }

    /**
     * False whenever the constructor could not obtain the account manager; otherwise asks the
     * account manager's static state.
     */
    public boolean IsLinked()
    {
        if (m_kudoAcctMgr == null)
        {
            return false;
        }

        return CFxKPSMaxAccountManager.hasLinkedAccount();
    }

    /**
     * Starts linking only when no account is linked yet and a parent activity exists. The endpoint
     * resource, host id and license login token are passed along.
     */
    public boolean LinkAccount()
    {
        if (m_kudoAcctMgr == null)
            return false;
        if (!CFxKPSMaxAccountManager.hasLinkedAccount() && m_ParentActivity != null)
        {
            m_kudoAcctMgr.startLink(CFxJNIEntryPoint.GetResource("KPSMaxEndpoint"), CFxApplication.GetApplication().hostUtils().getHostId(), LicensingAndroidUtils.getInstance().getLoginToken());
        }
        // The result is the linked state read right after startLink returns, so it reflects
        // whatever startLink completed by then.
        return m_kudoAcctMgr != null && CFxKPSMaxAccountManager.hasLinkedAccount();
    }

    /**
     * Forwards the login result to the registered listener, if any.
     */
    public void FinishConnection(boolean bLoggedIn)
    {
        if (null != m_ConnectedListener)
        {
            m_ConnectedListener.onConnected(bLoggedIn);
        }
    }

    /**
     * After unlinking, pops every folder above the bottom entry; the last PopFolder leaves one
     * entry and so clears m_ActiveIntgrationRootFolder.
     */
    public void Unlink()
    {
        m_kudoAcctMgr.unlink();
        while (m_FolderStack.size() > 1)
        {
            PopFolder();
        }
    }

    public CFxKudoItem GetRootFolder()
    {
        return m_RootFolder;
    }

    // when not inside an integration, this variable is null. Otherwise, the topmost rootfolder.
    CFxKudoItem m_ActiveIntgrationRootFolder = null;

    public CFxKudoItem GetActiveIntgrationRootFolder()
    {
        return m_ActiveIntgrationRootFolder;
    }

    /**
     * Example: with stack [root], pushing root is ignored, while pushing A gives [root, A] and
     * makes A the active integration root. Deeper pushes leave the integration root unchanged.
     */
    public void PushFolder(CFxKudoItem folder)
    {
        if (1 == m_FolderStack.size())
        {
            if (folder == m_RootFolder)
                return;
            m_ActiveIntgrationRootFolder = folder;
        }
        m_FolderStack.push(folder);
    }

    /**
     * Popping an empty stack is caught and yields null. Example: [root, A] pops A, leaves one
     * entry and clears the integration root.
     */
    public CFxKudoItem PopFolder()
    {
        CFxKudoItem folder = null;
        try
        {
            folder = m_FolderStack.pop();
        }
        catch (EmptyStackException e)
        {
            e.printStackTrace();
        }
        if (1 == m_FolderStack.size())
        {
            m_ActiveIntgrationRootFolder = null;
        }
        return folder;
    }

    /**
     * Top of the stack, or null when nothing has been pushed.
     */
    public CFxKudoItem GetCurrentFolder()
    {
        CFxKudoItem item = null;
        if (m_FolderStack.size() >= 1)
        {
            item = m_FolderStack.get(m_FolderStack.size() - 1);
        }

        return item;
    }

    /**
     * Parent of the current folder (second from the top), or null when fewer than two folders are
     * stacked.
     */
    public CFxKudoItem GetBackFolder()
    {
        CFxKudoItem item = null;
        if (m_FolderStack.size() > 1)
        {
            item = m_FolderStack.get(m_FolderStack.size() - 2);
        }
        return item;
    }

    /**
     * Passing -1 means the loop bound never matches, so every level above index 0 is joined.
     */
    public String GetCurrentFolderVirtualPath()
    {
        return subpath(-1);
    }

    // Creates subpath up to depth, not including depth. If depth <= 0,
    // all subfolders are added.
    private String subpath(int depth)
    {
        String sPath = "";	// e.g. "Programme/Moebius 3"
        // Starts at index 1 so the root entry at index 0 never appears in the path. Example: stack
        // [root, "Programme", "Moebius 3"] gives "Programme/Moebius 3", and subpath(2) stops
        // before index 2 and gives "Programme".
        for (int i = 1; i != depth && i < m_FolderStack.size(); ++i)
        {
            CFxKudoItem t = m_FolderStack.get(i);
            if (!sPath.isEmpty())
            {
                sPath += File.separator;
            }
            sPath += t.name;
        }
        return sPath;
    }


    // Merge the content of the local cache folder into items. Local entries without
    // a matching remote item are added, outdated local files are removed.
    private void mergeLocalFolder(String sPath, List<CFxKudoItem> items, boolean bIsIntegration, boolean bOffline)
    {
        File dir = new File(sPath);
        CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        // The counter is reset here and raised below once per matched or added local file of a
        // merged type, but only while the network is available; FolderContainsLocalFiles reads it.
        m_localFiles = 0;
        if (dir.isDirectory())
        {
            File[] children = dir.listFiles();
            for (File child : children)
            {
                String childName = child.getName();
                // A missing id becomes the empty string, and the matching below treats an empty
                // local id as compatible with any remote id.
                String id = attrs.getxattr(child.getAbsolutePath(), "id");
                if (null == id)
                { // no id stored for this file
                    id = "";
                }
                String fileId = id.replaceFirst("^WD\\d+\\+WEBDAV", "WD+WEBDAV");
                // fileId is like id, but without the number following "WD+" in the
                // beginning, which is different for different computers. Brute-force
                // alternative comparison, after id fails.
                if (child.isDirectory())
                {
                    // child is a folder. To see, whether it occurs in folder list, iterate
                    // over the folder items (which come before the files) and check
                    // 1. whether name is consistent
                    // 2. if id nonempty, whether id is consistent
                    String childAbsPath = child.getAbsolutePath();
                    boolean bFound = false;
                    int i = 0;
                    // Relies on items listing folders before files. The scan stops at the first
                    // file, so when no match is found, i is the end of the folder block and the
                    // local folder is inserted there.
                    for (; i < items.size(); ++i)
                    {
                        CFxKudoItem item = items.get(i);
                        if (item.isFile)
                        {
                            break;
                        }
                        // A folder matches on its exact name, and also on its id whenever a local
                        // id is stored.
                        if (item.name.compareTo(childName) == 0 &&
                                (id.isEmpty() || id.compareTo(item.id) == 0))
                        {
                            bFound = true;
                            item.isAvailableInCache = true;
                            if (id.isEmpty())
                            {
                                // Records the remote id on the local folder so later merges can
                                // compare by id.
                                attrs.setxattr(childAbsPath, "id", item.id);
                            }
                            // The server listing contains this folder, so a stale offline "not in
                            // cloud" marker is dropped.
                            attrs.removexattr(childAbsPath, "availableInCloud");
                            break;
                        }
                    }
                    // A local folder with no remote counterpart is still shown, flagged as cached,
                    // and carries the stored integration data when merging the integrations level.
                    if (!bFound)
                    {
                        CFxKudoItem item = new CFxKudoItem(childName);
                        item.isAvailableInCache = true;
                        item.isIntegration = bIsIntegration;
                        if (bIsIntegration)
                        {
                            item.integrationType = attrs.getxattr(childAbsPath, "integrationType");
                            item.rootFolderId = attrs.getxattr(childAbsPath, "rootFolderId");
                        }
                        item.isFile = false;
                        if (!id.isEmpty())
                        {
                            item.id = id;
                        }
                        // When the list came from the server (not offline), a folder missing from
                        // it is marked unavailable in the cloud, both on the item and in its
                        // attribute.
                        if (!bOffline)
                        {
                            // folder is not available online
                            item.isAvailableInCloud = false;
                            attrs.setxattr(childAbsPath, "availableInCloud", "false");
                            // if folder no longer exists locally, remove xattrs
                            File childPath = new File(childAbsPath);
                            if (!childPath.exists())
                            {
                                attrs.delete(childAbsPath);
                                Log.w(LOG_TAG, "Old xattrs removed for non-existing " + childAbsPath);
                            }
                        }
                        else
                        {
                            // Offline, availability comes from the stored attribute; anything
                            // other than "false", including a missing value, counts as available.
                            item.isAvailableInCloud = !"false".equals(attrs.getxattr(childAbsPath, "availableInCloud"));
                        }
                        items.add(i, item);
                    }
                }
                else
                { // if current item is a file
                    // Only Image, Drawing, Pdf and Other files are merged; local files of any
                    // other type are skipped and neither listed nor counted.
                    switch (CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(child.getName()))
                    {
                        case Image:
                        case Drawing:
                        case Pdf:
                        case Other:
                        {
                            // for all files found locally, see if there is a kudo item with the same name
                            boolean bFound = false;
                            int i = 0;
                            // Folder entries are skipped. When no file matches, i ends at
                            // items.size(), so an unmatched local file is appended at the end of
                            // the list.
                            for (; i < items.size(); ++i)
                            {
                                CFxKudoItem item = items.get(i);
                                if (!item.isFile)
                                {
                                    continue;
                                }
                                int iCompare = item.name.compareToIgnoreCase(childName);
                                // Names must match exactly, case included. The id test accepts an
                                // empty local id, the exact remote id, or the normalized fileId.
                                if (childName.equals(item.name) &&
                                        (id.isEmpty() ||
                                        id.compareTo(item.id) == 0 ||
                                        fileId.compareTo(item.id) == 0))
                                {
                                    // local file is consistent with remote item.
                                    item.versionId = attrs.getxattr(child.getAbsolutePath(), "versionId");
                                    // Worked dates: remote 1500 ms and local 1200 ms are both
                                    // second 1, so the local file is kept. Remote 2100 and local
                                    // 1200 give 2 > 1, so the local copy is deleted unless it
                                    // carries offlineModified "true".
                                    bFound = true;
                                    item.isAvailableInCache = true;
                                    // if the file cached locally is newer than the remote web
                                    // item, make the local file win. If the local file is
                                    // older, the file exists locally now, but the current copy
                                    // is outdated.
                                    if (item.modificationDate < child.lastModified())
                                    {
                                        item.modificationDate = child.lastModified();
                                        item.size = child.length() + " B"; // the size format is cryptic. Why don't we properly keep the size as a long integer value?
                                        item.sizeValue = child.length();
                                    }
                                    else if (item.modificationDate/1000 > child.lastModified()/1000 &&
                                            !"true".equals(attrs.getxattr(child.getAbsolutePath(), "offlineModified")))
                                    {
                                        // remote file is newer. Remove local file from cache
                                        // if the local file has not been modified offline
                                        Log.v(LOG_TAG, "Deleting local file because remote file has been modified");
                                        Log.v(LOG_TAG, CFxKudoItem.millisToIso8601(item.modificationDate) +
                                                " > " + CFxKudoItem.millisToIso8601(child.lastModified()));
                                        child.delete();
                                        attrs.delete(child.getAbsolutePath());
                                        item.isAvailableInCache = false;
                                        item.versionId = null;
                                    }
                                    // A cached file without a stored id inherits the remote id so
                                    // later syncs can match it by id.
                                    if (id.isEmpty())
                                    {
                                        attrs.setxattr(child.getAbsolutePath(), "id", item.id);
                                    }
                                    // wsId is written only when the remote item has a non-empty
                                    // one, so a previously stored wsId is not overwritten by an
                                    // empty value.
                                    final String wsId = item.wsId;
                                    if (wsId != null && !wsId.isEmpty())
                                    {
                                        attrs.setxattr(child.getAbsolutePath(), "wsId", wsId);
                                    }
                                    attrs.setxattr(child.getAbsolutePath(), "owner", item.owner);
                                    break;
                                }
                            }
                            if (!bFound)
                            {
                                // if there is no kudo item in the current folder matching the file
                                // in the cache folder, add the cached file as a remote item in the
                                // current remote folder.
                                CFxKudoItem item = new CFxKudoItem(childName);
                                item.isAvailableInCache = true;
                                item.isFile = true;
                                item.id = id;
                                item.wsId = attrs.getxattr(child.getAbsolutePath(), "wsId");
                                item.size = child.length() + " B";
                                item.sizeValue = child.length();
                                item.modificationDate = child.lastModified();
                                item.owner = attrs.getxattr(child.getAbsolutePath(), "owner");
                                item.versionId = attrs.getxattr(child.getAbsolutePath(), "versionId");
                                // Only offline listings set availability here. An empty local id
                                // means the file was never confirmed remote, so only an explicit
                                // "true" counts; with an id, anything but "false" counts.
                                if (bOffline)
                                    // item was not available if local file ID is empty
                                    item.isAvailableInCloud = id.isEmpty() ? "true".equals(attrs.getxattr(child.getAbsolutePath(), "availableInCloud")) : !"false".equals(attrs.getxattr(child.getAbsolutePath(), "availableInCloud"));
                                items.add(i, item); // add to remote folder
                            }
                            // Counts local files only while the network is available, so
                            // FolderContainsLocalFiles is false in offline listings.
                            if (LicensingAndroidUtils.isNetworkAvailable())
                            {
                                ++m_localFiles;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // The New button is shown for every provider except CFxStorageContentProvider. The
            // change is posted with runOnUiThread so the view is touched on the UI thread whatever
            // thread runs the merge.
            if (!(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider() instanceof CFxStorageContentProvider))
            {
                m_ParentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CFxApplication.GetApplication().GetBrowser().ShowNewButton(View.VISIBLE);
                    }
                });
            }
        }
    }

    private int m_localFiles;

    /**
     * True when the last merge counted at least one cached file of a merged type while online.
     */
    public boolean FolderContainsLocalFiles()
    {
        return m_localFiles > 0;
    }

    // show integrations as top-level folders in offline mode
    public void ListIntegrationsFromCache(List<CFxKudoItem> items)
    {
        // The cache root ends with a separator, so folder names can be appended directly. Merging
        // runs in offline mode with the integration flag, and files are then removed by walking
        // the list backwards so removals do not shift unvisited indices.
        final String rootPath = GetCacheDirForUser();
        // Add the folders stored in the root directory as integration folders.
        mergeLocalFolder(rootPath, items, true, true);
        // remove any files from the list
        for (int i = items.size()-1; i >= 0; --i)
        {
            CFxKudoItem item = items.get(i);
            if (item.isFile)
            {
                items.remove(i);
                continue;
            }
            final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
            item.isIntegration = true;
            // Integration folders are always listed as not cached, whatever the merge set; their
            // type, root folder id and id are reloaded from the folder's attributes.
            item.isAvailableInCache = false;
            String path = rootPath + item.name;
            item.integrationType = attrs.getxattr(path, "integrationType");
            item.rootFolderId = attrs.getxattr(path, "rootFolderId");
            String id = attrs.getxattr(path, "id");
            if (id != null)
                item.id = id;
            // The icon is a PNG in the cache root named after the part of the folder name before "
            // - ". Example: "Projects - Team" loads "Projects.png"; a name without " - " just gets
            // ".png" appended.
            path = rootPath + item.name.replaceFirst(" - .*", ".png");
            File iconFile = new File(path);
            if (iconFile.exists())
            {
                try
                {
                    // Reads the whole file in one call; a short read is only logged, and decoding
                    // still uses the full expected length.
                    int iconSize = (int)iconFile.length();
                    byte[] imageBuffer = new byte[iconSize];
                    FileInputStream fs = new FileInputStream(iconFile);
                    int nBytesRead = fs.read(imageBuffer);
                    if (iconSize != nBytesRead)
                    {
                        Log.e(LOG_TAG, "unexpected icon length");
                    }
                    fs.close();
                    item.icon = BitmapFactory.decodeByteArray(imageBuffer, 0, iconSize);
                }
                catch (Exception e)
                {
                    Log.e(LOG_TAG, "cannot read icon file \"" + path + "\"", e);
                }
            }
        }
    }

    /**
     * Resets the local file counter, then lists the folder from the cache alone when there is no
     * network, otherwise from the server; -1 selects the full current cache path.
     */
    public void RequestFolderContent(CFxKudoItem folder, final RequestFolderContentListener onFolderContentListener) throws JSONException
    {
        m_localFiles = 0;
        intermediateFolderContent(folder, !LicensingAndroidUtils.isNetworkAvailable(), -1, onFolderContentListener);
    }

    // get folder content, from the local cache when offline, otherwise from the server merged with the cache.
    public void intermediateFolderContent(final CFxKudoItem folder, final boolean bOffline, final int iteration, final RequestFolderContentListener onFolderContentListener) throws JSONException
    {
        List<CFxKudoItem> items = new ArrayList<>();
        if (bOffline)
        {
            // An item with an empty id stands for the top level, so the cached integration folders
            // are listed. Any other folder, including null, reads the cache path cut at the given
            // depth.
            if (folder != null && folder.id.isEmpty())
            {
                ListIntegrationsFromCache(items);
            }
            else
            {
                // The cache path comes from the folder stack via subpath(iteration), not from the
                // folder argument. LookupKudoItem passes its component index here to walk one
                // level at a time.
                mergeLocalFolder(GetCacheDirForUser() + subpath(iteration), items, false, true);
            }
            onFolderContentListener.onResult(items);
        }
        else
        {
            // The listener runs when the server answers; the merge and the result are produced
            // inside that callback.
            CFxKPSMaxStorage.getInstance().requestFolderContent(folder, new CFxKPSMaxStorage.OnFolderContentListener()
            {
                @Override
                public void onResult(boolean bSuccess, List<CFxKudoItem> items)
                {
                    // A failed or empty server answer becomes an empty list, so only the cached
                    // entries are listed, each marked as not in the cloud.
                    if (null == items)
                    {
                        items = new ArrayList<>();
                    }
                    // Online results are merged with the cache directory of the current folder on
                    // the stack, with bOffline false so unmatched local entries are marked not in
                    // the cloud.
                    mergeLocalFolder(GetCacheDirForUser() + GetCurrentFolderVirtualPath(), items, false, false);
                    onFolderContentListener.onResult(items);
                }
            });
        }
    }

    /**
     * Builds "<app cache>/ATX/<user>/" with a trailing separator. The user comes from the "user"
     * key of the "<package>.LICENSE" preferences. A missing user is logged but still used as "-",
     * giving ".../ATX/-/".
     */
    public static String GetCacheDirForUser()
    {
        final SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        final String userId = pref.getString("user", "-");
        if ("-".equals(userId))
        {
            Log.e(LOG_TAG, "Unknown Kudo user name");
        }
        return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separator + "ATX" + File.separator + userId + File.separator;
    }

    // if local folders do not exist, create them and remember id and availability
    // in xattrs. Call with depth = m_FolderStack.size() - 1.
    private String makeDirectories(int depth, String path)
    {
        // Depth 0 is the cache root level, which is never created here and reports "true" to its
        // children.
        if (0 == depth)
            return "true"; // just return connected as an at least valid default.
        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        final File dir = new File(path);
        // Recurses only when the directory is missing or has no stored id. Example: creating
        // ".../u/A/B" at depth 2 first handles ".../u/A" at depth 1, whose parent at depth 0
        // returns "true".
        if (!dir.exists() || attrs.getxattr(path, "id") == null)
        {
            // The regex drops the last path component and any trailing slashes, so ".../u/A/B/"
            // yields ".../u/A".
            String availableInCloud = makeDirectories(depth - 1, path.replaceFirst("/+[^/]+/*$", ""));
            // create folder and set attributes
            if (!dir.exists() && !dir.mkdir())
            {
                Log.e(LOG_TAG, "cannot make directory " + path);
            }
            // The stored id comes from the stack entry at the same depth, so the path must
            // correspond to the current m_FolderStack levels.
            attrs.setxattr(path, "id", m_FolderStack.get(depth).id);
            attrs.setxattr(path, "availableInCloud", availableInCloud);
            return availableInCloud;
        }
        // For an existing folder with an id, its stored availability is returned unchanged, which
        // may be null when it was never set.
        return attrs.getxattr(path, "availableInCloud");
    }

    // Get file path of the cached file, if it exists, return null otherwise.
    public String GetThumbnailFile(CFxKudoItem kudoFile, String virtualPath)
    {
        // Thumbnails are cached as "<item id>.THUMB" inside the item's cache folder.
        String fileNameFiltered = GetCacheDirForUser();
        fileNameFiltered += virtualPath;
        fileNameFiltered += File.separator;
        fileNameFiltered += kudoFile.id + ".THUMB";
        File cacheFile = new File(fileNameFiltered);
        boolean isCachedDocExisting = cacheFile.exists();
        // Only when online is a cached thumbnail checked. It is deleted, and the item's icon
        // cleared, when the remote date is not older than the file; offline, any cached thumbnail
        // is returned.
        if (LicensingAndroidUtils.isNetworkAvailable())
        {
            if (isCachedDocExisting)
            {
                if (kudoFile.modificationDate >= cacheFile.lastModified())
                {
                    cacheFile.delete();
                    kudoFile.icon = null;
                    return null;
                }
            }
        }
        return !isCachedDocExisting ? null : fileNameFiltered;
    }

    /**
     * Allows one thumbnail download at a time; SyncCachedThumbnail sets it before the request and
     * clears it in the callback.
     */
    private boolean m_bLoadingThumbnail = false;

    public void SyncCachedThumbnail(final CFxKudoItem file, final String virtualPath, final OnSyncCachedFileListener onSyncCachedFileListener)
    {
        String fileNameFiltered = GetCacheDirForUser();
        fileNameFiltered += virtualPath;
        fileNameFiltered += File.separator;
        fileNameFiltered += file.id + ".THUMB";
        File cacheFile = new File(fileNameFiltered);
        boolean isCachedDocExisting = cacheFile.exists();
        if (!LicensingAndroidUtils.isNetworkAvailable())
        {
            onSyncCachedFileListener.onResult(!isCachedDocExisting ? null : fileNameFiltered);
            return;
        }
        if (isCachedDocExisting)
        {
            // Keeps the cached thumbnail only if the remote date is strictly earlier in
            // milliseconds. Example: remote 1000 and file 1001 give -1, so it is kept; equal times
            // delete it and download again.
            if (file.modificationDate - cacheFile.lastModified() <= -1)
            {
                onSyncCachedFileListener.onResult(fileNameFiltered);
                return;
            }
            cacheFile.delete();
        }
        // While another thumbnail is loading, the call returns without invoking the listener, so
        // callers get no result for this item and must ask again.
        if (m_bLoadingThumbnail)
        {
            return; // ignore further calls while a thumbnail is loading, try again later.
        }
        m_bLoadingThumbnail = true;

        // Creates the missing cache folders for the thumbnail's parent directory; the pattern
        // removes the last separator-delimited name.
        makeDirectories(m_FolderStack.size() - 1, fileNameFiltered.replaceFirst(File.separator + "[^" + File.separator + "]+$", ""));

        final String sCacheFileName = fileNameFiltered;
        CFxCloudStorage.getInstance().requestFileThumbnail(file, new CFxCloudStorage.OnFileContentListener()
        {
            public void onResult(boolean bSuccess, String versionId, byte[] content, String errorMessage)
            {
                boolean bWritten = false;
                // Only a successful, non-empty answer is written. A failure to close the stream
                // deletes the partial file and reports failure.
                if (bSuccess && content.length > 0)
                {
                    // store content in a file.
                    FileOutputStream os = null;
                    try
                    {
                        os = new FileOutputStream(sCacheFileName);
                        os.write(content);
                        bWritten = true;
                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "could not write thumbnail", e);
                    }
                    finally
                    {
                        try
                        {
                            if (os != null)
                            {
                                os.close();
                            }
                        }
                        catch (IOException e)
                        {
                            bWritten = false;
                            new File(sCacheFileName).delete();
                        }
                    }
                }
                // The loading flag is cleared in both branches before the listener runs, so the
                // listener may start the next thumbnail request.
                if (bWritten)
                {
                    file.icon = BitmapFactory.decodeFile(sCacheFileName);
                    m_bLoadingThumbnail = false;
                    onSyncCachedFileListener.onResult(sCacheFileName);
                }
                else
                {
                    m_bLoadingThumbnail = false;
                    onSyncCachedFileListener.onResult(null);
                }
            }
        });
    }

    /**
     * Results reach the listener either directly or later from a server callback, a dialog or a
     * download. Null means no usable local copy.
     */
    public void SyncCachedFile(final CFxKudoItem file, final String virtualPath, final boolean bInteractive, final boolean bFileIsGoingToBeOpened, final OnSyncCachedFileListener onSyncCachedFileListener)
    {
        // The cache file path is the user cache dir plus the virtual folder path plus the item
        // name.
        final String folderPath = GetCacheDirForUser() + virtualPath;
        final String sCacheFileName = folderPath + "/" + file.name;

        final File cacheFile = new File(sCacheFileName);
        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        String fileId = attrs.getxattr(sCacheFileName, "id");
        // An empty stored id is treated like a missing one, which makes bSameRemoteFile true
        // below.
        if (fileId != null && fileId.isEmpty())
        {
            fileId = null;
        }
        // fileIdEquivalent is like fileId, but without the number following "WD+" in the
        // beginning, which is different for different computers. Brute-force
        // alternative comparison, after fileId fails.
        final String fileIdEquivalent = fileId != null ? fileId.replaceFirst("^WD\\d+\\+WEBDAV", "WD+WEBDAV") : "";
        if (cacheFile.exists())
        {
            if (!file.isAvailableInCloud)
            {
                // file exists only locally.
                onSyncCachedFileListener.onResult(sCacheFileName);
                return;
            }
            // check whether the cached file belongs to the remote item
            // and whether it is current, otherwise download it if necessary.
            final long cachedFileModificationDate = cacheFile.lastModified();
            // The cached file counts as the same remote file when either side lacks an id, or the
            // ids match exactly or after normalization.
            boolean bSameRemoteFile = file.id == null || file.id.isEmpty() || fileId == null || file.id.compareTo(fileId) == 0 || file.id.compareTo(fileIdEquivalent) == 0;
            // Compared in whole seconds. Example: remote 5999 ms and cache 5000 ms are both second
            // 5, so the cache is up to date.
            final boolean bCacheUpToDate = file.modificationDate/1000 <= cachedFileModificationDate/1000;
            // An offline edit only counts when the cached file belongs to this remote item.
            final boolean bOfflineModified = bSameRemoteFile && "true".equals(CFxFileAttributes.getInstance().getxattr(sCacheFileName, "offlineModified"));

            // A file about to be opened never takes this shortcut, so opening always goes on to
            // the download decision below.
            if ((bCacheUpToDate || bOfflineModified) && !bFileIsGoingToBeOpened && bSameRemoteFile)
            {
                // ask the server whether the remote file is newer,
                // otherwise return the local file.
                if (!bOfflineModified && bInteractive)
                {
                    // Interactive calls on unmodified files let CheckLastModificationDate ask the
                    // server. A true result downloads again; otherwise the cached path is
                    // returned. The received versionId is stored on the item and the file either
                    // way.
                    final String cachedFileId = fileId;
                    CheckLastModificationDate(file.id, sCacheFileName, file.modificationDate, new OnCheckLastModificationDate()
                    {
                        public void onChecked(boolean bSuccess, String versionId)
                        {
                            final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                            if (file.versionId != null && !file.versionId.equals(versionId))
                            {
                                Log.e(LOG_TAG, "Version IDs differ: " + file.versionId + ", " + versionId);
                            }
                            file.versionId = versionId;
                            attrs.setxattr(sCacheFileName, "versionId", file.versionId);
                            if (bSuccess)
                            {
                                // remote file is newer after all, load.
                                continueWithDownload(file, cachedFileId, folderPath, onSyncCachedFileListener);
                                return;
                            }
                            else
                            {
                                // use local copy
                                onSyncCachedFileListener.onResult(sCacheFileName);
                                return;
                            }
                        }
                    });
                    return; //  asynchronous execution of onSyncCachedFileListener
                }
                // return local copy of the file
                onSyncCachedFileListener.onResult(sCacheFileName);
                return;
            }
            // Here the cache is stale or the file is to be opened, and without network or a cloud
            // copy nothing better is available.
            if (!LicensingAndroidUtils.isNetworkAvailable() || !file.isAvailableInCloud)
            {
                onSyncCachedFileListener.onResult(null);
                return;
            }
            // cache file is from a different URL and would be overwritten. Alert the user.
            if (!bSameRemoteFile)
            {
                Log.w(LOG_TAG, "SyncCachedFile about to destroy different file with same name!");
                // A name clash with a different remote file always ends with null. Interactive
                // callers get it only after the user dismisses the conflict dialog.
                if (!bInteractive)
                {
                    onSyncCachedFileListener.onResult(null);
                }
                else
                {
                    m_ParentActivity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_ParentActivity).setTitle(R.string.conflict).setMessage(R.string.other_file_with_same_name_exists).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    onSyncCachedFileListener.onResult(null);
                                }
                            });
                            builder.show();
                        }
                    });
                }
                return; // asynchronously execute onSyncCachedFileListener
            }
        }
        // Reached when no cache file exists, or a stale copy of the same file must be refreshed.
        // Downloading needs network, a cloud copy and an interactive call; every other case gets
        // null.
        if (LicensingAndroidUtils.isNetworkAvailable() && file.isAvailableInCloud && bInteractive)
        {
            continueWithDownload(file, fileId, folderPath, onSyncCachedFileListener);
            return;
        }
        else
        {
            // cache file not existing, or file is not available in cloud
            onSyncCachedFileListener.onResult(null);
        }
    }

    // download the file content and store it in the local cache folder.
    public void continueWithDownload(final CFxKudoItem file, String fileId, String folderPath, final OnSyncCachedFileListener onSyncCachedFileListener)
    {
        // The content is written to "<folderPath>/<name>", the same path SyncCachedFile checks.
        String sCacheFileName = folderPath + "/" + file.name;

        // Missing cache folders are created for the current stack depth before writing.
        makeDirectories(m_FolderStack.size() - 1, folderPath);
        // An item without an id takes the id stored on the cached file, if any, so the download
        // request has something to ask for.
        if (file.id.isEmpty())
        {
            if (fileId != null)
                file.id = fileId;
        }
        CFxKPSMaxStorage.getInstance().requestFileContent(file, new CFxKPSMaxStorage.OnFileContentListener()
        {
            @Override
            public void onResult(boolean bSuccess, String versionId, byte[] content, String errorMessage)
            {
                // Failure, a null body or a pending cancellation all report null; nothing is
                // written in those cases.
                if (!bSuccess || m_bLoadingExternalReferencesCancelled || null == content)
                {
                    onSyncCachedFileListener.onResult(null);
                    return;
                }
                try
                {
                    File fileObject = new File(sCacheFileName);
                    // Makes an existing read-only copy writable before it is replaced; this class
                    // marks opened files read-only elsewhere.
                    fileObject.setWritable(true);
                    FileOutputStream fos = new FileOutputStream(fileObject);
                    try
                    {
                        fos.write(content);
                    }
                    finally
                    {
                        fos.close();
                    }
                    file.isAvailableInCache = true;
                    file.isAvailableInCloud = true;
                    final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                    // The attributes record a clean, downloaded state: not modified offline, the
                    // remote modification time in ISO 8601, the id and the owner.
                    attrs.setxattr(sCacheFileName, "offlineModified", "false");
                    attrs.setxattr(sCacheFileName, "remoteModification", CFxKudoItem.millisToIso8601(file.modificationDate));
                    attrs.setxattr(sCacheFileName, "id", new String(file.id));
                    attrs.setxattr(sCacheFileName, "owner", file.owner);
                    CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
                    final File fileLastModification = new File(sCacheFileName);
                    // Setting the file time to the remote date makes the second-based comparisons
                    // in SyncCachedFile and mergeLocalFolder treat this copy as current.
                    fileLastModification.setLastModified(file.modificationDate);
                    // Without a version in the response, a file info request fills versionId and
                    // wsId later; the listener below is called before that answer arrives.
                    if (versionId == null) {    // no version returned, request it from the file info
                        CFxKPSMaxStorage.getInstance().requestFileInfo(file.id, new CFxKPSMaxStorage.OnFileInfoListener() {
                            @Override
                            public void onResult(boolean bSuccess, byte[] xmlBuffer) {
                                if(bSuccess)
                                {
                                    try
                                    {
                                        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                                        final JSONObject jsonObject = new JSONObject(new String(xmlBuffer));
                                        file.versionId = jsonObject.optString("versionId");
                                        attrs.setxattr(sCacheFileName, "versionId", file.versionId);
                                        file.wsId = jsonObject.optString("wsId");
                                        attrs.setxattr(sCacheFileName, "wsId", file.wsId);
                                    }
                                    catch (JSONException e)
                                    {
                                        Log.e(LOG_TAG, "Unexpected JSON exception");
                                    }
                                }
                            }
                        });
                    }else{  // version returned by the server
                        file.versionId = versionId;
                        attrs.setxattr(sCacheFileName, "versionId", versionId);
                    }
                }
                catch (Exception ex)
                {
                    Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE,
                            "Cannot open file " + file.name, ex);
                    onSyncCachedFileListener.onResult(null);
                    return;
                }
                // Reached only after a successful write and attribute update.
                onSyncCachedFileListener.onResult(sCacheFileName);
            }
        });
    }

    @Override
    void GetFileInfo(String fileId, final CFxCloudConnection.OnGetFileInfo onGetFileInfo)
    {
        CFxCloudStorage.getInstance().requestFileInfo(fileId, new CFxCloudStorage.OnFileInfoListener()
        {
            @Override
            public void onResult(boolean bSuccess, byte[] xmlBuffer)
            {
                // Defaults of 0 and null are reported when the request fails or updateDate is
                // missing or the JSON is invalid. Each path calls the listener exactly once.
                String versionId = null;
                long updateDate = 0;
                if(bSuccess)
                {
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(new String(xmlBuffer));
                        // updateDate is required (getLong throws when it is absent), while
                        // versionId falls back to the empty string.
                        updateDate = jsonObject.getLong("updateDate");
                        versionId = jsonObject.optString("versionId");
                        onGetFileInfo.onGetFileInfo(updateDate, versionId);
                        return;
                    }
                    catch (JSONException jsonEx)
                    {
                        jsonEx.printStackTrace();
                    }
                }
                onGetFileInfo.onGetFileInfo(updateDate, versionId);
            }
        });

    }

    /**
     * True only when a session is stored for the item and it was opened for editing.
     */
    public boolean HasEditFileSession(CFxKudoItem file)
    {
        CFxKPSMaxStorage.CFxKudoFileSession session = m_FileSessionsMap.get(file);
        return (null != session) && session.m_bEdit;
    }

    public CFxKPSMaxStorage.CFxKudoFileSession GetKudoSession(CFxKudoItem file)
    {
        return m_FileSessionsMap.get(file);
    }

    // open a local edit session without contacting the server
    public void requestFileOpen(final CFxKudoItem file, final CFxKPSMaxStorage.OnFileOpenListener onFileOpenListener)
    {
        // The session has an empty session id and edit rights and is not put into
        // m_FileSessionsMap, so HasEditFileSession stays false for the item.
        CFxKPSMaxStorage.CFxKudoFileSession pSession = CFxKPSMaxStorage.getInstance().new CFxKudoFileSession();
        pSession.m_bEdit = true;
        pSession.m_FileId = file.id;
        pSession.m_SessionnId = "";
        onFileOpenListener.onResult(true, pSession);
    }

    /**
     * Offline or local-only items are left untouched, including their map entry.
     */
    public void requestFileClose(CFxKudoItem xFileItem)
    {
        if (!LicensingAndroidUtils.isNetworkAvailable() || !xFileItem.isAvailableInCloud)
        {
            return;
        }
        final CFxKPSMaxStorage.CFxKudoFileSession pSession = m_FileSessionsMap.get(xFileItem);
        if (null == pSession)
        {
            return;	// no active session for this file, so it cannot be closed.
        }
        // The id and session id are captured before the asynchronous call.
        final String id = xFileItem.id;
        final String sessionId = pSession.m_SessionnId;
        CFxKPSMaxStorage.getInstance().requestFileClose(id, sessionId, new CFxKPSMaxStorage.OnResultListener()
        {
            public void onResult(boolean closed)
            {
                    // Only a confirmed close edits the persisted sessions. Entries whose file_id
                    // equals the id, ignoring case, are dropped from the "files" array in the
                    // "<package>.KUDO" preferences.
                    if (closed)
                    {
                        final CFxApplication application = CFxApplication.GetApplication();
                        final SharedPreferences preferences = application.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".KUDO", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = preferences.edit();
                        final String defValue = "";
                        String prefValue = preferences.getString("FileSessions", defValue);
                        JSONParser parser = new JSONParser();
                        org.json.simple.JSONObject fileSessions = null;
                        try
                        {
                            // The json-simple parse only decides whether the stored text is JSON;
                            // an empty or invalid value leaves fileSessions null and the
                            // preferences unchanged.
                            fileSessions = (org.json.simple.JSONObject) parser.parse(prefValue);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                        // remove entry from saved file sessions
                        if (null != fileSessions)
                        {
                            JSONObject filesObject = null;
                            try
                            {
                                filesObject = new JSONObject(prefValue);
                                final JSONArray fileArrayObject = filesObject.getJSONArray("files");
                                JSONArray filteredArrayObject = new JSONArray();
                                for (int i = 0; i < fileArrayObject.length(); i++)
                                {
                                    JSONObject object = (JSONObject) fileArrayObject.get(i);
                                    if (object != null && object.getString("file_id").compareToIgnoreCase(id) != 0)
                                    {
                                        filteredArrayObject.put(object);
                                    }
                                }
                                filesObject.put("files", filteredArrayObject);
                                editor.putString("FileSessions", filesObject.toString());
                                editor.commit();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // The map entry is removed right after the request is sent, whatever the server
            // answers later.
            m_FileSessionsMap.remove(xFileItem);
    }

    public void RequestNewFile(final String fileName, final CFxKudoItem folder, final String fileNameFiltered, final boolean bSessionHasToBeStarted, final CFxCloudStorage.OnCreateFileListener onCreateFileListener) throws JSONException, IOException
    {
        // The parent folder is derived by stripping the last path component, then created in the
        // cache for the current stack depth.
        String filteredParentNamePath = fileNameFiltered.replaceFirst("/+[^/]+/*$", "");
        makeDirectories(m_FolderStack.size() - 1, filteredParentNamePath);

        // The whole local file is read into memory before the request; its length is cast to int
        // for the buffer.
        RandomAccessFile f = new RandomAccessFile(fileNameFiltered, "r");
        final byte[] fileBuffer = new byte[(int) f.length()];
        final long fileSize = fileBuffer.length;
        f.readFully(fileBuffer);
        f.close();

        CFxKPSMaxStorage.getInstance().requestCreateFile(fileName, folder, fileBuffer, new CFxKPSMaxStorage.OnCreateFileListener()
        {
            public void onResult(boolean created, String ID, String failureDetail)
            {
                final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                if (created)
                {
                    // On success, the local file is marked as uploaded with the new id. Its
                    // modification time is set one second ahead so the date checks keep the local
                    // copy rather than treating it as stale.
                    attrs.setxattr(fileNameFiltered, "availableInCloud", "true");
                    attrs.setxattr(fileNameFiltered, "offlineModified", "false");
                    attrs.setxattr(fileNameFiltered, "id", ID);
                    (new File(fileNameFiltered)).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);
                    // Both success branches report success with the new ID; an active document is
                    // also marked as a cloud file after CFxJNIEntryPoint.setDBMOD(0).
                    if (bSessionHasToBeStarted)
                    {
                        CFxKudoItem newFile = new CFxKudoItem(fileName);
                        newFile.isAvailableInCache = true;
                        newFile.isFile = true;
                        newFile.id = ID;
                        newFile.sizeValue = fileSize;
                        newFile.modificationDate = System.currentTimeMillis();
                        newFile.isAvailableInCloud = true;
                        final CFxDocumentActivity activeDocumentActivity = CFxApplication.GetApplication().GetActiveDocument();
                        if (null != activeDocumentActivity)
                        {
                            Log.v("RequestNewFile", "Opening newly created file, name \"" + fileName + "\", isCloudFile=" + activeDocumentActivity.m_isCloudFile);
                            CFxJNIEntryPoint.setDBMOD(0);
                            activeDocumentActivity.m_isCloudFile = true;
                            onCreateFileListener.onResult(true, ID, null);
                        }
                        else
                        {
                            Log.v("RequestNewFile", "Not open as active document, name = \"" + fileName + "\"");
                            onCreateFileListener.onResult(true, ID, null);
                        }
                    }
                    else
                    {
                        onCreateFileListener.onResult(true, ID, null);
                    }
                }
                else
                {
                    // A failed creation marks the file as local-only and offline-modified, so it
                    // is flagged for a later upload.
                    attrs.setxattr(fileNameFiltered, "availableInCloud", "false");
                    attrs.setxattr(fileNameFiltered, "offlineModified", "true");
                    onCreateFileListener.onResult(false, ID, failureDetail);
                }
            }
        });
    }

    // Whether the file exists in the cloud: it has an open session, its xattr says so,
    // or the remote lookup finds it.
    public boolean ExistsInCloud(CFxKudoItem kudoFile, String fileName)
    {
        // The checks run in order, and only the last one contacts the server: through
        // LookupCloudFile, which blocks while waiting for listings.
        CFxKPSMaxStorage.CFxKudoFileSession pSession = m_FileSessionsMap.get(kudoFile);
        if (pSession != null)
        {
            return true;    // this file is open in the cloud
        }
        // test for xattr attribute
        String assumeAvailableinCloud = CFxFileAttributes.getInstance().getxattr(fileName, "availableInCloud");
        // A stored attribute decides alone: only the exact text "true" means present.
        if (null != assumeAvailableinCloud)
        {
            return "true".equals(assumeAvailableinCloud);
        }
        // if there is no xattr available, ask remote server whether this file has already been uploaded
        return LookupCloudFile(fileName);
    }

    // upload the content of the local file to the remote file.
    public void SyncAreskudoFile(final CFxKudoItem kudoFile, String fileName, final CFxKPSMaxStorage.OnUpdateFileContentListener onUpdateFileContentListener) throws IOException
    {
        // Offline, the listener is told HTTP_OK with null ids and the file is marked
        // offlineModified, so it is flagged for upload once online.
        if (!LicensingAndroidUtils.isNetworkAvailable())
        {
            onUpdateFileContentListener.onResult(null, null, null, HttpURLConnection.HTTP_OK, null);
            CFxFileAttributes.getInstance().setxattr(fileName, "offlineModified", "true");
            return;
        }
        // The file is read fully into memory; the session from the map, which may be null, goes
        // along with the content.
        RandomAccessFile f = new RandomAccessFile(fileName, "r");
        final byte[] fileBuffer = new byte[(int) f.length()];
        f.readFully(fileBuffer);
        f.close();
        kudoFile.isAvailableInCache = true;
        CFxKPSMaxStorage.CFxKudoFileSession pSession = m_FileSessionsMap.get(kudoFile);
        CFxKPSMaxStorage.getInstance().updateFileContent(kudoFile, pSession, fileBuffer, onUpdateFileContentListener);
    }

    public interface OnRenameFileListener
    {
        void onResult(boolean renamed);
    }

    public void requestRenameFile(CFxKudoItem file, String newFileName, final OnRenameFileListener onRenameFileListener)
    {
        // The storage call receives null as its second argument, and the server's new file name is
        // not passed on to the caller.
        CFxKPSMaxStorage.getInstance().requestRenameFile(file, null, newFileName, new CFxKPSMaxStorage.OnRenameFileListener()
        {
            @Override
            public void onResult(boolean renamed, String newFileName)
            {
                if (onRenameFileListener != null)
                    onRenameFileListener.onResult(renamed);
            }
        });
    }

    public void requestDeleteFile(CFxKudoItem file, final CFxKPSMaxStorage.OnResultListener resultListener)
    {
        CFxKPSMaxStorage.getInstance().requestDeleteFile(file, resultListener);
    }

    public void requestCreateFolder(final CFxKudoItem parentFolder, final String title, final CFxCloudStorage.OnCreateFolderListener onCreateFolderListener)
    {
        // An integration folder without a rootFolderId first has its integration content
        // requested; the folder is then created whatever that request returned.
        if (parentFolder != null && parentFolder.isIntegration && parentFolder.rootFolderId == null)
        {
            CFxCloudStorage.getInstance().requestIntegrationContent(parentFolder, new CFxCloudStorage.OnFolderContentListener()
            {
                @Override
                public void onResult(boolean bSuccess, List<CFxKudoItem> items)
                {
                    CFxCloudStorage.getInstance().requestCreateFolder(parentFolder, title, onCreateFolderListener);
                }
            });
        }
        else
        {
            CFxCloudStorage.getInstance().requestCreateFolder(parentFolder, title, onCreateFolderListener);
        }
    }

    public void requestDeleteFolder(CFxKudoItem folder, final CFxCloudStorage.OnDeleteFolderListener onDeleteFolderListener)
    {
        CFxCloudStorage.getInstance().requestDeleteFolder(folder, onDeleteFolderListener);
    }

    public void requestFileOpen(final CFxKudoItem kudoFile, final boolean bEdit, final CFxKPSMaxStorage.OnFileOpenListener onFileOpenListener)
    {
        // An existing edit session makes the open fail at once, without contacting the server.
        if (HasEditFileSession(kudoFile))
        {
            onFileOpenListener.onResult(false, null);
            return;
        }

        // Offline or local-only files get a local edit session with an empty session id; it is not
        // stored in m_FileSessionsMap.
        if (!LicensingAndroidUtils.isNetworkAvailable() || !kudoFile.isAvailableInCloud)
        {
            // offline or local only: open a local edit session
            CFxKPSMaxStorage.CFxKudoFileSession pSession = CFxKPSMaxStorage.getInstance().new CFxKudoFileSession();
            pSession.m_bEdit = true;
            pSession.m_FileId = kudoFile.id;
            pSession.m_SessionnId = "";
            onFileOpenListener.onResult(true, pSession);
            return;
        }

        CFxKPSMaxStorage.getInstance().requestFileOpen(kudoFile, bEdit, new CFxKPSMaxStorage.OnFileOpenListener()
        {
            public void onResult(final boolean bSuccess, final CFxKPSMaxStorage.CFxKudoFileSession kudoSession)
            {
                if (bSuccess)
                {
                    // Another open may have stored an edit session while this request was running.
                    // In that case the new server session is closed and the caller gets a failure.
                    if (HasEditFileSession(kudoFile))
                    {
                        CFxKPSMaxStorage.getInstance().requestFileClose(kudoFile.id, kudoSession.m_SessionnId, new CFxKPSMaxStorage.OnResultListener()
                        {
                            public void onResult(boolean bSuccess1)
                            {
                                onFileOpenListener.onResult(false, null);
                            }
                        });
                        return;
                    }

                    // there is no old entry for this file in m_FileSessionsMap, so simply add.
                    m_FileSessionsMap.put(kudoFile, kudoSession);

                    // Persists the session as {"files":[{"file_id":..., "session_id":...}]} under
                    // "FileSessions" in the "<package>.KUDO" preferences.
                    boolean bFound = false;
                    final CFxApplication application = CFxApplication.GetApplication();
                    final SharedPreferences preferences = application.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".KUDO", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = preferences.edit();

                    final String defValue = "";
                    String prefValue = preferences.getString("FileSessions", defValue);
                    JSONParser parser = new JSONParser();
                    org.json.simple.JSONObject fileSessions = null;
                    // An empty stored value is not parsed, so the first open writes a fresh object
                    // with one entry.
                    if (prefValue.length() > 0)
                    {
                        try
                        {
                            fileSessions = (org.json.simple.JSONObject) parser.parse(prefValue);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (null == fileSessions)
                    // this is the first time, add entries
                    {
                        // create file session object
                        JSONObject newEntryObject = new JSONObject();
                        try
                        {
                            newEntryObject.put("file_id", kudoFile.id);
                            newEntryObject.put("session_id", kudoSession.m_SessionnId);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // create JSON array to hold file session objects
                        JSONArray arrayObject = new JSONArray();
                        arrayObject.put(newEntryObject);

                        // create full JSON object with the array
                        JSONObject completeObject = new JSONObject();
                        try
                        {
                            completeObject.put("files", arrayObject);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // add to shared preferences
                        editor.putString("FileSessions", completeObject.toString());
                        editor.commit();
                    }
                    else
                    {
                        JSONObject filesObject = null;
                        try
                        {
                            filesObject = new JSONObject(prefValue);
                            JSONArray fileArrayObject = filesObject.getJSONArray("files");

                            for (int i = 0; i < fileArrayObject.length(); i++)
                            {
                                JSONObject object = (JSONObject) fileArrayObject.get(i);
                                // File ids are compared ignoring case, so a file already recorded
                                // is not added again and keeps its old session id in the
                                // preferences.
                                if (object != null && object.getString("file_id").compareToIgnoreCase(kudoFile.id) == 0)
                                {
                                    bFound = true;
                                    break;
                                }
                            }

                            if (!bFound)
                            {
                                // create file session object
                                JSONObject newEntryObject = new JSONObject();
                                try
                                {
                                    newEntryObject.put("file_id", kudoFile.id);
                                    newEntryObject.put("session_id", kudoSession.m_SessionnId);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                fileArrayObject.put(newEntryObject);
                            }

                            filesObject.put("files", fileArrayObject);
                            editor.putString("FileSessions", filesObject.toString());
                            editor.commit();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "requestFileOpen failed for \"" + kudoFile.name + "\"");
                }
                // The caller gets the server's result and session even after logging a failure.
                onFileOpenListener.onResult(bSuccess, kudoSession);
            }
        });
    }

    /**
     * Turns a cache path into the matching remote item by listing each level in turn. True means
     * every intermediate component was found as a folder; callers must still check bItemFound for
     * the last component.
     */
    private static boolean LookupKudoItem(String sFilePathName,/*out*/ LookupKudoItemHelper resultHelper)
    {
        String cacheDirPath = GetCacheDirForUser();
        // Double slashes are collapsed first so the split yields no empty inner components.
        sFilePathName = sFilePathName.replace("//", "/");
        String[] cacheDirPathComponents = cacheDirPath.split("/");
        String[] filePathComponents = sFilePathName.split("/");
        final ArrayList<String> required = new ArrayList<>(Arrays.asList(filePathComponents)); // intermediate files and folders which do need to be transfered.

        if (required.isEmpty())
            return false; // should not happen

        // remove cacheDirPath prefix
        for (String cacheDir : cacheDirPathComponents)
        {
            // Leading components equal to the cache dir components are dropped. Example: cache
            // "/data/c/ATX/u/" and file "/data/c/ATX/u/Proj/A/f.dwg" leave ["Proj", "A", "f.dwg"];
            // both leading empty strings match too.
            if (!required.get(0).contentEquals(cacheDir))
            {
                break;
            }
            required.remove(0);
        }

        final CFxKPSMaxConnection connection = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();

        // The walk starts at the root; itemName is the last component, and kudoFolder ends up as
        // the parent of the last item looked up.
        resultHelper.kudoItem = connection.GetRootFolder();
        resultHelper.itemName = required.get(required.size() - 1);
        resultHelper.kudoFolder = resultHelper.kudoItem;

        int componentIndex = 0;
        for (final String component : required)
        {
            final WaitObject waitObject = new WaitObject();
            resultHelper.kudoFolder = resultHelper.kudoItem;

            // Each component is searched only if the previous one was found and is a folder.
            // bItemFound starts true, so the first component is searched from the root.
            if (resultHelper.bItemFound && !resultHelper.kudoItem.isFile)
            {
                resultHelper.bItemFound = false;
                try
                {
                    // For ["Proj", "A", "f.dwg"] the indices are 1, 2 and 3, so the two folders
                    // are listed from the cache first and the file is always listed from the
                    // server.
                    ++componentIndex;
                    // intermediate components are looked up in the cache first, the last one on the server
                    boolean bOffline = componentIndex < required.size();
                    // Retries at most once: a cached miss, or a cached hit that is not in the
                    // cloud, is asked again from the server.
                    for (; ; )
                    {
                        // fetch item on the current level with name "component", or stop here.
                        connection.intermediateFolderContent(resultHelper.kudoFolder, bOffline, componentIndex, new RequestFolderContentListener()
                                {
                                    @Override
                                    public void onResult(List<CFxKudoItem> itemList)
                                    {
                                        // Any match is recorded, but scanning continues until an
                                        // item available in the cloud is found, so that one wins
                                        // over cache-only duplicates.
                                        if (itemList != null)
                                        {
                                            for (CFxKudoItem temp : itemList)
                                            {
                                                if (temp.name.contentEquals(component))
                                                {
                                                    resultHelper.bItemFound = true;
                                                    resultHelper.kudoItem = temp;
                                                    if (temp.isAvailableInCloud)
                                                    {
                                                        break; // found, prefer items available in the cloud
                                                    }
                                                }
                                            }
                                        }
                                        waitObject.resume();
                                    }
                                }
                        );
                        // Blocks until the listing callback resumes the wait object or the timeout
                        // passes.
                        waitObject.suspend(timeout);
                        // Stops after a cloud item, after any hit at the integration level (index
                        // 1), after a server listing, or when offline.
                        if ((resultHelper.bItemFound && (resultHelper.kudoItem.isAvailableInCloud || (1 == componentIndex))) ||
                                !bOffline ||
                                !LicensingAndroidUtils.isNetworkAvailable())
                        {
                            break;
                        }
                        waitObject.reset();
                        // not found in the cache, ask the server
                        bOffline = false;
                    }
                }
                catch (JSONException e)
                {
                    Logger.getLogger(CFxKPSMaxConnection.class.getName()).log(Level.SEVERE, null, e);
                }
                continue;
            }
            // A missing component, or one that is a file, ends the walk and dismisses the active
            // document's loading dialog.
            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
            Log.d(LOG_TAG, (resultHelper.bItemFound ? "Path component is not a directory: \"" : "Path component not found: \"") + component + "\"");
            return false;
        }
        return true;
    }

    // Test, whether a remote file exists on the web by looking it up.
    public boolean LookupCloudFile(String fileName)
    {
        LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
        if (!LookupKudoItem(fileName, resultHelper))
            return false;
        // Needs both a successful path walk and a found last item that is available in the cloud.
        return resultHelper.bItemFound && resultHelper.kudoItem.isAvailableInCloud;
    }

    /**
     * Status codes 400, 401, 403, 404 and 500 get their own text; any other code gets the generic
     * upload error.
     */
    public static String mapHttpResult(int errorNumber) {
        int resultStrId;
        switch (errorNumber)
        {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                resultStrId = R.string.upload_error_401;
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                resultStrId = R.string.upload_error_403;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                resultStrId = R.string.upload_error_404;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                resultStrId = R.string.upload_error_400;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                resultStrId = R.string.upload_error_500;
                break;
            default:
                resultStrId = R.string.upload_error;
                break;
        }
        return CFxApplication.GetApplication().getResources().getString(resultStrId);
    }

    /**
     * Blocks until the upload finishes or fails and returns whether it succeeded. The target comes
     * from the deep-link drawing pair, from the current file list, or from a path lookup.
     */
    public static boolean UploadReferences(String filePathName)
    {
        CFxApplication application = CFxApplication.GetApplication();
        Resources resources = application.getResources();
        final CFxKPSMaxConnection connection = application.GetBrowser().GetKPSMaxConnection();
        final LookupKudoItemHelper resultHelper = new LookupKudoItemHelper();
        String alertString = null;
        Pair<CFxKudoItem, CFxKudoItem> areskudoDrawing = connection.OpendDrawingFromAreskudoPage();
        // For a drawing opened through a deep link, the upload goes into the recorded folder as a
        // new item named after the file. bItemFound is false, so RequestNewFile is used.
        if (null != areskudoDrawing)
        {
            String fileName = filePathName.replaceFirst(".*/", "");
            resultHelper.kudoFolder = areskudoDrawing.first;
            resultHelper.kudoItem = new CFxKudoItem(fileName);
            resultHelper.itemName = fileName;
            resultHelper.bItemFound = false;
        }
        else
        {
            final CFxFileBrowser browser = application.GetBrowser();
            boolean bReadKudoItemFromFileList = false;
            if (null != browser)
            {
                // take shortcut and load kudo item from file list, if available.
                String fileNameFolderReadyForAresKudo = GetCacheDirForUser();
                fileNameFolderReadyForAresKudo += browser.GetKPSMaxConnection().GetCurrentFolderVirtualPath();
                // Example: with current path "Proj", the prefix is ".../u/Proj" and
                // ".../u/Proj/f.dwg" matches. At the top level the prefix keeps its trailing
                // separator and the shortcut does not match.
                if (filePathName.replaceFirst("/[^/]*$", "").equals(fileNameFolderReadyForAresKudo))
                {
                    // YES, this file looks like a file which is stored as a kudo item. Otherwise,
                    // we would need to check for each file separately.
                    final String fileName = filePathName.replaceFirst(".*/", "");
                    final CFxFileList fileList = browser.GetFileList();
                    for (int i = fileList.GetUnfilteredCount() - 1; i >= 0; --i)
                    {
                        final CFxFileBrowserItem browseItem = fileList.GetUnfilteredItem(i);
                        if (!(browseItem instanceof CFxAresKudoDrawing))
                        {
                            continue;
                        }
                        final CFxKudoItem kudoItem = ((CFxKPSMaxDrawing)browseItem).GetKudoItem();
                        if (null == kudoItem)
                        {
                            continue;
                        }
                        if (fileName.equals(kudoItem.name))
                        {
                            // found, the file list was already constructed properly.
                            final CFxFileBrowserContentProvider provider = fileList.GetProvider();
                            if (provider instanceof CFxKPSMaxContentProvider)
                            {
                                final CFxKPSMaxContentProvider contentProvider = (CFxKPSMaxContentProvider)provider;
                                resultHelper.kudoFolder = contentProvider.GetFolderKudoItem();
                                resultHelper.kudoItem = kudoItem;
                                resultHelper.itemName = kudoItem.name;
                                resultHelper.bItemFound = true;
                                bReadKudoItemFromFileList = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Without a list hit, the path lookup runs; a failed walk returns false before any
            // dialog is shown.
            if (!bReadKudoItemFromFileList && !LookupKudoItem(filePathName, resultHelper))
            {
                return false;
            }
        }

        CFxDocumentActivity activity = application.GetActiveDocument();
        if (null != activity)
        {
            activity.showLoadingDialog(resources.getString(R.string.loading_title), resources.getString(R.string.uploading), null);
        }
        // A found cloud item gets its content replaced; anything else is created as a new file in
        // kudoFolder under itemName.
        if (resultHelper.bItemFound && resultHelper.kudoItem.isAvailableInCloud)
        {
            // upload the new content of the existing remote file
            WaitObject waitObject = new WaitObject();
            try
            {
                // also updates resultHelper
                connection.SyncAreskudoFile(resultHelper.kudoItem, filePathName, new CFxKPSMaxStorage.OnUpdateFileContentListener()
                {
                    public void onResult(final String fileId, String versionId, String newFilename, int errorNumber, String errorMessage)
                    {
                        resultHelper.fileId = fileId;
                        resultHelper.versionId = versionId;
                        resultHelper.newFilename = newFilename;
                        resultHelper.bUploaded = (HttpURLConnection.HTTP_OK == errorNumber);
                        resultHelper.errorNumber = errorNumber;
                        resultHelper.errorMessage = errorMessage;
                        waitObject.resume();
                    }
                });
            } catch (IOException ignored)
            {
                waitObject.resume();
            }
            waitObject.suspend();
        }
        else
        {
            try
            {
                WaitObject waitObject = new WaitObject();
                // bSessionHasToBeStarted is false, so no document is reopened; the wait is bounded
                // by timeout.
                connection.RequestNewFile(resultHelper.itemName, resultHelper.kudoFolder, filePathName, false, new CFxCloudStorage.OnCreateFileListener()
                {
                    public void onResult(boolean success, String ID, String reason)
                    {
                        resultHelper.fileId = ID;
                        resultHelper.bUploaded = success;
                        resultHelper.errorMessage = reason;
                        waitObject.resume();
                    }
                });
                waitObject.suspend(timeout);
            }
            catch (JSONException e)
            {
                Logger.getLogger(CFxKPSMaxConnection.class.getName()).log(Level.SEVERE, null, e);
            }
            catch (IOException e)
            {
                Logger.getLogger(CFxKPSMaxConnection.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        if (resultHelper.bOpened)
        {
            connection.requestFileClose(resultHelper.kudoItem);
        }

        final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
        // A successful upload updates the item in memory with the returned id and version, and
        // marks it as in the cloud with the current time.
        if (resultHelper.bUploaded)
        {
            if (null != resultHelper.kudoItem)
            {
                resultHelper.kudoItem.id = resultHelper.fileId;
                resultHelper.kudoItem.versionId = resultHelper.versionId;
                resultHelper.kudoItem.modificationDate = System.currentTimeMillis(); // good enough, could be zero
                resultHelper.kudoItem.isAvailableInCloud = true;
            }
            if (null != resultHelper.newFilename)
            {
                Log.e(LOG_TAG, "Cannot fully handle server-side renaming to " + resultHelper.newFilename);
                // The server renamed the upload. The local file gets the new name in the same
                // folder, and its attributes move to the new path.
                String newFilePathName = filePathName.replaceFirst("/[^/]+$", "/") + resultHelper.newFilename;
                File f = new File(newFilePathName);
                // rename local file accordingly
                (new File(filePathName)).renameTo(f);
                attrs.delete(filePathName);
                f.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000); // local file is not older than the uploaded one
                attrs.setxattr(newFilePathName, "offlineModified", "false");
                attrs.setxattr(newFilePathName, "availableInCloud", "true");
                attrs.setxattr(newFilePathName, "id", resultHelper.fileId);
                attrs.setxattr(newFilePathName, "versionId", resultHelper.versionId);
                // show alert: file was renamed to ...
                CFxKPSMaxDrawing.ShowRenameMessage(resultHelper.kudoItem.name, resultHelper.newFilename, newFilePathName, null, null, null);
            }
            else
            {
                (new File(filePathName)).setLastModified(Calendar.getInstance().getTimeInMillis() + 1000); // local file is not older than the uploaded one
                attrs.setxattr(filePathName, "offlineModified", "false");
                attrs.setxattr(filePathName, "availableInCloud", "true");
                attrs.setxattr(filePathName, "id", resultHelper.fileId);
                attrs.setxattr(filePathName, "versionId", resultHelper.versionId);
                Log.d(LOG_TAG, "File uploaded: \"" + filePathName + "\"");
            }
        }
        else
        {
            // A failure marks the file for a later upload and shows the error. The thread waits
            // until the user dismisses the message.
            attrs.setxattr(filePathName, "offlineModified", "true");
            Log.d(LOG_TAG, "File upload failed: \"" + filePathName + "\"");
            alertString = connection.GetUploadError(resultHelper.errorNumber, resultHelper.errorMessage);
            WaitObject waitObject = new WaitObject();
            CFxKPSMaxContentProvider.ShowUploadMessage(false, alertString, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    waitObject.resume();
                }
            });
            waitObject.suspend();
        }
        // Without an active document, the browser list is refreshed on the UI thread instead of
        // dismissing a dialog.
        if (null != activity)
        {
            activity.dismissLoadingDialog();
        }
        else
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            if (null != browser)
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
     * Returns false only when the file could not be deleted. Later list updates are posted to the
     * UI thread and do not change the result.
     */
    public static boolean RemoveFromDevice(final String filePathName)
    {
        File f = new File(filePathName);
        if (!f.delete())
        {
            return false;
        }
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        if (null != browser)
        {
            String fileNameFolderReadyForAresKudo = GetCacheDirForUser();
            fileNameFolderReadyForAresKudo += browser.GetAresKudo().GetCurrentFolderVirtualPath();
            // Only files in the folder the browser currently shows are reflected in its list. The
            // same prefix comparison as in UploadReferences is used.
            if (filePathName.replaceFirst("/[^/]*$", "").equals(fileNameFolderReadyForAresKudo))
            {
                // YES, this file looks like a file which is stored as a kudo item.
                final String fileName = filePathName.replaceFirst(".*/", "");
                final CFxFileList fileList = browser.GetFileList();
                for (int i = fileList.GetUnfilteredCount() - 1; i >= 0; --i)
                {
                    final CFxFileBrowserItem browseItem = fileList.GetUnfilteredItem(i);
                    if (!(browseItem instanceof CFxAresKudoDrawing))
                    {
                        continue;
                    }
                    final CFxKudoItem kudoItem = ((CFxAresKudoDrawing)browseItem).GetKudoItem();
                    if (null == kudoItem)
                    {
                        continue;
                    }
                    // Only the first listed item with that name that is marked cached is updated.
                    if (fileName.equals(kudoItem.name) && kudoItem.isAvailableInCache)
                    {
                        browser.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                                // A file still in the cloud stays listed as not cached; a
                                // local-only file is removed from the list. Its attributes are
                                // deleted in both cases.
                                if ("true".equals(attrs.getxattr(filePathName, "availableInCloud")))
                                {
                                    // still available in the cloud, only the local copy is gone
                                    kudoItem.isAvailableInCache = false;
                                    attrs.delete(filePathName);
                                    browser.NotifyDataSetChanged();
                                }
                                else
                                {
                                    // remove the file from the list, will be recreated upon refresh.
                                    attrs.delete(filePathName);
                                    fileList.remove(browseItem);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
        return true;
    }

    public static void setResolveReferencesCancelled(boolean bCancelled)
    {
        CFxAresKudoConnection areskudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        if (null != areskudo)
        {
            // Logs only on a real change of the flag.
            if (areskudo.m_bLoadingExternalReferencesCancelled != bCancelled)
            {
                areskudo.m_bLoadingExternalReferencesCancelled = bCancelled;
                Log.i(LOG_TAG, bCancelled ? "external references are blocked" : "external references can now be loaded again");
            }
        }
    }

    public static boolean getResolveReferencesCancelled()
    {
        CFxAresKudoConnection areskudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        // Reports false when the browser has no connection object.
        return (null != areskudo) ? areskudo.m_bLoadingExternalReferencesCancelled : false;
    }

    /**
     * synchronized on the class, so only one reference resolution runs at a time. Returns true
     * only when the referenced file was found and its download gave a non-empty path.
     */
    public static synchronized boolean ResolveReferences(String referenceName, String masterFilePathName)
    {
        final CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        // A cancellation left from an earlier run stops at once;
        // setResolveReferencesCancelled(false) re-enables loading.
        if (connection.m_bLoadingExternalReferencesCancelled)
            return false;
        boolean bReturn = false;
        class ResultHelper
        {
            boolean bDownloaded = false;
            CFxKudoItem referencedFile = null;
            String path = null;
        }
        final ResultHelper resultHelper = new ResultHelper();

        String cacheDirPath = GetCacheDirForUser();
        String[] cacheDirPathComponents = cacheDirPath.split("/");
        // The reference is split twice: on "/" alone, and on "/" or "\". Example: "sub\part.dwg"
        // gives one Unix component but the Windows components ["sub", "part.dwg"].
        String[] referencePathComponentsUnix = referenceName.split("/");
        String[] referencePathComponentsWindows = referenceName.split("[/\\\\]");
        String[] masterFilePathComponents = masterFilePathName.split("/");
        final ArrayList<String> referenceUnix = new ArrayList<>(Arrays.asList(referencePathComponentsUnix));
        final ArrayList<String> referenceWindows = new ArrayList<>(Arrays.asList(referencePathComponentsWindows));
        final ArrayList<String> master = new ArrayList<>(Arrays.asList(masterFilePathComponents));

        Log.d(LOG_TAG, "===== ResolveReferences(referenceFile=\"" + referenceName + "\", masterPath=\"" + masterFilePathName + "\")");

        final Resources resources = CFxApplication.GetApplication().getResources();

        // Cancelling the dialog only sets the flag; each waiting step below checks it and returns
        // false.
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(resources.getString(R.string.loading_title), resources.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener()
        {
            public void onCancelled()
            {
                connection.m_bLoadingExternalReferencesCancelled = true;
                Log.i(LOG_TAG, "cancelling external reference download");
            }
        });

        try
        {
            // Drops "." components and empty ones except a leading empty string, which stands for
            // an absolute path and is matched against the cache dir prefix later.
            for (int i = referenceUnix.size() - 1; i >= 0; --i)
            {
                if (referenceUnix.get(i).equals(".") || (referenceUnix.get(i).equals("") && i > 0))
                {
                    referenceUnix.remove(i);
                }
            }
            for (int i = referenceWindows.size() - 1; i >= 0; --i)
            {
                if (referenceWindows.get(i).equals("."))
                {
                    referenceWindows.remove(i);
                }
            }
            // A one-component reference is looked up in the master file's own folder.
            boolean bIsSimpleRelativePath = referenceUnix.size() == 1;

            // strip the cache directory prefix from the paths.
            for (String cacheDir : cacheDirPathComponents)
            {
                if (!cacheDir.contentEquals(master.get(0)))
                    break;
                master.remove(0);
            }
            // Only non-simple references are stripped of the cache prefix; a single name has
            // nothing to strip.
            if (!bIsSimpleRelativePath)
            {
                for (String cacheDir : cacheDirPathComponents)
                {
                    if (!cacheDir.contentEquals(referenceUnix.get(0)))
                        break;
                    referenceUnix.remove(0);
                }
                for (String cacheDir : cacheDirPathComponents)
                {
                    if (!cacheDir.contentEquals(referenceWindows.get(0)))
                        break;
                    referenceWindows.remove(0);
                }
            }
            String referenceItemNameUnix = referenceUnix.get(referenceUnix.size() - 1);
            String referenceItemNameWindows = referenceWindows.get(referenceWindows.size() - 1);
            String masterFolderPath = "";
            String referenceFileFolderNameUnix = "";
            String referenceFileFolderNameWindows = "";
            // The master file name is removed, and the remaining components form the folder path.
            // Example: ["Proj", "A", "m.dwg"] gives "/Proj/A".
            master.remove(master.size() - 1);
            for (String folderName : master)
            {
                masterFolderPath += ("/" + folderName);
            }
            // The first component is the integration folder, which BuildFlourinePath takes from
            // the active integration root, so only ["A"] is walked.
            if (!master.isEmpty())
                master.remove(0);
            CFxKudoItem rootFolder = connection.BuildFlourinePath(master);

            CFxKudoItem rootFolderUnix, rootFolderWindows;
            // For a simple reference, all three searches would target the master folder; the
            // Windows name is then searched there by the last pass.
            if (bIsSimpleRelativePath)
            {
                rootFolderUnix = rootFolder;
                referenceFileFolderNameUnix = masterFolderPath;
                referenceFileFolderNameWindows = masterFolderPath;
                rootFolderWindows = rootFolderUnix;
            }
            else
            {
                referenceUnix.remove(referenceUnix.size() - 1);
                for (String folderName : referenceUnix)
                {
                    referenceFileFolderNameUnix += ("/" + folderName);
                }
                if (!referenceUnix.isEmpty())
                    referenceUnix.remove(0);
                rootFolderUnix = connection.BuildFlourinePath(referenceUnix);
                referenceWindows.remove(referenceWindows.size() - 1);
                for (String folderName : referenceWindows)
                {
                    referenceFileFolderNameWindows += ("/" + folderName);
                }
                if (!referenceWindows.isEmpty())
                    referenceWindows.remove(0);
                // Identical Unix and Windows folder paths skip the separate Windows pass. The Unix
                // pass then also accepts a match on the Windows name.
                if (referenceFileFolderNameWindows.equals(referenceFileFolderNameUnix))
                {
                    rootFolderWindows = null;
                }
                else
                {
                    rootFolderWindows = connection.BuildFlourinePath(referenceWindows);
                }
            }
            final WaitObject waitObject = new WaitObject();
            try
            {
                if (null == resultHelper.referencedFile)
                {
                    // The master folder is searched first only when it differs from the reference
                    // folder. An exact Unix name match wins, otherwise the first Windows-name
                    // match is kept.
                    if (!masterFolderPath.equals(referenceFileFolderNameUnix))
                    {
                        Log.d(LOG_TAG, "===== RequestFolderContent(3)");
                        final String fixedMasterFolderPath = masterFolderPath;
                        connection.RequestFolderContent(
                                rootFolder,
                                new CFxAresKudoConnection.RequestFolderContentListener()
                                {
                                    public void onResult(List<CFxKudoItem> itemList)
                                    {
                                        boolean bWindowsNameFound = referenceItemNameUnix.equals(referenceItemNameWindows);
                                        CFxKudoItem mostReferencedFileByWindowsName = null;
                                        for (CFxKudoItem kudoFile : itemList)
                                        {
                                            if (kudoFile.isFile)
                                            {
                                                // Prefer the file name in Unix notation, remember the
                                                // first match in Windows notation as a fallback.
                                                if (kudoFile.name.contentEquals(referenceItemNameUnix))
                                                {
                                                    resultHelper.referencedFile = kudoFile;
                                                    resultHelper.path = fixedMasterFolderPath;
                                                    break;
                                                }
                                                if (!bWindowsNameFound && kudoFile.name.contentEquals(referenceItemNameWindows))
                                                {
                                                    bWindowsNameFound = true;
                                                    mostReferencedFileByWindowsName = kudoFile;
                                                }
                                            }
                                        }
                                        if (null == resultHelper.referencedFile)
                                        {
                                            resultHelper.referencedFile = mostReferencedFileByWindowsName;
                                            resultHelper.path = fixedMasterFolderPath;
                                        }
                                        waitObject.resume();
                                    }
                                }
                        );
                        waitObject.suspend(timeout);
                    }
                }
                // Each pass is followed by a cancellation check, and the wait object is reset
                // before its reuse.
                if (connection.m_bLoadingExternalReferencesCancelled)
                {
                    return false;
                }
                waitObject.reset();
                if (null != rootFolderUnix)
                {
                    final String fixedReferenceFolderPath = referenceFileFolderNameUnix;
                    connection.RequestFolderContent(
                            rootFolderUnix,
                            new CFxAresKudoConnection.RequestFolderContentListener()
                            {
                                public void onResult(List<CFxKudoItem> itemList)
                                {
                                    // Example for "sub\part.dwg" as a simple reference: this pass
                                    // looks for "sub\part.dwg" in the master folder. The Windows
                                    // pass below then looks for "part.dwg" in the same folder.
                                    boolean bLookForWindowsName = null == rootFolderWindows && !referenceItemNameUnix.equals(referenceItemNameWindows);
                                    CFxKudoItem mostReferenceFileByWindowsName = null;
                                    for (CFxKudoItem kudoFile : itemList)
                                    {
                                        if (kudoFile.isFile && kudoFile.name.contentEquals(referenceItemNameUnix))
                                        {
                                            resultHelper.referencedFile = kudoFile;
                                            resultHelper.path = fixedReferenceFolderPath;
                                            break;
                                        }
                                        if (bLookForWindowsName && kudoFile.name.contentEquals(referenceItemNameWindows))
                                        {
                                            bLookForWindowsName = false;
                                            mostReferenceFileByWindowsName = kudoFile;
                                        }
                                    }
                                    if (null == resultHelper.referencedFile && null != mostReferenceFileByWindowsName)
                                    {
                                        resultHelper.referencedFile = mostReferenceFileByWindowsName;
                                        resultHelper.path = fixedReferenceFolderPath;
                                    }
                                    waitObject.resume();
                                }
                            }
                    );
                    waitObject.suspend(timeout);
                }
                if (connection.m_bLoadingExternalReferencesCancelled)
                {
                    return false;
                }
                waitObject.reset();
                // The Windows folder is searched only when nothing was found so far and a separate
                // folder was resolved.
                if (null == resultHelper.referencedFile && null != rootFolderWindows)
                {
                    final String fixedWindowsReferenceFilePath = referenceFileFolderNameWindows;
                    connection.RequestFolderContent(
                            rootFolderWindows,
                            new CFxAresKudoConnection.RequestFolderContentListener()
                            {
                                public void onResult(List<CFxKudoItem> itemList)
                                {
                                    for (CFxKudoItem kudoFile : itemList)
                                    {
                                        if (kudoFile.isFile && kudoFile.name.contentEquals(referenceItemNameWindows))
                                        {
                                            resultHelper.referencedFile = kudoFile;
                                            resultHelper.path = fixedWindowsReferenceFilePath;
                                            break;
                                        }
                                    }
                                    waitObject.resume();
                                }
                            }
                    );
                    waitObject.suspend(timeout);
                }
                if (connection.m_bLoadingExternalReferencesCancelled)
                {
                    return false;
                }
            }
            catch (JSONException e)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, e);
            }

            if (connection.m_bLoadingExternalReferencesCancelled)
            {
                return false;
            }

            // download resultHelper.referencedFile (if found) and keep resultHelper.path for detail in the end.
            if (null != resultHelper.referencedFile)
            {
                // The download uses interactive mode without opening, so SyncCachedFile may reuse
                // a current cached copy or ask the server first.
                final WaitObject waitObjectDownload = new WaitObject();
                final CFxKudoItem downloadFile = resultHelper.referencedFile;
                final String fixedDownloadPath = resultHelper.path;
                connection.SyncCachedFile(
                        downloadFile,
                        fixedDownloadPath,
                        true,
                        false,
                        new CFxAresKudoConnection.OnSyncCachedFileListener()
                        {
                            public void onResult(String filePathName, String sMissingResourceName)
                            {
                                resultHelper.bDownloaded = filePathName != null && !filePathName.isEmpty();
                                waitObjectDownload.resume();
                            }
                        }
                );
                waitObjectDownload.suspend(timeout);
                // If cancelled while waiting, the file at the download path and its attributes are
                // removed, so no partial copy stays behind.
                if (connection.m_bLoadingExternalReferencesCancelled)
                {
                    if (null != resultHelper.referencedFile )
                    {
                        String fileNameDownloaded = resultHelper.path + File.separator + resultHelper.referencedFile.name;
                        Log.i(LOG_TAG, "removing cancelled incomplete file \"" + fileNameDownloaded + "\"");
                        (new File(fileNameDownloaded)).delete();
                        CFxFileAttributes.getInstance().delete(fileNameDownloaded);
                    }
                    return false;
                }
            }
            bReturn = resultHelper.bDownloaded;
        }
        finally
        {
            // The loading dialog is dismissed on every exit path, including the early returns.
            CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        }
        return bReturn;
    }

    // look up the folder hierarchy given by path, starting at the active integration root folder.
    // Returns null if a path component is not found.
    public CFxKudoItem BuildFlourinePath(ArrayList<String> path)
    {
        // Starts from the active integration root; an empty path returns it unchanged, which is
        // null outside an integration.
        class ResultHelper
        {
            CFxKudoItem resultFolder = null;
            boolean bSubPathFound = false;
        }
        final ResultHelper resultHelper = new ResultHelper();
        resultHelper.resultFolder = GetActiveIntgrationRootFolder();

        final WaitObject waitObject = new WaitObject();
        if (path.isEmpty())
        {
            return resultHelper.resultFolder;
        }
        for (int i = 0; i < path.size(); ++i)
        {
            final String folderName = path.get(i);
            try
            {
                // Each level waits for one listing and takes the first folder (not file) with
                // exactly that name.
                RequestFolderContent(
                        resultHelper.resultFolder,
                        new RequestFolderContentListener()
                        {
                            public void onResult(List<CFxKudoItem> itemList)
                            {
                                for (CFxKudoItem kudoFile : itemList)
                                {
                                    if (!kudoFile.isFile && kudoFile.name.contentEquals(folderName))
                                    {
                                        resultHelper.resultFolder = kudoFile;
                                        resultHelper.bSubPathFound = true;
                                        break;
                                    }
                                }
                                waitObject.resume();
                            }
                        }
                );
                waitObject.suspend(timeout);
            }
            catch (JSONException e)
            {
                Logger.getLogger(CFxAresKudoConnection.class.getName()).log(Level.SEVERE, null, e);
            }
            // A level with no match, as tracked by the flag, makes the whole result null.
            if (!resultHelper.bSubPathFound)
            {
                resultHelper.resultFolder = null;
                break;
            }
        }
        return resultHelper.resultFolder;
    }

    public void OpenDrawingFromAresKudo(Uri uri)
    {
        // The deep link must have exactly two path segments: the folder id and then the file id.
        // The file name comes from the "name" query parameter.
        final List<String> areskudoDrawingIdList = uri.getPathSegments();
        if (areskudoDrawingIdList.size() != 2)
            return;

        final CFxApplication application = CFxApplication.GetApplication();
        final LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
        final boolean bHasAresKudoLicense = CFxCapabilities.getInstance().HasCapability("arestouch.areskudo");
        final Activity activity = application.GetTopActivity();
        final CFxFileBrowser browser = application.GetBrowser();
        final String fileName = uri.getQueryParameter("name");

        // Without the capability or with an expired license: if a deep link is already pending it
        // is dropped silently; otherwise a dialog offers login and stores this link as pending.
        if(!bHasAresKudoLicense || licensingAndroidUtils.isExpired())
        {
            if(browser.getPendingKudoDeepLink() != null)
            {
                browser.setPendingKudoDeepLink(null);
                return;
            }

            final Resources resources = activity.getResources();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(String.format(resources.getString(R.string.kudo_deeplink_no_valid_license), fileName));
            builder.setNegativeButton(R.string.licensing_login_title, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    browser.setPendingKudoDeepLink(uri);
                    browser.OpenLoginPage();
                }
            }).setPositiveButton(R.string.cancel, null);
            final AlertDialog dialog = builder.show();
            final TextView message = (TextView) dialog.findViewById(android.R.id.message);
            message.setGravity(Gravity.CENTER);
            return;
        }

        browser.setPendingKudoDeepLink(null);

        String fileId = areskudoDrawingIdList.get(1);
        final File cacheDir = application.getCacheDir();
        final String tmpFilePath = cacheDir.getAbsolutePath() + File.separator + fileName;
        // Rejects names that resolve outside the app cache dir. Example: "../x" resolves to a
        // canonical path outside it, so nothing is downloaded.
        if (!isInsideFolder(cacheDir, new File(tmpFilePath)))
        {
            Log.e(LOG_TAG, "invalid file name \"" + fileName + "\"");
            return;
        }
        // A placeholder item carries the id from the link so the content can be requested without
        // listing its folder.
        final CFxKudoItem dummyFile = new CFxKudoItem(fileName);
        dummyFile.isFile = true;
        dummyFile.id = fileId;
        dummyFile.isAvailableInCloud = true;

        licensingAndroidUtils.showLoadingDialog(activity);

        CFxCloudStorage.getInstance().requestFileContent(dummyFile, new CFxCloudStorage.OnFileContentListener()
        {
            public void onResult(boolean bSuccess, String versionId, byte[] result, String reason)
            {
                if(bSuccess && result != null)
                {
                    try
                    {
                        final FileOutputStream fileOutputStream = new FileOutputStream(tmpFilePath);
                        fileOutputStream.write(result);
                        fileOutputStream.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }else{
                    licensingAndroidUtils.dismissLoadingDialog(activity);
                    return;
                }
                // This overload always succeeds with a local edit session, so the downloaded copy
                // is made writable rather than read-only.
                requestFileOpen(dummyFile, new CFxKPSMaxStorage.OnFileOpenListener()
                {
                    public void onResult(boolean bSuccess, CFxKPSMaxStorage.CFxKudoFileSession pSession)
                    {
                        licensingAndroidUtils.dismissLoadingDialog(activity);
                        boolean bReadOnly = !bSuccess || (pSession == null || !pSession.m_bEdit);
                        File tmpFile = new File(tmpFilePath);
                        if(bReadOnly)
                        {
                            tmpFile.setReadOnly();
                        }
                        else
                        {
                            tmpFile.setWritable(true);
                        }
                        final String sessionId = pSession != null ? pSession.m_SessionnId : "";
                        // Only a successfully opened document records the folder and file pair
                        // used later by UploadReferences and SaveOpendDrawingFromAreskudoPage.
                        if(application.OpenDocument("ARES Kudo", tmpFilePath, dummyFile.id, dummyFile.wsId, sessionId))
                        {
                            CFxKudoItem dummyFolder = new CFxKudoItem();
                            dummyFolder.id = areskudoDrawingIdList.get(0);
                            m_opendDrawingFromAreskudoPage = new Pair<>(dummyFolder, dummyFile);
                        }
                        else
                        {
                            // A document that fails to open has its session closed when the open
                            // had succeeded.
                            if(bSuccess)
                            {
                                requestFileClose(dummyFile);
                            }
                        }
                    }
                });
            }
        });
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            // The trailing separator keeps "/cache" from matching "/cache2/x"; the folder itself
            // is not inside itself. An I/O error while resolving counts as outside.
            final String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public Pair<CFxKudoItem, CFxKudoItem> OpendDrawingFromAreskudoPage()
    {
        return m_opendDrawingFromAreskudoPage;
    }

    public void SetOpendDrawingFromAreskudoPage(Pair<CFxKudoItem, CFxKudoItem> drawingFolder)
    {
        m_opendDrawingFromAreskudoPage = drawingFolder;
    }

    /**
     * Uploads the cached copy of the deep-linked drawing and blocks until the upload result, or
     * the user's dismissal of an error message, resumes the wait. It needs a recorded pair and an
     * active document.
     */
    public void SaveOpendDrawingFromAreskudoPage()
    {
        final CFxApplication application = CFxApplication.GetApplication();
        final CFxKudoItem kudoFile = OpendDrawingFromAreskudoPage().second;
        final String tmpFilePath = application.getCacheDir().getAbsolutePath() + File.separator + kudoFile.name;
        final Resources resources = application.getResources();

        final CFxDocumentActivity activity = application.GetActiveDocument();
        activity.showLoadingDialog(kudoFile.name, resources.getString(R.string.saving), null);

        // Without a stored edit session, a local one is requested first and awaited before
        // uploading.
        if (!HasEditFileSession(kudoFile))
        {
            final WaitObject waitObject = new WaitObject();
            requestFileOpen(kudoFile, new CFxKPSMaxStorage.OnFileOpenListener()
            {
                public void onResult(boolean bSuccess, CFxKPSMaxStorage.CFxKudoFileSession pSession)
                {
                    waitObject.resume();
                }
            });
            waitObject.suspend();
        }

        WaitObject waitObject = new WaitObject();
        try
        {
            SyncAreskudoFile(kudoFile, tmpFilePath, new CFxKPSMaxStorage.OnUpdateFileContentListener()
            {
                @Override
                public void onResult(String fileId, String versionId, String newFilename, int errorNumber, String errorMessage)
                {
                    activity.dismissLoadingDialog();
                    // GetUploadError returns null for status codes 100 to 200; only other codes
                    // show a message the user must dismiss.
                    String sAlertText = GetUploadError(errorNumber, errorMessage);
                    if (sAlertText == null)
                    {
                        waitObject.resume();
                    }
                    else
                    {
                        CFxAresKudoContentProvider.ShowUploadMessage(false, sAlertText, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                waitObject.resume();
                            }
                        });
                    }
                }
            });
        }catch (IOException e)
        {
            e.printStackTrace();
            activity.dismissLoadingDialog();
            waitObject.resume();
        }
        waitObject.suspend();
    }

    public String GetUploadError(int msgResult, String sAlertIfFail)
    {
        // Inclusive range: 200 counts as success, while 201 and 0 produce a message. With a detail
        // text the three-argument format is used, otherwise the two-argument one.
        if (msgResult >= 100 && msgResult <= 200)
        {
            return null;
        }
        final Resources resources = CFxApplication.GetApplication().getResources();
        Log.w(LOG_TAG, "Upload failed, user interaction required");
        String sAlertText = null;
        if (null != sAlertIfFail)
        {
            sAlertText = String.format(resources.getString(R.string.upload_error_format_3args), msgResult, mapHttpResult(msgResult), sAlertIfFail);
        }
        else
        {
            sAlertText = String.format(resources.getString(R.string.upload_error_format), msgResult, mapHttpResult(msgResult));
        }
        return sAlertText;
    }

    public interface OnConnectedListener
    {
        void onConnected(boolean connected);
    }

    /**
     * Concrete class with an empty default, so callers override only the callback they need.
     */
    public static class RequestFolderContentListener
    {
        public void onResult(List<CFxKudoItem> itemList)
        {
        }
    }

    public static class OnSyncCachedFileListener
    {
        public void onResult(String sCacheFileName)
        {
        }
    }

    /**
     * Collects the lookup and upload results that the callbacks write while the static methods
     * wait.
     */
    private static class LookupKudoItemHelper
    {
        CFxKudoItem kudoItem;
        CFxKudoItem kudoFolder;
        String itemName;
        /**
         * Starts true so LookupKudoItem searches its first path component.
         */
        boolean bItemFound = true;
        boolean bOpened = false;
        boolean bUploaded = false;
        String newFilename = null;
        String versionId = null;
        String fileId = null;
        /**
         * Left at 0 when no status arrives, which GetUploadError reports as a failure.
         */
        int errorNumber = 0;
        String errorMessage = null;
    }

    public static class OnUpdateFileContentListener
    {
        public void onResult(int msgResult)
        {
        }
    }

    @Override
    String GetStorageName()
    {
        return "KPS.MAX";
    }

}
