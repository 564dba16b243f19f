/*
 * Represents one Google Drive file in the file browser list: it binds the file's row, builds its
 * context menu and runs the chosen action. Most actions need a local copy first. SyncCachedFile
 * shows the row's progress bar and asks the Drive connection for the file. The OnFileReady
 * callback then records the copy's path in m_CachedFileName, hides the progress bar and runs
 * doAction on the UI thread. Actions override doAction to run themselves after that download, and
 * an empty m_CachedFileName means no copy has been fetched yet.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxGoogleDriveConnection;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider.CFxFileType;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CFxGoogleDriveDrawing extends CFxFileBrowserItem
{
	private static final String LOG_TAG = "CFxGoogleDriveDrawing";

	/**
	 * Drive metadata for this item; OnFileUploaded replaces it after an upload that returns a
	 * file.
	 */
	File m_File;
	/**
	 * Absolute path of the downloaded local copy, empty until OnFileReady sets it; actions test
	 * for empty to decide whether to download first.
	 */
	String m_CachedFileName;
	/**
	 * Progress bar shown by SyncCachedFile; the ready callback hides it and then clears it, so it
	 * is hidden only once per download.
	 */
	private ProgressBar m_ActiveProgressor;

	public CFxGoogleDriveDrawing(File file)
	{
		super("");
		m_ActiveProgressor = null;
		m_File = file;
		m_CachedFileName = "";
	}

    public File GetGdrvFile()
    {
        return m_File;
    }

	@Override public void OnClick()
	{
		CFxFileType eFT = GetFileType();
		if(eFT == CFxFileType.Other)
			return;
		CFxGoogleDriveConnection.cleanupCacheCopies();
		SyncCachedFile(new OnFileReady(this));
	}

	/**
	 * Download callback: onReady stores the cached path and loads a preview on the calling thread,
	 * then runs doAction on the UI thread. Subclasses override doAction to chain other actions
	 * after the download.
	 */
	public class OnFileReady
	{
		CFxGoogleDriveDrawing m_FileBrowserItem;

		public OnFileReady(CFxGoogleDriveDrawing item)
		{
			m_FileBrowserItem = item;
		}

		public void doAction()
		{
			CFxFileType eFT = GetFileType();
			// Drawings open in the app's own editor, PDFs go through OpenPDF and every other type
			// goes to OpenWith. The default branch comes first in the source, but Java still
			// matches the Drawing case by its value.
			switch(eFT)
			{
				default:
				{
					if(eFT == CFxFileType.Pdf) {
						OpenPDF(false);
					}
					else {
						OpenWith();
					}
				}break;
				case Drawing:
				{
					// Hide file edit dialog first
					CFxFileEditDialog editDialog = (CFxFileEditDialog)CFxApplication.GetApplication().GetBrowser().getFragmentManager().findFragmentByTag("fileEditDialog");
					if(editDialog != null)
					{
						editDialog.dismiss();
					}
					CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "Google Drive");
					CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId());
				}break;
			}
        }

        public void onReady(java.io.File file)
        {
        	final Bitmap preview;
			CFxFileBrowser fb = CFxApplication.GetApplication().GetBrowser();
			String previewPath;
			// A null or missing file leaves m_CachedFileName unchanged and gives no preview, but
			// doAction still runs below, so the overriding actions check m_CachedFileName again.
			if (file != null && file.exists()) {
				if (m_File != null) {
					m_CachedFileName = file.getAbsolutePath();
					// The preview sits next to the cached copy and is named by the Drive id plus
					// the copy's extension: a copy at /cache/GDR/plan.dwg for id abc gives
					// /cache/GDR/abc.dwg. With no dot in the path, lastIndexOf gives -1 and the
					// whole path becomes the extension.
					String extention = m_CachedFileName.substring(m_CachedFileName.lastIndexOf(".") + 1, m_CachedFileName.length());
					previewPath = m_CachedFileName.substring(0,
							m_CachedFileName.lastIndexOf(java.io.File.separator) + 1) +
							m_File.getId() + "." + extention;
					preview = CFxFileBrowserUtils.GetPreview(previewPath);
				} else {
					preview = null;
				}

			} else {
				preview = null;
			}
			// Views may only change on the UI thread, so hiding the progress bar, the action and
			// the preview update are all posted there.
			fb.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_ActiveProgressor != null)
					{
						m_ActiveProgressor.setVisibility(View.GONE);
						m_ActiveProgressor = null;
					}
					doAction();
					if (preview != null) {
						// update preview in browser
						m_ViewHolder.m_Preview.setImageBitmap(preview);
						m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						fb.NotifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Upload callback for SyncOnSave; a null result keeps the old metadata.
	 */
	public class OnFileUploaded
	{
		CFxGoogleDriveDrawing m_FileBrowserItem;
		public OnFileUploaded(CFxGoogleDriveDrawing item)
		{
			m_FileBrowserItem = item;
		}
		public void onReady(File file)
		{
			if(file != null)
				m_FileBrowserItem.m_File = file;
		}
	}

	/**
	 * Binds this item to a list row. It picks a placeholder icon by file type, with Other sharing
	 * the drawing icon, and then tries a cached preview and the view-only label.
	 */
	public void SetData(View v)
	{
		v.setOnClickListener(this);
		m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
		m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Progressor.setVisibility(View.GONE);
		m_ViewHolder.m_arrow.setVisibility(View.GONE);

		CFxFileType eFT = GetFileType();
		switch(eFT)
		{
			default:
				m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
				break;
			case Pdf:
				m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
				break;
			case Drawing:
			case Other:
				m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
				break;
		}
		m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (m_File != null) { //here we'll check if for this native file we have a preview in cache
			// A preview is looked for only when a local copy already exists, using the same
			// id-plus-extension path as OnFileReady.
			java.io.File exist = CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryCachedFile(m_File);
			if (exist != null) {
				String filePath = exist.getAbsolutePath();
				String extention = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
				String pathPref = filePath.substring(0,filePath.lastIndexOf(java.io.File.separator) + 1);
				String previewPath = pathPref + m_File.getId() + "." + extention;
				// The first bind starts an asynchronous load. When it finishes, the list is
				// notified about m_Position with a payload, so this row is bound again and the
				// block below shows the stored bitmap.
				if (m_Preview == null) {
					CFxFileBrowserUtils.GetPreview(previewPath, new CFxFileBrowserUtils.OnPreviewReadyHandler() {
						@Override
						public void onReady(final Bitmap preview) {
							m_Preview = preview;
							if (m_Preview != null) {
								// update preview in browser
								CFxApplication.GetApplication().GetBrowser().GetFileList().notifyItemChanged(m_Position, new Object());
							}
						}
					});
				}
				if (m_Preview != null) {
					m_ViewHolder.m_Preview.setImageBitmap(m_Preview);
					m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			//in case the file cannot be edited - put a warning in form of "View only" label
			File.Capabilities fileCap = m_File.getCapabilities();
			if (!fileCap.getCanEdit()){
				m_ViewHolder.m_ViewOnly.setText(R.string.kudo_view_only);
				m_ViewHolder.m_ViewOnly.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Shows the row's progress bar and starts a download; the result arrives in
	 * onFileReady.onReady. m_ViewHolder must already be bound.
	 */
	private void SyncCachedFile(OnFileReady onFileReady)
	{
		m_ActiveProgressor = m_ViewHolder.m_Progressor;
		m_ActiveProgressor.setVisibility(View.VISIBLE);
		CFxFileBrowser fb = CFxApplication.GetApplication().GetBrowser();
		CFxGoogleDriveConnection conn = fb.GetGoogleDrive();
		conn.QueryFile(m_File, onFileReady);
	}

	/**
	 * Uploads a saved document back to Drive and returns true once the upload finishes. The path
	 * must contain "GDR", the cache folder used by GetFullPathName, and this file's title;
	 * otherwise it returns false at once.
	 */
	public boolean SyncOnSave(String path)
	{

		if(path.contains("GDR") == false)
			return false;

		if(m_File != null && path.contains(m_File.getTitle()))
		{
			// wait.suspend blocks this thread until the upload callback has stored the new
			// metadata, closed the loading dialog and called wait.resume.
			WaitObject wait = new WaitObject ();
			Resources res = CFxApplication.GetApplication().getResources();
			CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(GetDisplayName(), res.getString(R.string.saving), null);
			CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryFileSave(m_File, path, new OnFileUploaded(this)
			{
				public void onReady(File file)
				{
					super.onReady(file);
					CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
					wait.resume();
				}
			});
			wait.suspend();

			return true;
		}
		return false;
	}

	public String GetDisplayName()
	{
		if(m_File == null)
			return "";
		return m_File.getTitle();
	}

	/**
	 * Id abc with title plan.dwg gives <cacheDir>/GDR/abc.dwg; a title with no dot, such as plan,
	 * gives abc.plan. m_File must be non-null.
	 */
	@Override public String GetFullPathName()
	{
		java.io.File dir = CFxApplication.GetApplication().getCacheDir();
		String displayname = GetDisplayName();

		return dir.getAbsolutePath() + "/GDR/" + m_File.getId() + "." + displayname.substring(displayname.lastIndexOf(".")+1, displayname.length());
	}

	public long GetSize()
	{
		if(m_File == null)
			return 0;

		Long size = m_File.getFileSize();
		if(size == null)
			return 0;

		return size;
	}

	/**
	 * Milliseconds from the Drive modified date; the metadata is assumed to carry that date.
	 */
	public long GetLastModified()
	{
		if(m_File == null)
			return 0;

		DateTime dtModified = m_File.getModifiedDate();

		return dtModified.getValue();
	}

	/**
	 * OnMenuAction reads the chosen index in the same per-type order, so any entry added here must
	 * also be handled there.
	 */
	public String[] GetMenu()
	{
		CFxFileBrowser fb = CFxApplication.GetApplication().GetBrowser();

		CFxFileType eFT = GetFileType();
		switch(eFT)
		{
			case Drawing:
			{
				return fb.getResources().getStringArray(R.array.file_edit_drive_options);
			}
			case Pdf:
			case Image:
			case Other:
			case Unsupported:
			{
				// Copied into a LinkedList because the list from Arrays.asList has a fixed size
				// and cannot take the import entry.
				List<String> lst = new LinkedList<>(Arrays.asList(fb.getResources().getStringArray(R.array.external_reference_options)));

				Resources res = CFxApplication.GetApplication().getResources();

                boolean isImportMenuItemEnabled = CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureEditPdf)!=0;

                // Appended last, where OnMenuAction expects index 3 for non-drawing types.
                if (eFT == CFxFileType.Pdf && isImportMenuItemEnabled) {
                    lst.add(res.getString(R.string.browsermenu_import_pdf));
                }

				return lst.toArray(new String[0]);
			}
			default:
			{
				Log.e(LOG_TAG, "requesting menu for unsupported file type");
				return new String[0];
			}
		}
	}

	public void OnMenuAction(int nAction)
	{
		CFxFileType eFT = GetFileType();
		switch(eFT)
		{
			case Drawing:
			{
				switch (nAction)
				{
					case 0:// open
					{
						// Opens the recorded copy, or downloads first and lets OnFileReady open
						// the drawing.
						if (m_CachedFileName.isEmpty())
							SyncCachedFile(new OnFileReady(this));
						else {
							CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId());
						}
						break;
					}
					case 1://save locally
					{
						CFxFileBrowser fileBrowser = CFxApplication.GetApplication().GetBrowser();
						// Saving starts here only when permission is already granted; 5 is passed
						// as the request code.
						if(fileBrowser.CheckWriteExternalStoragePermission(this, 5) == PackageManager.PERMISSION_GRANTED) {
							SaveLocal();
						}
						break;
					}
					case 2:// send to
					{
						SendTo();
						break;
					}
					case 3:// open with
					{
						OpenWith();
						break;
					}
					case 4: // share as PDF
					{
						ShareAsPDF();
						break;
					}
					case 5: // delete
					{
						DeleteFile();
						break;
					}
				}break;
			}// Drawing
			case Other:
			case Pdf:
			case Image:
			case Unsupported:
			{
				switch (nAction)
				{
					case 0://Send To
					{
						SendTo();
						break;
					}
					case 1://Open with
					{
						OpenWith();
						break;
					}
					case 2: // Delete
					{
						DeleteFile();
						break;
					}
					case 3: // import PDF
					{
						OpenPDF(true);
						break;
					}
				}break;
			}// Other
		}	// switch(eFT)
	}

	/**
	 * Without a local copy this downloads first and shares from the callback only if the download
	 * set m_CachedFileName. It shares GetFullPathName, not m_CachedFileName.
	 */
	private void Share(final int title, final String action)
	{
		if (m_CachedFileName.isEmpty())
			SyncCachedFile(new OnFileReady(this) {
				@Override
				public void doAction() {
					if (!m_CachedFileName.isEmpty())
						CFxApplication.GetApplication().ShareFile(GetFullPathName(), title, action);
				}
			});
		else
			CFxApplication.GetApplication().ShareFile(GetFullPathName(), title, action);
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
	 * Without a copy it downloads and then calls itself again. With a copy it queries the file
	 * again, and its onReady replaces the default one, so there is no progress bar and no doAction
	 * before the export command.
	 */
	private void ShareAsPDF(){
		if (m_CachedFileName.isEmpty())
			SyncCachedFile(new OnFileReady(this) {
				@Override
				public void doAction() {
					if (!m_CachedFileName.isEmpty())
						ShareAsPDF();
				}
			});
		else
			CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryFile(m_File, new OnFileReady(this) {
				@Override
				public void onReady(java.io.File file) {

					if (file != null && file.exists()) {
						m_CachedFileName = file.getAbsolutePath();
						CFxApplication.GetApplication().OpenDocument("Google Drive", m_CachedFileName, m_File.getId());
						CFxApplication.GetApplication().PostCommand("_EXPORT\n");
					}
				}
			});
	}

	/**
	 * Lets finally blocks close streams that may be null or already closed, logging any
	 * IOException.
	 */
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void SendLink()
	{
		CFxApplication.GetApplication().GetAnalytics().logEvent("share_link", "storage", "Google Drive");
		String shareUrl = m_File.getWebContentLink();
		CFxApplication.GetApplication().ShareString(shareUrl);
    }

	private void DeleteFile()
	{
		// After confirmation, deletes the local copy if one exists and asks the connection to
		// remove the Drive file; m_CachedFileName is left as it is.
		CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult()
		{
			public void doAction()
			{
				if(m_CachedFileName != null && m_CachedFileName.isEmpty() == false)
				{
					// delete local cache
					java.io.File file = new java.io.File(m_CachedFileName);

					file.delete();
				}

				if(m_File != null)
					CFxApplication.GetApplication().GetBrowser().GetGoogleDrive().QueryRemoveFile(m_File);
			}
		});
	}

	/**
	 * Shows a loading dialog and opens the PDF, as an import when bImport is true. After a fresh
	 * download it uses m_CachedFileName, and otherwise GetFullPathName; if that file does not
	 * exist, nothing opens.
	 */
	public void OpenPDF(boolean bImport) {
		if (m_CachedFileName.isEmpty()) {
			SyncCachedFile(new OnFileReady(this) {
				@Override
				public void doAction() {
					CFxApplication app = CFxApplication.GetApplication();
					final java.io.File cachedFile = new java.io.File(m_CachedFileName);
					if (cachedFile.exists()) {
						LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
						app.OpenPDFDocument(m_CachedFileName, null, bImport);
					}
				}
			});
		} else {
			CFxApplication app = CFxApplication.GetApplication();
			final java.io.File cachedFile = new java.io.File(GetFullPathName());
			if (cachedFile.exists()) {
				LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
				app.OpenPDFDocument(GetFullPathName(), null, bImport);
			}
		}
	}

	public void SaveLocal()
	{
		if (m_CachedFileName.isEmpty())
			SyncCachedFile(new OnFileReady(this)
			{
					@Override
					public void doAction()
					{
						if (!m_CachedFileName.isEmpty())
							SaveLocal();
					}
			});
		else {

			CFxFileEditDialog.NewFileNameDialog(m_File.getTitle(), new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
				@Override
				public void doAction(String newName) {
					String directory = CFxApplication.GetApplication().GetDrawingPath();

				// A relative name goes into the drawing folder: plan.dwg becomes <drawing
				// path>/plan.dwg.
				if (newName.startsWith(java.io.File.separator) == false)
					newName = directory + java.io.File.separator + newName;

				java.io.File newFile 	= new java.io.File(newName);
				// The user picks a new name or overwrite. The reply sets m_AskForOverwrite to that
				// choice, runs this same handler again and then restores the old flag.
				if(m_AskForOverwrite && newFile.exists())
				{
					CFxFileEditDialog.CFxOnNewFileNameDialogResult newFileNameResult = this;
					CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists, newName, new CFxFileBrowserUtils.CFxOnRenameDialogResult()
					{
						public void doAction(String string, boolean overrride)
						{
							boolean bOld = m_AskForOverwrite;
							m_AskForOverwrite = overrride;
							newFileNameResult.doAction(string);
							m_AskForOverwrite = bOld;
						}
					});
					return;
				}

				FileInputStream fis = null;
				OutputStream fos = null;
				try
				{
					java.io.File origFile = new java.io.File(m_CachedFileName);

					fis = new FileInputStream(origFile);
					fos = new FileOutputStream(newFile);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = fis.read(buffer)) != -1) {
						fos.write(buffer, 0, length);
					}
					fis.close();

					fos.flush();
					fos.close();
					CFxApplication.GetApplication().GetAnalytics().logEvent("save_local", "storage", "Google Drive");
					if(CFxApplication.GetApplication().GetBrowser()!= null) {
						CFxApplication.GetApplication().GetBrowser().OnSavedToLocalFiles(newFile.getName());
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Covers the exception path; on success both streams were already closed
					// above.
					closeQuietly(fis);
					closeQuietly(fos);
				}


				}
			});
		}
	}
}
