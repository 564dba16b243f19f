/*
 * Represents a folder row in the file browser. Clicking it swaps the list's content provider to
 * that folder and rebuilds, and its only handled menu action deletes the folder tree after
 * confirmation. Entering exactly the drawing path first runs a migration check, and any path
 * containing it also needs granted write permission for external storage. A return-to-parent
 * variant shows a back icon and can label itself as the start page.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import ch.leica.sdk.R;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxMigration;

import java.io.File;

public class CFxStorageFolder extends CFxFileBrowserItem
{
	boolean m_bReturnToParent = false;

	public CFxStorageFolder(String strFileName)
	{
		super(strFileName);
	}

	public CFxStorageFolder(String strFileName, boolean bReturnToParent)
	{
		super(strFileName);
		m_bReturnToParent = bReturnToParent;
	}

	@Override
	public String GetDisplayName()
	{
		if (GetFileName() == null)
		{
			return "Unknown";
		}

		File file = new File(GetFileName());
		// Only the return-to-parent entry reaches this label, and only when File.length reports 0,
		// which it does for a path that does not exist.
		if (m_bReturnToParent && file.length() == 0)
		{
			return CFxApplication.GetApplication().getResources().getString(com.pelvaria.ares.R.string.start_page);
		}
		return file.getName();
	}

	@Override
	public String GetFullPathName()
	{
		return GetFileName();
	}

	@Override
    public long GetSize()
    {
        return 0;
    }

    @Override
    public long GetLastModified()
    {
        return 0;
    }

    @Override
	public boolean IsFolder()
	{
		return true;
	}

	@Override
	public boolean IsAvailableInCloud()
	{
		return false;
	}

	@Override
	public void SaveLocal()
	{

	}

	@Override
	public void OnClick()
	{
		CFxApplication app = CFxApplication.GetApplication();
		String drawingPath = app.GetDrawingPath();
		// Exact match only. The migration callback enters the folder only on a true result;
		// otherwise nothing happens.
		if (GetFileName().equals(drawingPath))
		{
			CFxMigration migration = CFxMigration.getInstance();
			migration.CheckForMigration(bResult -> {
				if (bResult)
				{
					enterFolder();
				}
			});
		}
		else
		{
			enterFolder();
		}
	}
	
	void enterFolder()
	{
		CFxApplication app = CFxApplication.GetApplication();
		String drawingPath = app.GetDrawingPath();
		CFxFileBrowser browser = app.GetBrowser();
		CFxFileList list = browser.GetContentAdapter();
		CFxStorageContentProvider p = new CFxStorageContentProvider(GetFileName());

		if(GetFileName().contains(drawingPath))
		{
			// Any result other than granted leaves the current list unchanged here.
			int checkResult = browser.CheckWriteExternalStoragePermission(this, 4);
			if(checkResult == PackageManager.PERMISSION_GRANTED) //success
			{
				list.SetProvider(p);
				list.Rebuild();
			}
		}
		else
		{
			list.SetProvider(p);
			list.Rebuild();
		}
	}

	@Override
	public void SetData(View view)
	{
		view.setOnClickListener(this);

		m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
		m_ViewHolder.m_FileProperties.setVisibility(View.GONE);
		m_ViewHolder.m_Progressor.setVisibility(View.GONE);

        Context context = CFxApplication.GetApplication();
        String aresDir = context.getResources().getString(R.string.app_name);
		// The Documents folder under the app path, compared case-insensitively, is the main
		// folder: it shows an arrow and no menu.
		final String strDocuments = CFxApplication.GetApplication().GetAresPath() + File.separator + "Documents";
		boolean bIsMainFolder = false;

		if (GetFileName().compareToIgnoreCase(strDocuments) == 0)
		{
			bIsMainFolder = true;
		}
		m_ViewHolder.m_Menu.setVisibility(bIsMainFolder ? View.GONE : View.VISIBLE);
		m_ViewHolder.m_arrow.setVisibility(bIsMainFolder ? View.VISIBLE : View.GONE);


		if (m_bReturnToParent)
		{
			m_ViewHolder.m_Preview.setImageResource(com.pelvaria.ares.R.drawable.back);
		}
		else
		{
			m_ViewHolder.m_Preview.setImageResource(com.pelvaria.ares.R.drawable.open); 
		}
		m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
	}

	@Override
	boolean HasMenu()
	{
		return true;
	}

	@Override
	public String[] GetMenu()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		return browser.getResources().getStringArray(com.pelvaria.ares.R.array.folder_edit_options);
	}

	@Override
	public void OnMenuAction(int iItem)
	{
		switch (iItem)
		{
			// Only index 0 is handled; other entries of folder_edit_options do nothing.
			case 0:
				DeleteFile();
		}
	}
	
	private void DeleteFile()
	{
		CFxFileBrowserUtils.AskForDelete(GetDisplayName(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
		{
			@Override
			public void doAction()
			{
				String fileName = GetFileName();
				File drawing = new File(fileName);
				deleteDir(drawing);
				// The row is removed even if some files could not be deleted, since deleteDir
				// ignores delete results.
				CFxApplication.GetApplication().GetBrowser().GetContentAdapter().remove(CFxStorageFolder.this);
			}
		});
	}
	
	/**
	 * Deletes children depth first because File.delete fails on a non-empty directory. listFiles
	 * returns null for a plain file or on an I/O error, and then only the path itself is deleted.
	 */
	void deleteDir(File dir)
	{
    	File[] children = dir.listFiles();
    	if( children != null )
	    	for (File child : children)
	    	{
	    		deleteDir(child);
	    	}
    	dir.delete();
	}

}
