/*
 * A row in the file browser for a Dropbox folder. A click registers the folder with the Dropbox
 * connection, replaces the list's content provider with one for the folder's lowercase path and
 * rebuilds the list. Delete, after confirmation, is the only menu action.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;

public class CFxDropBoxFolder extends CFxFileBrowserItem
{
	FolderMetadata m_Path;
	View m_View;

	public CFxDropBoxFolder( FolderMetadata path)
	{
		// A null path gives the item an empty name; the parameterless constructor also leaves
		// m_Path null.
		super( path == null ? "" : path.getName());
		m_Path = path;
	}

	public CFxDropBoxFolder()
	{
		super("");
		m_Path = null;
	}

	@Override
	public void OnClick()
	{
		// The folder is pushed on the connection before the provider is swapped and the list
		// rebuilt.
		CFxApplication.GetApplication().GetBrowser().GetDropbox().PushFolder( m_Path);
	    CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
	    list.SetProvider( new CFxDropBoxContentProvider( m_Path.getPathLower()));
		list.Rebuild();
	}

	@Override
	public void SetData( View view)
	{
		m_View = view;
		view.setOnClickListener( this);
		m_ViewHolder.m_Filename.setVisibility( View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility( View.VISIBLE);
		// Folder rows hide properties and the progress bar, show the navigation arrow, and use a
		// centred "open" icon.
		m_ViewHolder.m_FileProperties.setVisibility( View.GONE);
		m_ViewHolder.m_Progressor.setVisibility( View.GONE);
		m_ViewHolder.m_arrow.setVisibility( View.VISIBLE);
		m_ViewHolder.m_Preview.setScaleType( ImageView.ScaleType.CENTER);
		m_ViewHolder.m_Preview.setImageResource( R.drawable.open);
	}

	@Override
	public void SaveLocal()
	{

	}

	@Override
	public String GetDisplayName()
	{
		return m_Path.getName();
	}
	
	@Override
	public String GetFullPathName()
	{
		File appDir = CFxApplication.GetApplication().getCacheDir();

		return appDir.getAbsolutePath() + File.separator + "DBX" + m_Path.getPathDisplay();
	}

	@Override
	public long GetSize()
	{
		// Folders report size 0 and modification time 0.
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
	public String[] GetMenu()
	{
		// A single entry, so OnMenuAction ignores the index and always starts deletion.
		return new String[] { CFxApplication.GetApplication().getResources().getString( R.string.browsermenu_delete)};
	}

	@Override
	boolean HasMenu()
	{
		return true;
	}

	@Override
	public void OnMenuAction( int index)
	{
		// Confirms with the flag true, then deletes the folder on Dropbox; success rebuilds the
		// list, and failure shows a warning dialog.
		CFxFileBrowserUtils.AskForDelete( m_Path.getName(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult() 
		{			
			@Override
			public void doAction()
			{
				CFxApplication.GetApplication().GetBrowser().GetDropbox().DeleteFolder( m_Path,
						new CFxDropboxConnection.OnDeleteReady()
				{
	                @Override
                    public void onDeleteComplete( boolean bResult)
	                {
		                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		                if ( bResult)
		                	browser.GetContentAdapter().Rebuild();
		                else
		                {
                            AlertDialog.Builder builder = new AlertDialog.Builder( browser);
                            builder.setTitle( R.string.warning).setMessage( R.string.could_not_delete_folder)
                                .setNeutralButton( R.string.ok, null).show();
		                }
	                }
				});
			}
		});
   	}
}
