/*
 * Connects the app to a Box account through the Box Android SDK and serves the file browser. It
 * handles signing in and out, listing the current folder, downloading files into a local cache
 * mirror, uploading new versions, creating and deleting items, and fetching referenced files on
 * demand. The constructor builds a session with user, folder and file APIs. The folder and file
 * APIs, the parent folder id and the active-download map are static, so static helpers and nested
 * tasks share them with the latest instance. Most network work runs in AsyncTask subclasses whose
 * results come back through listener interfaces, often on the background thread. A folder stack
 * supplies, after its bottom entry, the path under the cache's BOX directory where files are
 * stored.
 */
package com.pelvaria.ares;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxResponse;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxBoxDrawing;
import com.pelvaria.filebrowser.CFxFileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Stack;

/**
 * Extends CFxCloudConnection, overriding GetCachePath, GetFileInfo and GetStorageName and relying
 * on its CleanUpCache and CheckLastModificationDate.
 */
public class CFxBoxConnection extends CFxCloudConnection
{
	private static final String LOG_TAG = "CFxBoxConnection";

	/**
	 * Most recent listing of the folder named by m_ParentFolderId, stored by GetBoxFolderContent
	 * from a background thread and searched by name in ResolveReferences; null until a listing
	 * succeeds and again after one fails.
	 */
	public BoxIteratorItems mBoxListItems;
	/**
	 * Set to true by FinishConnection after a successful connection while the browser holds a Box
	 * connection.
	 */
	private boolean          m_bAppFolderCreated = false;
	/**
	 * True from the moment RequestAuthentication hands control to the SDK until an auth callback
	 * or a failed FinishConnection clears it.
	 */
	private boolean          m_bConnecting       = false;

	public  BoxSession    m_Session;
	private BoxApiUser    m_Api;
	/**
	 * Static, so UploadReferences and CreateFolderTask, which have no instance, can use it; each
	 * new connection replaces it and mFileApi with APIs bound to its own session.
	 */
	private static BoxApiFolder mFolderApi;  
	public static BoxApiFile   mFileApi;

	OnConnectedListener m_ConnectedListener;

	/**
	 * Static folder id targeted by listing, folder creation, UploadNewFile and the start of
	 * UploadReferences; setParentFolderId changes it for every instance.
	 */
	static String m_ParentFolderId = "0";

	public CFxBoxConnection (Activity aActivity)
	{    
		// Set before the BoxSession below is created, since that constructor takes its client
		// settings from these static BoxConfig fields.
		BoxConfig.CLIENT_ID   = aActivity.getResources().getString(R.string.id_box_app_key);
		BoxConfig.CLIENT_SECRET = aActivity.getResources().getString(R.string.id_box_app_key_secret);
		BoxConfig.REDIRECT_URL  = "https://api.box.com/oauth2";
		
		m_Session    = new BoxSession(aActivity);
		m_Api = new BoxApiUser(m_Session);
		mFolderApi = new BoxApiFolder(m_Session);
		mFileApi = new BoxApiFile(m_Session);

		mBoxListItems = null;
		m_FolderStack = new Stack <>();

		// Resolution of external references starts enabled; once this flag is set,
		// ResolveReferences and DownloadFile refuse new work.
		m_bLoadingExternalReferencesCancelled = false;
		// Static map shared by every DownloadFile; being a LinkedHashMap, the cancel handler
		// visits streams in the order they were opened.
		m_ActiveDownloads = new LinkedHashMap<>();
	}

	/**
	 * Folders the browser has entered, bottom entry first; GetCurrentFolderVirtualPath skips the
	 * bottom entry and GetBackFolder reads the one under the top.
	 */
	Stack <BoxFolder> m_FolderStack;
	
	@Override
	String GetCachePath()
	{
		// Same root that QueryCachedFile, UploadFile and DownloadFile build inline when mapping a
		// Box file to its cached copy.
		return CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/";
	}
	
	public void SetOnConnectedListener (OnConnectedListener aListener)
	{
		m_ConnectedListener = aListener;
	}

	public boolean IsLinked ()
	{
		// Checks only the user the session already holds; no request is sent.
		return m_Session.getUser() != null;
	}

	public boolean IsAppFolderCreated ()
	{
		return m_bAppFolderCreated;
	}

	public boolean IsConnecting()
	{
		return m_bConnecting;
	}
	
	public void setConnecting(boolean isConnecting) 
	{
		m_bConnecting = isConnecting;
	}

	public void setAppFolderCreated (boolean aValue)
	{
		m_bAppFolderCreated = aValue;
	}

	public void setParentFolderId (String aId)
	{
		m_ParentFolderId = aId;
	}
	
	public void PushFolder (BoxFolder aFolder)
	{
		m_FolderStack.push(aFolder);
	}
	public BoxFolder PopFolder ()
	{
		// Returns null instead of throwing when the stack is empty; the exception is only printed.
		BoxFolder aRet = null;
		try
		{
			aRet = m_FolderStack.pop();
		}
		catch (EmptyStackException aE)
		{
			aE.printStackTrace();
		}
		return aRet;
	}
	public BoxFolder PeekFolder()
	{
		// Like PopFolder it yields null on an empty stack, but the stack is left unchanged.
		BoxFolder aRet = null;
		try
		{
			aRet = m_FolderStack.peek();
		}
		catch (EmptyStackException aE)
		{
			aE.printStackTrace();
		}
		return aRet;
	}
	public BoxFolder GetBackFolder ()
	{
		// With only the bottom entry, or none, there is nowhere to go back to; otherwise the entry
		// below the top is returned without popping.
		if (m_FolderStack.size() <= 1)
		{
			return null;
		}
		return m_FolderStack.get(m_FolderStack.size()-2);
	}
	public String GetCurrentFolderVirtualPath ()
	{
		String aRet = "";
		// Starts at index 1 so the bottom entry adds no name: a stack of root, A, B gives "A/B",
		// and null entries are skipped without adding a separator.
		for (int i = 1; i < m_FolderStack.size(); ++i)
		{
			BoxFolder aCurrent = m_FolderStack.get(i);
			if (aCurrent != null)
			{
				if (!aRet.isEmpty())
					aRet += "/";

				aRet += aCurrent.getName();
			}
		}

		return aRet;
	}			

	public void RequestAuthentication (OnConnectedListener aListener)
	{
		// The task object is also the session's auth listener, so the SDK's success and failure
		// callbacks reach the listener handed to execute.
		class _RequestAuthentication extends AsyncTask <OnConnectedListener, Void, Void> implements BoxAuthentication.AuthListener
		{
			OnConnectedListener m_Listener;

			@Override
			public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo aInfo)
			{                
				// The caller hears of success before the connecting flag is cleared and
				// FinishConnection marks the app folder as created.
				m_Listener.onConnected (true);
				m_Session.setSessionAuthListener (null);
				setConnecting (false);
				FinishConnection (true);
			}
			
			@Override
			public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo aInfo, Exception aEx)
			{
				// Failure skips FinishConnection, so m_bAppFolderCreated keeps its previous value.
				m_Listener.onConnected (false);
				m_Session.setSessionAuthListener (null);
				setConnecting (false);
			}
			
			/**
			 * Refresh and logout events are ignored.
			 */
			@Override
			public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo aInfo) {}
			
			@Override
			public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo aInfo, Exception ex){}
			
			@Override
			protected Void doInBackground (OnConnectedListener... aParams)
			{
				m_Listener = aParams[0];
				// Registered before authenticate so the callbacks find a listener; each outcome
				// unregisters it again.
				m_Session.setSessionAuthListener(this);
				setConnecting (true);
				m_Session.authenticate();
				return null;
			}
		}

		new _RequestAuthentication().execute (aListener);
	}



	public void RequestParentFolderIdUpdation()
	{
		class _RequestParentFolderIdUpdation extends AsyncTask <OnConnectedListener, Void, Void>
		{
			@Override
			protected Void doInBackground (OnConnectedListener... aParams)
			{
				// Runs FinishConnection(true) on a background thread, which marks the app folder
				// as created when the browser has a Box connection.
				FinishConnection (true);
				return null;
			}
		}

		new _RequestParentFolderIdUpdation().execute();
	}	

	public void updateMenu ()
	{
		// Rebuilding the file list makes it pick up deletions; RemoveFile and RemoveFolder call
		// this on the UI thread.
		CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
	}
	
	public void FinishConnection (boolean aSuccess)
	{
		// Success counts only while the browser holds a Box connection; every other case clears
		// the connecting flag, while the success path leaves that flag untouched.
		if(CFxApplication.GetApplication ().GetBrowser ().GetBoxConnection() != null && aSuccess)
		{
			setAppFolderCreated (true);
		}
		else
		{
			setConnecting (false);
		}
	}

	public void RequestUnAuthentication (OnLogoutListener aListener)
	{
		// Nothing is signed out until CleanUpCache calls onConfirmed.
		CleanUpCache (new CFxCloudConnection.OnCleanUpCache()
		{
			@Override
			public void onConfirmed ()
			{
				class RequestUnAuthenticationTask extends AsyncTask <Void, Void, Void>
				{
					@Override
					protected Void doInBackground(Void... aParam)
					{
						// logout returns a future; aListener is told only when it completes, on
						// the thread the SDK completes it on, and whether or not the response
						// reports success.
						m_Session.logout().addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>()
						{
							@Override
							public void onCompleted(BoxResponse<BoxSession> response) 
							{
								aListener.onLoggedOut();
							}
						});	

						return null;
					}
				}

				new RequestUnAuthenticationTask().execute();
			}
		});		
	}

	public void RequestLinkedUser ()
	{
		// The current user's login is fetched in the background and written into the first
		// file-list entry when it arrives.
		new _RequestLinkAsyncTask().execute (m_Api);
	}

	public void QueryFolderBox (CFxBoxContentProvider.OnResultReadyBox aListener) 
	{
		// Each Query method starts one task and returns at once; results come through the given
		// listener, or for deletes through a list rebuild or an alert.
		new GetBoxFolderContent(aListener).execute();
	}
	public void QueryFile (BoxFile aFile, OnBoxDownloadListener aListener)
	{
		new DownloadFile (aFile, aListener).execute();
	}
	public void QueryFileSave (BoxFile aFile, CFxBoxDrawing.OnBoxFileUploaded aListener) 
	{
		new UploadFile (aFile, aListener).execute();
	}
	public void QueryRemoveFile (BoxFile aFile)
	{
		new RemoveFile (aFile).execute();
	}
	public void QueryRemoveFolder (BoxFolder aFolder) 
	{
		new RemoveFolder (aFolder).execute();
	}
	public void QueryCreateFolder (String aFolderName, CFxCloudConnection.OnCreateFolder aCreateFolderListener) 
	{
		// CreateFolderTask reads these three values by position, so their order must match its
		// doInBackground.
		new CreateFolderTask().execute(this, aFolderName, aCreateFolderListener);
	}
	public BoxApiFile getBoxApifile() 
	{
		return mFileApi;
	}
	public BoxApiFolder getBoxApifolder() 
	{
		return mFolderApi;
	}
	
	public File QueryCachedFile (BoxFile aFile)
	{
		// An empty virtual path yields "BOX//name"; java.io.File collapses the doubled separator.
		String filePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + aFile.getName();
		File cachedFile = new File (filePath);
		
		if (cachedFile.exists())
		{
			Date aDate = aFile.getModifiedAt();
			if(aDate!=null)
			{
				long time = aDate.getTime();
				// A copy older than the server's modification time counts as missing: a cached
				// time of 1000 ms against a server time of 2000 ms returns null. A file with no
				// server date is accepted as it is.
				if(cachedFile.lastModified()<time)
					return null;
			}
			
			return cachedFile;
		}
		
		return null;
	}
	
	@Override
	void GetFileInfo (String aID, final CFxCloudConnection.OnGetFileInfo aListener)
	{
		// The listener is called from the background task with the modified time, or 0 on failure;
		// the second argument it receives is always null.
		new GetFileInfoTask((aDate, aID1) -> aListener.onGetFileInfo(aDate, aID1)).execute(mFileApi, aID);
	}

	/**
	 * Open download streams mapped to the files they write, guarded by synchronizing on the map;
	 * the cancel handler in ResolveReferences closes each stream and deletes its file.
	 */
	protected static HashMap<OutputStream, File> m_ActiveDownloads;
	/**
	 * Once set, ResolveReferences returns false at once and DownloadFile refuses new downloads
	 * until setResolveReferencesCancelled(false) clears it.
	 */
	protected boolean m_bLoadingExternalReferencesCancelled;

	public static void setResolveReferencesCancelled(boolean p_aFlag) {
		// Acts on the browser's current Box connection, not on a given instance; with no
		// connection nothing happens, and setting the value it already has logs nothing.
		CFxBoxConnection aConn = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		if(aConn != null && aConn.m_bLoadingExternalReferencesCancelled != p_aFlag)
		{
			aConn.m_bLoadingExternalReferencesCancelled = p_aFlag;
			Log.i(LOG_TAG, "external references " + (p_aFlag ? "are blocked" : "going to be loaded again"));
		}
	}

	public static boolean getResolveReferencesCancelled() {
		CFxBoxConnection aConn = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		return aConn != null && aConn.m_bLoadingExternalReferencesCancelled;
	}

	/**
	 * Synchronized on the class, so one resolution runs at a time; the caller is blocked until the
	 * download callback resumes it.
	 */
	public synchronized static boolean ResolveReferences (String p_aFileName, String p_aBasePath)
	{
		final CFxBoxConnection aConn = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
		if(aConn.m_bLoadingExternalReferencesCancelled) {
			Log.i(LOG_TAG, "previously cancelled, not resolving");
			return false;
		}

		// The cache root and base path are split on the platform separator, while the reference
		// name is split on both slash and backslash so either style works.
		String aDelimiters = java.io.File.separator;
		String aCacheDir = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX";
		String [] aCachedTokens = aCacheDir.split(aDelimiters);


		String [] aXrefTokens = p_aFileName.split("[\\\\/]");
		String [] aParentTokens = p_aBasePath.split(aDelimiters);

		List <String> aXrefTokensList = new ArrayList <String>();
		List <String> aParentTokensList = new ArrayList <String>();

		aXrefTokensList.addAll (Arrays.asList(aXrefTokens));
		aParentTokensList.addAll (Arrays.asList(aParentTokens));

		// Walking backwards keeps indexes valid while removing: "." tokens go, and so do empty
		// ones except at index 0, which stands for a leading separator, so "a//./b" becomes a, b.
		for (int i = aXrefTokensList.size() - 1; i >= 0; --i)
		{
			if (aXrefTokensList.get (i).equals ("."))
			{
				aXrefTokensList.remove (i);

			}
			else if (aXrefTokensList.get(i).equals("") && i > 0)
			{
				aXrefTokensList.remove(i);
			}
		}

		// A single remaining token means the reference names only a file, with no folder part.
		boolean bPureFilename = false;
		if (aXrefTokensList.size () == 1)
			bPureFilename = true;

		// Drops leading tokens shared with the cache root: for a root of /c/BOX and a base path of
		// /c/BOX/A, the tokens "", c and BOX go one by one and A remains. A reference token goes
		// only when it matches the cache token at that same step.
		for (String aCachedName : aCachedTokens)
		{
			if (aCachedName.contentEquals(aParentTokensList.get (0))){
				aParentTokensList.remove (0);
			}
			if (!bPureFilename && aCachedName.contentEquals(aXrefTokensList.get(0)))
				aXrefTokensList.remove(0);
		}
		
		String aRefName = "";

		if (bPureFilename) {

			for (int i =0 ; i < aParentTokensList.size (); ++i)
			{
				String aName = aParentTokensList.get(i);

				aRefName += "/" + aName;
			}

		} else {

			for (int i =0 ; i < aXrefTokensList.size (); ++i)
			{
				String aName = aXrefTokensList.get(i);

				aRefName += "/" + aName;
			}

		}

		// Only this last token is looked up, and only in mBoxListItems: "sub/ref.dat" is fetched
		// as the item named ref.dat in the current listing.
		String aFileName = aXrefTokensList.get (aXrefTokensList.size() - 1);

		// A holder object lets the anonymous callback set the result, since captured locals must
		// be effectively final.
		final class ResultHelper {
			boolean bResolved = false;
		}
		final ResultHelper resultHelper = new ResultHelper();

		final WaitObject aWaitObj = new WaitObject ();
		CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider();

		if(aConn.mBoxListItems == null) {
			Log.e(LOG_TAG, "No folder contents available");
			return false;
		}

		boolean bFound = false;
		for (BoxItem item: aConn.mBoxListItems)
		{
			String name = item.getName();
			// The match is exact and case-sensitive; the first match is downloaded and the search
			// stops.
			if (name.equals(aFileName)) {
				final BoxFile file = (BoxFile)item;

				// The callback runs on the download task's thread and resumes the waiting thread
				// on every outcome, including a null file or an exception.
				aConn.QueryFile(file, new OnBoxDownloadListener() {
					@Override
					public void onReady(File node) {
						try {
							if (node != null) {
								resultHelper.bResolved = node != null && node.exists();
							} else
								Log.e(LOG_TAG, "download failed: \"" + aFileName + "\"");
						} catch (Exception ex) {
							Log.e(LOG_TAG, "unexpected exception", ex);
						}
						aWaitObj.resume();
					}
				});

				bFound = true;
				break;
			}
		}

		// No matching name means no download, no dialog and a false result.
		if(bFound)
		{
			Resources aResources = CFxApplication.GetApplication().getResources();
			CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(aResources.getString(R.string.loading_title),
					aResources.getString(R.string.downloading), new CFxLoadingDialog.OnCancelListener() {
						@Override
						public void onCancelled() {
							// Set before taking the lock, so a DownloadFile that has not yet
							// registered sees it under the lock and returns without opening a
							// file.
							aConn.m_bLoadingExternalReferencesCancelled = true;
							Log.i(LOG_TAG, "cancelling referenced file loading");

							// close all active downloads immediately, this will terminate network
							// calls as soon as possible
							synchronized (m_ActiveDownloads) {
								while(!m_ActiveDownloads.isEmpty())
								{
									for(OutputStream out : m_ActiveDownloads.keySet()) {
										try {
											out.close();
										} catch (IOException ex) {
											Log.e(LOG_TAG, "cannot close output stream", ex);
										}
										// Each partial file is deleted after its stream is closed,
										// so a cancelled download leaves no truncated copy in the
										// cache.
										m_ActiveDownloads.get (out).delete();
									}
									m_ActiveDownloads.clear();
								}
							}
						}
					});

			// Blocks here until onReady calls resume; the dialog is dismissed only afterwards.
			aWaitObj.suspend();

			CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		}

		// True only when a download callback delivered a file that exists.
		return resultHelper.bResolved;
	}

	public static boolean UploadReferences(String p_aFileName)
	{
		// Only paths containing "BOX" are handled; any other name returns true without a request.
		if(p_aFileName.contains("BOX"))
		{
			String aCacheDir = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/";

			// Doubled slashes are collapsed first so the split yields no empty tokens between
			// folders.
			p_aFileName = p_aFileName.replace("//", "/");
			
			String[] aCacheTokens = aCacheDir.split("/");
			String[] aFileTokens = p_aFileName.split("/");

			List<String> aFileTokenList = new ArrayList<String>();
			aFileTokenList.addAll (Arrays.asList(aFileTokens));

			
			if(aFileTokenList.isEmpty())
				return false;

			Resources aResources = CFxApplication.GetApplication().getResources();
			CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(aResources.getString(R.string.loading_title),
					aResources.getString(R.string.uploading), null);

			// Strips the leading tokens that match the cache root in order, stopping at the first
			// mismatch.
			for (String aCacheName : aCacheTokens)
			{
				if (aFileTokenList.get(0).contentEquals(aCacheName))
					aFileTokenList.remove(0);
				else
					break;
			}

			String aRefName = aFileTokenList.get(aFileTokenList.size() - 1);

			String aFilePath = aRefName.substring(0, aRefName.length());

			// With no Box connection the upload is skipped but still reported as success.
			if(CFxApplication.GetApplication().GetBrowser().GetBoxConnection() == null)
			{
				CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
				return true;
			}
		
			String aParentId = m_ParentFolderId;
			boolean bFirstFolderCreated = false;
			// Each pass cuts the text before the first "/" from aFilePath as one folder name and
			// moves aParentId into that folder, found by case-insensitive name or created. Once
			// bFirstFolderCreated is set, later levels are created without listing.
			for(int i=aFilePath.indexOf("/");i>=0;i=aFilePath.indexOf("/"))
			{
				String aFolderName = aFilePath.substring(0, i);
				aFilePath = aFilePath.substring(i+1, aFilePath.length());
				boolean bFound = false;

				if(!bFirstFolderCreated)
				{
					Iterator<BoxItem> iterator = null;
					try 
					{
						// Requests are sent synchronously, so the calling thread blocks for each;
						// every failure dismisses the dialog and returns false.
						iterator = mFolderApi.getItemsRequest(aParentId).send().iterator();
					} 
					catch (BoxException aE) 
					{
						aE.printStackTrace();
						CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
						return false;
					}

					// a folder created inside an empty parent is not remembered, the next level is listed again
					boolean bHasItems = iterator.hasNext();

					while (iterator.hasNext()) 
					{
						BoxItem currentItem = iterator.next();                 
						String id = currentItem.getId();                
						String name = currentItem.getName();   
						if(name.equalsIgnoreCase(aFolderName))
						{
							aParentId = id;
							bFound = true;
							break;
						}
					}

					if(!bFound)
					{
						try 
						{
							BoxFolder boxFolder = mFolderApi.getCreateRequest(aParentId, aFolderName).send();
							aParentId = boxFolder.getId();
							bFirstFolderCreated = bHasItems;
						}
						catch (BoxException aE) 
						{
							aE.printStackTrace();
							CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
							return false;
						}
					}
				}
				else
				{
					try 
					{
						BoxFolder boxFolder = mFolderApi.getCreateRequest(aParentId, aFolderName).send();
						aParentId = boxFolder.getId();
					}
					catch (BoxException aE) 
					{
						aE.printStackTrace();
						CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
						return false;
					}
				}
			}

			{
				// The file is looked for by its local name, case-insensitively, in the final
				// folder; if one exists it is left unchanged and nothing is uploaded.
				File aFileToUpload = new File(p_aFileName);   
				Iterator<BoxItem> iterator;
				try 
				{
					iterator = mFolderApi.getItemsRequest(aParentId).send().iterator();
				} 
				catch (BoxException aE) 
				{
					aE.printStackTrace();
					CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
					return false;
				}
				
				boolean bFileFound = false;
				while (iterator.hasNext()) 
				{
					BoxItem currentItem = iterator.next();                  
					String name = currentItem.getName();  				
					
					if(name.equalsIgnoreCase(aFileToUpload.getName()))
					{
						bFileFound = true;
						break;
					}
				}	
				
				if(!bFileFound)
				{
					try 
					{
						mFileApi.getUploadRequest(aFileToUpload, aParentId).send();
					} 
					catch (BoxException aE) 
					{
						aE.printStackTrace();
						CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
						return false;
					}
				}			
			}
		}
		// Also runs for names without "BOX", where no dialog was shown.
		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
		return true;
	}

	public boolean UploadNewFile(String p_aBoxFileName)
	{
		// Uploads synchronously into m_ParentFolderId as a new file; false when the path lacks
		// "BOX" or the request fails.
		if(p_aBoxFileName.contains("BOX"))
		{						
			File aFileToUpload = new File(p_aBoxFileName);
			try 
			{
				mFileApi.getUploadRequest(aFileToUpload, m_ParentFolderId).send();
			} 
			catch (BoxException aE) 
			{
				aE.printStackTrace();
				return false;
			}
			
			return true;
		}

		return false;
	}

	@Override
	String GetStorageName ()
	{
		return "Box";
	}

	///////////////////////////////////////////////////////////////////////////////////////
	
	static private class GetFileInfoTask extends AsyncTask<Object, Void, Void>
	{
		CFxCloudConnection.OnGetFileInfo m_Callback;

		public GetFileInfoTask(CFxCloudConnection.OnGetFileInfo aListener)
		{
			m_Callback = aListener;
		}

		@Override
		protected Void doInBackground(Object... aParams)
		{
			try
			{
				// aParams holds the file API, then the file id; the callback runs on this
				// background thread with the modification time in milliseconds.
				BoxFile file = ((BoxApiFile)aParams[0]).getInfoRequest((String)aParams[1]).send();
				long modif = file.getModifiedAt().getTime();
				m_Callback.onGetFileInfo(modif, null);
			}
			catch(Exception e)
			{
				// Any failure, including a missing modification date, reports 0.
				m_Callback.onGetFileInfo(0L, null);
			}

			return null;
		}
	}

	private static class CreateFolderTask extends AsyncTask<Object, Void, Boolean>
	{
		OnCreateFolder m_Listener;

		@Override
		protected Boolean doInBackground(Object... aParams)
		{			
			// Parameters arrive as connection, folder name and listener; the folder is created
			// inside the shared m_ParentFolderId.
			CFxBoxConnection aConnection = (CFxBoxConnection) aParams[0];
			String aBoxName = (String)aParams[1];
			m_Listener = (OnCreateFolder) aParams[2];

			try
			{
				mFolderApi.getCreateRequest (m_ParentFolderId, aBoxName).send().getId();
			}
			catch (BoxException aError)
			{
				Log.w (LOG_TAG, "Cannot create folder " + aBoxName + " (" + aError.getAsBoxError().getError() + ")", aError);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean aSuccess)
		{
			super.onPostExecute(aSuccess);

			// onPostExecute runs on the UI thread, so the list can be rebuilt here before the
			// listener hears the result.
			if (aSuccess)
			{
				CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
			}

			m_Listener.onFolderCreationDone(aSuccess, null);
		}
	}

	/**
	 * DownloadFile passes null when the download failed.
	 */
	public interface OnBoxDownloadListener
	{
		void onReady(File aBoxFile);
	}

	public class RemoveFolder extends AsyncTask<Void, Integer, Long>
	{
		BoxFolder m_Folder;

		public RemoveFolder (BoxFolder aFolder)
		{
			m_Folder = aFolder;
		}
		@Override
		protected Long doInBackground (Void... aParam)
		{
			try
			{
				// The delete blocks this background thread; the list rebuild it triggers is posted
				// to the browser's UI thread.
				mFolderApi.getDeleteRequest(m_Folder.getId()).send();
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

					@Override
					public void run ()
					{
						updateMenu();
					}
				});
			}
			catch (BoxException ex)
			{
				// A failed delete shows an alert and leaves the list as it is.
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

					@Override
					public void run ()
					{
						CFxFileBrowser aBrowser = CFxApplication.GetApplication().GetBrowser();
						new AlertDialog.Builder(aBrowser)
						.setMessage(R.string.could_not_delete_folder)
						.setNeutralButton(R.string.ok, null)
						.show();
					}    
				});
				
			}
			
			return null;
		}

	}
	
	public class RemoveFile extends AsyncTask<Account, Integer, Long>
	{
		BoxFile m_File;

		public RemoveFile (BoxFile aFile)
		{
			m_File = aFile;
		}

		@Override
		protected Long doInBackground (Account... aParam)
		{
			try
			{
				mFileApi.getDeleteRequest(m_File.getId()).send();
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() 
				{
					@Override
					public void run () 
					{
						updateMenu();
					}    
				});
			}
			catch (BoxException ex)
			{
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

					@Override
					public void run ()
					{
						CFxFileBrowser aBrowser = CFxApplication.GetApplication().GetBrowser();
						new AlertDialog.Builder(aBrowser)
								.setMessage(R.string.could_not_delete_file)
								.setNeutralButton(R.string.ok, null)
								.show();
					}    
				});
			}

			return null;
		}
	}

	public class UploadFile extends AsyncTask<Account, Integer, Long>
	{
		BoxFile m_File;
		CFxBoxDrawing.OnBoxFileUploaded m_ResultCallback;

		public UploadFile (BoxFile aFile, CFxBoxDrawing.OnBoxFileUploaded aResultCallback) 
		{
			m_File           = aFile;
			m_ResultCallback = aResultCallback;
		}

		@Override
		protected Long doInBackground (Account... aParam) 
		{
			boolean bSuccess = false;
			// The local copy at the cache path DownloadFile writes is sent as a new version of
			// m_File; the callback always hears success or failure, on this background thread.
			String filePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + m_File.getName();
			File   file     = new File (filePath);

			// Cutting the name from the end of the absolute path leaves the parent directory,
			// which is created if missing.
			File   path     = new File (file.getAbsolutePath().substring(
					0, file.getAbsolutePath().length() - file.getName().length()));

			if (!path.exists ())
			{
				//create folder if it doesn't exist
				path.mkdirs();
			}
			try 
			{
				mFileApi.getUploadNewVersionRequest(file, m_File.getId()).send();
				bSuccess = true;
			}
			catch (BoxException ex) 
			{
				ex.printStackTrace();
			} 
			finally 
			{
				m_ResultCallback.onReady (bSuccess);
			}

			return null;
		}
	}

	public class DownloadFile extends AsyncTask<Account, Integer, Long>
	{
		BoxFile                              m_File;
		OnBoxDownloadListener m_ResultCallback;

		public DownloadFile (BoxFile aFile, OnBoxDownloadListener aResultCallback) 
		{
			m_File           = aFile;
			m_ResultCallback = aResultCallback;
		}

		@Override
		protected Long doInBackground (Account... aParam) 
		{
			String filePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + "/BOX/" + GetCurrentFolderVirtualPath() + "/" + m_File.getName();
			File   file     = new File (filePath);

			File   path     = new File (file.getAbsolutePath().substring(
					0, file.getAbsolutePath().length() - file.getName().length()));

			if (!path.exists ())
			{
				//create folder if it doesn't exist
				path.mkdirs();
			}

			// An existing copy is checked against the server's modification time. An outdated one
			// is deleted and a new DownloadFile is started; otherwise it is handed back without
			// downloading. Here the callback comes from CheckLastModificationDate, not from the
			// finally below.
			if (file.exists ())
			{
				File fFile = file;
				CheckLastModificationDate(m_File.getId(), filePath, m_File.getModifiedAt().getTime(), (p_bOutdated, aPath)->{
					if (p_bOutdated)
					{
						fFile.delete();
						QueryFile(m_File, m_ResultCallback);
					}
					else
						m_ResultCallback.onReady(fFile);
				});

				return null;
			}

			try 
			{
				OutputStream fileOutputStream = null;
				try
				{
					// Checking the cancel flag and registering the stream under one lock means a
					// cancel either stops this download before it opens a file or finds and closes
					// its stream.
					synchronized (m_ActiveDownloads)
					{
						if(m_bLoadingExternalReferencesCancelled)
							return null;
						
						fileOutputStream = new FileOutputStream(file);
						m_ActiveDownloads.put(fileOutputStream, file);
					}
					// The SDK writes the response into the stream; if the cancel handler closes
					// it, the request fails and lands in the catch below.
					mFileApi.getDownloadRequest(fileOutputStream, m_File.getId()).send();

					synchronized (m_ActiveDownloads)
					{
						m_ActiveDownloads.remove(fileOutputStream);
					}
				}
				catch (Exception aExAFileStream)
				{
					Log.e(LOG_TAG, "unexpected exception", aExAFileStream);
					// On failure the stream is closed, the partial file deleted and file set to
					// null, so the callback below receives null.
					if(fileOutputStream != null)
					{
						synchronized (m_ActiveDownloads)
						{
							m_ActiveDownloads.remove(fileOutputStream);
						}

						fileOutputStream.close();
						fileOutputStream = null;
					}
					
					if(file.exists())
						file.delete();

					file = null;
				}
				finally
				{
					// Closes the stream after a successful download; after a failure or an early
					// return it is already null.
					if(fileOutputStream != null)
						fileOutputStream.close();
				}
			} 
			catch (Exception ex) 
			{
				Log.e(LOG_TAG, "unexpected exception", ex);
			} 
			finally 
			{
				// Runs on every path through the download, including the early return after a
				// cancel, where the file passed in does not exist.
				m_ResultCallback.onReady (file);
			}

			return null;
		}
	}

	public class GetBoxFolderContent extends AsyncTask<Account, Integer, Long>
	{
		CFxBoxContentProvider.OnResultReadyBox m_ResultProvider;

		public GetBoxFolderContent (CFxBoxContentProvider.OnResultReadyBox aResultProvider)
		{
			m_ResultProvider = aResultProvider;
		}

		/**
		 * Replaces mBoxListItems, which ResolveReferences later searches. If the request fails,
		 * the previous listing is cleared. The callback runs on this background thread and is
		 * skipped when there is no listing.
		 */
		@Override
		protected Long doInBackground(Account... aParam)
		{          
			List<BoxItem> folders = new ArrayList<>();    
			try
			{
				// setFields limits the response to size, id, modification time and name.
				mBoxListItems = mFolderApi.getItemsRequest(m_ParentFolderId)
						.setFields("size", "id", "modified_at", "name")
						.send();
			}
			catch (BoxException ex) 
			{
				ex.printStackTrace();
				mBoxListItems = null;
			}
			
			if(mBoxListItems == null)
				return null;

			for (BoxItem currentItem : mBoxListItems)
			{
				String id = currentItem.getId();       
				boolean bFolder = currentItem instanceof BoxFolder;
				
				if(!bFolder)
				{
					BoxFile aFile = (BoxFile) currentItem;
					// Files are kept only when the provider classes them as Drawing, Image, Pdf or
					// Other; any other type is left out.
					switch(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(aFile.getName()))
					{
					case Drawing:
					case Image:
					case Pdf:
					case Other:
						folders.add(aFile);
						break;
					default:
						break;
					}
				}
				
				if(bFolder)
					try 
				{
						// Each folder costs one more info request; a folder whose request fails is
						// left out of the result.
						BoxFolder boxFolder = mFolderApi.getInfoRequest(id).send();
						folders.add(boxFolder);
				} 
				catch (BoxException e) 
				{
					e.printStackTrace();
				}
			}
			m_ResultProvider.OnResultReadyBox (folders);            
			return null;
		}
	}
	
	public interface OnConnectedListener
	{
		/**
		 * Receives true after authentication succeeds and false after it fails.
		 */
		void onConnected (boolean aSuccess);
	}

	public interface OnLogoutListener
	{
		/**
		 * Called once the logout future completes.
		 */
		void onLoggedOut ();
	}

	class _RequestLinkAsyncTask extends AsyncTask <BoxApiUser, Void, BoxUser>
	{
		@Override
		protected BoxUser doInBackground (BoxApiUser... aParams)
		{
			BoxUser user = null;
			try
			{
				// Failure yields null, which onPostExecute ignores.
				user = aParams[0].getCurrentUserInfoRequest().send();                
			}
			catch (BoxException e)
			{                
				e.printStackTrace();
			}   

			return user;
		}

		@Override
		protected void onPostExecute (BoxUser aUser)    
		{
			CFxFileList aList = CFxApplication.GetApplication().GetBrowser().GetFileList();
			// Runs on the UI thread; the login replaces the first entry's name only when the list
			// has an entry and the user was fetched.
			if (!aList.IsEmpty() && aUser != null)
			{
				aList.getItem(0).SetFileName(aUser.getLogin());
			}
		}
	}
}
