/*
 * Connects the app to a Dropbox account and mirrors remote files into a local cache under the app
 * cache directory's DBX folder. The constructor restores a client from the access token saved in
 * private preferences; LinkAccount starts the OAuth flow, and CheckAuth later stores the returned
 * token and builds the client. A stack of folder metadata tracks browsing, and its entries above
 * the root form the virtual path used by folder creation and uploads. Network work runs in
 * AsyncTask subclasses that report through listener interfaces, while ResolveReferences and
 * LookupCloudFile suspend the caller on a WaitObject until a task callback resumes it. A volatile
 * cancel flag is shared by the static reference helpers and the download loop.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EmptyStackException;
import java.util.Stack;

public class CFxDropboxConnection extends CFxCloudConnection
{
	private static final String LOG_TAG = "CFxDropboxConnection";
    /**
     * Volatile because the loading dialog's cancel callback writes it while DownloadFileTask reads
     * it on its background thread. Once true, ResolveReferences refuses to run until
     * setResolveReferencesCancelled(false) resets it.
     */
    protected volatile boolean m_bLoadingExternalReferencesCancelled = false;
	
	@Override
	String GetCachePath()
	{
		// Cache root for mirrored files; SyncCachedFile, ResolveReferences and UploadFileTask
		// build the same prefix inline, so a change here must be repeated there.
		return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX";
	}
	
	public interface OnConnectedListener
	{
		void onConnected(boolean connected);
	}
	
	/**
	 * The listener is consumed by CheckAuth, which clears it after a single report.
	 */
	public void SetOnConnectedListener(OnConnectedListener listener) { m_ConnectedListener = listener; }
	
	String m_DropboxKey;
	// Dropbox
	private DbxClientV2 m_Client;
	OnConnectedListener m_ConnectedListener;
	/**
	 * Index 0 holds the root folder; GetCurrentFolderVirtualPath skips it and GetBackFolder reads
	 * the entry below the top.
	 */
	Stack<FolderMetadata> m_FolderStack;
	Activity m_ParentActivity;
	
	/**
	 * With no stored token, m_Client stays null and IsLinked reports false. Any exception is
	 * caught and shown as a long toast on the activity, so construction itself does not throw.
	 */
	public CFxDropboxConnection(Activity activity)
	{
		m_ParentActivity = activity;
		m_FolderStack = new Stack<>();
		Exception ex = null;
		try
		{
			m_DropboxKey = m_ParentActivity.getResources().getString(R.string.id_db_app_key);
			SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE);
			String accessToken = prefs.getString("access-token", null);
			if (accessToken != null)
			{
				DbxRequestConfig config = new DbxRequestConfig("dropbox");
				m_Client = new DbxClientV2(config, accessToken);
			}
			
			// The uid of the latest finished authentication is written to preferences only when it
			// differs from the stored one.
			String uid = Auth.getUid();
			String storedUid = prefs.getString("user-id", null);
			if (uid != null && !uid.equals(storedUid))
			{
				prefs.edit().putString("user-id", uid).apply();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ex = e;
		}
		finally
		{
			if (ex != null)
			{
				String errMsg = String.format("Dropbox connection failed: %s", ex.getMessage());
				Toast.makeText(m_ParentActivity, errMsg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Linked only means a client object exists; the token is not checked against the server here.
	 */
	public boolean IsLinked()
	{
		return m_Client != null;
	}

	public void LinkAccount()
	{
		Auth.startOAuth2Authentication(CFxApplication.GetApplication().GetBrowser(), m_DropboxKey);
	}

	/**
	 * Does nothing unless a listener is set. A non-null token from the finished OAuth flow is
	 * persisted, the client is rebuilt and analytics logs status "1"; otherwise status "0" is
	 * logged. The listener is cleared after one report, so a repeated call needs
	 * SetOnConnectedListener again.
	 */
	public void CheckAuth()
	{
		if (m_ConnectedListener != null)
		{
			String accessToken = Auth.getOAuth2Token(); //get Access Token from the finished authentication
			if (accessToken != null)
			{
				//Store accessToken in SharedPreferences
				CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE)
						.edit()
						.putString("access-token", accessToken)
						.apply();

				//Initialize Dropbox Client
				DbxRequestConfig config = new DbxRequestConfig("dropbox");
				m_Client = new DbxClientV2(config, accessToken);
				if (m_Client != null)
				{
					CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage", "storage", "Dropbox", "status", "1");
				}
				else
				{
					CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage", "storage", "Dropbox", "status", "0");
				}
			}
			else
			{
				CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage", "storage", "Dropbox", "status", "0");
			}
			m_ConnectedListener.onConnected(accessToken != null);
			m_ConnectedListener = null;
		}
	}

	public void PushFolder(FolderMetadata folder)
	{
		m_FolderStack.push(folder);
	}

	/**
	 * Returns null instead of throwing when the stack is empty, printing the stack trace.
	 */
	public FolderMetadata PopFolder()
	{
		FolderMetadata ret = null;
		try
		{
			ret = m_FolderStack.pop();
		}
		catch (EmptyStackException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same as PopFolder but leaves the top entry in place; null on an empty stack.
	 */
	public FolderMetadata PeekFolder()
	{
		FolderMetadata ret = null;
		try
		{
			ret = m_FolderStack.peek();
		}
		catch (EmptyStackException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Parent of the current folder, the second entry from the top; null while the stack holds zero
	 * or one entry.
	 */
	public FolderMetadata GetBackFolder()
	{
		FolderMetadata ret = null;
		if (m_FolderStack.size() > 1)
		{
			ret = m_FolderStack.get(m_FolderStack.size() - 2);
		}
		return ret;
	}

	/**
	 * Joins entry names from index 1 upward with "/", with no leading slash and skipping null
	 * entries. Example: stack [root, Plans, null, Site A] yields "Plans/Site A"; at the root the
	 * result is "".
	 */
	public String GetCurrentFolderVirtualPath()
	{
		String ret = "";
		for (int i = 1; i < m_FolderStack.size(); i++)
		{
			FolderMetadata folderMetadata = m_FolderStack.get(i);
			if (folderMetadata != null)
			{
				if (!ret.isEmpty()) ret += "/";
				ret += folderMetadata.getName();
			}
		}
		return ret;
	}

	/**
	 * The inherited cache cleanup runs first, and UnlinkTask starts only from its confirmation
	 * callback.
	 */
	public void Unlink()
	{
		CleanUpCache(new OnCleanUpCache() {
			@Override
			public void onConfirmed() {
				new UnlinkTask().execute();
			}
		});
	}

	public void QueryFolderContent(String path, OnFolderContentReady handler)
	{
		new ListFolderTask(handler).execute(path);
	}

	/**
	 * The local copy mirrors the remote display path, e.g. /Plans/a.dwg maps to
	 * <cache>/DBX/Plans/a.dwg. An empty string passed to the handler means no usable local file.
	 */
	public void SyncCachedFile(FileMetadata file, boolean bForceSync, OnSyncFileReady resultHandler)
	{
		String path = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX" + file.getPathDisplay();
		File cacheFile = new File(path);
		// Parent directory obtained by cutting the file name off the end of the absolute path,
		// created on demand so the download can open its output stream.
		File folderPart = new File(cacheFile.getAbsolutePath().substring(0, cacheFile.getAbsolutePath().length() - cacheFile.getName().length()));
		if (!folderPart.exists()) folderPart.mkdirs();
		// Cached and forced: compare with the server modification time; a stale copy is deleted
		// and the recursive call then takes the download branch, because the file no longer
		// exists.
		if (cacheFile.exists() && bForceSync)
		{
			CheckLastModificationDate(file.getPathDisplay(), path, file.getServerModified().getTime(), (bInvalid, virtualPath) -> {
				if (bInvalid)
				{
					cacheFile.delete();
					SyncCachedFile(file, true, resultHandler);
				}
				else
				{
					resultHandler.onFileReady(path);
				}
			});
		}
		else if (!bForceSync)
		{
			resultHandler.onFileReady(!cacheFile.exists() ? "" : path);
		}
		else
		{
			// Forced with no cached copy: download into the mirrored path, reporting "" on error.
			DownloadFileTask downloadTask = new DownloadFileTask(path, new OnDownloadReady() {
				@Override
				public void onError(Exception e) {
					resultHandler.onFileReady("");
				}

				@Override
				public void onDownloadComplete(String path) {
					resultHandler.onFileReady(path);
				}
			});
			downloadTask.execute(file);
		}
	}

	/**
	 * Uploads the cached copy of the file back over its remote display path.
	 */
	public void SyncDropboxFile(FileMetadata file, OnUploadReady resultHandler)
	{
		new UploadFileTask(file, resultHandler).execute();
	}

	/**
	 * The handler runs from GetFileInfoTask's doInBackground, so it is called on a background
	 * thread, with (0, null) when the target is not a file or the request fails.
	 */
	@Override
	void GetFileInfo(String dstPath, OnGetFileInfo handler)
	{
		new GetFileInfoTask((latestLastModification, revNo) ->
				{
					handler.onGetFileInfo(latestLastModification, revNo);
				}).execute(m_Client, dstPath);
	}

	/**
	 * Returns true when the metadata request succeeded, whether the target is a file or a folder,
	 * and false after an exception. The caller is suspended until the task's callback resumes the
	 * WaitObject.
	 */
	public boolean LookupCloudFile(String targetFile)
	{
		WaitObject wait = new WaitObject();
		GetFileInfoTask task = new GetFileInfoTask((latestLastModification, revNo) ->
				{
						wait.resume();
				});
		task.execute(m_Client, targetFile);
		wait.suspend();
		return task.result;
	}

	public void QueryShareLink(FileMetadata file)
	{
		new QueryShareLinkTask().execute(file);
	}

	public void DeleteFile(FileMetadata file, OnDeleteReady handler)
	{
		new DeleteFileTask(handler).execute(file);
	}

	public void DeleteFolder(FolderMetadata folder, OnDeleteReady handler)
	{
		new DeleteFolderTask(handler).execute(folder);
	}

	public void CreateFolder(String folderName, OnCreateFolder handler)
	{
		new CreateFolderTask().execute(this, folderName, handler);
	}
	
	/**
	 * Runs the upload on the calling thread between showing and dismissing a loading dialog.
	 */
	public static boolean UploadReferences(String xrefFilename)
	{
		Resources res = CFxApplication.GetApplication().getResources();
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title), res.getString(R.string.uploading), null);
		boolean bResult = CFxApplication.GetApplication().GetBrowser().GetDropbox().UploadNewFile(xrefFilename);
		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		return bResult;
	}
	
	/**
	 * Only local paths inside the DBX cache map to a remote path; anything else returns false, as
	 * do a missing local file and a failed upload. The remote file is overwritten.
	 */
	public boolean UploadNewFile(String xrefFilename)
	{
		if (xrefFilename.contains("/DBX/"))
		{
			// Dropbox path relative to the local cache folder
			String dbxPath = xrefFilename.replaceAll("//", "/");
			// Example: "/data/app/cache//DBX/Plans/x.dwg" becomes
			// "/data/app/cache/DBX/Plans/x.dwg", and the lazy match up to the first "/DBX/" leaves
			// "/Plans/x.dwg".
			dbxPath = dbxPath.replaceFirst(".*?/DBX/", "/");
			FileInputStream fis;
			try
			{
				fis = new FileInputStream(xrefFilename);
			}
			catch (FileNotFoundException e)
			{
				return false;
			}
			try
			{
				m_Client.files()
					.uploadBuilder(dbxPath)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(fis);	
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "cannot close input stream", e);
				}
			}
			return true;
		}
		return false;		
	}

	/**
	 * Acts on the browser's Dropbox instance and does nothing when there is none; it logs only
	 * when the value actually changes.
	 */
	public static void setResolveReferencesCancelled(boolean bValue)
	{
        CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
        if (dropbox != null)
	    {
	        if (dropbox.m_bLoadingExternalReferencesCancelled != bValue)
            {
                dropbox.m_bLoadingExternalReferencesCancelled = bValue;
                Log.i(LOG_TAG, bValue ? "external references are blocked" : "external references going to be loaded again");
            }
	    }
	}

	public static boolean getResolveReferencesCancelled()
    {
        CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
        return dropbox != null && dropbox.m_bLoadingExternalReferencesCancelled;
    }

	/**
	 * Synchronized so only one reference resolution runs at a time. It maps the reference to a
	 * remote folder, lists that folder, and syncs the entry whose name matches, returning true
	 * only when a local path came back.
	 */
	public static synchronized boolean ResolveReferences(String dbReferencedFile, String targetFile)
	{
        CFxDropboxConnection dropbox = CFxApplication.GetApplication().GetBrowser().GetDropbox();
	    if (dropbox.m_bLoadingExternalReferencesCancelled)
        {
            Log.i(LOG_TAG, "previously cancelled, not resolving");
            return false;
        }

		String cachePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX";
		// Doubled slashes are collapsed and "." segments are removed below, so "./sub//x.dwg"
		// becomes the segments [sub, x.dwg].
		dbReferencedFile = dbReferencedFile.replace("//", "/");
		String[] paths = cachePath.split("/");
		String[] targetSplit = targetFile.split("/");
		ArrayList<String> splitList = new ArrayList<>();
		ArrayList<String> targetSplitList = new ArrayList<>();
		splitList.addAll(Arrays.asList(dbReferencedFile.split("/")));
		targetSplitList.addAll(Arrays.asList(targetSplit));
        for (int i = splitList.size() - 1; i >= 0; i--)
        {
            if (splitList.get(i).equals(".")) splitList.remove(i);
        }

        Resources res = CFxApplication.GetApplication().getResources();
        // Cancelling the dialog sets the shared flag, which aborts the running download and blocks
        // later resolutions.
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(res.getString(R.string.loading_title), res.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener() {
            @Override
            public void onCancelled() {
                dropbox.m_bLoadingExternalReferencesCancelled = true;
                Log.i(LOG_TAG, "cancelling referenced file loading");
            }
        });
		// A single segment such as "xref.dwg" carries no folder, so the folder is taken from
		// targetFile instead.
		boolean bPureFilename = splitList.size() == 1;
		
		// Strip the local cache folder prefix from both paths
		for (int i = 0; i < paths.length; i++)
		{
			if (paths[i].contentEquals(targetSplitList.get(0))) targetSplitList.remove(0);
			if (!bPureFilename && paths[i].contentEquals(splitList.get(0)))
			{
				splitList.remove(0);
			}
		}
		
		// Query file info about reference
		String filePath = "";
        String folderPath = "";
		// Segments are joined with a leading "/" each, and folderPath keeps the prefix before the
		// last one. Example: [Plans, xref.dwg] gives folderPath "/Plans"; a single segment leaves
		// folderPath "", the root for listFolder.
		if (bPureFilename)
        {
            for (int i = 0; i < targetSplitList.size(); i++)
            {
                String refPart = targetSplitList.get(i);
                if (i == targetSplitList.size() - 1) folderPath = filePath;
                filePath += "/" + refPart;
            }
        }
        else
        {
            for (int i = 0; i < splitList.size(); i++)
            {
                String refPart = splitList.get(i);
                if (i == splitList.size() - 1) folderPath = filePath;
                filePath += "/" + refPart;
            }
        }
		
		// The file name to find in the listing is always the last reference segment, even when the
		// folder came from targetFile.
		String referenceName = splitList.get(splitList.size() - 1);
		// Mutable holder, since the anonymous callbacks can only capture effectively final locals.
		class ResultHelper
		{
			boolean bResolved = false;
		}
		ResultHelper result = new ResultHelper();
		WaitObject suspend = new WaitObject();
		// Every branch resumes the wait exactly once: on a sync result, on no matching file, or on
		// a listing error. Only the first matching file is synced, with force, so a stale or
		// missing copy is downloaded.
		dropbox.QueryFolderContent(folderPath, new OnFolderContentReady() {
			@Override
			public void onSuccess(ArrayList<Metadata> entries) {
                boolean bDownload = false;
                for (int i = 0; i < entries.size(); i++)
                {
                    Metadata entry = entries.get(i);
                    if (entry instanceof FileMetadata)
                    {
                        FileMetadata file = (FileMetadata)entry;
                        String fileName = file.getName();
                        if (fileName.equals(referenceName))
                        {
                            bDownload = true;
                            dropbox.SyncCachedFile(file, true, new OnSyncFileReady() {
                                @Override
                                public void onFileReady(String path) {
                                    result.bResolved = !path.isEmpty();
                                    suspend.resume();
                                }
                            });
                            break;
                        }
                    }
                }
                if (!bDownload) suspend.resume();
			}

			@Override
			public void onError(Exception e) {
				suspend.resume();
			}
		});
		// Blocks until a callback resumes it; the dialog is dismissed only afterwards.
		suspend.suspend();
        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		return result.bResolved;
	}

	@Override
	String GetStorageName()
	{
		return "Dropbox";
	}

	/**
	 * Static, so the connection, folder name and listener arrive as params in that order. Example:
	 * virtual path "Plans" plus "New" gives "Plans/New", prefixed to "/Plans/New"; at the root
	 * "/New" is already rooted.
	 */
	private static class CreateFolderTask extends AsyncTask<Object, Void, Boolean>
	{
		OnCreateFolder m_Listener;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			CFxDropboxConnection dropbox = (CFxDropboxConnection)params[0];
			String filePath = dropbox.GetCurrentFolderVirtualPath() + "/" + (String)params[1];
			m_Listener = (OnCreateFolder)params[2];
			if (!filePath.startsWith("/")) filePath = "/" + filePath;
			try
			{
				dropbox.m_Client.files().createFolderV2(filePath);
			}
			catch (DbxException e)
			{
				Log.w(LOG_TAG, "Cannot create folder " + params[1], e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// The file list is rebuilt only after a successful create; the listener is told either
			// way, with null as its second argument.
			if (result)
			{
				CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
			}
			m_Listener.onFolderCreationDone(result, null);
		}
	}

	/**
	 * Deletes by lower-case path; the result is false after an API error or when there is no
	 * client, which surfaces as a NullPointerException.
	 */
	public class DeleteFolderTask extends AsyncTask<FolderMetadata, Void, Boolean>
	{
		OnDeleteReady m_Callback;

		public DeleteFolderTask(OnDeleteReady callback)
		{
			m_Callback = callback;
		}

		@Override
		protected Boolean doInBackground(FolderMetadata... params)
		{
			boolean bResult = false;
			try
			{
				FolderMetadata folderMetadata = params[0];
				m_Client.files().delete(folderMetadata.getPathLower());
				bResult = true;
			}
			catch (DbxException ex)
			{
				ex.printStackTrace();
			}
			catch (NullPointerException ex)
			{

			}
			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			m_Callback.onDeleteComplete(result);
		}
	}

	/**
	 * Same flow as DeleteFolderTask, applied to a single file's lower-case path.
	 */
	public class DeleteFileTask extends AsyncTask<FileMetadata, Void, Boolean>
	{
		OnDeleteReady m_Callback;

		public DeleteFileTask(OnDeleteReady callback)
		{
			m_Callback = callback;
		}

		@Override
		protected Boolean doInBackground(FileMetadata... params)
		{
			boolean bResult = false;
			try
			{
				FileMetadata fileMetadata = params[0];
				m_Client.files().delete(fileMetadata.getPathLower());
				bResult = true;
			}
			catch (DbxException ex)
			{
				ex.printStackTrace();
			}
			catch (NullPointerException ex)
			{

			}
			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			m_Callback.onDeleteComplete(result);
		}
	}

	public interface OnDeleteReady
	{
		void onDeleteComplete(boolean success);
	}

	/**
	 * Creates a shared link; when one already exists it falls back to a temporary link instead.
	 * Other failures return null, and onPostExecute shares only a non-empty link.
	 */
	public class QueryShareLinkTask extends AsyncTask<FileMetadata, Void, String>
	{
		@Override
		protected String doInBackground(FileMetadata... params)
		{
			FileMetadata file = params[0];
			// create shared link
			String shareLink = "";
			try
			{
				SharedLinkMetadata dbxShareLink = m_Client.sharing().createSharedLinkWithSettings(file.getPathLower());
				shareLink = dbxShareLink.getUrl();
			}
			catch (CreateSharedLinkWithSettingsErrorException ex)
			{
				if (!ex.errorValue.isSharedLinkAlreadyExists())
				{
					ex.printStackTrace();
					return null;
				}
				try
				{
					GetTemporaryLinkResult result = m_Client.files().getTemporaryLink(file.getPathLower());
					shareLink = result.getLink();
				}
				catch (DbxException ex2)
				{
					ex2.printStackTrace();
					return null;
				}
			}
			catch (DbxException ex)
			{
				ex.printStackTrace();
				return null;
			}

			return shareLink;
		}

		@Override
		protected void onPostExecute(String s)
		{
			if (s != null && !s.isEmpty())
			{
				CFxApplication.GetApplication().ShareString(s);
			}
		}
	}

	/**
	 * Params are the client and a local cache path. The callback fires exactly once: server time
	 * and revision for a file, otherwise (0, null). result is true whenever the metadata request
	 * itself succeeded.
	 */
	private static class GetFileInfoTask extends AsyncTask<Object, Void, Void>
	{
		OnGetFileInfo m_Callback;
		boolean result = false;

		public GetFileInfoTask(OnGetFileInfo callback)
		{
			m_Callback = callback;
		}

		@Override
		protected Void doInBackground(Object... params)
		{
			try
			{
				DbxClientV2 client = (DbxClientV2)params[0];
				String fullFilePath = (String)params[1];
				// Strip the local cache folder prefix
				String filePath = fullFilePath.replaceFirst("^.*?/DBX", "");
				Metadata metaData = client.files().getMetadata(filePath);
				if (metaData instanceof FileMetadata)
				{
					FileMetadata fileMetadata = (FileMetadata) metaData;
	
					long latestLastModification = fileMetadata.getServerModified().getTime();
					String revNo = fileMetadata.getRev();
	
					// Good result
					result = true;
					m_Callback.onGetFileInfo(latestLastModification, revNo);
					return null;
				}
				result = true;
			}
			catch (Exception ex)
			{
				// Exception case
			}
			m_Callback.onGetFileInfo(0L, null);
			return null;
		}
	}

	/**
	 * The local source path is built from the browser's current virtual folder plus the file name,
	 * so the file must sit in the folder currently shown. Success is reported when no exception
	 * was stored.
	 */
	class UploadFileTask extends AsyncTask<String, Void, Void>
	{
		FileMetadata m_DbxFile;
		Exception m_Exception;
		OnUploadReady m_Callback;

		UploadFileTask(FileMetadata dbxFile, OnUploadReady callback)
		{
			m_DbxFile = dbxFile;
			m_Callback = callback;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			if (m_Exception != null)
			{
				m_Callback.onUploadComplete(false);
			}
			else
			{
				m_Callback.onUploadComplete(true);
			}
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// Example: virtual path "Plans" and name "a.dwg" give "<cache>/DBX/Plans/a.dwg".
			String path = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/DBX/" + GetCurrentFolderVirtualPath() + "/" + m_DbxFile.getName();
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(path);
			}
			catch (FileNotFoundException e)
			{
				m_Exception = e;
				return null;
			}
			try
			{
				m_Client.files()
						.uploadBuilder(m_DbxFile.getPathDisplay())
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(is);
			}
			catch (IOException e)
			{
				m_Exception = e;
				return null;
			}
			catch (DbxException e)
			{
				m_Exception = e;
				return null;
			}
			catch (NullPointerException e)
			{
				m_Exception = e;
				return null;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "cannot close input stream", e);
				}
			}
			return null;
		}
	}

	public interface OnUploadReady
	{
		void onUploadComplete(boolean success);
	}

	/**
	 * Streams the remote file into m_ResultPath in 1024-byte chunks. On error the partial file is
	 * deleted after the error callback; a cancelled download returns "" without an exception, so
	 * onDownloadComplete receives "" and ResolveReferences reports false.
	 */
	class DownloadFileTask extends AsyncTask<FileMetadata, Void, String>
	{
		OnDownloadReady m_ResultHandler;
		Exception m_Exception;
		String m_ResultPath;

		DownloadFileTask(String resultPath, OnDownloadReady resultHandler)
		{
			m_ResultPath = resultPath;
			m_ResultHandler = resultHandler;
		}

		@Override
		protected void onPostExecute(String filePath)
		{
			super.onPostExecute(filePath);
			if (m_Exception != null)
			{
				m_ResultHandler.onError(m_Exception);
				File fileToDelete = new File(m_ResultPath);
				fileToDelete.delete();
			}
			else
			{
				m_ResultHandler.onDownloadComplete(filePath);
			}
		}

		@Override
		protected String doInBackground(FileMetadata... params)
		{
			InputStream is = null;
			FileOutputStream os = null;
			try
			{
				FileMetadata file = params[0];
				is = m_Client.files()
						 .download(file.getPathLower())
						 .getInputStream();

				os = new FileOutputStream(m_ResultPath);
				byte[] buffer = new byte[1024];
				int count = 0;
				// The cancel flag is checked before every chunk is written, so cancellation takes
				// effect within one read.
				while ((count = is.read(buffer)) > 0)
				{
					if (m_bLoadingExternalReferencesCancelled)
                    {
                        // Drop the partially downloaded file
                        os.close();
                        File fileToDelete = new File(m_ResultPath);
                        fileToDelete.delete();
                        return "";
                    }
					os.write(buffer, 0, count);
				}
			}
			catch (DbxException e)
			{
				m_Exception = e;
			}
			catch (IOException e)
			{
				m_Exception = e;
			}
			catch (NullPointerException e)
			{
				m_Exception = e;
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						Log.e(LOG_TAG, "cannot close input stream", e);
					}
				}
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{
						Log.e(LOG_TAG, "cannot close output stream", e);
					}
				}
			}
			return m_Exception != null ? "" : m_ResultPath;
		}
	}

	public interface OnDownloadReady
	{
		void onDownloadComplete(String filePath);
		void onError(Exception ex);
	}
	
	public interface OnSyncFileReady
	{
		void onFileReady(String filePath);
	}
	
	/**
	 * doInBackground follows the cursor until no more pages remain and merges all pages into one
	 * result.
	 */
	class ListFolderTask extends AsyncTask<String, Void, ListFolderResult>
	{
		Exception m_Exception;
		OnFolderContentReady m_Handler;

		public ListFolderTask(OnFolderContentReady handler)
		{
			m_Handler = handler;
		}

		@Override
		protected void onPostExecute(ListFolderResult result)
		{
			super.onPostExecute(result);
			if (m_Exception != null)
			{
				m_Handler.onError(m_Exception);
				return;
			}
			ArrayList<Metadata> entries = new ArrayList<>();
			// Folders are always kept; files pass only when the provider classes them as Drawing,
			// Image, Pdf or Other, and all other types are dropped.
			for (Metadata metadata : result.getEntries())
			{
				if (metadata instanceof FolderMetadata)
				{
					entries.add((FolderMetadata)metadata);
				}
				else if (metadata instanceof FileMetadata)
				{
					FileMetadata fileMetadata = (FileMetadata)metadata;
					String filename = fileMetadata.getName();
					switch (CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(filename))
					{
						case Drawing:
						case Image:
						case Pdf:
						case Other:
							entries.add((FileMetadata)metadata);
							break;
					}
				}
			}
			// First show folders, then other files
			Collections.sort(entries, new Comparator<Metadata>() {
				@Override
				public int compare(Metadata o1, Metadata o2)
				{
					boolean dir1 = o1 instanceof FolderMetadata;
					boolean dir2 = o2 instanceof FolderMetadata;
					
					if (dir1 && !dir2) return -1;
					else if (dir2 && !dir1) return 1;

					return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});
			m_Handler.onSuccess(entries);
		}

		@Override
		protected ListFolderResult doInBackground(String... strings)
		{
			try
			{
				ListFolderResult result = m_Client.files().listFolder(strings[0]);
				ArrayList<Metadata> allEntries = new ArrayList<>(result.getEntries());
				while (result.getHasMore())
				{
					result = m_Client.files().listFolderContinue(result.getCursor());
					allEntries.addAll(result.getEntries());
				}
				return new ListFolderResult(allEntries, result.getCursor(), false);
			}
			catch (DbxException e)
			{
				m_Exception = e;
			}
			catch (NullPointerException e)
			{
				m_Exception = e;
			}
			return null;
		}
	}

	public interface OnFolderContentReady
	{
		void onSuccess(ArrayList<Metadata> entries);
		void onError(Exception e);
	}

	/**
	 * The token is revoked with any failure ignored, then the client and the stored token are
	 * cleared so the next connection starts unlinked. The file list is rebuilt on completion.
	 */
	class UnlinkTask extends AsyncTask<String, Void, Void>
	{
		public UnlinkTask()
		{
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				m_Client.auth().tokenRevoke();
			}
			catch (DbxException | NullPointerException e)
			{

			}
			m_Client = null;
			CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".DBX", Context.MODE_PRIVATE)
					.edit()
					.putString("access-token", null)
					.apply();
			return null;
		}
	}
}
