/*
 * Java-side peer of a native object, whose address is kept in m_iAddress, that locates and
 * downloads a drawing referenced by another drawing. Resolve records both paths and starts a
 * background task that reports success at once. Download starts a background task that picks a
 * backend from the file browser's current content provider. For Kudo it can also go through the
 * page a drawing was opened from. It finds the referenced file by name and asks that backend's
 * connection to fetch it. Every outcome goes to a CFxCloudReferenceResolveListener together with
 * the native address.
 */
package com.pelvaria.ares;

import android.accounts.Account;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.box.androidsdk.content.models.BoxFile;
import com.pelvaria.filebrowser.CFxAresKudoContentProvider;
import com.pelvaria.filebrowser.CFxAresKudoDrawing;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxBoxDrawing;
import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxDropBoxContentProvider;
import com.pelvaria.filebrowser.CFxDropBoxDrawing;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxGoogleDriveDrawing;
import com.pelvaria.filebrowser.CFxKudoItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CFxCloudReference
{
    /**
     * Opaque native handle set through SetThis and passed back unchanged in every listener
     * callback.
     */
    private long m_iAddress;
    private String m_CloudName;
    /**
     * Full filename of the drawing that holds the reference. It is set by Resolve, and GetPath and
     * Download read it, so Resolve must run first.
     */
    private String m_MasterPath;
    /**
     * Device path of the referenced file, set by Resolve. Only its last path segment is used to
     * find the file.
     */
    private String m_ReferencePath;
    private static final String LOG_TAG = "CFxCloudReference";

    void SetThis(long aThis)
    {
        m_iAddress = aThis;
    }

    /**
     * The name is only stored and used in log output. The switch accepts each known name with or
     * without surrounding quotes and just logs anything else, so an unknown name still gets
     * stored.
     */
    public void SetCloud(String aCloudName)
    {
        m_CloudName = aCloudName;
        switch (aCloudName)
        {
            case "\"ARES Kudo\"":
            case "ARES Kudo":
            case "\"Box\"":
            case "Box":
            case "\"Dropbox\"":
            case "Dropbox":
            case "\"Google Drive\"":
            case "Google Drive":
                break;
            default:
                Log.e(LOG_TAG, "unknown cloud: " + aCloudName);
                break;
        }
    }

    public String GetPath()
    {
        // The referenced file is assumed to sit beside the master drawing. For example, master
        // "/data/cloud/plan.dwg" becomes "/data/cloud/" and reference "/old/dir/xref.dwg" becomes
        // "xref.dwg", giving "/data/cloud/xref.dwg".
        String masterPathSansFile = m_MasterPath.replaceFirst("[^/]*$", "");
        String referenceSansParent = m_ReferencePath.replaceFirst(".*/", "");
        return masterPathSansFile + referenceSansParent;
    }

    public void Resolve(String aDevicePath, String aFullFilename, CFxCloudReferenceResolveListener onResolveListener)
    {
        m_MasterPath = aFullFilename;
        m_ReferencePath = aDevicePath;
        // The thread-pool executor lets this task run alongside other tasks instead of queuing
        // behind them on the serial default executor.
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, onResolveListener);
    }

    /**
     * Performs no lookup of its own. It reports success with the native address, and the listener
     * then queues a regeneration.
     */
    private static class SearchTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params) {
            CFxCloudReference thisCloudReference = (CFxCloudReference) params[0];
            CFxCloudReferenceResolveListener onResolveListener = (CFxCloudReferenceResolveListener) params[1];
            if (onResolveListener != null)
                onResolveListener.onSearchDone(thisCloudReference.m_iAddress, true);
            Log.d(LOG_TAG, "search done: " + thisCloudReference.m_CloudName);
            return null;
        }
    }

    public void Download(CFxCloudReferenceResolveListener onResolveListener)
    {
        new DownloadTask(this, onResolveListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DownloadTask extends AsyncTask<Void, Void, Void>
    {
        final CFxCloudReferenceResolveListener onResolveListener;
        final CFxCloudReference thisCloudReference;
        String errorMessage = null;

        DownloadTask(CFxCloudReference thisCloudReference, CFxCloudReferenceResolveListener onResolveListener)
        {
            this.thisCloudReference = thisCloudReference;
            this.onResolveListener = onResolveListener;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Void doInBackground(Void... params) {
            CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            CFxFileBrowserContentProvider cp = browser.GetFileList().GetProvider();

            CFxAresKudoConnection con = browser.GetAresKudo();

            // Kudo is checked first. It is chosen when the current provider is Kudo, and also when
            // a drawing was opened from a Kudo page, even if another provider is current.
            if (cp instanceof CFxAresKudoContentProvider || (con != null && con.OpendDrawingFromAreskudoPage() != null))
                AresKudoDownload();
            else if (cp instanceof CFxGoogleDriveContentProvider)
                GoogleDriveDownload();
            else if (cp instanceof CFxBoxContentProvider)
                BoxDownload();
            else if (cp instanceof CFxDropBoxContentProvider)
                DropboxDownload();
            else
            {
                // An unmatched provider still reports failure, so the native side always receives
                // a download result.
                Log.e(LOG_TAG, "unknown cloud content provider " + cp);
                if (onResolveListener != null)
                    onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
            }
            return null;
        }

        private void AresKudoDownload() {
            CFxApplication app = CFxApplication.GetApplication();
            CFxFileBrowser browser = app.GetBrowser();
            CFxAresKudoConnection con = browser.GetAresKudo();
            // For example, "/x/ATX/user/proj/folder/plan.dwg" yields "proj/folder": the segment
            // after ATX and the final file name are dropped. If the pattern does not match, the
            // whole path is kept unchanged.
            String kudoId = thisCloudReference.m_MasterPath.replaceFirst(".*?/ATX/.*?/(.*)/.*", "$1");
            String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
            CFxFileList fl = browser.GetFileList();
            // A non-null page means the drawing came from a Kudo page. The reference is then
            // requested as an xref of that page's second item and written into the app cache
            // directory under its file name.
            Pair<CFxKudoItem, CFxKudoItem> lastDrawingPage = con.OpendDrawingFromAreskudoPage();
            if (lastDrawingPage != null) {
                List<String> filesWithXrefs = Arrays.asList(fileName);
                final String fullPath = app.getCacheDir().getAbsolutePath() + File.separator + fileName;
                CFxCloudStorage.getInstance().requestXrefsOfFile(lastDrawingPage.second, filesWithXrefs, (success, arr) -> {
                    // Only the first returned item is downloaded. An unsuccessful or empty reply
                    // reports failure.
                    if(success && arr.size() > 0){
                        CFxKudoItem kudoItem = arr.get(0);
                        CFxCloudStorage.getInstance().requestFileContent(kudoItem, (success1, drawingName, content, storagePath) -> {
                            boolean downloaded = false;
                            // A write error is only printed, and downloaded stays false. Every
                            // branch of this callback reports a result exactly once.
                            if(success1 && content != null){
                                try {
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(fullPath)) {
                                        fileOutputStream.write(content);
                                    }
                                    downloaded = true;
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(onResolveListener != null){
                                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, downloaded);
                            }
                        });
                    }
                    else {
                        if (onResolveListener != null)
                            onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
                    }
                });
            }
            else {
                // Without a page, the file list is scanned for the first Kudo drawing whose
                // display name equals the file name. The return after the sync starts prevents the
                // failure report that follows the loop.
                for (int i = 0; i < fl.GetUnfilteredCount(); i++) {
                    CFxFileBrowserItem item = fl.GetUnfilteredItem(i);
                    if (item != null && fileName.equals(item.GetDisplayName()) && item instanceof CFxAresKudoDrawing) {
                        con.SyncCachedFile(((CFxAresKudoDrawing) item).GetKudoItem(), kudoId, true, false, new CFxAresKudoConnection.OnSyncCachedFileListener() {
                            @Override
                            public void onResult(String cachePath, String syncFullPath) {
                                // The base listener's handling runs before the result is reported.
                                // A null cache path means the sync failed.
                                super.onResult(cachePath, syncFullPath);
                                if (onResolveListener != null)
                                    onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, cachePath != null);
                            }
                        });
                        return;
                    }
                }
                // Reached only when no listed item matched by name and type.
                if (onResolveListener != null)
                    onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
            }
        }

        /**
         * Same pattern as the Kudo list scan: the first Google Drive drawing with a matching
         * display name is synced, and a null cache path means failure.
         */
        private void GoogleDriveDownload() {
            CFxGoogleDriveConnection con = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
            String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
            CFxFileList fl = CFxApplication.GetApplication().GetBrowser().GetFileList();
            for (int i = 0; i < fl.GetUnfilteredCount(); i++) {
                CFxFileBrowserItem item = fl.GetUnfilteredItem(i);
                if (item != null && fileName.equals(item.GetDisplayName()) && item instanceof CFxGoogleDriveDrawing) {
                    con.SyncCachedFile(((CFxGoogleDriveDrawing) item).GetGdrvFile(), true, new CFxGoogleDriveConnection.OnSyncFileReady() {
                        @Override
                        public void onFileReady(String cachePath) {
                            if (onResolveListener != null)
                                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, cachePath != null);
                        }
                    });
                    return;
                }
            }
            if (onResolveListener != null)
                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
        }

        private void BoxDownload() {
            CFxBoxConnection con = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
            String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
            CFxFileList fl = CFxApplication.GetApplication().GetBrowser().GetFileList();
            for (int i = 0; i < fl.GetUnfilteredCount(); i++) {
                CFxFileBrowserItem item = fl.GetUnfilteredItem(i);
                if (item != null && fileName.equals(item.GetDisplayName()) && item instanceof CFxBoxDrawing) {
                    BoxFile file = ((CFxBoxDrawing) item).GetBoxFile();
                    // DownloadFile is an inner class bound to this connection and is started with
                    // an empty Account array. A null cache file means the download failed.
                    con.new DownloadFile(file, new CFxBoxConnection.OnBoxDownloadListener() {
                        @Override
                        public void onReady(File cacheFile) {
                            if (onResolveListener != null)
                                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, cacheFile != null);
                        }
                    }).execute(new Account[0]);
                    return;
                }
            }
            if (onResolveListener != null)
                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
        }

        /**
         * Same pattern for Dropbox: the first matching Dropbox drawing is synced, and a missing
         * match or a null cache path reports failure.
         */
        private void DropboxDownload() {
            CFxDropboxConnection con = CFxApplication.GetApplication().GetBrowser().GetDropbox();
            String fileName = thisCloudReference.m_ReferencePath.replaceFirst(".*/", "");
            CFxFileList fl = CFxApplication.GetApplication().GetBrowser().GetFileList();
            for (int i = 0; i < fl.GetUnfilteredCount(); i++) {
                CFxFileBrowserItem item = fl.GetUnfilteredItem(i);
                if (item != null && fileName.equals(item.GetDisplayName()) && item instanceof CFxDropBoxDrawing) {
                    con.SyncCachedFile(((CFxDropBoxDrawing) item).GetDbxFile(), true, new CFxDropboxConnection.OnSyncFileReady() {
                        @Override
                        public void onFileReady(String cachePath) {
                            if (onResolveListener != null)
                                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, cachePath != null);
                        }
                    });
                    return;
                }
            }
            if (onResolveListener != null)
                onResolveListener.onDownloadDone(thisCloudReference.m_iAddress, false);
        }
    }
}
