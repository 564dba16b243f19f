/*
 * Fills the file browser either with the contents of one local folder or, when no folder is set,
 * with a startup view. The startup view starts as three fixed rows: a local header, the drawing
 * folder and a cloud separator. FillWithCloudsTask then runs in the background to check the Kudo
 * capability and link accounts. It appends the cloud entries on the UI thread, and only while the
 * list still holds exactly those three rows. A FileObserver on the shown folder rebuilds the list
 * when files are created or written, until FreeResources stops it.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;
import com.pelvaria.licensing.utils.LicensingUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CFxStorageContentProvider extends CFxFileBrowserContentProvider
{
	/**
	 * Watches only for new files and for files closed after writing in the shown folder.
	 */
	public class CFxFolderObserver extends FileObserver
	{
		public CFxFolderObserver(String path)
		{
			super(path, CREATE | CLOSE_WRITE);
		}

		@Override
		public void onEvent(int event, String path)
		{
			// A null path means the event is not about a named child, so no rebuild is needed.
			if ((event & FileObserver.ALL_EVENTS) != 0 && path != null)
			{
				// Skips rebuilding while a document is open in the application.
				if (CFxApplication.GetApplication().IsDocumentOpened())
				{
					return;
				}
				CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Re-checked on the UI thread because FreeResources may have cleared the
						// observer between the event and this runnable running.
						if (m_FolderListener != null)
						{
							CFxApplication.GetApplication().GetBrowser().GetFileList().Rebuild();
						}
					}
				});
			}
		}
	}

	private static final String LOG_TAG = "CFxStorgeCntntProvidr";

	/**
	 * A null or empty value selects the startup view instead of a folder listing.
	 */
	String m_Folder;
	/**
	 * Kept so at most one license-error dialog is built; its OK and cancel handlers reset it to
	 * null.
	 */
	AlertDialog m_alertDialog = null;
	CFxFolderObserver m_FolderListener;

	/**
	 * Returned by GetBackButton; null on the startup view.
	 */
	CFxStorageFolder m_BackFolder;

	public CFxStorageContentProvider(String folder)
	{
		m_Folder = folder;
	}

	@Override
	List<CFxFileBrowserItem> Populate()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // The Kudo toolbar button is shown only if the feature is enabled, the capability is
        // present, the license has not expired and the connection is linked.
        if(browser.getResources().getInteger(R.integer.feature_cloud_areskudo) >= 1)
        {
            View vButtonAreskudo = browser.findViewById(R.id.btn_areskudo);
            if(CFxCapabilities.getInstance().HasCapability("arestouch.areskudo") && !LicensingAndroidUtils.getInstance().isExpired() && browser.GetAresKudo().IsLinked())
            {
                vButtonAreskudo.setVisibility(View.VISIBLE);
            }
            else
            {
                vButtonAreskudo.setVisibility(View.GONE);
            }
        }

        if(m_Folder == null || m_Folder.isEmpty())
        {
            m_BackFolder = null;
            return PopulateStartup();
        }
        else
        {
            browser.SetBackgroundText(0);
            List<CFxFileBrowserItem> list = new Vector<>();
            File dirFile = new File(m_Folder);

    		list.add(new CFxFileListHeader(dirFile.getName()));

            // When the shown folder is the drawing folder itself, the back entry gets an empty
            // path instead of the real parent directory.
            if(CFxApplication.GetApplication().GetDrawingPath().compareTo(m_Folder) == 0)
                m_BackFolder = new CFxStorageFolder("", true);
            else
                m_BackFolder = new CFxStorageFolder(dirFile.getParent(), true);

            if(dirFile.isDirectory())
            {
    			// Keeps folders, drawings, images, PDFs and files of type Other; any other file
    			// type is hidden.
    			File[] fileList = dirFile.listFiles(new FileFilter()
    			{
    				@Override
    				public boolean accept(File pathname)
    				{
    
    					switch(GetFileType(pathname.getAbsolutePath()))
    					{
    						case Folder:
    						case Drawing:
    						case Image:
    						case Pdf:
    						case Other:
    							return true;
    						default:
    							return false;
    					}
    				}
    			});
    
                // listFiles returns null when the directory cannot be read, which leaves only the
                // header row.
                if (fileList != null)
                {
    				ArrayList<File> files = new ArrayList<>(Arrays.asList(fileList));
                    // Sorts folders before files, then by name ignoring case, before the rows are
                    // added.
                    Collections.sort(files, new FileComparator());
    
    				for(File file : files)
    				{
                        if(file.isDirectory())
                            list.add(new CFxStorageFolder(file.getAbsolutePath()));
    					else
    						list.add(new CFxStorageDrawing(file.getAbsolutePath()));
    				}
                }
	
    			// Created once per provider, so later refreshes reuse the running observer.
    			if (m_FolderListener == null)
    			{
    				m_FolderListener = new CFxFolderObserver(m_Folder);
    				m_FolderListener.startWatching();
    			}
    			OnRefreshFinished();
            }
            return list;
		}
	}

	@Override
	public CFxFileBrowserItem GetBackButton()
	{
		return m_BackFolder;
	}

	@Override
	public void CreateSubfolder(String name, OnSubfolderCreationDoneListener resultListener)
	{
		// mkdir fails, and success is false, if the name already exists or the parent is missing;
		// the listener always gets null as its second argument.
		String newFolderPath = m_Folder + "/" + name;
		File newFolder = new File(newFolderPath);
		boolean success = newFolder.mkdir();

		resultListener.onResult(success, null);
	}

	@Override
	public void FreeResources()
	{
		if (m_FolderListener != null)
		{
			m_FolderListener.stopWatching();
			m_FolderListener = null;
		}
	}

	@Override
	public String GetLocalPath()
    {
		return m_Folder;
    }

	/**
	 * Returns the three fixed rows at once. The background task adds cloud rows later, so the
	 * count checks of 3 elsewhere identify this untouched startup list.
	 */
	private List<CFxFileBrowserItem> PopulateStartup()
	{
		Resources r = CFxApplication.GetApplication().GetBrowser().getResources();

		List<CFxFileBrowserItem> list = new Vector<>();

		list.add(new CFxFileListHeader(r.getString(R.string.file_browser_local), true));

        list.add(new CFxStorageFolder(CFxApplication.GetApplication().GetDrawingPath()));

		list.add(new CFxFileListCloudSeparator(r.getString(R.string.file_browser_cloud)));

        FillWithCloudsTask fillWithCloudsTask = new FillWithCloudsTask();
        fillWithCloudsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

		return list;
	}

	/**
	 * Adds DropBox, Google Drive and Box rows on the UI thread, each only when its feature flag is
	 * 1. Google Drive also needs Play services to report SUCCESS. Nothing is added if the list no
	 * longer has exactly the three startup rows.
	 */
	private void addNativeClouds()
	{
		CFxFileBrowser browser =CFxApplication.GetApplication().GetBrowser();
		browser.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				CFxFileList pFileList = browser.GetFileList();
				boolean bIsListInitialized = pFileList.getCount() == 3;
				if (bIsListInitialized)
				{
					// Locks the list so these additions do not interleave with addAll in
					// onPostExecute.
					synchronized (pFileList)
					{
						Resources resources = browser.getResources();
						int featureCloudDropBox = resources.getInteger(R.integer.feature_cloud_dropbox);
						int featureCloudGoogleDrive = resources.getInteger(R.integer.feature_cloud_googledrive);
						int featureCloudBox = resources.getInteger(R.integer.feature_cloud_box);

						if (featureCloudDropBox == 1)
						{
							pFileList.add(new CFxDropBoxAccount());
						}

						GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
						int isAvailable = googleApi.isGooglePlayServicesAvailable(browser);
						if (isAvailable == ConnectionResult.SUCCESS && featureCloudGoogleDrive == 1)
						{
							pFileList.add(new CFxGoogleDriveFolder());
						}

						// BOX
						if (featureCloudBox == 1)
						{
							pFileList.add(new CFxBoxFolder());
						}
					}
				}
			}
		});
	}

	/**
	 * Runs in three phases. onPreExecute, on the UI thread, starts the capability check.
	 * doInBackground waits for that check and then links accounts and collects cloud rows.
	 * onPostExecute puts the rows into the list or reports a failed login.
	 */
	private static class FillWithCloudsTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Every branch of onPreExecute eventually calls resume on this object, so the suspend at
		 * the start of doInBackground can return.
		 */
		WaitObject waitForKudoCapability = new WaitObject();
		CFxStorageContentProvider thisStorageContentProvider;
		/**
		 * Collected off the UI thread and handed to the list only in onPostExecute.
		 */
		List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();
		int featureCloudAresKudo;
		boolean kudoLoginFailed = false;

		@Override
		protected void onPreExecute()
		{
			CFxFileBrowser browser =CFxApplication.GetApplication().GetBrowser();

			// A value of 0 disables Kudo, 1 adds a single Kudo root row, and larger values list
			// the root folder's contents directly.
			featureCloudAresKudo = browser.getResources().getInteger(R.integer.feature_cloud_areskudo);
            browser.SetBackgroundText(R.string.checking_storages);

			// Asks for the capability only when the feature is on and it is not held yet; an
			// expired license or missing login token skips the request.
			if(featureCloudAresKudo >= 1 && !CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"))
			{
				LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
				// A null token is treated as empty, so it falls into the no-request branch.
				String loginToken = (licensingUtils.getLoginToken() != null) ? licensingUtils.getLoginToken() : "";
				if(licensingUtils.isExpired() || loginToken.isEmpty())
				{
					waitForKudoCapability.resume();
				}
				else
				{
					// Posts the capability request on the bus; its completion callback releases
					// the waiting background thread.
					CapabilitiesEvent capabilityEvent = new CapabilitiesEvent("arestouch.areskudo", licensingUtils.getLoginToken(), new Runnable()
					{
						@Override
						public void run()
						{
							FillWithCloudsTask.this.waitForKudoCapability.resume();
						}
					});
					BusProvider.getInstance().post(capabilityEvent);
				}
			}
			else
			{
				waitForKudoCapability.resume();
			}
		}

		/**
		 * Triggered by publishProgress once Kudo is linked or usable offline. It turns on the
		 * add-storage control on row index 2, the cloud separator, but only if this provider is
		 * still the one being shown.
		 */
		@Override
		protected void onProgressUpdate(Void... p)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxFileList pFileList = browser.GetFileList();
			if (browser.GetContentAdapter().GetProvider() == thisStorageContentProvider)
			{
				// Add [+] to browse another cloud
				if (pFileList.getCount() >= 3)
				{
					CFxFileBrowserItem fileItem = pFileList.getItem(2);
					fileItem.ShowAddStorage(true);
				}
			}
			View vButtonAreskudo = browser.findViewById(R.id.btn_areskudo);
			// Shows the Kudo button even when the provider has changed.
			vButtonAreskudo.setVisibility(View.VISIBLE);
		}

		@Override
        protected void onPostExecute(Boolean success)
        {
            CFxApplication application = CFxApplication.GetApplication();
            CFxFileBrowser browser = application.GetBrowser();
            CFxFileList pFileList = browser.GetFileList();

            browser.SetBackgroundText(0);

            // If the user has moved to another provider, the collected rows are dropped and only
            // the refresh is ended.
            if (pFileList.GetProvider() != thisStorageContentProvider)
            {
                thisStorageContentProvider.OnRefreshFinished();
                return;
            }

            if (kudoLoginFailed)
            {
                final LicensingUtils utils = LicensingUtils.getInstance();
                // mKudoMessageLocked is set when the dialog is confirmed or cancelled, so the
                // license message is shown at most once until that flag is cleared.
                if(!utils.mKudoMessageLocked && !browser.isFinishing() && !browser.isDestroyed())
                {
                    if (thisStorageContentProvider.m_alertDialog == null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
                        builder.setMessage(R.string.kudo_no_valid_license);
                        builder.setTitle(R.string.licensing_error_title);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                utils.mKudoMessageLocked = true;
                                thisStorageContentProvider.m_alertDialog = null;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                utils.mKudoMessageLocked = true;
                                thisStorageContentProvider.m_alertDialog = null;
                            }
                        });
                        thisStorageContentProvider.m_alertDialog = builder.create();
                    }
                    // Shows the existing dialog again instead of stacking a second one.
                    if (!thisStorageContentProvider.m_alertDialog.isShowing())
                    {
                        thisStorageContentProvider.m_alertDialog.show();
                    }
                }
            }
            else
            {
                // Rows are added only to the untouched three-row startup list.
                boolean bIsListInitialized = pFileList.getCount() == 3;
                if (bIsListInitialized)
                {
                    // Show a background text when there are no cloud entries
                    if (items.size() == 0 && thisStorageContentProvider == browser.GetFileList().GetProvider())
                    {
                        boolean isNetworkAvailable = LicensingAndroidUtils.isNetworkAvailable();
						browser.SetBackgroundText(isNetworkAvailable ? R.string.no_connected_kudo_integrations : R.string.offline_kudo_root_is_empty);
                    }
					else
					{
						synchronized (pFileList)
						{
							pFileList.addAll(items);
						}
					}
                }
            }

            thisStorageContentProvider.OnRefreshFinished();

			browser.InitialKudoCapabilityCheckPassed();

            // Open a pending startup drawing
            Uri startupKudoDrawingUrl = application.GetStartupKudoDrawingUri();
            if (startupKudoDrawingUrl != null)
            {
                browser.GetAresKudo().OpenDrawingFromAresKudo(startupKudoDrawingUrl);
                application.SetStartupKudoDrawingUri(null);
            }
        }

		/**
		 * params[0] is the provider passed to executeOnExecutor. The method returns false right
		 * after adding native clouds when Kudo is off, the capability is missing or the license
		 * has expired; otherwise it returns true.
		 */
		@Override
		protected Boolean doInBackground(Object... params)
		{
			thisStorageContentProvider = (CFxStorageContentProvider) params[0];

			CFxApplication application = CFxApplication.GetApplication();
			CFxFileBrowser browser = application.GetBrowser();
			// Blocks until onPreExecute's capability check has finished, so the HasCapability
			// calls below see its result.
			waitForKudoCapability.suspend();

			// 1. Ares Kudo
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
			if (featureCloudAresKudo >= 1 &&
				(
					CFxCapabilities.getInstance().HasCapability("arestouch.areskudo") ||
					(!LicensingAndroidUtils.isNetworkAvailable() && CFxCapabilities.getInstance().HasCapability("arestouch.areskudo"))
				) &&
				!licensingUtils.isExpired()
				)
			{
				boolean fromTheCache = false;
				// Linked: the rows are added and the loop ends. Online but not linked: linking is
				// attempted, and on success the loop runs again to add the rows. Offline with the
				// capability: the rows come from the cache, linking is tried once, and the loop
				// ends.
				while (true)
				{
					boolean isLinked = connection.IsLinked();
					if (isLinked || (!LicensingAndroidUtils.isNetworkAvailable() && CFxCapabilities.getInstance().HasCapability("arestouch.areskudo")))
					{
						// Show the Ares Kudo button
						publishProgress();

						// Ares Kudo root
						if (featureCloudAresKudo == 1)
						{
							items.add(new CFxAresKudoFolder());
						}
						else
						{
							CFxKudoItem rootFolder = connection.GetRootFolder();
							CFxKudoItem lastFolder = connection.GetCurrentFolder();
							// Pops the folder stack back to the root and pushes the root if the
							// stack is empty, so browsing Kudo restarts at its root.
							while (lastFolder != null && lastFolder != rootFolder)
							{
								lastFolder = connection.PopFolder();
							}
							if (connection.GetCurrentFolder() == null)
								connection.PushFolder(rootFolder);

							// Resets the KPS.MAX folder stack the same way when that feature is 1.
							if (application.getResources().getInteger(R.integer.feature_cloud_kpsmax) == 1)
							{
								CFxKPSMaxConnection kpsMaxConnection = browser.GetKPSMaxConnection();
								CFxKudoItem rootFolder1 = kpsMaxConnection.GetRootFolder();
								CFxKudoItem lastFolder1 = kpsMaxConnection.GetCurrentFolder();
								while (lastFolder1 != null && lastFolder1 != rootFolder1)
								{
									lastFolder1 = kpsMaxConnection.PopFolder();
								}
								if (kpsMaxConnection.GetCurrentFolder() == null)
									kpsMaxConnection.PushFolder(rootFolder1);
							}

							// clear cached thumbnails on a manual refresh
                            if (browser.IsManualRefresh() && LicensingAndroidUtils.isNetworkAvailable())
                            {
                                File thumbnailsFolder = new File(CFxAresKudoConnection.GetCacheDirForUser());
                                File[] thumbnails = thumbnailsFolder.listFiles();
                                if (thumbnails != null)
                                {
                                    for (File thumbnail : thumbnails)
                                    if (thumbnail.isFile() && thumbnail.getName().endsWith(".png"))
                                    {
                                        thumbnail.delete();
                                    }
                                }
                            }

							// Only items is kept; the second list exists to fit the shared
							// method's signature and is not read afterwards.
							Vector<CFxAresKudoDrawing> dummy = new Vector<CFxAresKudoDrawing>(); // to reuse the same method from Ares Kudo content provider
							final WaitObject waitForFolderResult = new WaitObject();
							CFxAresKudoContentProvider.RequestFolderContentAndFillLists(thisStorageContentProvider, rootFolder, items, dummy, new Runnable()
							{
								@Override
								public void run()
								{
									waitForFolderResult.resume();
								}
							});
							// Waits here until the request's callback runs, so items is complete
							// before the loop continues.
							waitForFolderResult.suspend();
						}

						if (isLinked)
						{
							break;
						}
						else
						{
							fromTheCache = true;
						}
					}

					// A mutable holder, because the anonymous listener can only capture
					// effectively final locals.
					class ResultHelper
					{
						boolean bConnected;
					}
					final ResultHelper resultHelper = new ResultHelper();
					final WaitObject waitForCloudLinking = new WaitObject();
					// The listener removes itself before releasing the wait, so it reports only
					// this linking attempt.
					connection.SetOnConnectedListener(new CFxAresKudoConnection.OnConnectedListener()
					{
						@Override
						public void onConnected(boolean bConnected)
						{
							connection.SetOnConnectedListener(null);
							resultHelper.bConnected = bConnected;
							waitForCloudLinking.resume();
						}
					});
					connection.LinkAccount();
					waitForCloudLinking.suspend();

					if (!fromTheCache)
					{
						if (resultHelper.bConnected)
						{
							continue;
						}
						else
						{
							// A failed online link drops the Kudo capability, falls back to the
							// native cloud rows and makes onPostExecute show the license dialog.
							CFxCapabilities.getInstance().RemoveCapability("arestouch.areskudo");
							thisStorageContentProvider.addNativeClouds();
							kudoLoginFailed = true;
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				thisStorageContentProvider.addNativeClouds();
				return false;
			}

			// Reached only after the Kudo branch above, including after a failed Kudo login.
			if(CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_cloud_kpsmax) == 1)
			{
				final CFxKPSMaxConnection kpsMaxConnection = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
				WaitObject kpsMaxWaitObject = new WaitObject();
				kpsMaxConnection.SetOnConnectedListener(new CFxKPSMaxConnection.OnConnectedListener()
				{
					@Override
					public void onConnected(boolean bConnected)
					{
						kpsMaxConnection.SetOnConnectedListener(null);
						kpsMaxWaitObject.resume();
					}
				});

				// Linking is attempted, and waited on, only when KPS.MAX is not already linked.
				if (!kpsMaxConnection.IsLinked())
				{
					kpsMaxConnection.LinkAccount();
					kpsMaxWaitObject.suspend();
				}

				// add the KPS.MAX entry when linked or offline
				if(kpsMaxConnection.IsLinked()
						|| !LicensingAndroidUtils.isNetworkAvailable())
				{
					// The display name comes from the license preferences; missing names give
					// empty strings, which leaves "KPS.MAX -  ".
					SharedPreferences preferences = application.getSharedPreferences(application.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
					String firstName = preferences.getString("firstName", "");
					String lastName = preferences.getString("lastName", "");

					CFxKudoItem kpsMaxItem = new CFxKudoItem();
					kpsMaxItem.integrationType = "KPS.MAX";
					kpsMaxItem.id = "";
					kpsMaxItem.rootFolderId = "KPS+KPS+00000000-0000-0000-0000-000000000000+-1";
					kpsMaxItem.isIntegration = true;
					kpsMaxItem.name = "KPS.MAX - " + firstName + " " + lastName;
					// Assumes the logo resource decodes to a BitmapDrawable.
					kpsMaxItem.icon = ((BitmapDrawable)ResourcesCompat.getDrawable(CFxApplication.GetApplication().getResources(), R.drawable.kpsmax_logo, null)).getBitmap();
					items.add( new CFxKPSMaxFolder(kpsMaxItem) );
				}
			}

			return true;
		}
	}

	/**
	 * Puts directories ahead of files, then compares names ignoring case; for example, files
	 * "a.dwg" and "B.dwg" give a negative result.
	 */
	public class FileComparator implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			if (lhs.isDirectory() && rhs.isFile())
			{
				return -1;
			}
			else if (rhs.isDirectory() && lhs.isFile())
			{
				return 1;
			}
			else
			{
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}
	}
}
