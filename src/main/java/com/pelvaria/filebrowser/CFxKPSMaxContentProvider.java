/*
 * Shows a cloud folder reached through the KPSMax connection in the file browser, and keeps
 * locally cached copies in step with that folder when they are saved. Populate returns the header
 * and back item at once. A background task then asks the connection for the folder's entries,
 * turns them into drawing, annotation-file and folder items, and copies them into the shared file
 * list on the UI thread, but only if this provider is still the one the list uses. Drawings are
 * kept in m_Drawings so they can be freed and so a saved file can be matched to its cloud item.
 * OnFileSaved either syncs that item or uploads the file as new, holding the calling thread on a
 * WaitObject until the cloud callback, or the user's dismissal of an error dialog, resumes it.
 */
package com.pelvaria.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CFxKPSMaxContentProvider extends CFxFileBrowserContentProvider {

	private static final String LOG_TAG = "CFxKPSMaxCntntPrvdr";

	/**
	 * The folder shown by this provider; it is compared by reference with the connection's root
	 * and integration root folders.
	 */
	CFxKudoItem				m_Path;
	/**
	 * Drawings created for the current listing, plus those added after uploads or renames; null
	 * until Populate first runs.
	 */
	private List<CFxKPSMaxDrawing> m_Drawings;
	/**
	 * Back item chosen in Populate and returned by GetBackButton; null before the first Populate.
	 */
	CFxFileBrowserItem m_BackFolder;

	public CFxKPSMaxContentProvider(CFxKudoItem folder) {
		m_Path = folder;
	}

	/**
	 * The params array is untyped, so each execute call must pass exactly five values in the order
	 * cast below.
	 */
	private static class ReadFolderTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			// The parameter order must match the execute calls in Populate and
			// ItemForCloudObjectName: provider, folder, item list, drawing list, UI callback.
			RequestFolderContentAndFillLists(
					(CFxKPSMaxContentProvider) params[0],
					(CFxKudoItem) params[1],
					(List<CFxFileBrowserItem>) params[2],
					(List<CFxKPSMaxDrawing>) params[3],
					(Runnable) params[4]);
			// The folder content is delivered through the Runnable passed as the fifth parameter,
			// so no result is returned here.
			return null;
		}
	}

	/**
	 * Fills the caller's lists asynchronously: entries are appended after whatever items already
	 * holds, such as the header added by Populate, and onReceived is then posted to the browser's
	 * UI thread.
	 */
	public static void RequestFolderContentAndFillLists(
			final CFxFileBrowserContentProvider thisContentProvider,
			final CFxKudoItem path, final List<CFxFileBrowserItem> items,
			final List<CFxKPSMaxDrawing> drawings, final Runnable onReceived)
	{
		final CFxFileBrowser browser =
				CFxApplication.GetApplication().GetBrowser();
		final CFxKPSMaxConnection kudoConnection =
				browser.GetKPSMaxConnection();
		try
		{
			kudoConnection.RequestFolderContent(
				path, new CFxKPSMaxConnection.RequestFolderContentListener()
				{
					@Override
					public void onResult(List<CFxKudoItem> list)
					{
						try
						{
							CFxFileBrowser f = CFxApplication.GetApplication().GetBrowser();
							CFxFileList list1 = f.GetFileList();
							CFxFileBrowserContentProvider provider = list1.GetProvider();
							// Stale-result guard: if the file list has switched provider, or the
							// connection has moved to another folder since the request, the
							// entries are dropped. The finally block still posts onReceived, so
							// callers must recheck their own state.
							if (list == null ||
									provider != thisContentProvider ||
									kudoConnection.GetCurrentFolder() != path)
							{
								return;
							}
							for (CFxKudoItem data : list)
							{
								final String name = data.name;
								final CFxFileBrowserItem item;
								if (data.isFile)
								{
									// The type is judged from the name. Drawings also go into
									// drawings, and any type not listed hits continue, which skips
									// to the next entry of the for loop.
									switch (thisContentProvider.GetFileType(name))
									{
										case Drawing:
										{
											final CFxKPSMaxDrawing drawItem =
													new CFxKPSMaxDrawing(data);
											item = drawItem;
											drawings.add(drawItem);
											break;
										}
										case Image:
										case Pdf:
										case Other:
										{
											item = new CFxKPSMaxAnnotationFile(data);
											break;
										}
										default:
											continue;
									}
								}
								else
								{
									item = new CFxKPSMaxFolder(data);
								}
								items.add(item);
							}
						}
						finally
						{
							// Runs even after the early return or an exception while building
							// items, so the caller's Runnable is always posted once the listener
							// fires.
							if (onReceived != null)
							{
								browser.runOnUiThread(onReceived);
							}
						}
					}
				});
		}
		catch (JSONException ex)
		{
			// If the request throws, the listener never runs, so nothing is added and onReceived
			// is not posted.
			Logger.getLogger(CFxAresKudoContentProvider.class.getName())
					.log(Level.SEVERE, null, ex);
		}
	}


	public CFxKudoItem GetFolderKudoItem() { return m_Path; }

	/**
	 * Returns a list holding only the header. The folder entries are appended later by the task,
	 * and the Runnable then replaces the file list's content with this same list.
	 */
	@Override
	List<CFxFileBrowserItem> Populate()
	{
		// Frees the previous listing's drawings before a new m_Drawings replaces them.
		FreeResources();
		m_Drawings = new Vector<>();
		final List<CFxFileBrowserItem> items = new Vector<>();
		final CFxFileBrowser browser =
				CFxApplication.GetApplication().GetBrowser();
		final CFxKPSMaxConnection kudoConnection =
				browser.GetKPSMaxConnection();
		CFxKPSMaxConnection.setResolveReferencesCancelled(false);
		final int areskudoFeature = browser.getResources().getInteger(
				R.integer.feature_cloud_areskudo);

		// iconId also acts as a flag: it is set to 0 once a header with the integration's own icon
		// is added, so exactly one header is added on every path.
		int iconId = R.drawable.drawing_logo;
		String headerName;
		if (m_Path == kudoConnection.GetRootFolder()) {

			// At the root, going back leads to the storage list rather than to another cloud
			// folder.
			m_BackFolder = new CFxStorageFolder("", true);

			headerName = browser.getResources().getString(
				R.string.file_browser_areskudo_storages);
		}
		else
		{
			// With the feature value 2, the active integration's root acts like the root, so its
			// back item also leads to the storage list.
			boolean singleIntegrationMode = (areskudoFeature == 2);
			if (m_Path == kudoConnection.GetActiveIntgrationRootFolder() &&
					singleIntegrationMode)
			{
				m_BackFolder = new CFxStorageFolder("", true);
			}
			else
			{
				m_BackFolder = new CFxKPSMaxFolder(kudoConnection.GetBackFolder(), true);
			}
			final CFxKudoItem activeIntgrtion =
					kudoConnection.GetActiveIntgrationRootFolder();
			headerName = m_Path.name;
			if (activeIntgrtion != null && activeIntgrtion.icon != null)
			{
				items.add(new CFxFileListHeader(headerName, activeIntgrtion.icon));
				iconId = 0;
			}
		}
		if (iconId != 0)
		{
			items.add(new CFxFileListHeader(headerName, iconId));
		}

		// The same Vector is filled on the task's side and read on the UI thread; Vector
		// synchronizes each individual call.
		new ReadFolderTask().execute(this, m_Path, items, m_Drawings, new Runnable() {
			@Override
			public void run() {
				final CFxFileBrowser browser =
						CFxApplication.GetApplication().GetBrowser();
				final CFxFileBrowserContentProvider provider =
						browser.GetFileList().GetProvider();
				// Needed because the Runnable is posted even when the results were dropped, or
				// after the user has already left this folder.
				if (provider != CFxKPSMaxContentProvider.this)
				{
					return;
				}
				final CFxFileBrowser f = CFxApplication.GetApplication().GetBrowser();
				CFxFileList list = f.GetFileList();
				list.clear();
				list.addAll(items);
				OnRefreshFinished();
				// A size of 1 means only the header is present. At the root the message depends on
				// network availability, and OK triggers the back item so the user leaves the empty
				// root.
				if (items.size() == 1 && m_Path == kudoConnection.GetRootFolder())
				{
					// show message
					CFxFileBrowser activeBrowser = CFxApplication.GetApplication().GetBrowser();
					boolean bOnline = LicensingAndroidUtils.isNetworkAvailable();
					final String sMessage = activeBrowser.getResources().getString(bOnline ? R.string.no_connected_kudo_integrations : R.string.offline_kudo_root_is_empty);
					new AlertDialog.Builder(activeBrowser).setTitle("ARES Kudo").setIcon(android.R.drawable.ic_dialog_info).setMessage(sMessage)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								GetBackButton().OnClick();
								dialog.dismiss();
							}
						}).create().show();
				}
			}
		});
		return items;
	}

	/**
	 * A name already in the file list is refused locally with a null error. Otherwise the folder
	 * is created in the connection's current folder and the list is rebuilt on success.
	 */
	@Override
	public void CreateSubfolder(final String sName,
			final OnSubfolderCreationDoneListener listener) {
		final CFxFileList fileList =
				CFxApplication.GetApplication().GetBrowser().GetFileList();
		if (fileList.NameExists(sName))
		{
			listener.onResult(false, null);
			return;
		}
		final CFxKPSMaxConnection kudoConnection =
				CFxApplication.GetApplication().GetBrowser()
				.GetKPSMaxConnection();
		kudoConnection.requestCreateFolder(kudoConnection.GetCurrentFolder(),
			sName, new CFxCloudStorage.OnCreateFolderListener() {
				@Override
				public void onResult(boolean bInCloud, String id, String error) {
					if (bInCloud)
					{
						fileList.Rebuild();
					}
					listener.onResult(bInCloud, error);
				}
			});
	}

	public interface OnRemoteFileFound
	{
		void onDone(CFxFileBrowserItem file);
	}

	/**
	 * Reads m_Path again into temporary lists, leaving m_Drawings untouched, and resolves the
	 * first cloud entry with this display name that is available in the cloud. Reports the
	 * matching displayed item if one exists, otherwise the cloud item, or null.
	 */
	public void
	ItemForCloudObjectName(final String name, final OnRemoteFileFound found)
	{
		final List<CFxFileBrowserItem> items = new Vector<>();
		new ReadFolderTask().execute(this, m_Path, items, new Vector<CFxKPSMaxDrawing>(), new Runnable() {
			// Looks up the file list entry matching a cloud item of the given name
			@Override
			public void run()
			{
				Iterator iterator = items.iterator();
				while (iterator.hasNext())
				{
					CFxFileBrowserItem cloudItem = (CFxFileBrowserItem)iterator.next();
					// Only a cloud item with the exact name that is available in the cloud is
					// considered; headers are skipped.
					if ((cloudItem instanceof CFxFileListHeader) || (!cloudItem.GetDisplayName().equals(name)) || (!cloudItem.IsAvailableInCloud())) {
						continue;
					}
					CFxFileBrowserItem foundItem = null;
					CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
					// A drawing with the same id wins at once. Otherwise the last matching entry
					// available in the cloud wins, or the first match if none is. Example:
					// displayed [A (not in cloud), A (in cloud), B] gives the second A, and B
					// stops the scan.
					for (int i = 0; i < list.getCount(); i++)
					{
						CFxFileBrowserItem listItem = list.getItem(i);
						if ((listItem != null) && (!(listItem instanceof CFxFileListHeader)) && listItem.GetDisplayName().equals(name))
						{
							if ((cloudItem instanceof CFxKPSMaxDrawing) && (listItem instanceof CFxKPSMaxDrawing))
							{
								String id = ((CFxKPSMaxDrawing)cloudItem).m_Item.id;
								CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)listItem;
								if (id.compareTo(drawing.m_Item.id) == 0)
								{
									drawing.m_Item.isAvailableInCloud = true;
									foundItem = listItem;
									break;
								}
							}
							if ((foundItem == null) || (listItem.IsAvailableInCloud())) {
								foundItem = listItem;
							}
						}
						else if (foundItem != null)
						{
							break;
						}
					}
					if (foundItem != null)
					{
						found.onDone(foundItem);
						return;
					}
					// Nothing matched in the displayed list, so the freshly read item is returned,
					// with a drawing marked as available in the cloud.
					if ((cloudItem instanceof CFxKPSMaxDrawing)) {
						((CFxKPSMaxDrawing)cloudItem).m_Item.isAvailableInCloud = true;
					}
					found.onDone(cloudItem);
					return;
				}
				// Also reached when the listing was dropped by the stale-result guard, because
				// items stays empty.
				found.onDone(null);
			}
		});
	}

	/**
	 * Frees each drawing and empties the list; the list object itself is kept for reuse.
	 */
	@Override
	public void FreeResources()
	{
		if (m_Drawings != null)
		{
			for (CFxKPSMaxDrawing file : m_Drawings)
			{
				file.Free();
			}
			m_Drawings.clear();
		}
	}

	/**
	 * The owner activity is looked up again inside the Runnable because the active document may
	 * change before it runs. The dialog cannot be cancelled, so only its button's listener ends
	 * it, and callers use that to resume a waiting thread.
	 */
	public static void ShowUploadMessage(final boolean ok, final String errorString,
			final DialogInterface.OnClickListener onClickListener) {
		Activity activity = CFxApplication.GetApplication().GetActiveDocument();
		if (activity == null)
			activity = CFxApplication.GetApplication().GetBrowser();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = CFxApplication.GetApplication().GetActiveDocument();
				if (activity == null)
					activity = CFxApplication.GetApplication().GetBrowser();
				new AlertDialog.Builder(activity)
						.setIcon(ok ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
						.setTitle(ch.leica.sdk.R.string.app_name)
						.setMessage(errorString)
						.setNeutralButton("OK", onClickListener)
						.setCancelable(false).show();
			}
		});
	}

	/**
	 * Uploads into the connection's current folder under the file's base name. On success the
	 * callback resumes the waiting thread directly; on failure it resumes only when the user
	 * dismisses the error dialog.
	 */
	private void UploadNewFile(String sFilePath)
	{
		Log.d(LOG_TAG, "OnFileSaved: uploading \"" + sFilePath + "\" as new file");
		CFxFileAttributes attr = CFxFileAttributes.getInstance();
		final Resources res = CFxApplication.GetApplication().getResources();
		final CFxKPSMaxConnection kudoConnection =
				CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
		final WaitObject wait = new WaitObject();
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				wait.resume();
			}
		};
		// For example, "/cache/u/Plan.dwg" gives "Plan.dwg"; with no separator, lastIndexOf
		// returns -1 and the whole path is used.
		final String sCloudPath = sFilePath.substring(sFilePath.lastIndexOf(File.separator) + 1);
		try
		{
			CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
			document.showLoadingDialog(sCloudPath, res.getString(R.string.saving), null);
			kudoConnection.RequestNewFile(
				sCloudPath, kudoConnection.GetCurrentFolder(), sFilePath, true, new CFxCloudStorage.OnCreateFileListener() {
					@Override
					public void onResult(boolean bInCloud, String id, String error) {
						CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
						if (bInCloud)
						{
							Log.v(LOG_TAG, "file upload as new file succeeded");
							// Records the cloud id and clears the offline-modified state so that
							// later saves take the sync path in OnFileSaved.
							attr.setxattr(sFilePath, "availableInCloud", "true");
							attr.setxattr(sFilePath, "offlineModified", "false");
							attr.setxattr(sFilePath, "id", id);
							attr.removexattr(sFilePath, "modificationDate");
							CFxJNIEntryPoint.setDBMOD(0);
							new File(sFilePath).setLastModified(Calendar.getInstance().getTimeInMillis()+1000);
							wait.resume();
						}
						else
						{
							Log.e(LOG_TAG, "file upload as new file failed");
							attr.setxattr(sFilePath, "offlineModified", "true");
							String errorMsg = res.getString(R.string.upload_error);
							if (error != null)
							{
								errorMsg = String.format("%s\n\n%s", errorMsg, error);
							}
							ShowUploadMessage(false, errorMsg, listener);
						}
						// A drawing is added even when the upload failed, with isAvailableInCloud
						// set from bInCloud, so the next save can match it by name.
						CFxFileType type = GetFileType(sFilePath);
						if (type == CFxFileType.Drawing)
						{
							CFxKudoItem cfxKudoItem = new CFxKudoItem(sCloudPath);
							cfxKudoItem.isFile = true;
							cfxKudoItem.id = id;
							cfxKudoItem.isAvailableInCache = true;
							cfxKudoItem.isAvailableInCloud = bInCloud;
							CFxKPSMaxDrawing newCloudFile =
									new CFxKPSMaxDrawing(cfxKudoItem);
							m_Drawings.add(newCloudFile);
						}
					}
				});
			// Blocks until the callback or the error dialog calls resume.
			wait.suspend();
		}
		catch (Exception e)
		{
			Log.v(LOG_TAG, "unexpected exception", e);
		}
	}

	/**
	 * Only files under the user's cache directory are handled. The first drawing whose name and id
	 * match is synced; a file with no match is uploaded as new.
	 */
	@Override
	public void OnFileSaved(final String sFilePath)
	{
		final Resources res = CFxApplication.GetApplication().getResources();
		final CFxKPSMaxConnection kudoConnection =
				CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
		final String cacheDir = CFxKPSMaxConnection.GetCacheDirForUser();
		final String sCloudPath =
				sFilePath.substring(sFilePath.lastIndexOf(File.separator) + 1);
		CFxFileAttributes attr = CFxFileAttributes.getInstance();
		final String currentFileId = attr.getxattr(sFilePath, "id");
		String currentFileId_ = (currentFileId != null && !currentFileId.isEmpty())
				? currentFileId : null;
		// Removes the digits after the leading "WD", so a stored id "WD3+WEBDAV/x" also matches a
		// listing id "WD+WEBDAV/x". The value is empty when no id is stored.
		String currentFileIdWithoutWebdavIndex =
				currentFileId_ != null ? currentFileId_.replaceFirst(
						"^WD\\d+\\+WEBDAV", "WD+WEBDAV") : "";
		if (!sFilePath.startsWith(cacheDir))
		{
			return;
		}
		for (final CFxKPSMaxDrawing file : m_Drawings)
		{
			// Without a stored id, the name alone decides the match.
			if (file.m_Item.name.equals(sCloudPath) &&
					(currentFileId_ == null ||
					currentFileId_.equals(file.m_Item.id) ||
					currentFileIdWithoutWebdavIndex.equals(file.m_Item.id)))
			{
				// Offline saves also take the sync path; only a file confirmed missing in the
				// cloud while online is uploaded as new.
				if (!LicensingAndroidUtils.isNetworkAvailable() ||
						kudoConnection.ExistsInCloud(file.m_Item, sFilePath))
				{
					// file was downloaded and can be found in cloud - upload with sync.
					Log.d(LOG_TAG, "OnFileSaved: syncing \"" + sFilePath + "\"");
					// Opens an edit session first if none exists, waiting for the reply. On
					// success the item is registered with the active document to be closed later;
					// the sync runs even if the open failed.
					if (!kudoConnection.HasEditFileSession(file.m_Item))
					{
						final WaitObject wait = new WaitObject();
						kudoConnection.requestFileOpen(file.m_Item, new CFxKPSMaxStorage.OnFileOpenListener() {
							@Override
							public void onResult(boolean success, CFxKPSMaxStorage.CFxKudoFileSession session)
							{
								final CFxDocumentActivity activity =
										CFxApplication.GetApplication().GetActiveDocument();
								if (success && activity != null)
								{
									activity.setKudoItemToBeClosed(file.m_Item);
								}
								wait.resume();
							}
						});
						wait.suspend();
					}
					try
					{
						final WaitObject wait = new WaitObject();
						CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(file.GetDisplayName(), res.getString(R.string.saving), null);
						kudoConnection.SyncAreskudoFile(file.m_Item, sFilePath, new CFxKPSMaxStorage.OnUpdateFileContentListener() {
							@Override
							public void onResult(String newfileId, final String newVersionId, String newName, int code, String e)
							{
								CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
								CFxFileAttributes attr = CFxFileAttributes.getInstance();
								// Only HTTP 200 counts as success; any other code marks the file
								// as modified offline.
								if (code == HttpURLConnection.HTTP_OK)
								{
									CFxJNIEntryPoint.setDBMOD(0);
									String script1 = null, script2 = null;
									String newPath = sFilePath;
									CFxKudoItem cfxKudoItem = file.m_Item;
									// A new name means the server stored the file under another
									// name. For example, "/c/u/Plan.dwg" with newName "Plan
									// (1).dwg" becomes "/c/u/Plan (1).dwg", and the attributes
									// move to the new path.
									if (newName != null)
									{
										cfxKudoItem = new CFxKudoItem(
											newName);
										cfxKudoItem.id = newfileId;
										cfxKudoItem.versionId = newVersionId;
										cfxKudoItem.isFile = true;
										cfxKudoItem.isAvailableInCloud = true;
										cfxKudoItem.isAvailableInCache = true;

										final CFxKPSMaxDrawing newCloudFile =
												new CFxKPSMaxDrawing(cfxKudoItem);
										m_Drawings.add(newCloudFile);
										// file was renamed
										Log.i(LOG_TAG, "File renamed to " + newName);
										newPath = newPath.replaceFirst("/[^/]+$", "/") + newName;

										new File(sFilePath).renameTo(new File(newPath));
										file.m_Item.versionId = null;
										attr.delete(sFilePath);
										attr.setxattr(newPath, "availableInCloud", "true");
										attr.setxattr(newPath, "id", newfileId);
										script1 = "_REPLACEOPENCLOUD \"ARES Touch\"\n" + newfileId + "\n" + newPath + "\n";
										script2 = "^C^C_CLOSE\n";
									}

									// cfxKudoItem is the original item, or the renamed one created
									// above.
									cfxKudoItem.isAvailableInCloud = true;
									attr.setxattr(newPath, "offlineModified", "false");
									if (newVersionId != null)
									{
										cfxKudoItem.versionId = newVersionId;
										attr.setxattr(newPath, "versionId", newVersionId);
									}

									new File(newPath).setLastModified(Calendar.getInstance().getTimeInMillis()+1000);
									if (newName != null)
									{
										// close the old item and open up the renamed one
										kudoConnection.requestFileClose(file.m_Item);
										// While the document is closing, the reopen script is
										// dropped and only the close script is passed on.
										if (CFxApplication.GetApplication().GetActiveDocument().IsClosing())
											script1 = null;
										CFxKPSMaxDrawing.ShowRenameMessage(file.m_Item.name, newName, newPath, script2, script1, wait);
									}
									else
									{
										wait.resume();
									}
								}
								else
								{
									attr.setxattr(sFilePath, "offlineModified", "true");
									final String sError = kudoConnection.GetUploadError(code, e);
									// A null error text means no dialog is needed, so the waiting
									// thread is resumed at once.
									if (sError == null)
									{
										wait.resume();
										return;
									}
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											wait.resume();
										}
									};
									ShowUploadMessage(false, sError, listener);
								}
							}
						});
						wait.suspend();
					}
					catch (Exception e)
					{
						Log.w(LOG_TAG, "unexpected exception occurred", e);
					}
				}
				else
				{
					// file was downloaded but is no more available in cloud
					UploadNewFile(sFilePath);
				}
				// Only the first matching drawing is handled.
				return;
			}
		}
		UploadNewFile(sFilePath);
	}

	@Override
	public CFxFileBrowserItem GetBackButton()
	{ return m_BackFolder; }

	/**
	 * Built from the connection's current folder rather than m_Path, joined by plain
	 * concatenation.
	 */
	@Override
	public String GetLocalPath() {
		return CFxKPSMaxConnection.GetCacheDirForUser() +
				CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection().GetCurrentFolderVirtualPath();
	}

}
