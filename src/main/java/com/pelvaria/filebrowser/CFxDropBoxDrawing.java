/*
 * A row in the file browser for one Dropbox file. SetData syncs a local cached copy and shows
 * either its preview or a placeholder icon for its type. The click and menu actions (open, save
 * locally, share, export or import as PDF, delete) each make sure a cached copy exists through the
 * Dropbox connection's SyncCachedFile callback before they use it. m_CachedFileName is the state
 * these methods share. It stays empty until a sync callback supplies a path. showProgressor shows
 * the row's progress bar when a request starts and hides it in the callback.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dropbox.core.v2.files.FileMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * DropBox drawing
 */
public class CFxDropBoxDrawing extends CFxFileBrowserItem
{
	/**
	 * The progress bar shown by showProgressor(true), kept so that showProgressor(false) hides the
	 * same bar; null while none is shown.
	 */
	private ProgressBar m_ActiveProgressor = null;

	FileMetadata m_DbxFile;

	/**
	 * Local path of the cached copy, empty until a sync callback fills it; Open, Share and
	 * SaveLocal test isEmpty() to decide whether they must sync first.
	 */
	String m_CachedFileName;

	private static final String LOG_TAG = "CFxDropBoxDrawing";

	/**
	 * The item is named after the Dropbox metadata name, and the cached path starts empty.
	 */
	public CFxDropBoxDrawing( FileMetadata Path)
	{
		super( Path.getName());
		m_DbxFile = Path;
		m_CachedFileName = "";
	}

	/**
	 * Hiding when nothing is shown does nothing, so the callbacks may call showProgressor(false)
	 * even when no bar was shown.
	 */
	private void showProgressor( boolean bShow)
	{
		if ( bShow)
		{
			m_ActiveProgressor = m_ViewHolder.m_Progressor;
			m_ActiveProgressor.setVisibility( View.VISIBLE);
		}
		else if ( m_ActiveProgressor != null)
		{
			m_ActiveProgressor.setVisibility( View.INVISIBLE);
			m_ActiveProgressor = null;
		}
	}

	public FileMetadata GetDbxFile()
	{
		return m_DbxFile;
	}

	@Override
	public void OnClick()
	{
		// Drawing syncs the file and then opens it; Pdf opens the PDF viewer without import; Image
		// and Unsupported go to "open with"; Other does nothing.
		switch ( GetFileType())
		{
			case Drawing:
				// The progress bar appears only when no cached copy is known yet, but the callback
				// hides it in either case.
				if ( m_CachedFileName.isEmpty())
					showProgressor( true);
				CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile( m_DbxFile, true, new CFxDropboxConnection.OnSyncFileReady()
				{
	                @Override
                    public void onFileReady( final String FileName)
	                {
		                showProgressor(false);
		                // An empty name means the sync produced no file, so nothing is opened.
		                if ( ! FileName.isEmpty())
		                {
			                // Any open file edit dialog (fragment tag "fileEditDialog") is
			                // dismissed before the drawing opens over it.
			                final CFxFileEditDialog Edit = (CFxFileEditDialog)CFxApplication.GetApplication().GetBrowser().getFragmentManager()
			                		.findFragmentByTag( "fileEditDialog");
			                if ( Edit != null)
				                Edit.dismiss();
			                m_CachedFileName = FileName;
			                CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "Dropbox");
			                CFxApplication.GetApplication().OpenDocument( "Dropbox", m_CachedFileName, m_DbxFile.getId());
		                }
	                }
				});
				break;
			case Image:
			case Pdf:
 			case Unsupported:
 				// The three cases share one body, so the type is tested again to pick the PDF
 				// path.
 				if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf) {
					OpenPDF(false);
				} else
 					OpenWith();
			default:
				break;
		}
	}

	@Override
	public void SetData( View view)
	{
		view.setOnClickListener( this);

		m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
		m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
		// The row layout for a file: name, preview and properties are visible, while the progress
		// bar and the folder arrow are hidden.
		m_ViewHolder.m_Progressor.setVisibility(View.GONE);
		m_ViewHolder.m_arrow.setVisibility(View.GONE);

		// Syncs with the flag false; the callback stores the cached path and then fills the
		// preview image.
		CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile( m_DbxFile, false, new CFxDropboxConnection.OnSyncFileReady()
		{
            @Override
            public void onFileReady( String FileName)
            {
	            m_CachedFileName = FileName;
				// m_Preview is read before any request. On the first bind it is null: generation
				// of a preview starts, and a placeholder is shown meanwhile. When a bitmap arrives
				// it is stored and the row at m_Position is notified, so the next bind takes the
				// preview branch.
				Bitmap preview = m_Preview;
				if ( m_Preview == null)
				{
					CFxFileBrowserUtils.GetPreview(m_CachedFileName, new CFxFileBrowserUtils.OnPreviewReadyHandler() {
						@Override
						public void onReady(Bitmap bitmap) {
							m_Preview = bitmap;
							if (m_Preview != null) {
								CFxApplication.GetApplication().GetBrowser().GetFileList().notifyItemChanged(m_Position, new Object());
							}
						}
					});
				}

                if ( preview != null)
                {
                	m_ViewHolder.m_Preview.setImageBitmap( preview);
                }
                else
                {
					// Placeholder by type: Drawing and Other use the drawing icon, Pdf uses the
					// PDF icon, and every other type uses the image icon.
					switch (GetFileType()) {
						case Drawing:
						case Other:
							m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
							break;
						case Pdf:
							m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
							break;
						default:
							m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
							break;
					}
                }
				m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
		});
	}

	/**
	 * Shows the progress bar and then syncs with the flag true; each callback passed here must
	 * call showProgressor(false).
	 */
	private void SyncCachedFile(CFxDropboxConnection.OnSyncFileReady onReadyHandler)
	{
		showProgressor( true);
		CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile( m_DbxFile, true, onReadyHandler);
	}

	/**
	 * Acts only when fileName contains "DBX" (the folder segment that GetFullPathName adds) and
	 * this file's name, e.g. ".../cache/DBX/Plans/a.dwg" for "a.dwg"; otherwise it returns false.
	 * It then shows a saving dialog, starts the upload and blocks in wait.suspend() until the
	 * upload callback dismisses the dialog and resumes. It returns true whatever bResult was.
	 */
	public boolean SyncOnSave( final String fileName)
	{
		if ( ! fileName.contains( "DBX"))
			return false;

		if ( m_DbxFile == null || ! fileName.contains( m_DbxFile.getName()))
			return false;

		final WaitObject wait = new WaitObject();
		final Resources res = CFxApplication.GetApplication().getResources();
		CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog( GetDisplayName(), res.getString( R.string.saving), null);

		CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncDropboxFile( m_DbxFile,
					new CFxDropboxConnection.OnUploadReady()
					{
						@Override
						public void onUploadComplete(boolean bResult)
						{
							CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
							wait.resume();
						}
					});
		wait.suspend();
		return true;
	}

	@Override
	public String GetDisplayName()
	{
		return m_DbxFile.getName();
	}

	@Override
	public String GetFullPathName()
	{	
		File appDir = CFxApplication.GetApplication().getCacheDir();
		
		// Example: cache dir "/data/app/cache" and display path "/Plans/a.dwg" give
		// "/data/app/cache/DBX/Plans/a.dwg".
		return appDir.getAbsolutePath() + File.separator + "DBX" + m_DbxFile.getPathDisplay();
	}

	@Override
	public long GetSize()
	{
		return m_DbxFile.getSize();
	}

	@Override
	public long GetLastModified()
	{
		// The server-side modification time in epoch milliseconds.
		return m_DbxFile.getServerModified().getTime();
	}

	@Override
	public String[] GetMenu()
	{
		// OnMenuAction maps the position of an entry in these arrays to an action by index, so the
		// entries must stay in the order it expects.
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
 		switch ( GetFileType())
		{
 			case Drawing:
 				return browser.getResources().getStringArray( R.array.file_edit_dropbox_options);
 			case Image:
 			case Pdf:
 			case Unsupported:
 			case Other:
 				// Copied into a LinkedList because the list from Arrays.asList has a fixed size,
 				// and the add below would throw on it.
 				final List<String> menu = new LinkedList<String>(Arrays.asList( browser.getResources().getStringArray( R.array.external_reference_options)));
				final Resources resources = CFxApplication.GetApplication().getResources();
				// The import entry is appended last. It reaches index 3 of OnMenuAction's default
				// branch only if external_reference_options has three entries.
				if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf &&
						(CFxApplication.GetApplication().getResources().getInteger( R.integer.FeatureEditPdf) != 0))
					menu.add( resources.getString( R.string.browsermenu_import_pdf));
 				return menu.toArray( new String[0]);
			default:
 				Log.e( LOG_TAG, "menu requested for unsupported file type");
 				return new String[0];
		}
  	}

	public void Free()
	{
		
	}

	@Override
	public void OnMenuAction(int index)
	{
		// Drawing menus use indices 0–6 and every other type uses 0–3; any other index does
		// nothing.
		switch ( GetFileType())
		{
			case Drawing:
				switch (index)
				{
					case 0: // Open
						// A known cached copy opens directly; otherwise OnClick syncs it first and
						// then opens it.
						if (!m_CachedFileName.isEmpty())
						{
							CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "Dropbox");
							CFxApplication.GetApplication().OpenDocument("Dropbox", m_CachedFileName, m_DbxFile.getId());
						}
						else
							OnClick();
						break;
					case 1: // Save locally
						// Saves only when the permission check reports it is already granted;
						// otherwise nothing further happens here.
						if (CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(CFxDropBoxDrawing.this,
								5) == PackageManager.PERMISSION_GRANTED)
							SaveLocal();
						break;
					case 2: // Send to
						SendTo();
						break;
					case 3: // Open with
						OpenWith();
						break;
					case 4: // Send link
						SendLink();
						break;
					case 5: // Share as PDF
						ShareAsPDF();
						break;
					case 6: // Delete
						DeleteFile();
						break;
				}
				break;
			default:
				switch (index)
				{
					case 0: // Send to
						SendTo();
						break;
					case 1: // Open with
						OpenWith();
						break;
					case 2: // Delete
						DeleteFile();
						break;
					case 3: // Import PDF
						OpenPDF(true);
						break;
				}
		}
	}

	/**
	 * Without a cached copy it syncs first, with the progress bar shown, and shares only after a
	 * non-empty result. Either path passes GetFullPathName, the cache path under "DBX", to
	 * ShareFile rather than m_CachedFileName.
	 */
	private void Share( final int titleResource, final String action)
	{
		if ( m_CachedFileName.isEmpty())
		{
			SyncCachedFile(new CFxDropboxConnection.OnSyncFileReady()
			{
				@Override
				public void onFileReady(String CachedFileName)
				{
					showProgressor(false);
					if (CachedFileName != null && !CachedFileName.isEmpty())
					{
						CFxApplication.GetApplication().ShareFile(GetFullPathName(), titleResource, action);
						CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
					}
				}
			});
		}
		else
			CFxApplication.GetApplication().ShareFile(GetFullPathName(), titleResource, action);
	}

	private void SendTo()
	{
		Share(R.string.send_to_title, Intent.ACTION_SEND);
	}

	private void OpenWith()
	{
		Share(R.string.open_with_title, Intent.ACTION_VIEW);
	}

	/**
	 * Always syncs first. It opens the drawing and then posts the "_EXPORT" command, so the
	 * command is sent after the document has been opened.
	 */
	private void ShareAsPDF()
	{
		showProgressor( true);
		CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile( m_DbxFile, true, new CFxDropboxConnection.OnSyncFileReady()
		{
			@Override
            public void onFileReady( String FileName)
            {
				showProgressor(false);
                m_CachedFileName = FileName;
                if ( ! m_CachedFileName.isEmpty())
                {
					CFxApplication.GetApplication().OpenDocument("Dropbox", m_CachedFileName, m_DbxFile.getId());
					CFxApplication.GetApplication().PostCommand("_EXPORT\n");
                }
            }
		});
    }
	
	/**
	 * Asks the Dropbox connection for a shared link; nothing happens without metadata.
	 */
	private void SendLink()
	{
		if (m_DbxFile != null)
		{
			CFxApplication.GetApplication().GetAnalytics().logEvent("share_link", "storage", "Dropbox");
			CFxApplication.GetApplication().GetBrowser().GetDropbox().QueryShareLink(m_DbxFile);
		}
	}

	/**
	 * Always syncs first and opens only a cached file that exists on disk. bImport is true from
	 * the "Import PDF" menu entry and false from a click.
	 */
	private void OpenPDF( final boolean bImport)
	{
		showProgressor( true);
		CFxApplication.GetApplication().GetBrowser().GetDropbox().SyncCachedFile( m_DbxFile, true, new CFxDropboxConnection.OnSyncFileReady() {
			@Override
            public void onFileReady( String FileName)
            {
				showProgressor(false);
                m_CachedFileName = FileName;
                if ( ! m_CachedFileName.isEmpty())
                {
	                CFxApplication Application = CFxApplication.GetApplication();
	                File PdfFile = new File(m_CachedFileName);
	                if (PdfFile.exists())
	                {
						LicensingAndroidUtils.getInstance().showLoadingDialog( Application.GetBrowser());
						Application.OpenPDFDocument( m_CachedFileName, null, bImport);
	                }
                }
            }
		});
    }

	@Override
	public void SaveLocal()
	{
		// Without a cached copy it syncs and then calls itself again. The second call takes the
		// else branch because m_CachedFileName is now set; an empty sync result ends the chain.
		if ( m_CachedFileName.isEmpty())
		{
			SyncCachedFile(new CFxDropboxConnection.OnSyncFileReady()
			{
				@Override
				public void onFileReady( String filePath)
				{
					showProgressor(false);
					if (!filePath.isEmpty())
					{	
						m_CachedFileName = filePath;	
						SaveLocal();
					}
				}
			});
		}
		else
		{
			// The dialog is pre-filled with the cached file's name.
			CFxFileEditDialog.NewFileNameDialog( new File(m_CachedFileName).getName(), new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
			{
                @Override
                public void doAction( String fileName)
                {
                    String directory = CFxApplication.GetApplication().GetDrawingPath();

                    // A relative name is placed under the drawing path, e.g. "a.dwg" becomes
                    // "<drawing path>/a.dwg"; a name starting with the separator is used as it is.
                    if ( !fileName.startsWith(File.separator))
                        fileName = directory + File.separator + fileName;
                    final File anotherFile = new File( fileName);
                    // When the target exists and asking is on, a rename dialog appears, and its
                    // answer runs this same doAction again with the new name.
                    if ( m_AskForOverwrite && anotherFile.exists())
                    {
						// Kept because inside the rename listener below, "this" refers to that
						// listener rather than to this one.
						final CFxFileEditDialog.CFxOnNewFileNameDialogResult newFileNameResult = this;
                        CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists, fileName, new CFxFileBrowserUtils.CFxOnRenameDialogResult()
                        {
                            @Override
                            public void doAction(String NewName, boolean bAskForOverwrite)
                            {
                                // For the retry, bAskForOverwrite replaces m_AskForOverwrite, and false
                                // lets an existing target be overwritten without asking. The
                                // previous value is restored afterwards.
                                boolean oldVal = m_AskForOverwrite;
                                m_AskForOverwrite = bAskForOverwrite;
                                newFileNameResult.doAction(NewName);
                                m_AskForOverwrite = oldVal;
                            }
                        });
                    }
                    else
                    {
                        // Copies the cached file into the target in 1024-byte chunks until read
                        // returns -1.
                        FileInputStream in = null;
                        OutputStream out = null;
                        File dwgFile;

                        try
                        {
                            dwgFile = new File( m_CachedFileName);
                            in = new FileInputStream( dwgFile);
							out = new FileOutputStream( anotherFile);
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read( buffer)) != -1) {
                                out.write( buffer, 0, read);
                            }
                            in.close();

                            // write the output file
                            out.flush();
                            out.close();

							CFxApplication.GetApplication().GetAnalytics().logEvent("save_local", "storage", "Dropbox");

							// The browser is told the saved file name only when a browser exists.
							if (CFxApplication.GetApplication().GetBrowser() != null)
								CFxApplication.GetApplication().GetBrowser().OnSavedToLocalFiles(anotherFile.getName());
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Each stream is closed in its own try, so a failure while closing the
                            // input still lets the output be closed.
                            try
                            {
                                if (in != null)
                                    in.close();
                            }
                            catch (IOException ignored)
                            {
                            }
                            try
                            {
                                if (out != null)
                                    out.close();
                            }
                            catch (IOException ignored)
                            {
                            }
                        }
                    }
                }
			});
		}
	}

	/**
	 * After confirmation, any local cached copy is deleted first and then the Dropbox file. On
	 * success the list is rebuilt; on failure an alert is shown.
	 */
	private void DeleteFile()
	{
		CFxFileBrowserUtils.AskForDelete( GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult() 
		{			
			@Override
			public void doAction()
			{
				if ( m_CachedFileName != null && ! m_CachedFileName.isEmpty())
				{
					File fileObj = new File( m_CachedFileName);
                    fileObj.delete();
				}
				if ( m_DbxFile != null)
				{
					CFxApplication.GetApplication().GetBrowser().GetDropbox().DeleteFile( m_DbxFile,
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
	                            AlertDialog.Builder builder = new AlertDialog.Builder(browser);
	                            builder.setTitle(R.string.file_exists_title).setMessage(R.string.could_not_delete_file)
	                                .setNeutralButton(R.string.ok, null).show();
		                    }
		                }
					});
				}
			}
		});
   	}
}
