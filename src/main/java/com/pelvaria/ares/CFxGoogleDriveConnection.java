/*
 * Links the app to a Google Drive account and runs Drive work (folder listing, download, upload,
 * copy, rename, delete, folder creation) as AsyncTasks on one shared static Drive service. Create
 * must run first; Connect then either opens the account chooser or starts DoAuth through
 * SetAccountName, and DoAuth calls FinishConnection, which builds s_Service and notifies the
 * OnConnectedListener. Downloads land in the cache directory's GDR folder twice: once as an
 * id-named cache copy and once as a title-named working copy. Working copies are listed in a
 * NUL-separated file that cleanupCacheCopies later deletes. ResolveReferences and UploadReferences
 * block their caller on a WaitObject until a listing or download callback resumes it.
 */
package com.pelvaria.ares;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.User;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxGoogleDriveDrawing;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//GOOGLE DRIVE SECTION

/**
 * Class that connects to Google Drive related services. It involves some client/server interaction.
 */
public class CFxGoogleDriveConnection
{
	private static final String LOG_TAG = "CFxGoogleDrvConn";
	/**
	 * Called at the end of FinishConnection with s_AppFolderId and whether an access token is
	 * held, on the thread that ran FinishConnection.
	 */
	public interface OnConnectedListener
	{
		public void onConnected(String sAppFolderId, boolean bSuccess);
	}

	/**
	 * Used only for the account chooser intent and to hold the selected account name; Drive calls
	 * use a GoogleCredential built from m_AuthToken instead.
	 */
	GoogleAccountCredential m_Credential;
	OnConnectedListener m_ConnectedListener;
	private Activity m_Activity;
	/**
	 * Static, so every instance shares one service. Null means unlinked: IsLinked and QueryFolder
	 * test it, and Unlink sets it back to null.
	 */
	static Drive s_Service;
	String m_AccountName;
	String m_AuthToken;
	/**
	 * Set to "root" by each Create, passed to the listener, and used by ResolveReferences as the
	 * folder to search.
	 */
	static String s_AppFolderId;

	/**
	 * Set by QueryFolder when it starts a listing; UploadNewFile and UploadReferences use it as
	 * the Drive parent folder.
	 */
	public String m_LastQueriedFolder;
	boolean m_bConnecting;
	/**
	 * Volatile because the loading dialog's cancel callback and the static setter write it, while
	 * CopyStreamToFile reads it on worker threads.
	 */
	volatile boolean m_bLoadingExternalReferencesCancelled;

	/**
	 * Create resets the listener to null, so this must be called after Create.
	 */
	public void SetOnConnectedListener(OnConnectedListener onConnectedListener)
	{
		this.m_ConnectedListener = onConnectedListener;
	}

	/**
	 * The last listing produced by GetFolderContent. GetCurrentFolder hands it out without a
	 * network call, and it is null until a listing has finished.
	 */
	List<File> m_CurrentContents;

	/**
	 * Navigation path of opened Drive folders. It is replaced with an empty stack on every
	 * FinishConnection and created lazily by PushFolder.
	 */
	Stack<File> m_FolderStack;
	/**
	 * Reads the saved account name and token from the private preferences file named after the
	 * package plus ".Google". A service is built straight away only when both are non-empty, so a
	 * previous link is restored without prompting the user.
	 */
	public void Create(Activity activity)
	{
		m_ConnectedListener = null;
		m_Activity = activity;
		Collection<String> scopes = Collections.singleton(DriveScopes.DRIVE);
		m_Credential = GoogleAccountCredential.usingOAuth2(activity, scopes);
		SharedPreferences preferences = activity.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".Google",
				Context.MODE_PRIVATE);
		// Empty defaults stand for "never linked" and drive the branch in Connect.
		m_AccountName = preferences.getString("linked_account", "");
		m_AuthToken = preferences.getString("access_token", "");
		s_AppFolderId = "root";
		m_bConnecting = false;
		m_bLoadingExternalReferencesCancelled = false;
		if (!(m_AccountName.isEmpty() || m_AuthToken.isEmpty()))
		{
			com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
			com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
			GoogleCredential credential = new GoogleCredential().setAccessToken(m_AuthToken);
			s_Service = new Drive.Builder(transport, jsonFactory, credential)
					.setApplicationName(m_Activity.getResources().getString(R.string.app_name)).build();
		}
	}

	/**
	 * Does nothing when a service already exists. With no saved account it opens the chooser,
	 * whose result comes back to the activity under REQUEST_GOOGLE_ACCOUNT. Otherwise it
	 * authenticates the saved account again through DoAuth.
	 */
	public void Connect()
	{
		if(s_Service == null)
		{
			if (m_AccountName.isEmpty())
			{
				// If no name is known it must be the first connect task. Prompt for a new name.
				m_Activity.startActivityForResult(m_Credential.newChooseAccountIntent(), CFxFileBrowser.REQUEST_GOOGLE_ACCOUNT);
			}
			else
			{
				SetAccountName(m_AccountName);
			}
			// Set in both branches and cleared by FinishConnection.
			m_bConnecting = true;
		}
	}

	/**
	 * Logs the action and runs Unlink in the background, which clears the token and the saved
	 * preferences and then rebuilds the file list.
	 */
	public void Disconnect()
	{
			CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Unlink");
			Unlink task = new Unlink();
			task.execute();
	}

	/**
	 * An empty name is ignored and leaves all state unchanged. DoAuth receives the device accounts
	 * as parameters but works from m_AccountName.
	 */
	void SetAccountName(String sAccount)
	{
		if (!sAccount.isEmpty())
		{
			m_AccountName = sAccount;
			m_Credential.setSelectedAccountName(sAccount);

			DoAuth task = new DoAuth();
			task.execute(AccountManager.get(m_Activity).getAccounts());

		}
	}

	void CreateToken()
	{
	}

	/**
	 * True once a service object exists; the stored token may still have expired.
	 */
	public boolean IsLinked()
	{
		return (s_Service != null);
	}

	public boolean IsConnecting()
	{
		return m_bConnecting;
	}

	/**
	 * Stores the flag into m_bConnecting, so passing true marks the connection as in progress,
	 * then rebuilds the visible file list.
	 */
	public void SetConnected(boolean bConnected)
	{
		this.m_bConnecting = bConnected;
		CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
		fileList.Rebuild();
	}

	/**
	 * Runs on DoAuth's worker thread. On success it saves the account name only if none is stored
	 * yet, fetches a token when none is held, saves the token if it changed, and rebuilds
	 * s_Service. In every case it resets the folder stack, logs analytics, clears m_bConnecting
	 * and notifies the listener. The reported result comes from m_AuthToken != null, not from
	 * bConnected; DoAuth's failure paths set the token to null first, so they report false.
	 */
	public void FinishConnection(boolean bConnected)
	{
		if(bConnected)
		{
			// remember the linked account
			SharedPreferences prefrences = m_Activity.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".Google",
					Context.MODE_PRIVATE);
			String savedAccountName = prefrences.getString("linked_account", "");
			if(savedAccountName.isEmpty())
			{
				SharedPreferences.Editor editor = prefrences.edit();
				editor.putString("linked_account", m_AccountName);
				editor.commit();
			}
			if(m_AuthToken == null)
			{
				try
				{
					// getToken blocks on the network, which is allowed here because the caller is
					// a background thread.
					m_AuthToken = GoogleAuthUtil.getToken(m_Activity, m_AccountName, "oauth2:" + DriveScopes.DRIVE);
				}
				catch (com.google.android.gms.auth.UserRecoverableAuthException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (GoogleAuthException e)
				{
					e.printStackTrace();
				}
			}

			String originalToken = prefrences.getString("access_token", "");
			// Writes only when the token differs from the stored one, avoiding a needless commit.
			if(m_AuthToken != null && !m_AuthToken.equals(originalToken))
			{
				SharedPreferences.Editor editor = prefrences.edit();
				editor.putString("access_token", m_AuthToken);
				editor.commit();
			}

			com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
			com.google.api.client.json.JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
			GoogleCredential credential = new GoogleCredential().setAccessToken(m_AuthToken);
			s_Service = new Drive.Builder(transport, jsonFactory, credential)
					.setApplicationName(m_Activity.getResources().getString(R.string.app_name)).build();
		}
		// Reset even after a failed link, so browsing starts again from an empty path.
		m_FolderStack = new Stack<File>();
		boolean bGoogleDriveLinked = true;
		if(m_AuthToken == null)
		{
			bGoogleDriveLinked = false;
			CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "Link", "Failed");
			CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Link");
		}
		else
		{
			CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "Link", "Success");
			CFxApplication.GetApplication().GetAnalytics().logCustom("GoogleDrive", "User Action", "Link");
		}

		m_bConnecting = false;
		if(m_ConnectedListener != null)
		{
			m_ConnectedListener.onConnected(s_AppFolderId, bGoogleDriveLinked);
		}
	}

	public void ExecCreateAppFolderTask()
	{
	}

	/**
	 * Ignores sFolderUri and synchronously passes the last finished listing to onResult, on the
	 * caller's thread. It passes null if no listing has finished yet.
	 */
	private void GetCurrentFolder(String sFolderUri, CFxGoogleDriveContentProvider.OnResultReady onResult)
	{

		onResult.onResultReady(m_CurrentContents);
	}

	/**
	 * When unlinked, no task starts and onResult is never called. The folder is recorded right
	 * after the task starts, before its results arrive.
	 */
	public void QueryFolder(String sFodlerUri, CFxGoogleDriveContentProvider.OnResultReady onResult)
	{
		if(s_Service != null)
		{
			GetFolderContent task = new GetFolderContent(sFodlerUri, onResult);
			task.execute();
			m_LastQueriedFolder = sFodlerUri;
		}
	}

	public void QueryFile(File file, CFxGoogleDriveDrawing.OnFileReady onResult)
	{
		DownloadFile task = new DownloadFile(file, onResult);
		task.execute();
	}

	/**
	 * Accepts null and swallows close errors, so cleanup in catch and finally blocks cannot
	 * replace the method's result with an exception.
	 */
	private static void closeWithCatch(Closeable c)
	{
		if (null != c)
		{
			try
			{
				c.close();
			}
			catch (IOException ignored)
			{}
		}
	}

	/**
	 * Copies src into dst in 1 KB chunks, truncating dst. Before each write it checks the cancel
	 * flag; if set, it deletes the partial file and returns false. Both streams are closed in
	 * finally, so callers hand over ownership of src. An empty source yields an empty dst and
	 * true.
	 */
	private boolean CopyStreamToFile(InputStream src, java.io.File dst)
	{
		FileOutputStream os = null;

		try
		{
			byte[] buffer = new byte[1024];
			int nLen;
			dst.createNewFile();
			os = new FileOutputStream(dst, false);

			// read returns -1 at end of stream, so the loop stops there. It also stops on a 0-byte
			// read.
			while ((nLen = src.read(buffer)) > 0)
			{
				if (m_bLoadingExternalReferencesCancelled)
				{
					closeWithCatch(os);
					os = null;
					dst.delete();
					return false;
				}

				os.write(buffer, 0, nLen);
			}

			return true;
		}
		catch (IOException e)
		{
			// The partial file is deleted only if dst was opened, since a failed createNewFile or
			// open leaves os null.
			if (os != null)
			{
				closeWithCatch(os);
				os = null;
				dst.delete();
			}

			closeWithCatch(src);
			Log.e(LOG_TAG, ("cache copy failed, dst=\"" + dst.getName() + "\""));
			return false;
		}

		finally
		{
			closeWithCatch(os);
			closeWithCatch(src);
		}
	}

	/**
	 * An absolute path under the cache's GDR folder. The static final String instance also serves
	 * as the lock, so appends in rememberCopyForCleanup and reads in cleanupCacheCopies never
	 * overlap.
	 */
	private final static String CACHE_LIST_FILE = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/GDR/cleanup_lst.txt";

	/**
	 * Appends the name as UTF-8 followed by one NUL byte. For example, "/c/GDR/a.dwg" adds its 12
	 * bytes plus a 0. Failures are logged and the name is simply not recorded.
	 */
	private static void rememberCopyForCleanup(String filenameToRemember)
	{
		FileOutputStream os = null;

		synchronized (CACHE_LIST_FILE)
		{
			try
			{
				java.io.File file = new java.io.File(CACHE_LIST_FILE);

				if (!file.exists())
				{
					file.createNewFile();
				}

				os = new FileOutputStream(file, true /* append */);

				byte[] asBytes = filenameToRemember.getBytes("UTF-8");
				os.write(asBytes);
				os.write(0); /* nullterm separation */
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "could not remember cache copy for \"" + filenameToRemember + "\"", e);
			}
			finally
			{
				closeWithCatch(os);
			}
		}
	}

	/**
	 * Reads the list in a 4096-byte buffer, deletes each file named by a NUL-terminated entry, and
	 * carries an unterminated tail over to the next read. The list file itself is deleted in
	 * finally, so names that failed to delete are not retried later.
	 */
	public static void cleanupCacheCopies()
	{
		java.io.File file = new java.io.File(CACHE_LIST_FILE);

		if (!file.exists())
		{
			return;
		}

		FileInputStream is = null;

		synchronized (CACHE_LIST_FILE)
		{
			try
			{
				byte[] asBytes = new byte[4096];
				is = new FileInputStream(file);
				int nBytesLeft = 0;

				/* any number of files in the cache list */

				while (true)
				{
					// Fills only the free space after the carried-over bytes.
					int nBytesRead = is.read(asBytes, nBytesLeft, asBytes.length - nBytesLeft);

					// At end of file, leftover bytes are a name without a terminator; they are
					// only logged, not deleted.
					if (nBytesRead <= 0)
					{
						if (nBytesLeft > 0)
						{
							Log.e(LOG_TAG, "cannot clean up, " + nBytesLeft + " bytes left");
						}

						return;
					}

					nBytesLeft += nBytesRead;
					int nStrStart = 0;

					for (int nPos = 0; nPos < nBytesLeft; ++nPos)
					{
						if (asBytes[nPos] != 0)
						{
							continue;
						}

						// Example: the buffer "a\0bc" deletes "a" here, and "bc" is then moved to
						// the front with nBytesLeft = 2 so the next read can complete it.
						String strFilename = new String(asBytes, nStrStart, nPos - nStrStart, "UTF-8");
						java.io.File fileWillBeDeleted = new java.io.File(strFilename);

						try
						{
							if (fileWillBeDeleted.delete())
							{
								Log.d(LOG_TAG, "cache file deleted: \"" + strFilename + "\"");
							}
							else
							{
								Log.e(LOG_TAG, "could not delete cache file \"" + strFilename + "\"");
							}
						}
						catch (Exception e)
						{
							Log.e(LOG_TAG, "exception caught when trying to delete \"" + strFilename + "\"");
						}

						// The next name starts just after the NUL.
						nStrStart = nPos + 1;
					}

					// move an incomplete trailing name to the start of the buffer
					int nRemaining = 0;

					// Compacts the unterminated remainder to index 0 so the next read appends to
					// it.
					while (nStrStart < nBytesLeft)
					{
						asBytes[nRemaining++] = asBytes[nStrStart++];
					}

					nBytesLeft = nRemaining;

					if (nBytesLeft <= 0)
					{
						continue;
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				closeWithCatch(is);
				file.delete();
			}
		}
	}

	/**
	 * Starts UploadFile, which turns the local file at sFilePath into the id-named cache copy and
	 * uploads it as the content of file.
	 */
	public void QueryFileSave(File file, String sFilePath, CFxGoogleDriveDrawing.OnFileUploaded onUploaded)
	{
		UploadFile task = new UploadFile(file, sFilePath, onUploaded);
		task.execute();
	}

	/**
	 * Fire-and-forget: neither the copy's result nor its errors reach the caller.
	 */
	public void QueryCopyFile(File file, String sNewTitle)
	{
		CopyFile task = new CopyFile(file, sNewTitle);
		task.execute();
	}

	public void QueryRenameFile(File file, String newFileName)
	{
		RenameFile task = new RenameFile(file, newFileName);
		task.execute();
	}

	public void QueryRemoveFile(File file)
	{
		RemoveFile task = new RemoveFile(file);
		task.execute();
	}

	/**
	 * onCreated is called on the UI thread with the new folder id, or with null and false on
	 * failure.
	 */
	public void QueryCreateFolder(String sParentId, String sFolderName, CFxCloudConnection.OnCreateFolder onCreated)
	{
		CreateFolder task = new CreateFolder(sParentId, sFolderName, onCreated);
		task.execute();
	}

	public void PushFolder(File folder)
	{
		if(m_FolderStack == null)
		{
			m_FolderStack = new Stack<File>();
		}
		m_FolderStack.push(folder);
	}

	/**
	 * Returns null for an empty stack, and also when the stack was never created, because both
	 * EmptyStackException and NullPointerException are RuntimeExceptions.
	 */
	public File PopFolder()
	{
		File file = null;

		try
		{
			file = m_FolderStack.pop();
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Returns null when the stack is empty, leaving it unchanged.
	 */
	public File PeekFolder()
	{
		File file = null;

		try
		{
			file = m_FolderStack.peek();
		}
		catch(EmptyStackException e)
		{
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Returns the entry just below the top. For the stack [root, A, B] (size 3) it reads index 1,
	 * which is A. With fewer than two entries it returns null.
	 */
	public File PeekFolderParent()
	{
		File file = null;
		if(m_FolderStack.size() > 1)
		{
			file = m_FolderStack.get(m_FolderStack.size() - 2);
		}
		return file;
	}

	/**
	 * Builds the id-named cache path GDR/<id>.<ext>, taking the extension from the title after the
	 * last dot. A title without a dot, such as "readme", gives "<id>.readme". Returns null if that
	 * file is missing or older than Drive's modified date; equal timestamps count as current here.
	 */
	public java.io.File QueryCachedFile(File googleFile)
	{
		java.io.File cacheDir = CFxApplication.GetApplication().getCacheDir();
		String sCacheFileName = googleFile.getTitle();
		String extension = sCacheFileName.substring(sCacheFileName.lastIndexOf('.') + 1, sCacheFileName.length());
		sCacheFileName = cacheDir.getAbsolutePath() + "/GDR/" + googleFile.getId() + '.' + extension;

		java.io.File cachedFile = new java.io.File(sCacheFileName);
		if(!cachedFile.exists() || cachedFile.lastModified() < googleFile.getModifiedDate().getValue())
		{
			// no up-to-date copy in the cache
			cachedFile = null;
		}
		return cachedFile;
	}

	public String GetAppFolderId()
	{
		return s_AppFolderId;
	}

	/**
	 * Downloads through QueryFile and reports only the working copy's file name, not its full
	 * path, or "" when no file came back. The callback runs on DownloadFile's worker thread.
	 */
	public void SyncCachedFile(File file, boolean bRecursive, OnSyncFileReady OnFileReady) {
		CFxGoogleDriveDrawing drawing = new CFxGoogleDriveDrawing(file);
		QueryFile(file, Objects.requireNonNull(drawing).new OnFileReady(drawing) {
			public void onReady(java.io.File fileResult) {
				if (fileResult == null) {
					// could not open the file
					Log.w(LOG_TAG, "file not available");
					OnFileReady.onFileReady("");
					return;
				}

				String sFileName = fileResult.getName();
                OnFileReady.onFileReady(sFileName);
			}
		});
	}

	/**
	 * Acts on the browser's Drive connection and writes and logs only when the value changes. It
	 * does nothing when the browser has no connection.
	 */
	public static void setResolveReferencesCancelled(boolean bValue) {

		CFxGoogleDriveConnection googleDriveConnection = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

		if (googleDriveConnection != null && googleDriveConnection.m_bLoadingExternalReferencesCancelled != bValue) {
			googleDriveConnection.m_bLoadingExternalReferencesCancelled = bValue;
			Log.i(LOG_TAG, bValue? "external references are blocked" : "external references going to be loaded again");
		}
	}

	/**
	 * Reports false when the browser has no Drive connection.
	 */
	public static boolean getResolveReferencesCancelled() {
		CFxGoogleDriveConnection googleDriveConnection = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

		if (googleDriveConnection != null) {
			return googleDriveConnection.m_bLoadingExternalReferencesCancelled;
		}
		else {
			return false;
		}
	}

	/**
	 * Static synchronized, so only one resolution runs at a time. It trims the reference path
	 * against the cache folder path, looks up the reference's last segment by title in the cached
	 * listing, and if found downloads it. It returns true only when that download yields a
	 * non-empty name. The calling thread is blocked until the callback resumes the wait.
	 */
	public synchronized static boolean ResolveReferences(String sDrawingFileName, String sMasterFileName) {
		final CFxGoogleDriveConnection googleDrive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

		// The flag stays set until setResolveReferencesCancelled(false) is called, so every later
		// call returns false at once.
		if (googleDrive.m_bLoadingExternalReferencesCancelled) {
			Log.d(LOG_TAG, "previously cancelled, not resolving.");
			return false;
		}

		java.io.File cacheDir = CFxApplication.GetApplication().getCacheDir();

		String sCacheFolder = cacheDir.getAbsolutePath() + "/GDR";
		// Example: a cache path like "/data/cache/GDR" splits into ["", "data", "cache", "GDR"].
		String[] cacheFolders = sCacheFolder.split("/");

		// find vector to the referenced file inside the cache folder
		String[] refFolderAr = sDrawingFileName.split("/");
		String[] masterFolderAr = sMasterFileName.split("/");

		ArrayList<String> refFolders = new ArrayList<>();
		ArrayList<String> masterFolders = new ArrayList<>();
		refFolders.addAll(Arrays.asList(refFolderAr));
		masterFolders.addAll(Arrays.asList(masterFolderAr));

		// Walks backwards so removals do not shift the indices still to be visited. It drops "."
		// segments and empty ones except at index 0. For example, "./img/a.png" becomes ["img",
		// "a.png"], and "/x/a.png" keeps its leading "" as ["", "x", "a.png"].
		for (int i = (refFolders.size() - 1); i >= 0 ; i--) {
			if (refFolders.get(i).equals(".") || (refFolders.get(i).equals("") && i > 0)) {
				refFolders.remove(i);
			}
		}

		final Resources res = CFxApplication.GetApplication().getResources();
		// Cancelling the dialog sets the flag that CopyStreamToFile checks, so a running download
		// stops and later resolutions are refused.
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title),
				res.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener() {
					@Override
					public void onCancelled() {
						googleDrive.m_bLoadingExternalReferencesCancelled = true;
						Log.i(LOG_TAG, "cancelling referenced file loading");
					}
				});

		// A single segment means the reference is a bare file name that sits beside the drawing.
		boolean bInMasterFolder = (refFolders.size() == 1);
		String sAddress = "";
		// Each cache segment is compared only with the current head of each list, so only a
		// leading run of matching segments is removed.
		for(String folder : cacheFolders) {
			if (folder.contentEquals(masterFolders.get(0))) {
				masterFolders.remove(0);
			}

			if (bInMasterFolder == false && folder.contentEquals(refFolders.get(0))) {
				refFolders.remove(0);
			}
		}

		if(bInMasterFolder) {
			for (int i = 0; i < masterFolders.size(); i++) {
				String sFolder = masterFolders.get(i);

				if (i == (masterFolders.size() - 1)) {
					// this is the file name
				}
				sAddress += "/" + sFolder;
			}
		}
		else {
			for (int i = 0; i < refFolders.size(); i++) {
				String sFolder = refFolders.get(i);

				if (i == (masterFolders.size() - 1)) {
					// this is the file name
				}
				sAddress += "/" + sFolder;
			}
		}
		// Only the last segment is searched for; folder segments play no part in the lookup.
		String sFileName = refFolders.get(refFolders.size() - 1);
		final class ResultHelper
		{
			public boolean bResolved = false;
		}
		final ResultHelper resultHelper = new ResultHelper();
		String sFilePathFolder = googleDrive.GetAppFolderId();
		// Resumed once from the callback below: after the download reports back, or directly when
		// no title matches.
		final WaitObject wait = new WaitObject();
		CFxFileBrowserContentProvider provider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();
		googleDrive.GetCurrentFolder(sFilePathFolder,
				Objects.requireNonNull((CFxGoogleDriveContentProvider) provider).new OnResultReady((CFxGoogleDriveContentProvider) provider) {
					@Override
					public void onResultReady(final List<File> results)
					{
						boolean bFound = false;

						for (File file : results)
						{
							if (file.getTitle().equals(sFileName))
							{
								// referenced image file exists in the same folder
								bFound = true;
								// Marks the reference resolved only if the download produced a
								// non-empty working-copy name.
								googleDrive.SyncCachedFile(file, true, new OnSyncFileReady() {
									public void onFileReady(String path) {
										resultHelper.bResolved = (path != null && !path.isEmpty());
                                        wait.resume();
									}
								});
								break;
							}
						}

						if (bFound == false)
                        {
							wait.resume();
						}
					}
				});

		// Blocks here until resume is called from the download or listing callback.
		wait.suspend();
		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		return resultHelper.bResolved;
	}

	/**
	 * Runs a blocking insert on the calling thread into the last queried folder, with a fixed MIME
	 * type and the part after the last path separator as the title. The returned metadata is
	 * discarded and errors are only logged.
	 */
	public void UploadNewFile(String inputFileName)
	{
		File file = new File();
		String mimeType = "application/acad";
		String filename = inputFileName.substring(inputFileName.lastIndexOf(java.io.File.separatorChar) + 1);
		file.setTitle(filename);
		file.setMimeType(mimeType);
		file.setParents(Arrays.asList(new ParentReference().setId(m_LastQueriedFolder)));
		java.io.File fileContent = new java.io.File(inputFileName);
		FileContent mediaContent = new FileContent(mimeType, fileContent);
		try
		{
			file = s_Service.files().insert(file, mediaContent).execute();
		}
		catch (IOException e)
		{
			// An error occurred.
			Log.e(LOG_TAG, "IO exception in upload of new drawing " + inputFileName + ": " + e.getMessage());
		}
	}

	/**
	 * Uploads an image into the last queried folder only when no entry with the same title appears
	 * in the cached listing. It returns true only for a new upload. The local file is then copied
	 * to <dir>/<newId>.<ext> and its own path is recorded for cleanup, so cleanupCacheCopies later
	 * deletes the input file. The caller is blocked until the callback resumes the wait.
	 */
	public static boolean UploadReferences(String inputFileName)
	{
		class Result {
			public boolean value = false;
		}
		final Result result = new Result();
		final Resources res = CFxApplication.GetApplication().getResources();
		// No cancel listener is passed, so the upload cannot be stopped from this dialog.
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title),
				res.getString(R.string.uploading), null);
		final CFxGoogleDriveConnection googleDrive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

		String sRemoteFolder = googleDrive.m_LastQueriedFolder;

		int nPosition = inputFileName.lastIndexOf(java.io.File.separator);
		final String dbReferencedFileName = inputFileName.substring(nPosition + 1);

		CFxFileBrowserContentProvider provider = CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();

		final WaitObject wait = new WaitObject();
		googleDrive.GetCurrentFolder(sRemoteFolder,
				Objects.requireNonNull((CFxGoogleDriveContentProvider) provider).new OnResultReady((CFxGoogleDriveContentProvider) provider) {
					@Override
					public void onResultReady(final List<File> results)
					{
						boolean bFound = false;

						for (File file : results)
						{
							if (file.getTitle().equals(dbReferencedFileName))
							{
								// referenced image file exists in the same folder
								bFound = true;
								break;
							}
						}

						if (bFound == false) // create new
						{
							// The lowercased text after the last dot picks the MIME type. For
							// example, "Photo.JPG" gives "jpg" and image/jpeg, while a name
							// without a dot uses the whole name and ends in image/x-unknown.
							String extension = dbReferencedFileName.substring(dbReferencedFileName
									.lastIndexOf('.') + 1, dbReferencedFileName.length()).toLowerCase();
							String mimeType = null;
							if (extension.equals("jpg") || extension.equals("jpeg")) {
								mimeType = "image/jpeg";
							}
							else if (extension.equals("png")) {
								mimeType = "image/png";
							}
							else if (extension.equals("bmp")) {
								mimeType = "image/bmp";
							}
							else if (extension.equals("tif") || extension.equals("tiff")) {
								mimeType = "image/tiff";
							}
							else if (extension.equals("gif")) {
								mimeType = "image/gif";
							}
							else {
								mimeType = "image/x-unknown";
							}
							File file = new File();
							file.setTitle(dbReferencedFileName);
							file.setMimeType(mimeType);
							file.setParents(Arrays.asList(new ParentReference().setId(sRemoteFolder)));
							java.io.File fileContent = new java.io.File(inputFileName);
							FileContent mediaContent = new FileContent(mimeType, fileContent);
							try
							{
								file = s_Service.files().insert(file, mediaContent).execute();
								// Keeps the input's directory and swaps the name for the new id.
								// For example, "/c/GDR/pic.png" with id "abc" becomes
								// "/c/GDR/abc.png", matching the id-named layout QueryCachedFile
								// expects.
								String sCachedAddress = inputFileName.substring(0, nPosition + 1);
								sCachedAddress += file.getId() + "." + extension;
								googleDrive.CopyStreamToFile(new FileInputStream(fileContent), new java.io.File(sCachedAddress));
								rememberCopyForCleanup(inputFileName);
								result.value = true;
							} catch (IOException e) {
								// An error occurred.
								Log.e(LOG_TAG, "IO exception in upload of external references", e);
							}
						}

						wait.resume();
					}
				});

		wait.suspend();
		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		return result.value;
	}

	public void ExecUserInfoTask()
	{
		UserInfoTask task = new UserInfoTask();
		task.execute();
	}

	/**
	 * Fetches the token on a worker thread. A recoverable error launches the permission activity
	 * and returns without FinishConnection, so m_bConnecting stays true. Other errors null the
	 * token and report failure, and success calls FinishConnection(true), so the listener runs on
	 * this worker thread.
	 */
	public class DoAuth extends AsyncTask<Account, Integer, Long>
	{
		@Override
		protected Long doInBackground(Account... params)
		{
			try
			{
				m_AuthToken = GoogleAuthUtil.getToken(m_Activity, m_AccountName, "oauth2:" + DriveScopes.DRIVE);
			}
			catch(UserRecoverableAuthException auth)
			{
				m_Activity.startActivityForResult(auth.getIntent(), CFxFileBrowser.REQUEST_GOOGLE_NEED_PERMISSION);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				m_AuthToken = null;
				FinishConnection(false);
				return null;
			}
			catch (GoogleAuthException e)
			{
				e.printStackTrace();
				m_AuthToken = null;
				FinishConnection(false);
				return null;
			}

			FinishConnection(true);

			return null;
		}
	}

	public class CreateAppFolderTask extends AsyncTask<Account, Integer, Long>
	{
		@Override
		protected Long doInBackground(Account... params)
		{
			return null;
		}
	}

	/**
	 * Lists one folder page by page, sorts the result, hands it to the callback on the worker
	 * thread, then stores it in m_CurrentContents.
	 */
	public class GetFolderContent extends AsyncTask<Account, Integer, Long>
	{
		String m_sFolderUri;
		CFxGoogleDriveContentProvider.OnResultReady m_ResultProvider;

		public GetFolderContent(String sFodlerUri, CFxGoogleDriveContentProvider.OnResultReady onResultReady)
		{
			m_sFolderUri = sFodlerUri;
			m_ResultProvider = onResultReady;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			List<File> result = new ArrayList<File>();
			try
			{
				// The root query also includes items shared with the user. Another id, such as
				// "abc", gives "'abc' in parents and not trashed".
				String sQuery = m_sFolderUri.equals("root") ? "('root' in parents or sharedWithMe) and not trashed" : "'" + m_sFolderUri + "' in parents and not trashed";
				// Limits each response to the listed item fields plus nextPageToken, which drives
				// the paging loop.
				Drive.Files.List request = s_Service.files().list().setQ(sQuery)
						.setFields("nextPageToken,items(id,title,mimeType,fileSize,owners,modifiedDate,ownedByMe,downloadUrl,capabilities)");
				request.setDisableGZipContent(false);
				// Follows page tokens until one is null or empty. If a request fails, the pages
				// already collected are still sorted and delivered.
				do
				{
					FileList files = request.execute();
					result.addAll(files.getItems());
					request.setPageToken(files.getNextPageToken());
				}
				while (request.getPageToken() != null && request.getPageToken().length() > 0);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			// Folders come first, then titles compare ignoring case. For example, [b.dwg, Zed
			// (folder), a.dwg] sorts to [Zed, a.dwg, b.dwg].
			Collections.sort(result, new Comparator<File>()
			{
				@Override
				public int compare(File lhs, File rhs)
				{
					boolean bFolder1 = (lhs.getMimeType().compareToIgnoreCase("application/vnd.google-apps.folder") == 0);
					boolean bFolder2 = (rhs.getMimeType().compareToIgnoreCase("application/vnd.google-apps.folder") == 0);

					int nResult = 0;

					if(bFolder1 && !bFolder2)
					{
						nResult = -1;
					}
					else if(bFolder2 && !bFolder1)
					{
						nResult = 1;
					}
					else
					{
						nResult = lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
					}

					return nResult;
				}
			});

			// The callback runs before m_CurrentContents is updated, so GetCurrentFolder called
			// from inside it still sees the previous listing.
			m_ResultProvider.onResultReady(result);

			m_CurrentContents = result;

			return null;
		}
	}

	/**
	 * Deletes the Drive file by id and, on success, rebuilds the file list on the UI thread.
	 * Failures are only printed.
	 */
	public class RemoveFile extends AsyncTask<Account, Integer, Long>
	{
		File m_File;

		public RemoveFile(File file)
		{
			m_File = file;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			try
			{
				s_Service.files().delete(m_File.getId()).execute();
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
					}
				});
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Creates a folder under m_ParentId in the background and reports the result on the UI thread.
	 */
	public class CreateFolder extends AsyncTask<Account, Integer, String>
	{
		String m_ParentId;
		String m_Title;
		CFxCloudConnection.OnCreateFolder m_OnCreated;

		public CreateFolder(String sParentId, String sTitle, CFxCloudConnection.OnCreateFolder onCreated)
		{
			m_ParentId = sParentId;
			m_Title = sTitle;
			m_OnCreated = onCreated;
		}

		@Override
		protected String doInBackground(Account... params)
		{
			File folder = new File();
			folder.setTitle(m_Title);
			folder.setMimeType("application/vnd.google-apps.folder");
			folder.setParents(Collections.singletonList(new ParentReference().setId(m_ParentId)));
			try
			{
				// Requests only the id field, the one value handed to the callback.
				return s_Service.files().insert(folder).setFields("id").execute().getId();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String sFolderId)
		{
			// Success is derived solely from a non-null id.
			m_OnCreated.onFolderCreationDone(sFolderId != null, sFolderId);
		}
	}

	/**
	 * Patches only the title. Nothing is reported back and the list is not refreshed.
	 */
	public class RenameFile extends AsyncTask<Account, Integer, Long>
	{
		File m_File;
		String m_NewTitle;

		public RenameFile(File file, String sTitle)
		{
			m_File = file;
			m_NewTitle = sTitle;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			File file = new File();
			file.setTitle(m_NewTitle);
			try
			{
				Drive.Files.Patch patchRequest = s_Service.files().patch(m_File.getId(), file);
				patchRequest.setFields("title");
				patchRequest.execute();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	public class CopyFile extends AsyncTask<Account, Integer, Long>
	{
		File m_File;
		String m_Title;

		public CopyFile(File file, String sTitle)
		{
			m_File = file;
			m_Title = sTitle;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			File copiedFile = new File();
			copiedFile.setTitle(m_Title);

			try
			{
				s_Service.files().copy(m_File.getId(), copiedFile).execute();
			}
			catch(IOException e)
			{
				System.out.println("An error occurred: " + e);
			}

			return null;
		}
	}

	/**
	 * Renames the written local file to <dir>/<id>.<ext>, making it the id-named cache copy, then
	 * uploads it with m_File's metadata. For example, "/c/GDR/plan.dwg" with id "x1" becomes
	 * "/c/GDR/x1.dwg". The callback gets the updated File, or null if the rename or upload fails.
	 */
	public class UploadFile extends AsyncTask<Account, Integer, Long>
	{
		File m_File;
		String m_Path;
		CFxGoogleDriveDrawing.OnFileUploaded m_ResultCallBack;

		public UploadFile(File file, String sPath, CFxGoogleDriveDrawing.OnFileUploaded resultCallBack)
		{
			m_File = file;
			m_Path = sPath;
			m_ResultCallBack = resultCallBack;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			java.io.File fileContent = new java.io.File(m_Path);
			String titleName = fileContent.getAbsolutePath();
			String extension = titleName.substring(titleName.lastIndexOf('.') + 1, titleName.length());
			String idName = titleName.substring(0, titleName.lastIndexOf('/') + 1) + m_File.getId() +  '.' + extension;
			java.io.File fileById = new java.io.File(idName);
			if(fileContent.renameTo(fileById))
			{
				FileContent mediaContent = new FileContent(m_File.getMimeType(), fileById);
				try
				{
					File updateFile = s_Service.files().update(m_File.getId(), m_File, mediaContent).execute();
					long lModifiedDate = updateFile.getModifiedDate().getValue();
					// DownloadFile trusts the cache copy only when its time is strictly later than
					// Drive's modified date, so adding one second makes the fresh upload count as
					// current.
					fileById.setLastModified(lModifiedDate + 1000); // add an extra second
					m_ResultCallBack.onReady(updateFile);
					return null;
				}
				catch (IOException e)
				{
					// An error occurred.
					Log.e(LOG_TAG, "IO exception when uploading cache file", e);
				}
			}
			else
			{
				Log.e(LOG_TAG, "Renaming written cache file failed");
			}

			m_ResultCallBack.onReady(null);

			return null;
		}
	}

	/**
	 * Keeps two local files: the id-named cache copy, and a title-named working copy that is
	 * handed to the caller and recorded for cleanup. A cache copy newer than Drive's date is
	 * copied over; otherwise the file is downloaded into the cache copy first. The callback runs
	 * on this worker thread and gets null on failure or when no download URL exists.
	 */
	public class DownloadFile extends AsyncTask<Account, Integer, Long>
	{
		File m_File;
		CFxGoogleDriveDrawing.OnFileReady m_ResultCallback;

		public DownloadFile(File file, CFxGoogleDriveDrawing.OnFileReady resultCall)
		{
			m_File = file;
			m_ResultCallback = resultCall;
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			java.io.File cacheDir = CFxApplication.GetApplication().getCacheDir();

			// Keeps only the last path component of the title. For example, "a/b.dwg" gives
			// "b.dwg", and an empty name, "." or ".." falls back to the id.
			String sCacheFileName = new java.io.File(m_File.getTitle()).getName();
			if (sCacheFileName.isEmpty() || sCacheFileName.equals(".") || sCacheFileName.equals(".."))
			{
				sCacheFileName = m_File.getId();
			}
			// When the name has no dot, the whole name is used as the extension, e.g. id "x1"
			// gives "x1.x1".
			String extension = sCacheFileName.substring(sCacheFileName.lastIndexOf('.') + 1, sCacheFileName.length());
			sCacheFileName = cacheDir.getAbsolutePath() + "/GDR/" + sCacheFileName; /* folder for google drive material */
			java.io.File cachedFile2 = new java.io.File(sCacheFileName); /* second file, user instance */

			String sCacheFileById = cacheDir.getAbsolutePath() + "/GDR/" + m_File.getId() + '.' + extension;
			java.io.File cachedFile = new java.io.File(sCacheFileById);

			// Strictly newer is required, which is why UploadFile pushes its timestamp one second
			// ahead.
			if(cachedFile.exists() && cachedFile.lastModified() > m_File.getModifiedDate().getValue())
			{
				try
				{
					if (CopyStreamToFile(new FileInputStream(cachedFile), cachedFile2)) {
						Log.d(LOG_TAG, ("cache copy is valid, src=\"" + cachedFile.getName() + "\", dst=\"" + cachedFile2.getName() + "\""));
						// Only the working copy is recorded, so id-named cache copies survive
						// cleanup and can be reused.
						rememberCopyForCleanup(sCacheFileName);
						m_ResultCallback.onReady(cachedFile2);
						return null;
					}
				} catch (IOException ioe) {
					Log.e(LOG_TAG, ("IO exception when copying cache file"), ioe);
				}

				m_ResultCallback.onReady(null);
			}
			else
			{
				// Strips the file name to get the GDR directory and creates it on first use.
				java.io.File file = new java.io.File(cachedFile.getAbsolutePath().substring(0, (cachedFile.getAbsolutePath().length() - cachedFile.getName().length())));
				if(!file.exists())
				{
					// create cache folder
					file.mkdirs();
				}

				// attempt to download the file
				if(m_File.getDownloadUrl() != null && m_File.getDownloadUrl().length() > 0)
				{
					try
					{
						// Uses the service's request factory, so the access-token credential is
						// attached to the GET request.
						HttpResponse resp = s_Service.getRequestFactory().buildGetRequest(new GenericUrl(m_File.getDownloadUrl())).execute();
						if (CopyStreamToFile(resp.getContent(), cachedFile)) {
							if (CopyStreamToFile(new FileInputStream(cachedFile), cachedFile2)) {
								Log.d(LOG_TAG, "new cache copy after download, src=\"" + cachedFile.getName() + "\" dst=\"" + cachedFile2.getName() + "\"");
								rememberCopyForCleanup(sCacheFileName);
								m_ResultCallback.onReady(cachedFile2);
								return null;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				m_ResultCallback.onReady(null);
			}
			return null;
		}
	}

	/**
	 * Revokes the token through Play services, where failures are only printed. The finally block
	 * drops the service and blanks the stored account and token whatever happened. The file list
	 * is rebuilt on the UI thread afterwards.
	 */
	public class Unlink extends AsyncTask<Account, Integer, Long>
	{
		@Override
		protected void onPostExecute(Long aLong)
		{
			super.onPostExecute(aLong);
			CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			fileList.Rebuild();
		}

		@Override
		protected Long doInBackground(Account... params)
		{
			try
			{
				GoogleAuthUtil.clearToken(m_Activity, m_AuthToken);
			}
			catch (GooglePlayServicesAvailabilityException e)
			{
				e.printStackTrace();
			}
			catch (GoogleAuthException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				s_Service = null;
				SharedPreferences prefrences = m_Activity.getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".Google",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefrences.edit();
				editor.putString("linked_account", "");
				editor.putString("access_token", "");
				editor.commit();
				m_AccountName = "";
				m_AuthToken = null;
			}
			return null;
		}
	}

	/**
	 * Fetches the signed-in user's About record in the background. On the UI thread it takes
	 * emailAddress from the user's JSON string form and shows it as the name of the file list's
	 * first item, if the list is not empty.
	 */
	public class UserInfoTask extends AsyncTask<Account, Integer, User>
	{
		@Override
		protected User doInBackground(Account... params)
		{
			User user = null;
			try
			{
				About about = s_Service.about().get().execute();
				user = about.getUser();
			}
			catch(IOException ex)
			{
				Logger.getLogger(CFxGoogleDriveConnection.class.getName()).log(Level.SEVERE, null, ex);
			}
			return user;
		}
		@Override
		protected void onPostExecute(User user)
		{
			if(user != null)
			{
				try
				{
					// JSONObject.get throws JSONException when emailAddress is absent; that case
					// is logged below.
					String email = (String) new JSONObject(user.toString()).get("emailAddress");
					CFxFileList fl = CFxApplication.GetApplication().GetBrowser().GetFileList();
					if(!fl.IsEmpty())
					{
						fl.getItem(0).SetFileName(email);
					}
				}
				catch(JSONException ex)
				{
					Logger.getLogger(CFxGoogleDriveConnection.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Receives the working copy's file name without its directory, or "" when the download failed.
	 */
	public static abstract class OnSyncFileReady
	{
		public abstract void onFileReady(String sFileName);
	}
}
