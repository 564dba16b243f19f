/*
 * Lists one Google Drive folder in the file browser. Populate builds the header and the back item
 * at once and returns them. If the account is linked, it also asks the connection to query the
 * folder. When results arrive, OnResultReady turns them into folder and drawing items on the UI
 * thread, replaces the file list's contents and finishes the refresh. FreeResources sets m_bDone
 * so that late results are dropped. OnFileSaved either syncs a known drawing or uploads a new
 * file, then repopulates.
 */
package com.pelvaria.filebrowser;

import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxCloudConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CFxGoogleDriveContentProvider extends CFxFileBrowserContentProvider
{
	/**
	 * Results are added to the same list Populate returned. That list already holds the header, so
	 * the header stays first when the file list is refilled.
	 */
	public class OnResultReady
	{
		public OnResultReady(CFxGoogleDriveContentProvider a_Provider)
		{
			this(new Vector<CFxFileBrowserItem>(), a_Provider);
		}

		public OnResultReady(List<CFxFileBrowserItem> items, CFxGoogleDriveContentProvider a_Provider)
		{
			m_Provider = a_Provider;
			m_items = items;
		}

		public void onResultReady(final List<com.google.api.services.drive.model.File> a_Result)
		{
			// Results that arrive after FreeResources are dropped. This check runs on the calling
			// thread, before the work is posted, and again on the UI thread.
			if (m_Provider.m_bDone)
				return;

			final CFxFileBrowser l_Browser = CFxApplication.GetApplication().GetBrowser();

			l_Browser.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (m_Provider.m_bDone)
						return;

					CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

					// Replaced on each result, so OnFileSaved matches only the drawings of the
					// folder that was queried last.
					m_Drawings = new Vector<CFxGoogleDriveDrawing>();

					CFxFileList l_FileList = l_Browser.GetFileList();

					for (com.google.api.services.drive.model.File l_File: a_Result)
					{
						if (l_File.getMimeType().compareToIgnoreCase("application/vnd.google-apps.folder") == 0)
						{
							m_items.add(new CFxGoogleDriveFolder(l_File));
							continue;
						}

						// Files of the four listed types all become drawing items. A type outside
						// these cases adds nothing to the list.
						switch (GetFileType(l_File.getTitle()))
						{
							case Drawing:
							case Image:
							case Pdf:
							case Other:
							{
								CFxGoogleDriveDrawing dwg = new CFxGoogleDriveDrawing(l_File);
								m_Drawings.add(dwg);
								m_items.add(dwg);
								break;
							}
						}
					}

					// Clears the list before adding the items, so stale entries from an earlier
					// folder do not remain.
					l_FileList.clear();
					l_FileList.addAll(m_items);

					OnRefreshFinished();
				}
			});
		}

		CFxGoogleDriveContentProvider m_Provider;
		List<CFxFileBrowserItem> m_items;
	}

	public CFxGoogleDriveContentProvider(String folderId)
	{
		m_FolderId = folderId;
	}

	@Override
	List<CFxFileBrowserItem> Populate()
	{
		final CFxFileBrowser l_Browser = CFxApplication.GetApplication().GetBrowser();
		final CFxGoogleDriveConnection l_Drive = l_Browser.GetGoogleDrive();

		List<CFxFileBrowserItem> l_items = new Vector<CFxFileBrowserItem>();

		String l_Type;

		String l_RootFolderId = l_Drive.GetAppFolderId();

		// The app folder counts as the root. Its back item is a storage folder with an empty path,
		// and its title comes from a string resource rather than from Drive.
		if(m_FolderId.compareTo(l_RootFolderId) == 0)
		{
			m_BackFolder = new CFxStorageFolder("", true);
			l_Type = l_Browser.getResources().getString(R.string.file_browser_google);

			l_Drive.ExecUserInfoTask();
		}
		else
		{
			// The parent id and the title are read from the connection's current folder state, not
			// looked up from m_FolderId.
			m_BackFolder = new CFxGoogleDriveFolder(l_Drive.PeekFolderParent(), true);
			l_Type = l_Drive.PeekFolder().getTitle();
		}

		CFxFileBrowserItem l_header = new CFxFileListHeader(l_Type, R.drawable.ic_google_drive);
		l_items.add(l_header);

		// When not linked, only the header is returned, and m_bDone keeps its old value.
		if(!l_Drive.IsLinked())
			return l_items;

		// Cleared before each query so that a provider which was freed and then populated again
		// accepts results.
		m_bDone = false;

		l_Drive.QueryFolder(m_FolderId, new CFxGoogleDriveContentProvider.OnResultReady(l_items, this));

		return l_items;
	}

	@Override
	public void CreateSubfolder(String folderName, final OnSubfolderCreationDoneListener handler)
	{
		CFxFileBrowser l_Browser = CFxApplication.GetApplication().GetBrowser();

		// A duplicate name fails at once with (false, null), without contacting Drive.
		if (l_Browser.GetFileList().NameExists(folderName))
		{
			handler.onResult(false, null);
			return;
		}

		l_Browser.GetGoogleDrive().QueryCreateFolder(m_FolderId, folderName,
				new CFxCloudConnection.OnCreateFolder()
				{
					public void onFolderCreationDone(boolean done, String folderId)
					{
						handler.onResult(done, folderId);
					}
				});
	}

	/**
	 * Returns this provider's own folder id.
	 */
	public String GetBackFolder()
	{
		return m_FolderId;
	}

	@Override
	public void OnFileSaved(String a_CachedFileName)
	{
		// If there is no '/', lastIndexOf gives -1 and substring(0) keeps the whole name. For
		// example, "a/b/x.dwg" gives "x.dwg".
		int l_LastIndex = a_CachedFileName.lastIndexOf('/');

		String l_Name = a_CachedFileName.substring(l_LastIndex+1);

		// The first drawing whose display name matches ends the method, even when SyncOnSave
		// returns false. In that case the cached name is left unchanged and nothing is uploaded.
		for (CFxGoogleDriveDrawing dwg: m_Drawings)
			if (dwg.GetDisplayName().equals(l_Name))
			{
				if(dwg.SyncOnSave(a_CachedFileName))
				{
					dwg.m_CachedFileName = a_CachedFileName;
				}
				return;
			}

		CFxGoogleDriveConnection l_Drive = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();

		String l_Message = CFxApplication.GetApplication().getResources().getString(R.string.saving);

		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(l_Name, l_Message, null);

		l_Drive.UploadNewFile(a_CachedFileName);

		Log.d(LOG_TAG, "File going to be uploaded as new file: " + a_CachedFileName);

		CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();

		// The return value is discarded. The list is refreshed when the query callback fills the
		// file list.
		Populate();
	}

	@Override
	public void FreeResources()
	{
		super.FreeResources();
		m_bDone = true;
	}

	public CFxFileBrowserItem GetBackButton()
	{
		return m_BackFolder;
	}

	public String GetLocalPath()
	{
		String l_LocalPath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
		// For example, a cache dir of "/data/c" gives "/data/c/GDR".
		l_LocalPath += File.separatorChar + "GDR";

		return l_LocalPath;
	}

	final static String LOG_TAG = "CFxGglDrvCntPrv";

	String m_FolderId;

	List<CFxGoogleDriveDrawing> m_Drawings = new Vector<CFxGoogleDriveDrawing>();

	CFxFileBrowserItem m_BackFolder;

	/**
	 * Written by FreeResources and read both on the thread that calls onResultReady and on the UI
	 * thread, hence volatile.
	 */
	volatile boolean m_bDone;
}
