/*
 * Represents a Google Drive folder row, including the Drive root entry (a null file) and the back
 * entry to the parent. A click first connects the Drive account when it is not linked, and repeats
 * the click once the connection reports success. Once linked, a click pushes or pops the
 * connection's folder stack and rebuilds the list with a new content provider for this item's
 * name. The menu offers delete for other folders and unlink for the root entry.
 */
package com.pelvaria.filebrowser;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.api.services.drive.model.File;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;

public class CFxGoogleDriveFolder extends CFxFileBrowserItem
{
	private static final String LOG_TAG = "CFxGoogleDriveFolder";
	File m_File;

	/**
	 * True for the back entry, which pops the folder stack on click instead of pushing m_File.
	 */
	private boolean m_bReturnToParent;

	public CFxGoogleDriveFolder()
	{
		this(null);
	}

	public CFxGoogleDriveFolder(File file)
	{
		this(file, false);
	}

	public CFxGoogleDriveFolder(File file, boolean bParent)
	{
		// A null file stands for the root, so the name is then the connection's app folder id;
		// otherwise it is the Drive id.
		super(file == null ? CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().GetAppFolderId(): file.getId());
		m_bReturnToParent = bParent;
		m_File = file;
	}

	public void SaveLocal(){}

	public void OnClick()
	{	final CFxGoogleDriveConnection driveConnection = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		if(driveConnection.IsLinked() == false)
		{
			if(driveConnection.IsConnecting() == true)
				return;

			// The listener removes itself and takes the name it is given. On success it runs
			// OnClick again on the UI thread, but only if the account is now linked and no longer
			// connecting, so that click takes the linked branch.
			driveConnection.SetOnConnectedListener(new CFxGoogleDriveConnection.OnConnectedListener() {
				@Override
				public void onConnected(String FileName, boolean bConnected) {
					SetFileName(FileName);
					driveConnection.SetOnConnectedListener(null);
					if (bConnected) {
						CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (driveConnection.IsLinked()) {
									if (!driveConnection.IsConnecting()) {
										OnClick();
									}
								}
							}
						});
					}
				}
			});
			driveConnection.Connect();

			try
			{
				// A row without a bound view holder only logs here.
				if(m_ViewHolder.m_Progressor != null)
					m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
			}
			catch(NullPointerException e)
			{
				Log.e(LOG_TAG, "Cannot show progressor", e);
			}

			return;
		}

		if(driveConnection.IsConnecting() == true)
			return;

		driveConnection.ExecCreateAppFolderTask();

		CFxFileList adapter = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();

		// Any entry other than the back entry pushes its own file, which is null for the root
		// entry.
		if(m_bReturnToParent == true)
			driveConnection.PopFolder();
		else
			driveConnection.PushFolder(m_File);

		adapter.SetProvider(new CFxGoogleDriveContentProvider(GetFileName()));
		adapter.Rebuild();
	}

	public void SetData(View v)
	{
		v.setOnClickListener(this);
		m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
		m_ViewHolder.m_FileProperties.setVisibility(View.GONE);
		m_ViewHolder.m_Progressor.setVisibility(View.GONE);
		m_ViewHolder.m_arrow.setVisibility(View.VISIBLE);

		m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
		// add back icon
		if (m_bReturnToParent == false) {
			if(m_File == null)
				m_ViewHolder.m_Preview.setImageResource(R.drawable.ic_google_drive);
			else
			m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
		}
		else {
			m_ViewHolder.m_Preview.setImageResource(R.drawable.back);
		}
	}

	public boolean IsFolder()
	{
		return true;
	}

	public String GetDisplayName()
	{
		if(m_File == null)
			return "Google Drive";

		return m_File.getTitle();
	}

	public String GetFullPathName()
	{
		return null;
	}

	public long GetSize()
	{
		return 0;
	}

	public long GetLastModified()
	{
		return 0;
	}

	boolean HasMenu()
	{
		CFxGoogleDriveConnection conn = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		boolean bLinked = conn.IsLinked();
		// bRoot is true when the name is not the app folder id, so it marks a non-root folder.
		// There is a menu for linked non-root folders, and for the linked root entry when it is
		// not a back entry.
		boolean bRoot = GetFileName().compareTo(conn.GetAppFolderId()) != 0;
		return bRoot == true && bLinked == true || bRoot == false && m_bReturnToParent == false && bLinked == true;
	}

	public String[] GetMenu()
	{
		CFxGoogleDriveConnection conn = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
		boolean bLinked = conn.IsLinked();
		// Same test as HasMenu: linked non-root folders get delete, the linked root entry gets
		// unlink, and any other item gets null.
		boolean bRoot = GetFileName().compareTo(conn.GetAppFolderId()) != 0;
		if(bRoot == true && bLinked == true)
		{
			return	new String[]{
			CFxApplication.GetApplication().getResources().getString( R.string.browsermenu_delete)};
		}
		else if(bRoot == false && m_bReturnToParent == false && bLinked == true)
		{
			return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};
		}
		return null;
	}

	public void OnMenuAction(int nAction)
	{
		switch(nAction)
		{
			case 0:
				CFxGoogleDriveConnection conn = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive();
				boolean bRoot = GetFileName().compareTo(conn.GetAppFolderId()) != 0;
				boolean bLinked = conn.IsLinked();
				// Index 0 is the only entry: it disconnects on the root entry or when not linked,
				// and otherwise deletes this folder.
				if(bRoot == false || bLinked == false)
					conn.Disconnect();
				else
					DeleteFolder();
				break;
		}
	}

	private void DeleteFolder()
	{
		// m_File must be non-null; after confirmation the connection is asked to remove the folder
		// on Drive.
		CFxFileBrowserUtils.AskForDelete(m_File.getTitle(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
		{
			public void doAction()
			{
				CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryRemoveFile(m_File);
			}
		});
	}

}
