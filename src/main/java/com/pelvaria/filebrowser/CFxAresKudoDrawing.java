/*
 * Models one cloud-backed drawing as a row in the file browser and runs every action its context
 * menu offers: open, save a local copy, share, rename, delete, remove the cached copy, upload and
 * synchronize. UI-thread methods decide what to do and then hand network and file work to the
 * nested AsyncTask classes. Those tasks call CFxAresKudoConnection and react in listener
 * callbacks, mostly via progressSpinner and browser refreshes. The cached copy lives at cache dir
 * + current folder virtual path + name, and its state is kept in the flags of m_Item and in
 * CFxFileAttributes entries ("id", "offlineModified", "availableInCloud", "versionId") keyed by
 * that path.
 */
package com.pelvaria.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxAresKudoConnection.OnRenameFileListener;
import com.pelvaria.ares.CFxAresKudoConnection.OnSyncCachedFileListener;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxRunCommandTool;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.filebrowser.CFxAresKudoContentProvider.OnRemoteFileFound;
import com.pelvaria.filebrowser.CFxCloudStorage.CFxKudoFileSession;
import com.pelvaria.filebrowser.CFxCloudStorage.OnCreateFileListener;
import com.pelvaria.filebrowser.CFxCloudStorage.OnFileOpenListener;
import com.pelvaria.filebrowser.CFxCloudStorage.OnUpdateFileContentListener;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider.CFxFileType;
import com.pelvaria.filebrowser.CFxFileEditDialog.CFxOnDeleteDialogResult;
import com.pelvaria.filebrowser.CFxFileEditDialog.CFxOnNewFileNameDialogResult;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Browser row for one CFxKudoItem; the item flags isAvailableInCloud and isAvailableInCache pick
 * the menu and decide whether the row survives removal of the local copy.
 */
public class CFxAresKudoDrawing extends CFxFileBrowserItem
{
	private static final String LOG_TAG = "CFxAresKudoDrawing";

	/**
	 * String ids indexed by MenuChoice ordinal, so this array and the enum below must keep the
	 * same order and length; GetMenu turns each choice into its label through this lookup.
	 */
	protected static final int[] m_MenuIds =
	{
		R.string.browsermenu_open,
		R.string.browsermenu_import_pdf,
		R.string.browsermenu_save_to_my_local_files,
		R.string.browsermenu_permissions,
		R.string.browsermenu_email_notifications_wait,
		R.string.browsermenu_send_to,
		R.string.browsermenu_open_with,
		R.string.browsermenu_share_as_pdf,
		R.string.browsermenu_rename,
		R.string.browsermenu_delete,
		R.string.browsermenu_remove_from_device,
		R.string.browsermenu_upload_to_cloud,
		R.string.browsermenu_sync_with_cloud,
        R.string.browsermenu_make_available_offline
    };
	
	/**
	 * Constant order must match m_MenuIds entry for entry; for example menu_Rename has ordinal 8,
	 * which selects R.string.browsermenu_rename.
	 */
	protected enum MenuChoice
	{
		menu_Open,
		menu_ImportPdf,
		menu_SaveToMyLocalFiles,
		menu_Permissions,
		menu_EmailNotifications,
		menu_SendTo,
		menu_OpenWith,
		menu_ShareAsPDF,
		menu_Rename,
		menu_Delete,
		menu_RemoveFromDevice,
		menu_UploadToCloud,
		menu_SyncWithCloud,
		menu_MakeAvailableOffline,
    };

	/**
	 * Set only through progressSpinner and read by SetData, so a list refresh is what actually
	 * shows or hides the row's progress indicator.
	 */
	private boolean m_bProgressorSpinning;
	/**
	 * Cloud metadata shared with the connection and the tasks; the tasks change its name, id and
	 * availability flags in place.
	 */
	CFxKudoItem m_Item;
	/**
	 * Choices shown by the last GetMenu call; OnMenuAction, OnShowMenuItem and
	 * GetEmailNotificationIndex index into it, so GetMenu must run first.
	 */
	protected List<MenuChoice> m_MenuChoices;
	/**
	 * Set by FileOpenTask once the cached file is handed to the document view; Free only asks the
	 * server to close the file when this is true.
	 */
	protected boolean m_bOpened;

	/**
	 * The item's name becomes the base-class name; m_bOpened starts false until a successful open.
	 */
	public CFxAresKudoDrawing(CFxKudoItem item)
	{
		super(item.name);
		m_Item = item;
		m_bOpened = false;
	}

	public CFxKudoItem GetKudoItem() {
		return m_Item;
	}

	/**
	 * Static synchronized so callbacks on different threads update the flag one at a time; the
	 * refresh rebinds rows, which makes SetData show or hide the progress indicator from the flag.
	 */
	private synchronized static void progressSpinner(CFxAresKudoDrawing aFile, boolean aSpinning) {
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

		aFile.m_bProgressorSpinning = aSpinning;
		browser.NotifyDataSetChanged();
	}

	/**
	 * Tapping the row opens the drawing unless an operation is already showing the progress
	 * indicator.
	 */
	@Override
	public void OnClick()
	{
		// A visible progress indicator means a task is running for this row, so a second open is
		// ignored.
		if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) {
			return;
		}
		// Shown at once for feedback; FileOpenTask later clears it via progressSpinner(false) and
		// the rebind that follows.
		m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);

		(new FileOpenTask()).execute(this);
	}

    /**
     * Binds this item to a recycled row view; the progress indicator follows m_bProgressorSpinning
     * so it survives list refreshes.
     */
    @Override
    public void SetData(View view)
    {
        view.setOnClickListener(this);
        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Progressor.setVisibility(m_bProgressorSpinning ? View.VISIBLE : View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.GONE);

        m_ViewHolder.m_Owner.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Owner.setText(m_Item.owner);

        // The view-only label is only shown here, never hidden.
        if (m_Item.isViewOnly)
        {
            m_ViewHolder.m_ViewOnly.setVisibility(View.VISIBLE);
            m_ViewHolder.m_ViewOnly.setText(R.string.kudo_view_only);
        }

        // SetIcon starts asynchronous preview loading, so the row first shows the generic drawing
        // icon.
        SetIcon();
        SetDot(m_ViewHolder.m_ivDot);
    }

    @Override
    public String GetDisplayName()
    {
    	return m_Item.name;
    }

    /**
     * Builds the cached-copy path from the current browser folder, not from where the item was
     * listed; for example cache dir "/c/u", folder "/Proj" and name "a.dwg" give
     * "/c/u/Proj/a.dwg".
     */
    @Override
    public String GetFullPathName()
    {
    	CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
    	String cacheDir = CFxAresKudoConnection.GetCacheDirForUser();
    	String folder = browser.GetAresKudo().GetCurrentFolderVirtualPath();
    	String filename = GetDisplayName();

    	return cacheDir + folder + File.separator + filename;
    }

    /**
     * Prefers the numeric size from the server, otherwise parses the text size with decimal
     * multipliers; for example "1.5 MB" gives 1.5 * 1000000 = 1500000 and "12 kB" gives 12000.
     */
    @Override
	public long GetSize()
	{
		// convenient option taken from server
		if (m_Item.sizeValue > 0) {
			// Zero or negative server sizes fall through to the text form.
			return m_Item.sizeValue;
		}

		// offline file properties
		long size = -1;
		// No size text gives -1.
		if (m_Item.size == null)
			return size;
		// " B" needs the space right before B, so "12 kB" or "3 MB" do not match here and reach
		// their own branches.
		if (m_Item.size.contains(" B")) {
			Long o = Long.valueOf(m_Item.size.replaceFirst(" B", ""));
			return (long) (o);
		}
		if (m_Item.size.contains(" kB")) {
			Double o = Double.valueOf(m_Item.size.replaceFirst(" kB", ""));
			size = (long) (o * 1000);
			return size;
		}
		if (m_Item.size.contains(" MB")) {
			Double o = Double.valueOf(m_Item.size.replaceFirst(" MB", ""));
			size = (long) (o * 1000000);
			return size;
		}
		if (m_Item.size.contains(" GB")) {
			Double o = Double.valueOf(m_Item.size.replaceFirst(" GB", ""));
			size = (long) (o * 1000000000);
			return size;
		}
		// Text with no unit is parsed by Long.decode, so "0x10" would give 16.
		if (m_Item.size != null && m_Item.size.length() > 0) {
			size = Long.decode(m_Item.size);
		}
		return size;
	}

	/**
	 * Both 0 and -1 from the server mean no date and are reported as 0.
	 */
	@Override
	public long GetLastModified()
	{
		if (m_Item.modificationDate != 0 && m_Item.modificationDate != -1) {
			return m_Item.modificationDate;
		}
		return 0;
	}

	/**
	 * Picks one of four menus from the item state: local only, cloud only, cached with offline
	 * edits, or cached and unchanged. Then it removes email notifications when the build feature
	 * is off and maps each choice to its label.
	 */
	@Override
	public String[] GetMenu()
	{
		// Not in the cloud: only local actions plus an upload entry are offered.
		if (!IsAvailableInCloud()) {
			// simple open/export
			m_MenuChoices = new LinkedList<>(Arrays.asList(
					MenuChoice.menu_Open,
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_ShareAsPDF,
					MenuChoice.menu_Rename,
					MenuChoice.menu_RemoveFromDevice,
					MenuChoice.menu_UploadToCloud));
		} else if (!IsAvailableInCache()) {
			// Cloud only, nothing cached: offers making the file available offline instead of
			// removing it from the device.
			m_MenuChoices = new LinkedList<>(Arrays.asList(
					MenuChoice.menu_Open,
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Permissions,
					MenuChoice.menu_EmailNotifications,
					MenuChoice.menu_ShareAsPDF,
					MenuChoice.menu_Rename,
					MenuChoice.menu_Delete,
					MenuChoice.menu_MakeAvailableOffline));
		} else if (IsOfflineFileModified()) {
			// Cached copy flagged offlineModified: adds the sync entry next to removing it from
			// the device.
			m_MenuChoices = new LinkedList<>(Arrays.asList(
					MenuChoice.menu_Open,
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Permissions,
					MenuChoice.menu_EmailNotifications,
					MenuChoice.menu_ShareAsPDF,
					MenuChoice.menu_Rename,
					MenuChoice.menu_Delete,
					MenuChoice.menu_RemoveFromDevice,
					MenuChoice.menu_SyncWithCloud));
		} else {
			m_MenuChoices = new LinkedList<>(Arrays.asList(
					MenuChoice.menu_Open,
					MenuChoice.menu_SaveToMyLocalFiles,
					MenuChoice.menu_SendTo,
					MenuChoice.menu_OpenWith,
					MenuChoice.menu_Permissions,
					MenuChoice.menu_EmailNotifications,
					MenuChoice.menu_ShareAsPDF,
					MenuChoice.menu_Rename,
					MenuChoice.menu_Delete,
					MenuChoice.menu_RemoveFromDevice));
		}

		// check if email notifications are available in build settings
		Resources resources = CFxApplication.GetApplication().getResources();
		// FeatureCloudCommenting is a build-time resource; any value other than 1 hides email
		// notifications, which then shifts the indices of every later entry.
		int isCloudCommenting = resources.getInteger(R.integer.FeatureCloudCommenting);
		if (isCloudCommenting != 1)
			m_MenuChoices.remove(MenuChoice.menu_EmailNotifications);

		// Labels come out in m_MenuChoices order, so index ix on screen is m_MenuChoices.get(ix)
		// in OnMenuAction.
		String[] menuItems = new String[m_MenuChoices.size()];
		for (int ix = 0; ix < menuItems.length; ix++)
			menuItems[ix] = resources.getString(m_MenuIds[m_MenuChoices.get(ix).ordinal()]);

		return menuItems;
	}

	/**
	 * Returns the position of the email-notifications entry in the current menu, or -1 when the
	 * feature flag or the menu variant left it out.
	 */
	@Override
    public int GetEmailNotificationIndex()
	{
		for (int ix = 0; ix < m_MenuChoices.size(); ix++) {
			if (m_MenuChoices.get(ix) == MenuChoice.menu_EmailNotifications) {
				return ix;
			}
		}
		return -1;
	}

	/**
	 * Leaves an entry enabled only when no task is running for the row and either the network is
	 * up or the entry works offline (open, save local, share as PDF, remove from device). Any
	 * other entry is dimmed and made unclickable.
	 */
	@Override
	public void OnShowMenuItem(View menuItemView, int index)
	{
		if (m_ViewHolder.m_Progressor.getVisibility() != View.VISIBLE
				&& (LicensingAndroidUtils.isNetworkAvailable()
				|| m_MenuChoices.get(index) == MenuChoice.menu_Open
				|| m_MenuChoices.get(index) == MenuChoice.menu_SaveToMyLocalFiles
				|| m_MenuChoices.get(index) == MenuChoice.menu_ShareAsPDF
				|| m_MenuChoices.get(index) == MenuChoice.menu_RemoveFromDevice))
			return;

		// disabled menu item
		menuItemView.setAlpha((float) 0.3);
		// Removing the listener makes the dimmed entry do nothing when tapped.
		menuItemView.setOnClickListener(null);
	}

	/**
	 * The selected index refers to the list from the last GetMenu call; each choice dispatches to
	 * one method of this class.
	 */
	@Override
	public void OnMenuAction(int selected)
	{
		switch (m_MenuChoices.get(selected))
		{
			case menu_Open:
				OnClick();
				return;
			case menu_SaveToMyLocalFiles:
				SaveLocal();
				return;
			case menu_Permissions:
				Permissions();
				return;
			case menu_EmailNotifications:
				EmailNotifications();
				return;
			case menu_SendTo:
				SendTo();
				return;
			case menu_OpenWith:
				OpenWith();
				return;
			case menu_ShareAsPDF:
				ShareAsPDF();
				return;
			case menu_Rename:
				Rename();
				return;
			case menu_Delete:
				Delete();
				return;
			case menu_RemoveFromDevice:
				RemoveFromDevice();
				return;
			case menu_MakeAvailableOffline:
				MakeAvailableOffline();
				return;
			case menu_SyncWithCloud:
				SyncWithCloud();
				return;
			case menu_UploadToCloud:
				UploadToCloud();
				return;
			default:
				return;
		}
	}

    /**
     * Tells the user that an upload conflict produced a renamed cloud file, on the UI thread of
     * the active document, or of the browser when no document is open. The button that closes the
     * dialog posts a command and resumes the optional WaitObject, so a thread waiting on it
     * continues only after the user answers.
     */
    public static void ShowRenameMessage(String oldName, String newName, String newFilename, String sCmd1, String sCmd2, WaitObject object)
    {
        // A document screen takes priority so the dialog appears over whatever the user is looking
        // at.
        Activity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            activity = CFxApplication.GetApplication().GetBrowser();
        Activity finalActivity = activity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Resources resources = CFxApplication.GetApplication().getResources();
                String msg = String.format(resources.getString(R.string.conflicting_file_renamed), new Object[] {oldName, newName});
                AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity)
                        .setTitle(R.string.upload_to_cloud_title)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                // When either command is missing there is only an OK button, which posts sCmd1 if
                // present; UploadTask calls this with all three null, so its dialog only informs.
                if ((sCmd1 == null) || (sCmd2 == null))
                    builder
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    if (sCmd1 != null)
                                        CFxApplication.GetApplication().PostCommand(sCmd1);
                                    if (object != null)
                                        object.resume();
                                }
                            });
                else
                    builder
                        .setMessage(msg + "\n\n" + resources.getString(R.string.how_to_continue_after_conflict))
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                        {
                            // Close posts sCmd1 and leaves the open document's file name
                            // unchanged.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                CFxApplication.GetApplication().PostCommand(sCmd1);
                                if (object != null)
                                    object.resume();
                            }
                        })
                        .setPositiveButton(R.string.keep_open_after_conflict, new DialogInterface.OnClickListener()
                        {
                            // Keep-open posts sCmd2 and, when newFilename is given, points the
                            // active document at the renamed file.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                CFxApplication.GetApplication().PostCommand(sCmd2);

                                if (object != null)
                                    object.resume();

                                // set new name for open file
                                if (newFilename != null) {
                                    CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
                                    if (doc != null)
                                        doc.SetFileName(newFilename);
                                }
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Lets the user pick how a cached copy with offline edits is reconciled with the cloud, using
     * the options string array in resource order.
     */
    void SyncWithCloud()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		AlertDialog.Builder builder = new AlertDialog.Builder(browser);
		builder.setTitle(R.string.synchronization_options);

		final CFxAresKudoDrawing rThis = this;
		builder.setItems(R.array.synchronization_options_array, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					// Option 0 uploads this drawing's copy over its own cloud file (source and
					// destination are both this item, same name).
					case 0: // Overwrite in Cloud
					{
						new UploadTask().execute(rThis, rThis, CFxAresKudoDrawing.this.GetFileName());
						break;
					}
					// Option 1 forces a fresh download, replacing the local copy with the cloud
					// version.
					case 1:
					{
						new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rThis, true, null);
						break;
					}
					// Option 2 uploads the local copy as a new cloud file; the null name makes
					// UploadNewFileOrRenameTask ask for one.
					case 2:
					{
						new UploadNewFileOrRenameTask().execute(rThis, null);
					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Passing the current name skips the name prompt; if that name is already taken in the cloud
	 * the task restarts with a prompt.
	 */
	void UploadToCloud()
	{
		new UploadNewFileOrRenameTask().execute(this, GetFileName());
	}

	/**
	 * Runs on the thread pool executor with the force flag set, so the cloud file is fetched even
	 * if a cached copy exists.
	 */
	void MakeAvailableOffline()
	{
		new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, true, null);
	}

	/**
	 * Deletes the cached copy and its file attributes, clears isAvailableInCache, and either drops
	 * the row or just redraws it. A copy flagged offlineModified is deleted only after the user
	 * confirms; an unflagged copy is deleted at once.
	 */
	void RemoveFromDevice()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		final CFxAresKudoConnection connection = browser.GetAresKudo();
		CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();

		// Same path layout as GetFullPathName, built from the current browser folder.
		String delName = CFxAresKudoConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator + GetFileName();
		final File removeFile = new File(delName);

		final String removePath = removeFile.getAbsolutePath();
		// Attributes are looked up by absolute path, while the delete steps below clear them by
		// delName.
		String offlineModified = fileAttributes.getxattr(removePath, "offlineModified");
		if ("true".equals(offlineModified))
		{
			CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxOnDeleteDialogResult()
			{
				@Override
				public void doAction()
				{
					// Attributes are cleared only when the file was actually deleted.
					if (removeFile.delete())
						fileAttributes.delete(delName);

					m_Item.isAvailableInCache = false;

					// Offline, or for a file that exists only locally, the row has nothing left to
					// show and is removed; otherwise it stays as a cloud-only entry and is
					// redrawn.
					if (!LicensingAndroidUtils.isNetworkAvailable() || !m_Item.isAvailableInCloud) {
						browser.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								browser.RemoveEntry(CFxAresKudoDrawing.this);
							}
						});
					} else {
						browser.NotifyDataSetChanged();
					}
				}
			});
		}
		else
		{
			// attempt the delete
			if (!removeFile.delete() && removeFile.exists())
			{
				// Logged only when the delete failed and the file is still there; a file already
				// missing counts as removed.
				Log.w(LOG_TAG, "cannot remove file \"" + delName + "\"");
			}
			else
			{
				// Reached when the delete worked or there was nothing to delete; either way the
				// attributes and cache flag are reset.
				CFxFileAttributes.getInstance().delete(delName);
				m_Item.isAvailableInCache = false;

				// Same rule as the confirmed branch: drop the row when the file cannot be reached
				// in the cloud.
				if (!m_Item.isAvailableInCloud || !LicensingAndroidUtils.isNetworkAvailable()) {
					browser.RemoveEntry(CFxAresKudoDrawing.this);
				} else {
					browser.NotifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the generic drawing icon, then upgrades it asynchronously. With a local copy the
	 * preview comes from that file; without one it uses a cached thumbnail file, or fetches the
	 * thumbnail from the cloud and stores it in m_Item.icon.
	 */
	protected void SetIcon()
	{
		m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
		m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		CFxApplication app = CFxApplication.GetApplication();
		CFxFileBrowser browser = app.GetBrowser();
		final CFxAresKudoConnection connection = browser.GetAresKudo();
		final String destDirectory = connection.GetCurrentFolderVirtualPath();

		// The outer listener chooses between preview and thumbnail based on whether SyncCachedFile
		// produced a local path.
		OnSyncCachedFileListener listener = new OnSyncCachedFileListener()
		{
			@Override
			public void onResult(String localPath, String errorMessage)
			{
				// No local file: fall back to the thumbnail path.
				if (localPath == null)
				{
					// A non-null name means a thumbnail file is already on disk.
					String thumbnailFilename = connection.GetThumbnailFile(m_Item, connection.GetCurrentFolderVirtualPath());
					if (thumbnailFilename != null)
					{
						// The decoded icon is cached on the item, so only the first bind decodes
						// the file; later binds reuse it.
						if (m_Item.icon == null)
						{
							(new DecodeBitmapTask()).execute(m_Item, thumbnailFilename);
						}
						else
						{
							m_ViewHolder.m_Preview.setImageBitmap(m_Item.icon);
							m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
					}
					else
					{
						// load the thumbnail from the cloud
						connection.SyncCachedThumbnail(m_Item, connection.GetCurrentFolderVirtualPath(), new OnSyncCachedFileListener()
						{
							@Override
							public void onResult(String localPath, String errorMessage)
							{
								// After the thumbnail is fetched it is decoded and the list
								// refreshed so the row rebinds; the next SetIcon then reuses
								// m_Item.icon.
								if (localPath != null)
								{
									m_Item.icon = BitmapFactory.decodeFile(localPath);
									CFxApplication app = CFxApplication.GetApplication();
									app.GetBrowser().NotifyDataSetChanged();
								}
							}
						});
					}
				}
				else
				{
					// A null preview leaves the generic icon in place.
					Bitmap bm = CFxFileBrowserUtils.GetPreview(localPath);
					if (bm != null) {
						m_ViewHolder.m_Preview.setImageBitmap(bm);
						m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			}
		};
		// Both flags false; the listener above handles both outcomes.
		connection.SyncCachedFile(m_Item, destDirectory, false, false, listener);
	}

	/**
	 * Uses the same progress-indicator guard as OnClick; ShareAsPDFTask clears it through
	 * progressSpinner.
	 */
	private void ShareAsPDF()
	{
		if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) {
			return;
		}
		m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);

		(new ShareAsPDFTask()).execute(this);
	}
	
	/**
	 * Downloads or reuses the cached copy off the UI thread and then offers it to other apps with
	 * ACTION_SEND.
	 */
	protected void SendTo()
	{
		new ShareTask(this, R.string.send_to_title, Intent.ACTION_SEND).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same as SendTo but with ACTION_VIEW, so the chooser lists apps that can open the file.
	 */
	protected void OpenWith()
	{
		new ShareTask(this, R.string.open_with_title, Intent.ACTION_VIEW).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Hands permission management to the command tool with the item's cloud id and its escaped
	 * name.
	 */
	protected void Permissions()
	{
        // Each argument ends with a newline; spaces and line breaks in the name are sent as the two
        // characters "\s", e.g. "My File.dwg" becomes "My\sFile.dwg".
        CFxRunCommandTool.ExecuteCommand("_PERMISSIONS\n" + m_Item.id + "\n" + m_Item.name.replaceAll("[ \\r\\n]", "\\\\s") + "\n");
	}

	/**
	 * Sends the notification state for this file, derived from the label currently shown in the
	 * open edit dialog's list. Nothing is sent when that dialog is not found.
	 */
	protected void EmailNotifications()
	{
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		CFxFileEditDialog fileEditDialog = (CFxFileEditDialog) browser.getFragmentManager().findFragmentByTag("fileEditDialog");
		if (fileEditDialog == null)
			return;

		// The dialog's list adapter holds the menu labels, and the email-notifications row is
		// located by its index in the dialog item's menu.
		AlertDialog dialog = (AlertDialog) fileEditDialog.getDialog();
		ListView listView = dialog.findViewById(R.id.listView1);
		ArrayAdapter<String> menuAdapter = (ArrayAdapter<String>) listView.getAdapter();
		int itemIx = fileEditDialog.m_Item.GetEmailNotificationIndex();
		String checkedValue = browser.getResources().getString(R.string.browsermenu_email_notifications_on);

		// "ON" is sent only when the row's label equals the "on" string; any other label sends
		// "OFF".
		String value = menuAdapter.getItem(itemIx).equals(checkedValue) ? "ON" : "OFF";
		CFxRunCommandTool.ExecuteCommand("_EMAILNOTIFICATIONS\n" + m_Item.id + "\n" + value + "\n");
	}

	/**
	 * Downloads the cached copy without forcing, then opens it as a PDF document if the copy is
	 * present.
	 */
	public void ImportPdf()
	{
		final CFxApplication app = CFxApplication.GetApplication();
		CFxFileBrowser browser = app.GetBrowser();

		CFxAresKudoConnection connection = browser.GetAresKudo();
		String cacheDir = CFxAresKudoConnection.GetCacheDirForUser();
		String folder = connection.GetCurrentFolderVirtualPath();
		String filename = GetFileName();

		// Computed before the download so the completion Runnable checks the same path the sync
		// was asked to fill.
		final String filenametail = cacheDir + folder + File.separator + filename;

		(new DownloadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, false, new Runnable() {
			@Override
			public void run() {
				File file = new File(filenametail);
				// The completion Runnable also runs after a failed sync, so both the flag and the
				// file on disk are checked before opening.
				if (m_Item.isAvailableInCache && file.exists()) {
					LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
					app.OpenPDFDocument(filenametail, null, true);
				}
			}
		});
	}

	/**
	 * Lets the user choose a local file name and copies the cached drawing there through
	 * SaveLocalTask; it stops early when write-storage permission is not yet granted.
	 */
	@Override
	public void SaveLocal()
	{
		// The event is logged before the permission check, so it is recorded even when the save
		// stops there.
		CFxApplication.GetApplication().GetAnalytics().logEvent("save_local", "storage", "ARES Kudo");
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		if (browser.CheckWriteExternalStoragePermission(this, 5) != PackageManager.PERMISSION_GRANTED)
			return;

		CFxOnNewFileNameDialogResult result = new CFxOnNewFileNameDialogResult()
		{
			@Override
			public void doAction(String filename)
			{
				// A name without a leading separator is placed under the app's drawing folder; for
				// example "a.dwg" becomes drawing path + "/a.dwg".
				String baseDir = CFxApplication.GetApplication().GetDrawingPath();
				if (!filename.startsWith(File.separator))
					filename = baseDir + File.separator + filename;

				final File localFile = new File(filename);
				// With overwrite checking on and the target present, the user is asked again
				// instead of the file being replaced.
				if (m_AskForOverwrite && localFile.exists()) {
					final CFxOnNewFileNameDialogResult result = this;
					// The rename prompt's answer re-runs this same doAction with the chosen name,
					// possibly with overwrite checking turned off.
					CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists, filename, new CFxFileBrowserUtils.CFxOnRenameDialogResult() {
						@Override
						public void doAction(String localFilename, boolean bAskExists)
						{
							// m_AskForOverwrite is swapped only for the nested call and restored
							// afterwards, so later uses of this result keep the original setting.
							boolean m_bAskExists = m_AskForOverwrite;

							m_AskForOverwrite = bAskExists;
							result.doAction(localFilename);
							m_AskForOverwrite = m_bAskExists;
						}
					});

					return;
				}

				(new SaveLocalTask()).execute(CFxAresKudoDrawing.this, localFile);
			}
		};

		// Starts from the item's current name; the result object above does the work once a name
		// is entered.
		CFxFileEditDialog.NewFileNameDialog(m_Item.name, result);
	}

	/**
	 * Renames the drawing: a file that is only local is renamed on disk, a cloud file is renamed
	 * through RenameTask. A clash with an existing cached file shows a message and then opens the
	 * rename prompt again.
	 */
	protected void Rename()
	{
		CFxOnNewFileNameDialogResult result = new CFxOnNewFileNameDialogResult()
		{
			@Override
			public void doAction(final String newFileName)
			{
				final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
				String cacheDir = CFxAresKudoConnection.GetCacheDirForUser();
				String folder = browser.GetAresKudo().GetCurrentFolderVirtualPath();
				final String filepath = cacheDir + folder + File.separator;
				// Clashes are checked only against files in the local cache folder, not against
				// the cloud listing.
				final File renameFile = new File(filepath + newFileName);

				if (m_AskForOverwrite && renameFile.exists()) {
					// Entering the unchanged name gets its own message rather than the generic
					// already-exists one.
					final String message = browser.getResources().getString(newFileName.equals(m_Item.name) ? R.string.kudo_rename_same_name : R.string.kudo_rename_already_exists);
					browser.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(browser);
							builder.setMessage(newFileName + "\n\n" + message);
							builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Rename();
								}
							});
							builder.show();
						}
					});
					return;
				}

				// Local-only files have no server copy, so a disk rename is enough; the name
				// changes only if renameTo succeeds.
				if (!m_Item.isAvailableInCloud) {
					File renameFile0 = new File(filepath + m_Item.name);
					if (renameFile0.renameTo(renameFile)) {
						m_Item.name = newFileName;
						browser.NotifyDataSetChanged();
					}
				} else {
					// filepath ends with a separator, so RenameTask can append either name
					// directly.
					new RenameTask().execute(CFxAresKudoDrawing.this, filepath, newFileName);
				}
			}
		};

		CFxFileEditDialog.NewFileNameDialog(m_Item.name, result);
	}

	/**
	 * Asks for confirmation, then deletes the cloud file through DeleteTask; the progress guard
	 * keeps a second confirm from starting a second delete.
	 */
	protected void Delete()
	{
		final CFxAresKudoDrawing rThis = this;
		CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxOnDeleteDialogResult()
		{
			@Override
			public void doAction()
			{
				if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) {
					return;
				}
				m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);

				(new DeleteTask()).execute(rThis);
			}
		});
	}

	/**
	 * Releases the server-side file session, but only for a drawing this object actually opened.
	 */
	void Free()
	{
		if (m_bOpened)
		{
			(new FreeTask()).execute(this);
		}
	}

	/**
	 * Reads the "offlineModified" attribute of the cached path; only the exact string "true"
	 * counts, so a missing attribute means unmodified.
	 */
	@Override
	public boolean IsOfflineFileModified() {
		CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
		String filename = GetFullPathName();
		String offlineModified = fileAttributes.getxattr(filename, "offlineModified");

		return "true".equals(offlineModified);
	}

	@Override
    public boolean IsAvailableInCache() {
		return m_Item.isAvailableInCache;
	}

	@Override
	public boolean IsAvailableInCloud() {
		return m_Item.isAvailableInCloud;
	}

	/**
	 * Sends the file-close request from a background thread.
	 */
	private static class FreeTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			CFxFileBrowser browser = app.GetBrowser();
			CFxAresKudoConnection connection = browser.GetAresKudo();

			CFxAresKudoDrawing _this = (CFxAresKudoDrawing) params[0];

			connection.requestFileClose(_this.m_Item);
			return null;
		}
	}

	/**
	 * Asks the server to delete the item; its callback switches to the UI thread to clear the
	 * progress indicator and either remove the local copy and row or show an error.
	 */
	private static class DeleteTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing _this = (CFxAresKudoDrawing) params[0];

			// The lambda receives the server's success flag; all UI changes happen in the posted
			// Runnable.
			connection.requestDeleteFile(_this.m_Item, success -> browser.runOnUiThread(() -> {
				_this.m_ViewHolder.m_Progressor.setVisibility(View.GONE);

				if (success)
				{
					CFxAresKudoConnection currentConnection = browser.GetAresKudo();
					// The path is rebuilt from the folder that is current when the reply arrives.
					String delName = CFxAresKudoConnection.GetCacheDirForUser() + currentConnection.GetCurrentFolderVirtualPath() + File.separator + _this.GetFileName();
					File removeFile = new File(delName);
					if (removeFile.delete())
						CFxFileAttributes.getInstance().delete(delName);

					// The row is removed even when no cached copy existed to delete.
					browser.RemoveEntry(_this);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(browser);
					builder.setMessage(R.string.kudo_cannot_delete_file);
					builder.setPositiveButton(R.string.ok, null);
					builder.show();
				}
			}));
			return null;
		}
	}

	/**
	 * Renames the cloud file and, on success, the cached copy, keeping m_Item.name in step with
	 * both. Parameters are the drawing, the cache folder path ending in a separator, and the new
	 * name.
	 */
	private static class RenameTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) params[0];

			final String folder = (String) params[1];
			final String newFilename = (String) params[2];

			// The spinner is shown for the whole request and cleared in the callback.
			progressSpinner(thisDrawing, true);
			connection.requestRenameFile(thisDrawing.m_Item, newFilename, new OnRenameFileListener() {
				@Override
				public void onResult(boolean success, final String errorMessage)
				{
					Log.d(LOG_TAG, "Rename \""+thisDrawing.m_Item.name+"\" -> \""+newFilename+"\" "+(success?"succeeded":"failed"));

					progressSpinner(thisDrawing, false);

					if (success)
					{
						String cacheDir = CFxApplication.GetApplication().GetDrawingPath();

						// The old path uses m_Item.name before it is updated below; the order
						// matters.
						File oldFile = new File(folder + thisDrawing.m_Item.name);
						File newFile = new File(folder + newFilename);

						// Nothing cached means nothing to move, so only the name changes; if the
						// local move fails the item keeps its old name even though the cloud
						// rename worked.
						if (!thisDrawing.m_Item.isAvailableInCache || oldFile.renameTo(newFile)) {
							thisDrawing.m_Item.name = newFilename;
							browser.NotifyDataSetChanged();
						} else {
							Log.e(LOG_TAG, "Local rename failed: " + oldFile.getPath() + " -> " + newFile.getPath());
						}
					}
					// A server error message is shown whenever one is present, independent of the
					// success flag.
					if (errorMessage != null)
					{
						browser.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(browser);
								builder.setMessage(String.format("%s\n\n%s", browser.getResources().getString(R.string.kudo_cannot_rename_file), errorMessage));
								builder.setPositiveButton(R.string.ok, null);
								builder.show();
							}
						});
					}
				}
			});
			return null;
		}
	}

	/**
	 * Syncs the cached copy and then copies it byte by byte to the chosen local file. Parameters
	 * are the drawing and the target File.
	 */
	private static class SaveLocalTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) params[0];
			final File localFile = (File) params[1];

			// Cleared at the end of the sync callback, whatever the outcome.
			progressSpinner(thisDrawing, true);

			connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(), true, false, new OnSyncCachedFileListener() {
				@Override
				public void onResult(String cache, String errorMessage)
				{
					// n counts completed steps: 1 after the input opens, 2 after the output opens,
					// 3 after the copy finishes. Cleanup and the reported result depend on how far
					// it got.
					InputStream in = null;
					OutputStream out = null;
					int n = 0;
					Exception copyError = null;

					try
					{
						// A null cache path throws here with n still 0, so no stream is closed and
						// the sync's own error message is what gets shown.
						File cacheFile = new File(cache);
						in = new FileInputStream(cacheFile);
						++n;

						out = new FileOutputStream(localFile);
						++n;

						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) != -1)
						{
							out.write(buf, 0, len);
						}
						++n;
					}
					catch (Exception e)
					{
						copyError = e;
						Log.e(LOG_TAG, "cannot copy to \"" + localFile.getPath() + "\"", e);
					}

					// Each stream is closed only if it was opened, and close failures are ignored.
					if (n >= 1)
						try { in.close(); } catch (IOException e) { }
					if (n >= 2)
						try { out.close(); } catch (IOException e) { }

					if (n >= 3)
					{
						// Extension taken after the last dot and lower-cased; for example
						// "plan.PNG" gives "png", while a name with no dot keeps the whole name
						// and matches nothing.
						String ext = localFile.getName().replaceFirst(".*\\.", "").toLowerCase();
						if (ext.matches("(bmp|gif|jpeg|jpg|png)"))
						{	//Tell the media scanner about the new file so that it is immediately available to the user.
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(localFile));
							CFxApplication.GetApplication().GetBrowser().sendBroadcast(intent);
						}

						if (CFxApplication.GetApplication().GetBrowser() != null)
							CFxApplication.GetApplication().GetBrowser().OnSavedToLocalFiles(localFile.getName());
					}
					else
					{
						// The output was created but the copy did not finish, so the partial file
						// is deleted.
						if (n >= 2)
						{
							localFile.delete();
						}

						// A copy failure with no sync error shows copy_error plus the file name;
						// otherwise the sync's message, possibly null, is used.
						final String shownMessage = (errorMessage == null && copyError != null && cache != null)
								? browser.getResources().getString(R.string.copy_error) + " " + localFile.getName()
								: errorMessage;
						browser.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (shownMessage != null)
								{
									new AlertDialog.Builder(browser).setMessage(shownMessage).setNeutralButton(R.string.ok, null).show();
								}

								browser.GetFileList().Rebuild();
							}
						});
					}

					// Runs for success and failure, after cleanup.
					progressSpinner(thisDrawing, false);
				}
			});
			return null;
		}
	}

	/**
	 * Makes sure a cached copy exists, then hands it to the application's share or open-with flow.
	 * The optional action selects the intent; with a null action a PDF may be opened in the app's
	 * own editor instead.
	 */
	protected static class ShareTask extends AsyncTask<Void, Void, Void>
	{
		CFxAresKudoDrawing m_ThisDrawing;
		int m_TitleId;
		String m_Action;
		/**
		 * Written by the sync callback and read in onPostExecute after the wait; null means the
		 * sync produced no file.
		 */
		String m_ResultFilename = null;

		public ShareTask(CFxAresKudoDrawing thisDrawing, int titleId, String action)
		{
			m_ThisDrawing = thisDrawing;
			m_TitleId = titleId;
			m_Action = action;
		}

		@Override
		protected void onPreExecute()
		{
			progressSpinner(m_ThisDrawing, true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxAresKudoConnection connection = app.GetBrowser().GetAresKudo();
			// The callback stores the path and calls resume(); doInBackground waits in suspend()
			// so onPostExecute sees the result.
			final WaitObject wait = new WaitObject();

			connection.SyncCachedFile(m_ThisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(), true, false, new OnSyncCachedFileListener() {
				@Override
				public void onResult(String cache, String errorMessage)
				{
					m_ResultFilename = cache;

					wait.resume();
				}
			});

			wait.suspend();	// will be resumed by the object
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			progressSpinner(m_ThisDrawing, false);

			final CFxApplication app = CFxApplication.GetApplication();
			// Nothing happens on failure apart from clearing the spinner; the file must also still
			// exist on disk.
			if (m_ResultFilename != null && new File(m_ResultFilename).exists())
			{
				// Both callers in this class pass a non-null action, so this branch is reached
				// only when another caller passes null for a PDF and the FeatureEditPdf build flag
				// is 1.
				if (m_ThisDrawing.GetFileType() == CFxFileType.Pdf && m_Action == null && app.getResources().getInteger(R.integer.FeatureEditPdf) == 1) {
					LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
					app.OpenPDFDocument(m_ResultFilename, null, false);
					return;
				}

				// A null action otherwise falls back to viewing.
				if (m_Action == null)
					m_Action = Intent.ACTION_VIEW;

				app.ShareFile(m_ResultFilename, m_TitleId, m_Action);
			}
		}
	}
	
	/**
	 * Syncs the cached copy, opens it as a document and then posts the export command to that
	 * document. The progress indicator is cleared through progressSpinner when the sync answers.
	 */
	private static class ShareAsPDFTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) params[0];

			connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(), true, false, new OnSyncCachedFileListener()
			{
				@Override
				public void onResult(String cache, String errorMessage)
				{
					progressSpinner(thisDrawing, false);
					// Without a cached file nothing is opened and no export is posted.
					if (cache == null)
						return;

					CFxCloudStorage.CFxKudoFileSession session = connection.GetKudoSession(thisDrawing.m_Item);
					// An empty session id is passed when the connection has no session for this
					// item.
					String sessionId = (session != null) ? session.m_SessionnId : "";
					// When opening fails the server file is closed, but the export command is
					// still posted afterwards.
					if (!CFxApplication.GetApplication().OpenDocument("ARES Kudo", cache, thisDrawing.m_Item.id, thisDrawing.m_Item.wsId, sessionId))
						connection.requestFileClose(thisDrawing.m_Item);
					
					CFxApplication.GetApplication().PostCommand("_EXPORT\n");
				}
			});
			return null;
		}
	}
	
	/**
	 * Decodes a thumbnail file into the item's icon off the UI thread and refreshes the list so
	 * the row picks it up.
	 */
	static class DecodeBitmapTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxKudoItem item = (CFxKudoItem) params[0];
			String sThumbnailFilename = (String) params[1];

			// Checked again because several binds of the same row may queue decoding before the
			// first one finishes.
			if (item.icon == null)
			{
				item.icon = BitmapFactory.decodeFile(sThumbnailFilename);
		    	final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
				browser.NotifyDataSetChanged();
			}
			return null;
    	}
    }

	/**
	 * Syncs the item into the cache and waits for the result, marking a successful download as
	 * cached, unmodified and in the cloud. The returned error message, if any, is shown in
	 * onPostExecute.
	 */
	protected static class DownloadTask extends AsyncTask<Object, Void, String>
	{
		/**
		 * Filled by the sync callback and returned from doInBackground after the wait.
		 */
		String errorMessage;

		@Override
		protected String doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing drawing = (CFxAresKudoDrawing) params[0];
			// Parameters are the drawing, the force-download flag passed to SyncCachedFile, and an optional
			// Runnable that runs after the sync, whatever its result.
			boolean bForceDownload = (Boolean) params[1];
			// May be null; ImportPdf uses it to open the downloaded copy.
			final Runnable completionListener = (Runnable) params[2];

			final CFxKudoItem item = drawing.m_Item;
			final WaitObject wait = new WaitObject();

			// Cleared inside the callback on every outcome.
			progressSpinner(drawing, true);

			OnSyncCachedFileListener syncCachedFileListener = new OnSyncCachedFileListener() {
				@Override
				public void onResult(String localName, String errorMessageResult) {
					errorMessage = errorMessageResult;

					// resume() is called before the attribute updates, so those updates and the
					// completion Runnable may still run while doInBackground returns.
					progressSpinner(drawing, false);
					wait.resume();

					// A null local name means the download failed and the item's flags stay
					// unchanged.
					if (localName != null) {
						item.isAvailableInCache = true;

						CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
						// A fresh download matches the cloud version, so any earlier offline edit
						// flag is reset.
						fileAttributes.setxattr(localName, "offlineModified", "false");
						fileAttributes.setxattr(localName, "availableInCloud", "true");

						browser.NotifyDataSetChanged();
					}

					if (completionListener != null) {
						completionListener.run();
					}
				}
			};

			connection.SyncCachedFile(item, connection.GetCurrentFolderVirtualPath(), true, bForceDownload, syncCachedFileListener);
			// Waits for the callback so the error message returned below is the one it stored.
			wait.suspend();
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// A null result means success and shows nothing.
			if (result != null)
			{
				final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

				new AlertDialog.Builder(browser)
					.setTitle(R.string.download_from_cloud_title)
					.setMessage(result)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}
        }
	}

	// creates the file in the cloud and renames the local copy if the cloud name differs
	private static class UploadNewFileTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Parameters are the drawing, the local file name in the current cache folder and the name
		 * to create in the cloud. The thread waits until success, or until the user picks Retry or
		 * Close in the failure dialog.
		 */
		protected Void doInBackground(Object... params)
		{
			final CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			// The new cloud file is created in the folder the browser currently shows.
			final CFxKudoItem parentFolder = connection.GetCurrentFolder();
			final CFxAresKudoDrawing aresKudoDrawing = (CFxAresKudoDrawing) params[0];

			final String filenameTailLocal = (String) params[1];
			final String filenameTailRemote = (String) params[2];

			CFxKudoItem item = aresKudoDrawing.m_Item;
			progressSpinner(aresKudoDrawing, true);

			// Ends with a separator; the failure branch reads its "availableInCloud" attribute to
			// detect a folder that no longer exists in the cloud.
			final String foldername = CFxAresKudoConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator;
			final String filename = foldername + filenameTailLocal;

			final WaitObject wait = new WaitObject();

			try {
				final CFxKudoItem finalItem = item;
				// The local file is uploaded under the remote name; the false argument is passed
				// through unchanged.
				connection.RequestNewFile(filenameTailRemote, parentFolder, filename, false, new OnCreateFileListener() {
					@Override
					public void onResult(boolean success, String id, final String errorMessage) {
						progressSpinner(aresKudoDrawing, false);
						if (success) {
							finalItem.isAvailableInCloud = true;
							CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();

							String remoteFilename = filename;
							File file2 = new File(filename);

							// The cached file's modification time is set one second ahead of now
							// once the upload succeeds.
							final long lastModified = Calendar.getInstance().getTimeInMillis() + 1000;
							file2.setLastModified(lastModified);

							// When the cloud name differs, the local copy is moved to the cloud
							// name and its old attributes are dropped, so the cache path matches
							// the item name.
							if (!filenameTailLocal.equals(filenameTailRemote)) {
								String parent = file2.getParent();
								if (parent != null) {
									// rename the local file
									remoteFilename = parent + File.separator + filenameTailRemote;
									File file3 = new File(remoteFilename);
									file2.renameTo(file3);

									fileAttributes.delete(filename);
									finalItem.name = filenameTailRemote;
								}
							}

							Log.i(LOG_TAG, "Going to set file id for \"" + remoteFilename + "\" to " + id);
							// Attributes are written on the final path, renamed or not, so lookups
							// by the new name find the new id.
							fileAttributes.setxattr(remoteFilename, "id", id);
							fileAttributes.setxattr(remoteFilename, "offlineModified", "false");
							fileAttributes.setxattr(remoteFilename, "availableInCloud", "true");

							finalItem.id = id;
							finalItem.isAvailableInCloud = true;

							browser.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									browser.NotifyDataSetChanged();
								}
							});
							wait.resume();
						} else {
							browser.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String errorMessageResult;
									Resources resources = CFxApplication.GetApplication().getResources();

									// check if we are out from workspace
									CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
									String attr = fileAttributes.getxattr(foldername, "availableInCloud");
									// Only an explicit "false" on the folder means the cloud
									// folder is gone; otherwise the upload failure is reported and
									// the file is flagged offlineModified so it counts as
									// unsynced.
									if (!"false".equals(attr)) {
										errorMessageResult = resources.getString(R.string.upload_error);
										if (errorMessage != null)
										{
											errorMessageResult = String.format("%s\n\n%s", errorMessageResult, errorMessage);
										}

										fileAttributes.setxattr(filename, "offlineModified", "true");
									} else {
										errorMessageResult = String.format("%s\n\n%s", resources.getString(R.string.missing_cloud_folder_part1), resources.getString(R.string.missing_cloud_folder_part2));
									}

									new AlertDialog.Builder(browser)
											.setTitle(R.string.upload_to_cloud_title)
											.setMessage(errorMessageResult)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
												// Retry starts a fresh task with the same
												// parameters, then releases this one.
												public void onClick(DialogInterface dialog, int whichButton) {
													(new UploadNewFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aresKudoDrawing, filenameTailLocal, filenameTailRemote);
													wait.resume();
												}
											})
											.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													wait.resume();
												}
											}).show();
								}
							});
						}
					}
				});
				// Waits for the success path or one of the dialog buttons; exceptions are logged
				// and the task ends.
				wait.suspend();
			} catch (Exception e) {
				Log.e(LOG_TAG, "unexpected exception", e);
			}

			return null;
		}
	}

	/**
	 * Decides whether the upload creates a new cloud file or goes over an existing one, prompting
	 * for a name when none was given. doInBackground only passes the parameters through so that
	 * the decision runs in onPostExecute on the UI thread.
	 */
	static class UploadNewFileOrRenameTask extends AsyncTask<Object, Void, CFxAresKudoDrawing>
	{
		/**
		 * Name supplied by the caller; null means the user is asked for one.
		 */
		String initialNewName = null;

		@Override
		protected CFxAresKudoDrawing doInBackground(Object... params)
		{
			// params[0] is the drawing and params[1] the optional name.
			initialNewName = (String) params[1];
			return (CFxAresKudoDrawing) params[0];
		}

		@Override
		/**
		 * if the name is new in the cloud: create the cloud file
		 * if a cloud drawing with that name exists: ask for a name and upload over the existing cloud file
		 */
		protected void onPostExecute(final CFxAresKudoDrawing rThis)
		{
			CFxOnNewFileNameDialogResult result = new CFxOnNewFileNameDialogResult() {
				@Override
				public void doAction(final String newFileName) {
					final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
					final CFxFileBrowserContentProvider provider = browser.GetFileList().GetProvider();
					// The cloud name lookup needs the cloud content provider; with any other
					// provider nothing happens.
					if (!(provider instanceof CFxAresKudoContentProvider)) {
						return;
					}

					// Called with the item already listed under the chosen name, or null when
					// there is none.
					OnRemoteFileFound listener = new OnRemoteFileFound() {
						@Override
						public void onDone(CFxFileBrowserItem existingFile) {
							// No matching item, or one that is only local, means the name is free
							// in the cloud and a new file is created under it.
							if (existingFile == null || !existingFile.IsAvailableInCloud()) {
								// brand new file
								new UploadNewFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rThis, rThis.GetFileName(), newFileName);
							} else {
								// Only an existing cloud drawing can be uploaded over; any other
								// kind of item gets the error dialog below.
								final CFxAresKudoDrawing finalDrawing = (existingFile instanceof CFxAresKudoDrawing) ? (CFxAresKudoDrawing) existingFile : null;
								// With a caller-supplied name the task restarts with a null name
								// so the user is prompted; otherwise the user confirms or changes
								// the name.
								if (finalDrawing != null) {
									// new file name already exists in the cloud, see what action we want to take next
									if (UploadNewFileOrRenameTask.this.initialNewName != null) {
										// this will lead to onPostExecute and again to here (this should be the only place for us to branch out)
										(new UploadNewFileOrRenameTask()).execute(rThis, null);
									} else {
										// asks for a new value and repeats until it is okay
										CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists, newFileName, new CFxFileBrowserUtils.CFxOnRenameDialogResult() {
											// While the prompt reports bAskOverwrite the same
											// prompt reopens; once it does not, the local copy is
											// uploaded over the existing drawing under the chosen
											// name.
											@Override
											public void doAction(String renamedFileName, boolean bAskOverwrite) {
												if (bAskOverwrite) {
													CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists, newFileName, this);
													return;
												}

												(new UploadTask()).execute(rThis, finalDrawing, renamedFileName);
											}
										});
									}
								} else {
									Resources resources = CFxApplication.GetApplication().getResources();
									new AlertDialog.Builder(browser)
										.setTitle(R.string.file_exists_title)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setMessage(resources.getString(R.string.copy_error) + " " + newFileName)
										.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})
										.show();
								}
							}
						}
				};

					((CFxAresKudoContentProvider) provider).ItemForCloudObjectName(newFileName, listener);
				}
			};

			// With a name from the caller the prompt is skipped and the same doAction runs at
			// once.
			if (initialNewName == null)
				CFxFileEditDialog.NewFileNameDialog(rThis.GetFileName(), result);
			else
				result.doAction(initialNewName);
		}
	}

	/**
	 * Uploads the source drawing's cached file as new content of the destination item and then
	 * moves local state over to the destination. Drawings are uploaded inside a file session;
	 * other types are uploaded directly. Parameters are source drawing, destination drawing and
	 * destination name.
	 */
	private static class UploadTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing srcDrawing = (CFxAresKudoDrawing) params[0];
			final CFxAresKudoDrawing dstDrawing = (CFxAresKudoDrawing) params[1];
			final String name = (String) params[2];
			final CFxKudoItem srcItem = srcDrawing.m_Item;
			final CFxKudoItem dstItem = dstDrawing.m_Item;

			// Cleared in the upload listener or when the session request fails.
			progressSpinner(srcDrawing, true);

			// Source path comes from the source item's name, destination path from the given name,
			// both under the current cache folder.
			final String sSrcFilename = srcDrawing.GetFullPathName();
			final String sDstFilename = CFxAresKudoConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator + name;

			CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
			// The source is flagged as modified before the upload, so a failed upload leaves it
			// marked unsynced.
			fileAttributes.setxattr(sSrcFilename, "offlineModified", "true");

			String id = dstItem.id;
			// An empty id on the destination is filled from the "id" attribute of the destination
			// path when that attribute exists.
			if (id.isEmpty()) {
				id = CFxFileAttributes.getInstance().getxattr(sDstFilename, "id");
				if (id != null)
					dstItem.id = id;
			}

			final String newId = id;
			// Only drawing-type destinations need a file session around the upload.
			final boolean useFileSession = (dstDrawing.GetFileType() == CFxFileType.Drawing);

			// Wrapped in a Runnable so it can run right away or after the session request
			// succeeds.
			final Runnable uploader = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						OnUpdateFileContentListener listener = new OnUpdateFileContentListener()
						{
							@Override
							public void onResult(String fileId, String versionId, String newName, int responseCode, String responseStatus)
							{
								// The session is closed when the upload answers, whatever the
								// response code.
								if (useFileSession)
									connection.requestFileClose(dstItem);

								progressSpinner(srcDrawing, false);

								// tmpName and tmpId start as the destination path and id and are
								// replaced if the server reports a new name.
								String tmpName = sDstFilename;
								String tmpId = newId;
								boolean bNewFile = false;

								// upload succeeded
								if (responseCode == HttpURLConnection.HTTP_OK)
								{
									CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();

									// A non-null newName means the server stored the content under
									// another name; the id, cache path and item name follow it.
									if (newName != null) {
										bNewFile = true;
										tmpId = fileId;

										// rename of a file on the server-side
										Log.i(LOG_TAG, "File renamed: "+newName);
										// Replaces the last path segment; for example
										// "/c/u/Proj/a.dwg" with newName "a (2).dwg" becomes
										// "/c/u/Proj/a (2).dwg".
										tmpName = tmpName.replaceFirst("/[^/]+$", "/") + newName;

										// All command arguments are null, so the user only gets an
										// informational dialog.
										ShowRenameMessage(dstItem.name, newName, tmpName, null, null, null);

										dstItem.name = newName;
									}

									Log.v(LOG_TAG, "file uploaded (1)");

									// When source and destination paths differ, the source file
									// replaces whatever is at the destination path and the source
									// item stops counting as cached.
									if (!sSrcFilename.equals(tmpName)) {
										File dstFile = new File(tmpName);
										dstFile.delete();

										File srcFile = new File(sSrcFilename);
										srcFile.renameTo(dstFile);

										srcItem.isAvailableInCache = false;
										dstItem.isAvailableInCache = true;
										fileAttributes.delete(sSrcFilename);
									}

									// Whatever the path, the destination is now cached, unmodified
									// and carries the server id.
									dstItem.isAvailableInCache = true;
									fileAttributes.setxattr(tmpName, "offlineModified", "false");
									fileAttributes.setxattr(tmpName, "id", tmpId);

									// The version id is stored on both the item and the file only
									// when the server returned one.
									if (versionId != null) {
										dstItem.versionId = versionId;
										fileAttributes.setxattr(tmpName, "versionId", versionId);

										Log.v(LOG_TAG, "versionId "+versionId+" saved to xattrs");
									}

									// Same one-second-ahead modification time as after creating a
									// new file.
									long lastModified = Calendar.getInstance().getTimeInMillis() + 1000;
									(new File(tmpName)).setLastModified(lastModified);

									// A separate source that exists only locally has been moved
									// into the destination, so its row goes away.
									if (srcDrawing != dstDrawing && !srcDrawing.IsAvailableInCloud()) {
										browser.RemoveEntry(srcDrawing);
									}

									// reload the file tree to sort it correctly
									if (bNewFile)
										browser.GetFileList().Rebuild();
									else
										browser.NotifyDataSetChanged();
								}
								else {
									// Any status other than HTTP 200 leaves the local state
									// unchanged and shows the connection's upload error text.
									CFxAresKudoContentProvider.ShowUploadMessage(false, connection.GetUploadError(responseCode, responseStatus), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// nothing todo here
										}
									});
								}
							}
						};

						// The upload sends the source file as content for the destination item.
						connection.SyncAreskudoFile(dstItem, sSrcFilename, listener);
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "unexpected exception", e);
					}
				}
			};

			if (useFileSession)
			{
				Log.i(LOG_TAG, "+++ Going to request file session");

				// The session is requested with true as its second argument, unlike the
				// two-argument call in FileOpenTask.
				connection.requestFileOpen(dstItem, true, new OnFileOpenListener() {
					@Override
					public void onResult(boolean success, CFxKudoFileSession session) {
						// hasFileSession records whether the network was up when the session was
						// granted.
						if (success)
						{
							dstItem.hasFileSession = LicensingAndroidUtils.isNetworkAvailable();
							Log.i(LOG_TAG, "+++ file session " + (dstItem.hasFileSession ? "got (edit mode)" : "dubious") + ", start of upload");
							uploader.run();
						} else {
							// A refused session closes the file, clears the spinner and reports
							// that the file is being edited; nothing is uploaded.
							connection.requestFileClose(dstItem);
							progressSpinner(srcDrawing, false);

							browser.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(browser)
										.setTitle(R.string.upload_to_cloud_title)
										.setMessage(R.string.upload_being_edited)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(R.string.ok, null)
										.show();
								}
							});
						}
					}
				});
			} else {
				uploader.run();
			}
			return null;
		}
	}

	/**
	 * Opens the drawing: requests a file session, syncs the cached copy, sets the copy's write
	 * permission from the session's edit right and then opens it in the document view on the UI
	 * thread. The session is closed again when no document ends up using it.
	 */
	private static class FileOpenTask extends AsyncTask<Object, Void, Void>
	{

		protected Void doInBackground(Object... params)
		{
			CFxApplication app = CFxApplication.GetApplication();
			final CFxFileBrowser browser = app.GetBrowser();
			final CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoDrawing thisDrawing = (CFxAresKudoDrawing) params[0];

			// Requested without a mode flag; the session answer decides edit rights.
			connection.requestFileOpen(thisDrawing.m_Item, new OnFileOpenListener() {
				@Override
				public void onResult(boolean fileSessionSuccess, final CFxKudoFileSession session) {
					// Editing needs a successful request, a session object and that session's edit
					// flag.
					final boolean m_bEdit = fileSessionSuccess && session != null && session.m_bEdit;

					// The file is synced even when the session request failed, so a view-only open
					// is still possible.
					connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(), true, false, new OnSyncCachedFileListener() {
						@Override
						public void onResult(final String cache, String errorMessage) {
							progressSpinner(thisDrawing, false);

							// A null cache path means the download failed; the spinner clears and
							// nothing opens.
							if (cache != null) {
								thisDrawing.m_bOpened = true;

								// Items marked view-only stay read-only even in an edit session.
								boolean m_bViewOnly = !m_bEdit || thisDrawing.m_Item.isViewOnly;

								File cacheFile = new File(cache);
								if (m_bViewOnly)
									cacheFile.setReadOnly();
								else
									cacheFile.setWritable(true);

								// Any edit dialog still showing for the browser is closed before
								// the document opens.
								CFxFileEditDialog fileEditDialog = (CFxFileEditDialog) browser.getFragmentManager().findFragmentByTag("fileEditDialog");
								if (fileEditDialog != null)
									fileEditDialog.dismissAllowingStateLoss();

								CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "ARES Kudo");

										String sessionId = (session != null) ? session.m_SessionnId : "";
										// The session is closed only if one was obtained and the
										// document did not open.
										if (!CFxApplication.GetApplication().OpenDocument("ARES Kudo", cache, thisDrawing.m_Item.id, thisDrawing.m_Item.wsId, sessionId) && fileSessionSuccess)
											connection.requestFileClose(thisDrawing.m_Item);
									}
								});
							} else {
								// A granted session with no file to open is released at once.
								if (fileSessionSuccess)
									connection.requestFileClose(thisDrawing.m_Item);
							}
						}
					});
				}
			});
			return null;
		}
	}
}
