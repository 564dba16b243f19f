/*
 * Lists the contents of one remote folder for the file browser and uploads drawings from the
 * user's local cache when they are saved. Populate returns the item list right away with only its
 * header row filled in. A ReadFolderTask then calls RequestFolderContentAndFillLists, whose
 * listener appends the folder, drawing and annotation items, and a runnable posted to the UI
 * thread copies them into the visible CFxFileList. Drawing items are also kept in m_Drawings,
 * which FreeResources releases and OnFileSaved searches by name and id. OnFileSaved either syncs
 * the matching drawing through an edit session or falls back to UploadNewFile, blocking the
 * calling thread on WaitObject until the upload result or the user's dialog answer arrives.
 */
package com.pelvaria.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CFxAresKudoContentProvider extends CFxFileBrowserContentProvider
{
    private static final String LOG_TAG = "CFxAresKudoCntntPrvdr";

    /**
     * Entry returned by GetBackButton; set by each Populate call, so it stays null until the first
     * listing.
     */
    CFxFileBrowserItem m_BackFolder;
    /**
     * Remote folder this provider lists; compared by reference with the connection's root and
     * integration-root folders.
     */
    CFxKudoItem m_Path;
    /**
     * Drawings from the latest listing plus those added after uploads or renames; null until
     * Populate runs, which FreeResources and OnFileSaved rely on.
     */
    private List<CFxAresKudoDrawing> m_Drawings;

    public CFxAresKudoContentProvider(CFxKudoItem path)
    {
        super();
        m_Path = path;
    }

    /**
     * Sends a folder request and fills the caller's lists when the listener answers; items gets
     * every entry in order, drawings gets only the Drawing-type files, and onReceived is posted to
     * the browser's UI thread once the request ends in any way. It returns before the listener
     * runs, so the lists are still unfilled when it returns.
     */
    public static void RequestFolderContentAndFillLists(final CFxFileBrowserContentProvider thisContentProvider, final CFxKudoItem path, final List<CFxFileBrowserItem> items, final List<CFxAresKudoDrawing> drawings, final Runnable onReceived)
    {
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        final CFxAresKudoConnection kudoConnection = browser.GetAresKudo();

        try
        {
            kudoConnection.RequestFolderContent(path, new CFxAresKudoConnection.RequestFolderContentListener()
            {
                @Override
                public void onResult(List<CFxKudoItem> contents)
                {
                try {
                    CFxFileBrowserContentProvider provider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();
                    // Drops late answers: if the browser now shows another provider, or the
                    // connection has moved to another folder (reference comparison), or nothing
                    // came back, nothing is added.
                    if (contents == null || provider != thisContentProvider || kudoConnection.GetCurrentFolder() != path)
                    {
                        // Returning here still runs the finally block, so onReceived is posted
                        // even for dropped or empty answers.
                        return;
                    }

                    for (CFxKudoItem i_kudo : contents)
                    {
                        String name = i_kudo.name;
                        if (i_kudo.isFile)
                        {
                            // The type comes from the name only; folders skip this check and
                            // become CFxAresKudoFolder entries.
                            CFxFileType ft = thisContentProvider.GetFileType(name);
                            switch (ft)
                            {
                                case Drawing:
                                    // One object goes into both lists, so freeing it through
                                    // drawings also affects the displayed row.
                                    CFxAresKudoDrawing remoteDrawing = new CFxAresKudoDrawing(i_kudo);
                                    items.add(remoteDrawing);
									drawings.add(remoteDrawing);
                                    break;
                                // Images, PDFs and other files share one item type and are not
                                // tracked in drawings.
                                case Image:
                                case Pdf:
                                case Other:
                                {
                                    CFxAresKudoAnnotationFile remoteAnnotationFile = new CFxAresKudoAnnotationFile(i_kudo);
                                    items.add(remoteAnnotationFile);
                                }
                            }
                        }
                        else
                        {
                            CFxFileBrowserItem remFolder = new CFxAresKudoFolder(i_kudo);
                            items.add(remFolder);
                        }
                    }
                }
                finally{
                    if(onReceived != null) {
                        browser.runOnUiThread(onReceived);
                    }
                }
                }
            });
        }
        catch (JSONException e)
        {
            // When the request cannot even be built, the callback is still posted so the caller's
            // UI code runs with whatever the lists hold.
            Logger.getLogger(CFxAresKudoContentProvider.class.getName()).log(Level.SEVERE, null, e);
            if(onReceived != null) {
                browser.runOnUiThread(onReceived);
            }
        }
    }

    public CFxKudoItem GetFolderKudoItem()
	{
		return m_Path;
	}

    /**
     * Frees the last listing, then builds the header and back entry synchronously and starts the
     * remote read. The returned list holds one header, or two when the integration has its own
     * icon and this is not the root, until the read's runnable appends the entries and replaces
     * the visible list.
     */
    @Override
    List<CFxFileBrowserItem> Populate()
    {
        FreeResources();

        m_Drawings = new Vector<CFxAresKudoDrawing>();
        final List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();

        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        final CFxAresKudoConnection kudoConnection = browser.GetAresKudo();

        // Resets this static flag to false before the new read starts.
        CFxAresKudoConnection.setResolveReferencesCancelled(false);

        int featureCloud = browser.getResources().getInteger(R.integer.feature_cloud_areskudo);

        int myIcon = R.drawable.drawing_logo;
        String myTitle = null;
        // At the root the back entry leads to the storage list and the title is the fixed storages
        // string.
        if (m_Path == kudoConnection.GetRootFolder())
        {
            m_BackFolder = new CFxStorageFolder("", true);
            myTitle = browser.getResources().getString(R.string.file_browser_areskudo_storages);
        }
        else
        {
            // At the active integration's root the back entry also leads to the storage list, but
            // only when the feature_cloud_areskudo integer resource equals 2; otherwise it points
            // at the connection's back folder.
            if (m_Path == kudoConnection.GetActiveIntgrationRootFolder() && featureCloud == 2)
            {
                m_BackFolder = new CFxStorageFolder("", true);
            }
            else
            {
                m_BackFolder = new CFxAresKudoFolder(kudoConnection.GetBackFolder(), true);
            }

            CFxKudoItem intgr = kudoConnection.GetActiveIntgrationRootFolder();

            myTitle = m_Path.name;
            // When the active integration has its own icon, the header uses it and myIcon is
            // zeroed so the generic header below is skipped.
            if(intgr != null && intgr.icon != null)
            {
                myIcon = 0; // we can use kudo specific icon
                items.add(new CFxFileListHeader(myTitle, intgr.icon));
            }
        }

        if(myIcon != 0)
            items.add(new CFxFileListHeader(myTitle, myIcon));

        // The five arguments are positional and must keep the order that ReadFolderTask casts them
        // in.
        new ReadFolderTask().execute(this, m_Path, items, m_Drawings, new Runnable()
        {
            @Override
            public void run()
            {
                // Ignored if the user has moved to another provider before the answer arrived.
                if(browser.GetFileList().GetProvider() != CFxAresKudoContentProvider.this)
                    return;

                CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
                list.clear();
                list.addAll(items);

                OnRefreshFinished();

                // The root always gets exactly one header, so a size of 1 means no storages came
                // back; the message tells offline users apart from online users with no connected
                // integrations.
                if(items.size() == 1 && m_Path == kudoConnection.GetRootFolder())
                {
                    CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                    final String msg = browser.getResources().
                            getString(LicensingAndroidUtils.isNetworkAvailable() ? R.string.no_connected_kudo_integrations : R.string.offline_kudo_root_is_empty);
                    new AlertDialog.Builder(browser)
                            .setTitle("ARES Kudo")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Acknowledging the message navigates away from the empty root
                                    // using the back entry set above.
                                    GetBackButton().OnClick();
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });

        return items;
    }

    /**
     * Refuses a name that already appears in the visible list, and otherwise asks the connection
     * to create the folder in its current folder, which is not necessarily m_Path. The listener
     * always gets one call: false with a null error for a duplicate, or the remote result with its
     * error string.
     */
    @Override
    public void CreateSubfolder(final String name, final OnSubfolderCreationDoneListener onDoneListener)
    {
        final CFxFileList fl = CFxApplication.GetApplication().GetBrowser().GetFileList();

        if(fl.NameExists(name))
        {
            onDoneListener.onResult(false, null); // folder with such name already exists
            return;
        }

        final CFxAresKudoConnection kudoConnection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        kudoConnection.requestCreateFolder(kudoConnection.GetCurrentFolder(), name, new CFxCloudStorage.OnCreateFolderListener() {
            @Override
            public void onResult(boolean isSuccessful, String s_storageId, String strError) {
                if (isSuccessful)
                {
                    // Rebuilds the visible list only on success, before the caller is told.
                    fl.Rebuild();
                }
                onDoneListener.onResult(isSuccessful, strError);
            }
        });
    }

    /**
     * Callback for ItemForCloudObjectName; its argument may be null.
     */
    public interface OnRemoteFileFound
    {
        void onDone(CFxFileBrowserItem item);
    }

    /**
     * Re-reads m_Path into private lists and takes the first non-header item whose display name
     * equals objectName and that is in the cloud. It then prefers the matching row already in the
     * visible list, so the caller gets the displayed object rather than a fresh copy. If nothing
     * matches, onDone gets null.
     */
    public void ItemForCloudObjectName(final String objectName, final OnRemoteFileFound onDoneListener)
    {
        final List<CFxAresKudoDrawing> drawings = new Vector<CFxAresKudoDrawing>();
        final List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();

        new ReadFolderTask().execute(this, m_Path, items, drawings, new Runnable()
        {
            @Override
            public void run()
            {
                CFxFileBrowserItem fileFound = null;

                for(CFxFileBrowserItem it_item : items)
                {
                    if(it_item instanceof CFxFileListHeader)
                    {
                        continue;
                    }

                    if (it_item.GetDisplayName().equals(objectName) && it_item.IsAvailableInCloud())
                    {
                        CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
                        // Scans the visible list for rows with the same name, assuming such rows
                        // are next to each other: the first non-matching row after a match ends
                        // the scan.
                        for (int i = 0; i < list.getCount(); i++)
                        {
                            CFxFileBrowserItem l_item = list.getItem(i);
                            if (l_item != null && !(l_item instanceof CFxFileListHeader) && l_item.GetDisplayName().equals(objectName))
                            {
                                // A drawing row with the same id as the fresh item wins at once
                                // and is marked as present in the cloud.
                                if(it_item instanceof CFxAresKudoDrawing && l_item instanceof CFxAresKudoDrawing)
                                {
                                    String i_id = ((CFxAresKudoDrawing) it_item).m_Item.id;
                                    String l_id = ((CFxAresKudoDrawing)l_item).m_Item.id;
                                    if (i_id.compareTo(l_id) == 0)
                                    {
                                        ((CFxAresKudoDrawing) l_item).m_Item.isAvailableInCloud = true;
                                        fileFound = l_item;
                                        break;
                                    }
                                }
                                // Otherwise the first same-name row is kept, replaced by any later
                                // same-name row that is in the cloud; for rows A (local) and B
                                // (cloud) with the same name, B is returned.
                                if (fileFound == null || l_item.IsAvailableInCloud())
                                {
                                    fileFound = l_item;
                                }
                            }
                            else
                            {
                                if (fileFound != null)
                                {
                                    break;
                                }
                            }
                        }

                        // With no visible row of that name, the freshly read item is returned,
                        // marked as in the cloud when it is a drawing.
                        if (fileFound == null)
                        {
                            if (it_item instanceof CFxAresKudoDrawing)
                            {
                                ((CFxAresKudoDrawing) it_item).m_Item.isAvailableInCloud = true;
                            }

                            fileFound = it_item;
                        }

                        break; // break loop in items
                    }
                }

                onDoneListener.onDone(fileFound);
            }
        });
    }

    /**
     * Calls Free on every tracked drawing and empties the list; before the first Populate the list
     * is null and nothing happens.
     */
    @Override
    public void FreeResources()
    {
		if (m_Drawings != null)
		{
			for (CFxAresKudoDrawing i_drawing : m_Drawings)
			{
				i_drawing.Free();
			}

			m_Drawings.clear();
		}
    }

    /**
     * Shows a modal message on whichever activity is in front: the active document, or the browser
     * when no document is open. The dialog cannot be cancelled, so its one OK button, which calls
     * onClickListener, is the only way out; callers use it to resume a waiting thread.
     */
    public static void ShowUploadMessage(final boolean isInfo, final String message, final DialogInterface.OnClickListener onClickListener)
    {
		Activity activity = CFxApplication.GetApplication().GetActiveDocument();

		if (activity == null)
		{
			activity = CFxApplication.GetApplication().GetBrowser();
		}

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				// The front activity is looked up again on the UI thread because it can change
				// between posting and running.
				Activity currActivity = CFxApplication.GetApplication().GetActiveDocument();
				if (currActivity == null)
				{
					currActivity = CFxApplication.GetApplication().GetBrowser();
				}

                new AlertDialog.Builder(currActivity)
                        .setIcon(isInfo ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                        .setTitle(ch.leica.sdk.R.string.app_name)
                        .setMessage(message)
                        .setNeutralButton("OK", onClickListener)
                        .setCancelable(false)
                        .show();
            }
        });
    }

	/**
	 * Uploads a cached file as a new object in the connection's current folder and blocks until
	 * the outcome is handled. On success the local attributes mark it as synced with the new
	 * storage id; on failure it is marked offline-modified and the user is shown the error. In
	 * both cases a drawing gets a new tracked entry so a later save can find it by name.
	 */
	private void UploadNewFile(final String sFilePath)
	{
		Log.d(LOG_TAG, "OnFileSaved: uploading \"" + sFilePath + "\" as new file");
		final CFxFileAttributes attrs = CFxFileAttributes.getInstance();
		final Resources res = CFxApplication.GetApplication().getResources();
		final CFxAresKudoConnection kudoConnection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();

		final WaitObject wait = new WaitObject();
		// Used by the error dialog so that dismissing it releases the thread waiting below.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				wait.resume();
			}
		};
		// Takes the text after the last separator; with no separator, lastIndexOf gives -1 and the
		// whole path is used.
		final String fileName = sFilePath.substring(sFilePath.lastIndexOf(File.separator) + 1);

		try
		{
			CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(fileName, res.getString(R.string.saving), null);

			kudoConnection.RequestNewFile(fileName, kudoConnection.GetCurrentFolder(), sFilePath, true, new CFxCloudStorage.OnCreateFileListener()
			{
				@Override
				public void onResult(boolean isSuccessful, String storageId, String errorString)
				{
					CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();

					if (isSuccessful)
					{
						Log.v(LOG_TAG, "file upload as new file succeeded");
						attrs.setxattr(sFilePath, "availableInCloud", "true");
						attrs.setxattr(sFilePath, "offlineModified", "false");
						attrs.setxattr(sFilePath, "id", storageId);
						attrs.removexattr(sFilePath, "modificationDate");
						CFxJNIEntryPoint.setDBMOD(0);
						// set the modification date one second past the current time
						File newFile = new File(sFilePath);
						// The file time is set one second ahead: at 10,000 ms now it becomes
						// 11,000 ms.
						long newModDateUTC = Calendar.getInstance().getTimeInMillis() + 1000;
						newFile.setLastModified(newModDateUTC);
						wait.resume();
					}
					else
					{
						Log.e(LOG_TAG, "file upload as new file failed");
						attrs.setxattr(sFilePath, "offlineModified", "true");
						String cannotSyncMsg = res.getString(R.string.upload_error);
						if (errorString != null)
						{
							// The remote error text is appended after a blank line under the
							// generic upload-error message.
							cannotSyncMsg = String.format("%s\n\n%s", cannotSyncMsg, errorString);
						}
						ShowUploadMessage(false, cannotSyncMsg, listener);
					}

					// Runs after either outcome; isAvailableInCloud records whether the upload
					// worked.
					if (GetFileType(sFilePath) == CFxFileType.Drawing)
					{
						CFxKudoItem newItem = new CFxKudoItem(fileName);
						newItem.isFile = true;
						newItem.id = storageId;

						newItem.isAvailableInCache = true;
						newItem.isAvailableInCloud = isSuccessful;

						CFxAresKudoDrawing newDrawing = new CFxAresKudoDrawing(newItem);
						m_Drawings.add(newDrawing);
					}
				}
			});

			// Released either by the success branch or by the OK button of the error dialog.
			wait.suspend();
		}
		catch (Exception e)
		{
			// Any exception here, including one raised before the request is sent, is only logged,
			// and the method returns without waiting.
			Log.v(LOG_TAG, "unexpected exception", e);
		}
	}

    /**
     * Handles a save of a cached file. Files outside the user's cache directory are ignored. The
     * first tracked drawing with the same name, and the same id when the file has one, is synced.
     * A drawing missing from the cloud while online is uploaded as new, and a file with no tracked
     * match is uploaded as new.
     */
    @Override
    public void OnFileSaved(final String sFilePath)
    {
        final Resources res = CFxApplication.GetApplication().getResources();
        final CFxAresKudoConnection kudoConnection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();

        String path = CFxAresKudoConnection.GetCacheDirForUser();
        String name = sFilePath.substring(sFilePath.lastIndexOf(File.separator) + 1);

		CFxFileAttributes attrs = CFxFileAttributes.getInstance();

        String id = attrs.getxattr(sFilePath, "id");
        // An empty stored id counts as no id, so any drawing with the right name matches.
        if (id != null && id.isEmpty())
        {
            id = null;
        }

		// Also accepts an id with the digits after a leading "WD" removed: "WD12+WEBDAV/a" is
		// compared as "WD+WEBDAV/a".
		String idFixed = (id != null) ? id.replaceFirst("^WD\\d+\\+WEBDAV", "WD+WEBDAV") : "";

        if(!sFilePath.startsWith(path))
        {// different storage is used
            return;
        }

        for (final CFxAresKudoDrawing it_remDrawing : m_Drawings)
        {
            if (it_remDrawing.m_Item.name.equals(name) &&
                    (id == null || id.equals(it_remDrawing.m_Item.id) || idFixed.equals(it_remDrawing.m_Item.id)))
            {
                // Offline saves always take the sync branch below, because the cloud check is
                // skipped.
                if (LicensingAndroidUtils.isNetworkAvailable() && !kudoConnection.ExistsInCloud(it_remDrawing.m_Item, sFilePath))
                {
                    UploadNewFile(sFilePath);
                }
                else
                {
                    Log.d(LOG_TAG, "OnFileSaved: syncing \"" + sFilePath + "\"");

                    // Opens an edit session first when none exists and waits for the answer; on
                    // success the active document records the item so it can close the session
                    // later.
                    boolean session_alread_opened = kudoConnection.HasEditFileSession(it_remDrawing.m_Item);
                    if (!session_alread_opened)
                    {
                        final WaitObject wait = new WaitObject();
                        kudoConnection.requestFileOpen(it_remDrawing.m_Item, new CFxCloudStorage.OnFileOpenListener()
                        {
                            @Override
                            public void onResult(boolean isSuccessful, CFxCloudStorage.CFxKudoFileSession session)
                            {
                                final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                                if (isSuccessful && activity != null)
                                {
									activity.setKudoItemToBeClosed(it_remDrawing.m_Item);
                                }
                                wait.resume();
                            }
                        });
                        wait.suspend();
                    }

                    try
                    {
                        final WaitObject wobject = new WaitObject();
                        // Both loading dialogs assume a document is open; an exception here lands
                        // in the catch below and only gets logged.
                        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(it_remDrawing.GetDisplayName(), res.getString(R.string.saving), null);

                        kudoConnection.SyncAreskudoFile(it_remDrawing.m_Item, sFilePath, new CFxCloudStorage.OnUpdateFileContentListener()
                        {
                            @Override
                            public void onResult(final String storageId, final String s_versionId, String s_objectName, final int retCode, final String errString)
                            {
                                CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                                CFxFileAttributes attrs = CFxFileAttributes.getInstance();

                                // A conflict without a new name closes the session and retries the
                                // sync once on a new session. isUploadRepeated is set before the
                                // retry and cleared only after its result is handled, so a second
                                // conflict takes the branch below and ends as an error.
                                if(retCode == HttpURLConnection.HTTP_CONFLICT && s_objectName == null)
                                {
                                    //close drawing session and open it again
                                    kudoConnection.requestFileClose(it_remDrawing.m_Item);
                                    if (it_remDrawing.m_Item.isUploadRepeated)
                                    {
                                        // Passing an empty name instead of null skips this branch
                                        // on re-entry, so the 409 code falls through to the error
                                        // path.
                                        this.onResult(storageId, s_versionId, "", retCode, errString);
                                        return;
                                    }

                                    // The retry's result is forwarded to this same listener so
                                    // that success, rename and error handling stays in one place.
                                    final CFxCloudStorage.OnUpdateFileContentListener listener = this;
                                    kudoConnection.requestFileOpen(it_remDrawing.m_Item, new CFxCloudStorage.OnFileOpenListener()
                                    {
                                        @Override
                                        public void onResult(boolean isFileOpened, CFxCloudStorage.CFxKudoFileSession session)
                                        {
                                            try {
                                            if (isFileOpened)
                                            {
                                                it_remDrawing.m_Item.isUploadRepeated = true;
                                                kudoConnection.SyncAreskudoFile(it_remDrawing.m_Item, sFilePath, new CFxCloudStorage.OnUpdateFileContentListener()
                                                {
                                                    @Override
                                                    public void onResult(String s_storageId, String s_versionId, String s_objectName, int retCode, String errString)
                                                    {
                                                        listener.onResult(s_storageId, s_versionId, s_objectName, retCode, errString);
                                                        it_remDrawing.m_Item.isUploadRepeated = false;
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                // If the session cannot be reopened, the original
                                                // conflict is reported through the error path, again
                                                // with an empty name.
                                                listener.onResult(storageId, s_versionId, "", retCode, errString);
                                            }
                                            }
                                            catch (Exception ex)
                                            {
                                                Log.e(LOG_TAG, "Unexpected exception " + ex);
                                            }

                                        }
                                    });
                                    return;
                                }

                                if (retCode == HttpURLConnection.HTTP_OK)
                                {
                                    // Only an HTTP 200 result counts as success; every other code
                                    // marks the file offline-modified.
                                    CFxJNIEntryPoint.setDBMOD(0);
                                    String closeDocCommand = null;
                                    String replaceFileCommand = null;
                                    String newFilePath = sFilePath;
                                    CFxKudoItem kudoItem = it_remDrawing.m_Item;
                                    if (s_objectName != null) // the file got a new name: continue with the renamed file
                                    {
                                        kudoItem = new CFxKudoItem(s_objectName);
                                        kudoItem.id = storageId;
                                        kudoItem.versionId = s_versionId;
                                        kudoItem.isFile = true;
                                        kudoItem.isAvailableInCloud = true;
                                        kudoItem.isAvailableInCache = true;
                                        CFxAresKudoDrawing newRemDrawing = new CFxAresKudoDrawing(kudoItem);
                                        m_Drawings.add(newRemDrawing);

                                        Log.i(LOG_TAG, "File renamed to "+s_objectName);

                                        // Swaps the last path segment for the new name:
                                        // "/c/u/plan" renamed to "plan2" gives "/c/u/plan2".
                                        newFilePath = newFilePath.replaceFirst("/[^/]+$", "/") + s_objectName;
                                        File sFile = new File(sFilePath);
                                        File filePathToSave = new File(newFilePath);
                                        sFile.renameTo(filePathToSave);

                                        // The old item loses its version, and its attributes are
                                        // deleted, because the cache file now carries the new
                                        // object's id.
                                        it_remDrawing.m_Item.versionId = null;

                                        attrs.delete(sFilePath);
                                        attrs.setxattr(newFilePath, "availableInCloud", "true");
                                        attrs.setxattr(newFilePath, "id", storageId);
                                        replaceFileCommand = "_REPLACEOPENCLOUD \"ARES Touch\"\n"+storageId+"\n"+newFilePath+"\n";
                                        closeDocCommand = "^C^C_CLOSE\n";
                                    }

                                    // kudoItem is the old item, or the new one after a rename, so
                                    // the version and cloud flags go to whichever object the file
                                    // now maps to.
                                    kudoItem.isAvailableInCloud = true;
									attrs.setxattr(newFilePath, "offlineModified", "false");

									if(s_versionId!= null)
									{
                                        kudoItem.versionId = s_versionId;
										attrs.setxattr(newFilePath, "versionId", s_versionId);
									}

                                    // set the modification date one second past the current time
									File savedFile = new File(newFilePath);
                                    long newModDateUTC = Calendar.getInstance().getTimeInMillis() + 1000;
									savedFile.setLastModified(newModDateUTC);

									// After a rename the old session is closed and the rename
									// message is shown; wobject is handed to that message, not
									// resumed here.
									if (s_objectName != null)
									{
										kudoConnection.requestFileClose(it_remDrawing.m_Item);

										// If the document is already closing, the command to
										// reopen the renamed file is dropped.
										if(CFxApplication.GetApplication().GetActiveDocument().IsClosing())
                                            replaceFileCommand = null;

										CFxAresKudoDrawing.ShowRenameMessage(it_remDrawing.m_Item.name, s_objectName, newFilePath, closeDocCommand, replaceFileCommand, wobject);
									}
									else
									{
                                        wobject.resume();
                                    }
                                }
                                else
                                {
                                    // A failed sync leaves the file marked offline-modified.
                                    attrs.setxattr(sFilePath, "offlineModified", "true");
                                    final String cannotSyncMsg = kudoConnection.GetUploadError(retCode, errString);
                                    // With no message for this code, the waiting thread is
                                    // released silently.
                                    if (cannotSyncMsg == null)
                                    {
                                        wobject.resume();
                                        return;
                                    }

                                    ShowUploadMessage(false, cannotSyncMsg, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            wobject.resume();
                                        }
                                    });
                                }
                            }
                        });

                        wobject.suspend(); // wait until it is uploaded or errored
                    }
                    catch(Exception e)
                    {
                        Log.w(LOG_TAG, "unexpected exception occurred", e);
                    }
                }
                // Only the first matching drawing is handled; the fallback upload below runs only
                // when none matched.
                return;
            }
        }

		UploadNewFile(sFilePath);
    }

    @Override
    public CFxFileBrowserItem GetBackButton()
    {
        return m_BackFolder;
    }

    /**
     * Combines the user's cache directory with the connection's current virtual folder path, so it
     * follows the connection's folder, not m_Path.
     */
    @Override
    public String GetLocalPath()
    {
        return CFxAresKudoConnection.GetCacheDirForUser() + CFxApplication.GetApplication().GetBrowser().GetAresKudo().GetCurrentFolderVirtualPath();
    }

    /**
     * Runs the folder request off the UI thread. The background step ends when the request has
     * been sent, and results arrive later through the request's listener.
     */
    private static class ReadFolderTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        @SuppressWarnings("unchecked")
        protected Void doInBackground(Object... params)
        {
            // Parameters are positional: provider, folder, item list, drawing list, then the
            // completion runnable.
            CFxAresKudoContentProvider.RequestFolderContentAndFillLists((CFxAresKudoContentProvider) params[0], (CFxKudoItem) params[1], (List<CFxFileBrowserItem>) params[2], (List<CFxAresKudoDrawing>) params[3], (Runnable) params[4]);
            return null;
        }
    }
}
