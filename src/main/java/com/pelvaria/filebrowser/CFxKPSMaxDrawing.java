/*
 * Presents one cloud drawing from the KPS.MAX connection as a row of the file browser. It fills
 * the row view, builds the row's menu and carries out the action the user picks. Menu positions
 * map to MenuChoice values, and each value's ordinal indexes a string id in m_MenuIds. Many
 * actions start an AsyncTask that calls the connection; its listener callbacks then update the
 * shared CFxKudoItem, the cached file under the user's cache folder and that file's extended
 * attributes ("id", "offlineModified", "availableInCloud", "versionId"), and finally refresh or
 * rebuild the browser list. Cache paths are rebuilt on each call from the connection's current
 * folder, and a per-drawing spinner flag set through progressSpinner drives the row's progress
 * indicator on the next list refresh.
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
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.CFxRunCommandTool;
import com.pelvaria.ares.R;
import com.pelvaria.ares.WaitObject;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class CFxKPSMaxDrawing extends CFxFileBrowserItem  {
    private static final String LOG_TAG = "CFxKPSMaxDrawing";
    /**
     * The cloud item behind this row. Tasks and callbacks below change its name, id, cache and
     * cloud flags, version and icon in place, so the row shows the new state on the next list
     * refresh.
     */
    CFxKudoItem m_Item;
    /**
     * Set true only after FileOpenTask has a cached file to open. Free checks it, so a server file
     * close is requested only for a drawing that went through that open path.
     */
    protected boolean m_bOpened;

    protected enum MenuChoice {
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
        menu_MakeAvailableOffline
    }
    /**
     * Indexed by MenuChoice.ordinal() in GetMenu, so the entries must stay in the same order as
     * the enum constants. A new choice needs its string id at the matching position.
     */
    protected static final int[] m_MenuIds = {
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
     * Rebuilt on each GetMenu call. OnShowMenuItem, OnMenuAction and GetEmailNotificationIndex
     * read positions from it, so they must run after GetMenu for the same menu; otherwise they see
     * a stale list, or null before the first call.
     */
    protected List<MenuChoice> m_MenuChoices;

    /**
     * The base item gets the cloud name as its label, and the drawing starts out not opened.
     */
    public CFxKPSMaxDrawing(CFxKudoItem aItem) {
        super(aItem.name);
        m_Item = aItem;
        m_bOpened = false;
    }

    public CFxKudoItem GetKudoItem() {return m_Item; }


    private boolean m_bProgressorSpinning; // whether the progressor is shown for this drawing
    /**
     * Static synchronized, so flag writes coming from any background callback are serialized on
     * the class. The change shows only through NotifyDataSetChanged, which makes the adapter rerun
     * SetData and map the flag to the progressor's visibility.
     */
    private static synchronized void progressSpinner(final CFxKPSMaxDrawing rThis,
        boolean bShow)
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        rThis.m_bProgressorSpinning = bShow;
        browser.NotifyDataSetChanged();
    }

    @Override
    public void OnClick() {
        // The visible progressor doubles as a busy guard, so a second tap while a task runs is
        // ignored. The progressor is shown directly here; FileOpenTask hides it later by clearing
        // the spinner flag and refreshing the list.
        if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE)
            return;
        m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
        new FileOpenTask().execute(this);
    }

    @Override
    public void SetData(View entry) {

        entry.setOnClickListener(this);
        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
        // Visibility comes from this drawing's flag, not from the view's previous state, so a
        // reused row shows the spinner only for the drawing that owns a running task.
        m_ViewHolder.m_Progressor.setVisibility(m_bProgressorSpinning? View.VISIBLE : View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.GONE);
        m_ViewHolder.m_Owner.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Owner.setText(m_Item.owner);
        // The view-only label is set visible and filled only for view-only items; this method
        // leaves it untouched for other items.
        if(m_Item.isViewOnly) {
            m_ViewHolder.m_ViewOnly.setVisibility(View.VISIBLE);
            m_ViewHolder.m_ViewOnly.setText(R.string.kudo_view_only);
        }
        m_ViewHolder.m_Size.setVisibility(View.VISIBLE);
        // SetIcon may start a cache sync, a thumbnail download or a bitmap decode; it puts up a
        // default icon first.
        SetIcon();
        SetDot(m_ViewHolder.m_ivDot);
    }

    @Override
    public String GetDisplayName() {
        return m_Item.name;
    }

    @Override
    public String GetFullPathName() {
        // Example: cache dir "/c", current folder "/Proj" and name "a.dwg" give "/c/Proj/a.dwg".
        // This path uses the display name, while the other path builders below use GetFileName.
        CFxFileBrowser browser = CFxApplication
                .GetApplication().GetBrowser();
        String localFolder = CFxKPSMaxConnection
                .GetCacheDirForUser();
        String sFolder = browser.GetKPSMaxConnection()
                .GetCurrentFolderVirtualPath();
        String sFilename = GetDisplayName();
        return localFolder + sFolder + File.separator + sFilename;
    }

    @Override
    public long GetSize() {
        // A positive numeric size wins; zero or a negative value falls through to parsing the text
        // size.
        if (m_Item.sizeValue > 0)
            return m_Item.sizeValue;

        long fileSize;
        // Text sizes use decimal units: "12 B" gives 12, "1.5 kB" gives 1500 and "2.5 MB" gives
        // 2500000. The B case goes through Long.valueOf, so a fractional byte count throws
        // NumberFormatException, as does text the final Long.decode cannot read. Null or empty
        // text gives -1.
        if (m_Item.size == null)
            fileSize = -1;
        else if (m_Item.size.contains(" B"))
            fileSize = Long.valueOf(m_Item.size.replaceFirst(" B", ""));
        else if (m_Item.size.contains(" kB"))
            fileSize = (long) (Double.valueOf(m_Item.size.replaceFirst(" kB", "")) * 1000);
        else if (m_Item.size.contains(" MB"))
            fileSize = (long) (Double.valueOf(m_Item.size.replaceFirst(" MB", "")) * 1000000);
        else if (m_Item.size.contains(" GB"))
            fileSize = (long) (Double.valueOf(m_Item.size.replaceFirst(" GB", "")) * 1000000000);
        else if (m_Item.size != null && m_Item.size.length() > 0)
            fileSize = Long.decode(m_Item.size);
        else
            fileSize = -1;

        return fileSize;
    }

    @Override
    public long GetLastModified() {
        // Both 0 and -1 count as "no date" and are reported as 0.
        return m_Item.modificationDate != 0 && m_Item.modificationDate != -1?
                m_Item.modificationDate : 0;
    }

    @Override
    public String[] GetMenu() {
        int i = 0;

        // The list depends on where copies exist. With no cloud copy the menu holds only Remove
        // from device. A cloud copy without a local cache gives only Delete. A cloud copy that is
        // also cached gives Delete and Remove from device, whether or not the local copy is marked
        // modified.
        boolean bOnline = IsAvailableInCloud();
        if (!bOnline) {
            // The fixed-size list from Arrays.asList is copied into a LinkedList because the
            // remove call below would otherwise throw UnsupportedOperationException.
            m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(new MenuChoice[] {MenuChoice.menu_RemoveFromDevice}));
        }else {
            if(!IsAvailableInCache()) {
                m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(new MenuChoice[] {MenuChoice.menu_Delete}));
            } else if (IsOfflineFileModified()) {
                m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(new MenuChoice[] {MenuChoice.menu_Delete, MenuChoice.menu_RemoveFromDevice}));
            } else {
                m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(new MenuChoice[] {MenuChoice.menu_Delete, MenuChoice.menu_RemoveFromDevice}));
            }
        }
        Resources resources = CFxApplication.GetApplication().getResources();
        // When cloud commenting is disabled in the resources, the email notification entry is
        // dropped. Removing an element that is not in the list leaves the list unchanged.
        if (resources.getInteger(R.integer.FeatureCloudCommenting) != 1) {
            m_MenuChoices.remove(MenuChoice.menu_EmailNotifications);
        }
        int size = m_MenuChoices.size();
        String[] retval = new String[size];
        // Example: the list [Delete, RemoveFromDevice] has ordinals 9 and 10, which select
        // browsermenu_delete and browsermenu_remove_from_device.
        for (i = 0; i < size; ++i) {
            retval[i] = resources.getString(m_MenuIds[m_MenuChoices.get(i).ordinal()]);
        }
        return retval;
    }

    @Override
    public int GetEmailNotificationIndex() {
        // Returns the entry's position in the current menu, or -1 when the entry is absent.
        // EmailNotifications uses this position to read the entry's label from the shown list.
        for (int i = 0; i < m_MenuChoices.size(); ++i) {
            if (m_MenuChoices.get(i) == MenuChoice.menu_EmailNotifications)
                return i;
        }
        return -1;
    }

    @Override
    public void OnShowMenuItem(View itemView, int position) {
       // An entry is dimmed to 30% opacity and made unclickable in two cases: while this drawing's
       // progressor shows, or when there is no network and the entry is not Open, Save to my local
       // files, Share as PDF or Remove from device.
       if ( m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE
               || (!LicensingAndroidUtils.isNetworkAvailable()
                    && m_MenuChoices.get(position) != MenuChoice.menu_Open
                    && m_MenuChoices.get(position) != MenuChoice.menu_SaveToMyLocalFiles
                    && m_MenuChoices.get(position) != MenuChoice.menu_ShareAsPDF
                    && m_MenuChoices.get(position) != MenuChoice.menu_RemoveFromDevice)) {
            itemView.setAlpha(.3f);
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void OnMenuAction(int which_item) {

        // which_item is a position in the list built by the last GetMenu call, not an ordinal.
        MenuChoice menuChoice = m_MenuChoices.get(which_item);
        switch (menuChoice) {
            case menu_Open:
                OnClick();
                break;
            case menu_SaveToMyLocalFiles:
                SaveLocal();
                break;
            case menu_Permissions:
                Permissions();
                break;
            case menu_EmailNotifications:
                EmailNotifications();
                break;
            case menu_SendTo:
                SendTo();
                break;
            case menu_OpenWith:
                OpenWith();
                break;
            case menu_ShareAsPDF:
                ShareAsPDF();
                break;
            case menu_Rename:
                Rename();
                break;
            case menu_Delete:
                Delete();
                break;
            case menu_RemoveFromDevice:
                RemoveFromDevice();
                break;
            case menu_MakeAvailableOffline:
                MakeAvailableOffline();
                break;
            case menu_SyncWithCloud:
                SyncWithCloud();
                break;
            case menu_UploadToCloud:
                UploadToCloud();
                break;
        }
    }

    /*
     * WaitObject may be NULL. If not, it will be resumed
     * when user closes the dialog
     */
    public static void ShowRenameMessage(String oldName,
        String newName, // newName should be filename only, without path
        String newFilePath, // newFilePath should contain full path
        final String sCmd1,
        final String sCmd2,
        final WaitObject wait)
    {
        // Uses the open document screen as the dialog's owner when there is one, and falls back to
        // the browser otherwise.
        Activity activity = CFxApplication
            .GetApplication().GetActiveDocument();
        if (activity == null) {
                activity = CFxApplication
                        .GetApplication().GetBrowser();
        }
        final Activity finalActivity = activity;
        // The dialog must be built on the UI thread. This wrapper lets upload callbacks running on
        // other threads call the method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The conflicting_file_renamed format is filled with the old name first, then the
                // new one.
                String message = String.format(CFxApplication.GetApplication()
                        .getResources().getString(R.string.conflicting_file_renamed),
                    oldName, newName);
                AlertDialog.Builder builder = new AlertDialog.Builder(finalActivity)
                    .setTitle(R.string.upload_to_cloud_title)
                    .setIcon(android.R.drawable.ic_dialog_alert);
                // With both commands set, the user picks how to go on. Close posts sCmd1. Keep
                // open posts sCmd2 and, when newFilePath is given and a document is active,
                // switches that document's file name to the new path. Either button resumes the
                // wait object.
                if (sCmd1 != null && sCmd2 != null) {
                    builder.setMessage(message + "\n\n" +
                            CFxApplication.GetApplication().getResources().getString(R.string.how_to_continue_after_conflict))
                    .setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CFxApplication.GetApplication().PostCommand(sCmd1);
                            if (wait != null) {
                                wait.resume();
                            }
                        }
                    })
                    .setPositiveButton(R.string.keep_open_after_conflict,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            CFxApplication.GetApplication().PostCommand(sCmd2);
                            if (wait != null) {
                                wait.resume();
                            }
                            if (newFilePath != null) {
                                CFxDocumentActivity doc =
                                    CFxApplication.GetApplication().GetActiveDocument();
                                if (doc != null) {
                                    doc.SetFileName(newFilePath);
                                }
                            }
                        }
                    });
                }
                else {
                    // Otherwise a single OK button posts sCmd1 when it is given. UploadTask passes
                    // null for all three, so its OK only closes the dialog.
                    builder.setMessage(message)
                    .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (sCmd1 != null) {
                                CFxApplication.GetApplication().PostCommand(sCmd1);
                            }
                            if (wait != null) {
                                wait.resume();
                            }
                        }
                    });
                }

                builder.show();
            }
        });
    }

    void SyncWithCloud() {
        CFxFileBrowser browser = CFxApplication
                .GetApplication().GetBrowser();

        AlertDialog.Builder ADBuilder = new AlertDialog.Builder(browser);
        ADBuilder.setTitle(R.string.synchronization_options);
        // The drawing is captured so the dialog callback can pass it to the tasks.
        CFxKPSMaxDrawing rThis = this;
        // Item positions must match the order of synchronization_options_array. 0 uploads this
        // drawing over its own cloud entry under its current file name, 1 forces a fresh download,
        // and 2 uploads it as a new file after asking for a name.
        ADBuilder.setItems(R.array.synchronization_options_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        new UploadTask().execute(rThis, rThis, GetFileName());
                        break;
                    case 1:
                        new DownloadTask().execute(rThis, true, null);
                        break;
                    case 2:
                        new UploadNewFileOrRenameTask().execute(rThis, null);
                        break;
                }
            }
        });
        AlertDialog alertDialog = ADBuilder.create();
        alertDialog.show();
    }

    void UploadToCloud() {
        // Passing the current file name as the initial name skips the name dialog. The dialog
        // appears only if a cloud item with that name already exists.
        new UploadNewFileOrRenameTask().execute(this, GetFileName());
    }

    void MakeAvailableOffline() {
        // true forces the download; null means no completion runnable.
        new DownloadTask().execute(this, true, null);
    }

    void RemoveFromDevice() {
        final CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
        CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
        final CFxFileAttributes attributes = CFxFileAttributes.getInstance();

        // The same cache path as GetFullPathName, but built from GetFileName instead of the
        // display name.
        final String sFilename = CFxKPSMaxConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() +
                File.separator + GetFileName();
        final File file = new File(sFilename);

        // A local copy marked "offlineModified" holds changes not yet in the cloud, so removing it
        // asks for confirmation first. An unmodified copy is removed at once.
        String modifiedFlag = attributes.getxattr(file.getAbsolutePath(), "offlineModified");
        if("true".equals(modifiedFlag)) {
                CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult() {
                        @Override
                        public void doAction() {
                            // Attributes are dropped only when the file was actually deleted, but
                            // the cache flag is cleared either way. The row stays and is refreshed
                            // while the drawing is in the cloud and the network is up; otherwise
                            // nothing is left to show, and the row is removed on the UI thread.
                            if (file.delete())
                                attributes.delete(sFilename);
                            m_Item.isAvailableInCache = false;
                            if (LicensingAndroidUtils.isNetworkAvailable()
                                    && m_Item.isAvailableInCloud )
                                browser.NotifyDataSetChanged();
                            else {
                                browser.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        browser.RemoveEntry(CFxKPSMaxDrawing.this);
                                    }
                                });
                            }
                        }
                });
        } else {
            // Only a file that still exists counts as a failure. A file that was already gone is
            // treated as removed, and its attributes and row are cleaned up as after a successful
            // delete.
            if (!file.delete() && file.exists())
                Log.w(LOG_TAG, "cannot remove file \"" + sFilename + "\"");
            else {
                CFxFileAttributes.getInstance().delete(sFilename);
                m_Item.isAvailableInCache = false;
                if (m_Item.isAvailableInCloud && LicensingAndroidUtils.isNetworkAvailable())
                    browser.NotifyDataSetChanged();
                else {
                    browser.RemoveEntry(this);
                }
            }
        }
    }

    protected void SetIcon() {
        // The generic drawing icon is shown first, so the row has an image while a preview is
        // looked up.
        m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        CFxFileBrowser browser = CFxApplication
                .GetApplication().GetBrowser();
        final CFxKPSMaxConnection
                connection = browser.GetKPSMaxConnection();
        // Preview order: a cached drawing gives a preview rendered from the file; otherwise a
        // thumbnail file already on disk is used; otherwise a thumbnail is fetched. Decoded
        // thumbnails are kept in m_Item.icon so later redraws can reuse them.
        connection.SyncCachedFile(m_Item, connection.GetCurrentFolderVirtualPath(),
                false, false, new CFxKPSMaxConnection.OnSyncCachedFileListener() {
            @Override
            public void onResult(String cachedFilename) {

                // null means no cached drawing file is available for a preview.
                if(cachedFilename == null) {
                    String filename = connection.GetThumbnailFile(m_Item,  connection.GetCurrentFolderVirtualPath());

                    if(filename != null) {
                        // With no stored bitmap, decoding goes to DecodeBitmapTask. Its list
                        // refresh reruns SetData, and a later SetIcon pass finds m_Item.icon set
                        // and shows it directly.
                        if(m_Item.icon == null) {
                            new DecodeBitmapTask().execute(m_Item, filename);
                        } else {
                            m_ViewHolder.m_Preview.setImageBitmap(m_Item.icon);
                            m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }

                        return;
                    }
                    // With no thumbnail on disk, one is fetched. The listener decodes it into
                    // m_Item.icon and refreshes the list, so the next pass can show it.
                    connection.SyncCachedThumbnail(m_Item,  connection.GetCurrentFolderVirtualPath(),
                            new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                                @Override
                                public void onResult(String filename) {
                                    if(filename != null) {
                                        m_Item.icon = BitmapFactory.decodeFile(filename);
                                        CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
                                    }
                                }
                    });

                } else {
                    // GetPreview may return null; the generic icon set above then stays.
                    Bitmap bitmap = CFxFileBrowserUtils.GetPreview(cachedFilename);
                    if (bitmap != null) {
                        m_ViewHolder.m_Preview.setImageBitmap(bitmap);
                        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
            }
        });
    }

    static class DecodeBitmapTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {

            // Arguments are the item and the thumbnail path. The null check is repeated because
            // each SetIcon pass that finds no icon queues a decode; the first to finish stores the
            // bitmap and the others skip the work.
            CFxKudoItem item = (CFxKudoItem)objects[0];
            String file = (String)objects[1];
            if(item.icon == null) {
                item.icon = BitmapFactory.decodeFile(file);
                CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
            }

            return  null;
        }
    }

    protected static class DownloadTask  extends AsyncTask<Object, Void, Void> {


        @Override
        protected Void doInBackground(Object... objects) {

            final CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            final CFxKPSMaxConnection
                    connection = browser.GetKPSMaxConnection();

            // Arguments are the drawing, a Boolean force-download flag (unboxed here, so it must
            // not be null) and an optional Runnable to run when the sync ends.
            final CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)objects[0];
            boolean bForceDownload = (boolean) objects[1];

            final Runnable completionListener = (Runnable)objects[2];

            final CFxKudoItem item = drawing.m_Item;

            // The spinner shows for the whole sync and is cleared first in the callback, whatever
            // the outcome.
            progressSpinner(drawing, true);

            connection.SyncCachedFile(item,  connection.GetCurrentFolderVirtualPath(), true, bForceDownload,
                new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                    @Override
                    public void onResult(String filename) {
                        progressSpinner(drawing, false);
                        if(filename != null) {
                            // A freshly synced file matches the cloud copy, so it is marked not
                            // modified and present in the cloud.
                            item.isAvailableInCache = true;

                            final CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
                            fileAttributes.setxattr(filename, "offlineModified", "false");
                            fileAttributes.setxattr(filename, "availableInCloud", "true");
                            browser.NotifyDataSetChanged();
                        }
                        // The completion also runs on failure, when filename is null, so it must
                        // check for the file itself, as ImportPdf's runnable does.
                        if(completionListener != null)
                            completionListener.run();
                    }
                });

            return null;
        }
    }

    private static class RenameTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            // Arguments are the drawing, the cache folder path ending in a separator, and the new
            // file name without a path.
            final CFxKPSMaxDrawing thisDrawing = (CFxKPSMaxDrawing)objects[0];
            final String folder = (String) objects[1];
            final String newFilename = (String) objects[2];

            // The cloud rename is requested first; the cached copy is touched only after the
            // server reports success.
            connection.requestRenameFile(thisDrawing.m_Item, newFilename, new CFxKPSMaxConnection.OnRenameFileListener() {
                @Override
                public void onResult(boolean bSuccess) {
                    Log.d(LOG_TAG, "Rename \"" + thisDrawing.m_Item.name + "\" -> \"" +
                        newFilename + "\" " + (bSuccess? "succeeded" : "failed"));
                    if (bSuccess) {
                        String localFolder = CFxApplication
                                .GetApplication().GetDrawingPath();
                        /*
                         * changing filename in cache folder
                         */
                        File oldFile = new File(folder + thisDrawing.m_Item.name);
                        File newFile = new File(folder + newFilename);
                        // Only a cached drawing has a local file to move. The item's name changes
                        // when the drawing is not cached or the local move worked. If the move
                        // fails, the error is logged and the item keeps its old name even though
                        // the server renamed it.
                        if (thisDrawing.m_Item.isAvailableInCache &&
                            !oldFile.renameTo(newFile)) {
                            Log.e(LOG_TAG, "Local rename failed: " +
                                oldFile.getPath() + " -> " + newFile.getPath());
                        }
                        else {
                            thisDrawing.m_Item.name = newFilename;
                            browser.NotifyDataSetChanged();
                        }
                    }
                }
            });
            return null;
        }
    }

    protected void Rename() {
        CFxFileEditDialog.NewFileNameDialog(m_Item.name, new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
            @Override
            public void doAction (String filename){
                CFxFileBrowser browser = CFxApplication
                        .GetApplication().GetBrowser();
                // The cache folder of the current cloud folder, ending with a separator, so
                // appending a name gives a file path.
                String localFolder = CFxKPSMaxConnection.GetCacheDirForUser()
                    + browser.GetKPSMaxConnection().GetCurrentFolderVirtualPath()
                    + File.separator;
                String destFilename = localFolder + filename;
                File destFile = new File(destFilename);
                // When the target exists and the flag asks for it, the user picks another name or
                // a new flag. The callback reruns this same doAction with m_AskForOverwrite set to
                // the returned flag, then restores it. A returned false skips this existence check
                // on the rerun, so the rename proceeds onto the existing name.
                if (m_AskForOverwrite && destFile.exists()) {
                    CFxFileEditDialog.CFxOnNewFileNameDialogResult clbk = this;
                    CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists,
                        destFilename, new CFxFileBrowserUtils.CFxOnRenameDialogResult() {
                        @Override
                        public void doAction(String name, boolean bAskForOverwrite) {

                            boolean bKeep = m_AskForOverwrite;
                            m_AskForOverwrite = bAskForOverwrite;
                            clbk.doAction(name);
                            m_AskForOverwrite = bKeep;
                        }
                    });
                }
                else if (!m_Item.isAvailableInCloud) {
                    if (new File(localFolder + m_Item.name).renameTo(destFile)) {
                        m_Item.name = filename;
                        browser.NotifyDataSetChanged();
                    }
                }
                else {
                    // Cloud drawings go through RenameTask, which renames on the server before
                    // touching the cache.
                    new RenameTask().execute(CFxKPSMaxDrawing.this, localFolder, filename);
                }
            }
        });
    }

    protected void Delete() {
        final CFxKPSMaxDrawing rThis = this;
        // The user confirms first. The progressor check inside the callback blocks a second delete
        // while a task for this row is running.
        CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult() {
            @Override
            public void doAction (){
                if ( m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) {
                    return;
                }
                m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
                new DeleteTask().execute(rThis);
            }
        });
    }

    private static class DeleteTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            final CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            final CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)objects[0];
            // The listener moves to the UI thread because it hides the progressor, edits the list
            // and may show a dialog.
            connection.requestDeleteFile(drawing.m_Item, bSuccess ->
                browser.runOnUiThread(()->{
                    drawing.m_ViewHolder.m_Progressor.setVisibility(View.GONE);

                    if(bSuccess) {
                        CFxKPSMaxConnection conn = browser
                                .GetKPSMaxConnection();
                        // On success the cached copy, if any, is deleted along with its
                        // attributes. The row is removed whether or not a local file existed.
                        String filename = CFxKPSMaxConnection
                                .GetCacheDirForUser() + conn.GetCurrentFolderVirtualPath() + File.separator + drawing.GetFileName();

                        File file = new File(filename);

                        if(file.delete())
                            CFxFileAttributes.getInstance().delete(filename);
                        browser.RemoveEntry(drawing);

                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(browser);
                        alertDialog.setMessage(R.string.kudo_cannot_delete_file);
                        alertDialog.setPositiveButton(R.string.ok,null);
                        alertDialog.show();
                    }
                }));
            return null;
        }
    };

    void Free() {
        // Only a drawing opened through FileOpenTask asks the server to close its file.
        if(m_bOpened)
            new FreeTask().execute(this);
    }

    private static class FreeTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            final CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)objects[0];
            connection.requestFileClose(drawing.m_Item);
            return null;
        }
    };

    static class UploadNewFileOrRenameTask extends AsyncTask<Object,Void,CFxKPSMaxDrawing> {
        /**
         * Set from the second argument; null means the user must be asked for a name.
         */
        String initialNewName = null; // If null, the dialog has to be shown

        @Override
        protected CFxKPSMaxDrawing doInBackground(Object... objects) {
            initialNewName = (String)objects[1]; // May be null
            return (CFxKPSMaxDrawing)objects[0];
        }

        @Override
        protected void onPostExecute(final CFxKPSMaxDrawing rThis) {
            CFxFileEditDialog.CFxOnNewFileNameDialogResult clbk = new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
                @Override
                public void doAction(final String filename) {
                    final CFxFileBrowser browser = CFxApplication
                        .GetApplication().GetBrowser();
                    // Only a KPSMax content provider can look up cloud items by name. With any
                    // other provider the chosen name is dropped and nothing is uploaded.
                    CFxFileBrowserContentProvider provider = browser.GetFileList().GetProvider();
                    if (provider instanceof CFxKPSMaxContentProvider) {
                        CFxKPSMaxContentProvider cp = (CFxKPSMaxContentProvider)provider;
                        CFxKPSMaxContentProvider.OnRemoteFileFound clbk =
                            new CFxKPSMaxContentProvider.OnRemoteFileFound() {

                            @Override
                            public void onDone(final CFxFileBrowserItem drawing) {
                                // The lookup decides the path. An existing cloud drawing with that
                                // name leads to an overwrite-or-rename question. An existing item
                                // of another kind gives an error dialog. No match leads to a plain
                                // new-file upload.
                                if (drawing != null && drawing.IsAvailableInCloud()) {
                                    if (drawing instanceof CFxKPSMaxDrawing) {
                                        // A name given without the dialog collided, so the task
                                        // restarts with no name and the user sees the name dialog.
                                        if (initialNewName != null) {
                                            new UploadNewFileOrRenameTask().execute(rThis, null);
                                        }
                                        else {
                                            CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists, filename,
                                                new CFxFileBrowserUtils.CFxOnRenameDialogResult() {

                                                @Override
                                                public void doAction(final String name, final boolean bAskForOverwrite) {
                                                    // When bAskForOverwrite is set the same question is asked
                                                    // again with this callback; otherwise the local
                                                    // drawing is uploaded over the existing cloud
                                                    // drawing under the chosen name.
                                                    if (bAskForOverwrite) {
                                                        CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists,
                                                            filename, this);
                                                    }
                                                    else {
                                                        new UploadTask().execute(rThis, drawing, name);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    else {
                                        Resources resources = CFxApplication.GetApplication().getResources();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(browser)
                                        .setTitle(R.string.file_exists_title)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(resources.getString(R.string.copy_error) + " " + filename)
                                        .setNeutralButton(R.string.back,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });
                                        builder.show();
                                    }
                                }
                                else {
                                    // UploadNewFileTask blocks its worker thread on a WaitObject
                                    // until the result is handled. It runs on the thread pool so
                                    // it does not hold up tasks started with plain execute, which
                                    // share one serial executor. The local file keeps its current
                                    // name and the chosen name is used in the cloud.
                                    new UploadNewFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        rThis, rThis.GetFileName(), filename);
                                }
                            }
                        };
                        // The lookup is asynchronous; onDone receives the matching item, or null.
                        cp.ItemForCloudObjectName(filename, clbk);
                    }
                }
            };
            if (initialNewName == null) {
                CFxFileEditDialog.NewFileNameDialog(rThis.GetFileName(), clbk);
            }
            else {
                clbk.doAction(initialNewName);
            }
        }
    }

    private static class UploadNewFileTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            final CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            // The new cloud file is created in the connection's current folder.
            CFxKudoItem fileItem = connection.GetCurrentFolder();
            // Arguments are the drawing, the local file name in the cache folder, and the name to
            // use in the cloud. The two names differ when the user chose a new name.
            final CFxKPSMaxDrawing drawing = (CFxKPSMaxDrawing)objects[0];
            String filenameTailLocal = (String)objects[1];
            final String filenameTailRemote = (String)objects[2];

            final CFxKudoItem item = drawing.m_Item;

            progressSpinner(drawing, true);

            final String sFoldername = CFxKPSMaxConnection.GetCacheDirForUser()
                + connection.GetCurrentFolderVirtualPath() + File.separator;
            final String sFilename = sFoldername + filenameTailLocal;
            // The suspend call below blocks this worker until the success path or a failure-dialog
            // button resumes it, so the task ends only after the outcome has been handled.
            final WaitObject wait = new WaitObject();
            try {
                connection.RequestNewFile(filenameTailRemote, fileItem,
                    sFilename, false, new CFxCloudStorage.OnCreateFileListener() {
                    @Override
                    public void onResult(boolean bSuccess, final String id, final String errorMessage) {
                        progressSpinner(drawing, false);
                        if (bSuccess) {
                            item.isAvailableInCloud = true;

                            final CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();

                            File file = new File(sFilename);
                            // Right after a successful upload, the cached file's modification time
                            // is set one second past now.
                            file.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);

                            String filenameToRemember = sFilename;

                            // When the cloud name differs, the cached file is moved to the cloud
                            // name so both match, the old path's attributes are dropped and the
                            // item takes the new name. Example: local "a.dwg" uploaded as "b.dwg"
                            // becomes "<folder>/b.dwg", and the attributes below are written under
                            // that path.
                            if (!filenameTailLocal.equals(filenameTailRemote)) {
                                String parentDir = file.getParent();
                                if (parentDir != null) {
                                    filenameToRemember = parentDir + File.separator + filenameTailRemote;
                                    file.renameTo(new File(filenameToRemember));
                                    fileAttributes.delete(sFilename);
                                    item.name = filenameTailRemote;
                                }
                            }

                            Log.i(LOG_TAG, "Going to set file id for \"" + filenameToRemember + "\" to " + id);

                            // The cloud id is stored as a file attribute as well as on the item.
                            // UploadTask reads this attribute when an item's id is empty.
                            fileAttributes.setxattr(filenameToRemember, "id", id);
                            fileAttributes.setxattr(filenameToRemember, "offlineModified", "false");
                            fileAttributes.setxattr(filenameToRemember, "availableInCloud", "true");
                            item.id = id;
                            item.isAvailableInCloud = true;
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
                                    Resources resources = CFxApplication.GetApplication().getResources();
                                    String sErrorText;
                                    // The folder's "availableInCloud" attribute picks the message.
                                    // Unless it is exactly "false" (a missing attribute counts as
                                    // present), the upload error with any server text is shown and
                                    // the local file is marked modified. If it is "false", the
                                    // user is told the cloud folder is missing.
                                    if(!"false".equals(CFxFileAttributes
                                            .getInstance().getxattr(sFoldername, "availableInCloud"))) {
                                        sErrorText = resources.getString(R.string.upload_error);
                                        if (errorMessage != null)
                                            sErrorText = String.format("%s\n\n%s", sErrorText, errorMessage);
                                        CFxFileAttributes
                                                .getInstance().setxattr(sFilename, "offlineModified", "true");
                                    } else
                                        sErrorText = String.format("%s\n\n%s",
                                                resources.getString(R.string.missing_cloud_folder_part1), resources.getString(R.string.missing_cloud_folder_part2));
                                    AlertDialog.Builder builder = new AlertDialog.Builder(browser)
                                            .setTitle(R.string.upload_to_cloud_title)
                                            .setMessage(sErrorText)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(R.string.retry,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Retry starts a fresh task with the same arguments
                                                            // and resumes this one so its thread is released;
                                                            // Close only resumes.
                                                            new UploadNewFileTask()
                                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                            drawing, filenameTailLocal, filenameTailRemote);
                                                            wait.resume();
                                                        }
                                                    })
                                            .setNegativeButton(R.string.close,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            wait.resume();
                                                        }
                                                    });
                                    builder.show();
                                }
                            });
                        }
                    }
                });
                wait.suspend();
            }
            catch (Exception ex) {
                // Exceptions from the request are logged and the task returns.
                Log.e(LOG_TAG, "unexpected exception", ex);
            }
            return null;
        }
    };

    private static class UploadTask extends AsyncTask<Object,Void,Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            final CFxFileBrowser browser = CFxApplication
                .GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            // Arguments are the drawing whose cached file is uploaded, the cloud drawing it
            // replaces (the same object for a plain sync) and the destination file name.
            final CFxKPSMaxDrawing srcDrawing = (CFxKPSMaxDrawing)objects[0];
            final CFxKPSMaxDrawing dstDrawing = (CFxKPSMaxDrawing)objects[1];
            String dstFilenameTail = (String)objects[2];

            final CFxKudoItem srcItem = srcDrawing.m_Item;
            final CFxKudoItem dstItem = dstDrawing.m_Item;

            progressSpinner(srcDrawing, true);

            final String sSrcFilename = srcDrawing.GetFullPathName();
            final String sDstFilename = CFxKPSMaxConnection.GetCacheDirForUser() +
                    connection.GetCurrentFolderVirtualPath() + File.separator + dstFilenameTail;

            CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();

            // The source is marked modified before uploading and is cleared only on success, so a
            // failed upload leaves its local changes flagged.
            fileAttributes.setxattr(sSrcFilename, "offlineModified", "true");

            String id;
            // An empty item id falls back to the "id" attribute stored on the destination's cached
            // file, which UploadNewFileTask writes.
            if (dstItem.id.isEmpty()) {
                id = fileAttributes.getxattr(sDstFilename, "id");
                if(id != null)
                    dstItem.id = id;
            }
            else
                id = dstItem.id;
            final String newId = id;
            // For the Drawing file type, a file session is opened in edit mode before the content
            // is replaced; other file types are uploaded without one.
            final boolean useFileSession = dstDrawing.GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Drawing;
            Runnable uploader = new Runnable() {
            @Override
            public void run() {
                try {
                    connection.SyncAreskudoFile(dstItem,
                        sSrcFilename,
                        new CFxKPSMaxStorage.OnUpdateFileContentListener() {
                        @Override
                        public void onResult(String id,
                            String versionId, String newName, int nCode, String errorMessage) {
                            // The session opened for this upload is closed as soon as the result
                            // arrives, before the outcome is checked.
                            if (useFileSession) {
                                connection.requestFileClose(dstItem);
                            }
                            progressSpinner(srcDrawing, false);
                            if (nCode == HttpURLConnection.HTTP_OK) {
                                CFxFileAttributes fileAttributes = CFxFileAttributes.getInstance();
                                boolean bUpdateListNeeded = false;
                                String sDstFileFullPath = sDstFilename;
                                // The server may store the file under a new name. The local path
                                // keeps its folder and swaps the last segment: "/c/P/a.dwg" with
                                // the new name "a (2).dwg" becomes "/c/P/a (2).dwg". The user is
                                // told through a plain OK dialog, and the list is rebuilt later
                                // because the name changed.
                                if (newName != null) {
                                    Log.i(LOG_TAG, "File renamed: " + newName);
                                    sDstFileFullPath =
                                     sDstFilename.replaceFirst("/[^/]+$", "/")
                                     + newName;
                                    /*
                                     * notify user about renaming
                                     */
                                    CFxKPSMaxDrawing.ShowRenameMessage(dstItem.name,
                                        newName,
                                        sDstFileFullPath,
                                        null,
                                        null,
                                        null) ;
                                    dstItem.name = newName;
                                    bUpdateListNeeded = true;
                                }
                                else {
                                    // Without a rename, the id from the server result is replaced
                                    // by the one known before the upload; after a rename the
                                    // server's id is kept.
                                    id = newId;
                                }
                                Log.v(LOG_TAG, "file uploaded (1)");
                                // When the source and destination paths differ, any old
                                // destination file is replaced by the uploaded source. The cached
                                // copy thereby moves from the source row to the destination row,
                                // and the source's attributes are dropped.
                                if (!sSrcFilename.equals(sDstFileFullPath)) {
                                    File dstFile = new File(sDstFileFullPath);
                                    dstFile.delete();
                                    (new File(sSrcFilename)).renameTo(dstFile);
                                    srcItem.isAvailableInCache = false;
                                    dstItem.isAvailableInCache = true;
                                    fileAttributes.delete(sSrcFilename);
                                }
                                // Attributes are written for the final path: not modified, the id,
                                // and the version when the server returned one.
                                dstItem.isAvailableInCache = true;
                                fileAttributes.setxattr(sDstFileFullPath,
                                    "offlineModified", "false");
                                fileAttributes.setxattr(sDstFileFullPath,
                                    "id", id);
                                if (versionId != null) {
                                    dstItem.versionId = versionId;
                                    fileAttributes.setxattr(sDstFileFullPath,
                                        "versionId", versionId);
                                }
                                File file = new File(sDstFileFullPath);
                                file.setLastModified(Calendar.getInstance().getTimeInMillis() + 1000);

                                // A separate source that exists only on the device has been merged
                                // into the cloud drawing, so its row is removed.
                                if (srcDrawing != dstDrawing && !srcDrawing.IsAvailableInCloud()) {
                                    browser.RemoveEntry(srcDrawing);
                                }
                                if (bUpdateListNeeded)
                                    browser.GetFileList().Rebuild();
                                else
                                    browser.NotifyDataSetChanged();
                            } else {
                                // A failed upload shows the connection's error text. The dialog's
                                // handler does nothing, and the source stays marked modified.
                                CFxAresKudoContentProvider.ShowUploadMessage(false,
                                    connection.GetUploadError(nCode, errorMessage),
                                    (dialogInterface, i) -> {
                                    });
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "unexpected exception", ex);
                }
            }
            };

            if (useFileSession) {
                Log.i(LOG_TAG, "+++ Going to request file session");
                // true asks for edit mode. Failure closes the request and shows the "being edited"
                // message, and no upload is attempted.
                connection.requestFileOpen(dstItem, true, new CFxKPSMaxStorage.OnFileOpenListener() {
                    @Override
                    public void onResult(boolean bSuccess, CFxKPSMaxStorage.CFxKudoFileSession session) {
                        if (!bSuccess) {
                            connection.requestFileClose(dstItem);
                            progressSpinner(srcDrawing, false);
                            browser.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(browser)
                                    .setTitle(R.string.upload_to_cloud_title)
                                    .setMessage(R.string.upload_being_edited)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.ok, null).show();
                                }
                            });
                        }
                        else {
                            // The session is recorded as held only while the network is up;
                            // otherwise it is logged as dubious and the upload still goes ahead.
                            dstItem.hasFileSession = LicensingAndroidUtils.isNetworkAvailable();
                            Log.i(LOG_TAG, "+++ file session " +
                                (dstItem.hasFileSession? "got (edit mode)" : "dubious") +
                                ", start of upload");
                            uploader.run();
                        }
                    }
                });
            }
            else {
                uploader.run();
            }
            return null;
        }
    }

    private static class FileOpenTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            final CFxFileBrowser browser = CFxApplication
                    .GetApplication().GetBrowser();
            final CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            final CFxKPSMaxDrawing thisDrawing = (CFxKPSMaxDrawing)objects[0];
            // The session result is kept, but the cached file is synced whatever it was, so a
            // drawing can still open when the session request fails.
            connection.requestFileOpen(thisDrawing.m_Item, new CFxKPSMaxStorage.OnFileOpenListener() {
                @Override
                public void onResult(final boolean bSuccess, final CFxKPSMaxStorage.CFxKudoFileSession session) {
                    // Edit mode needs a successful request, a session and the session's edit flag;
                    // anything else opens read-only.
                    final boolean bEditMode = bSuccess && session != null && session.m_bEdit;
                    connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(),
                        true, false, new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                        @Override
                        public void onResult(final String cachedFileName) {
                            // Clears the spinner flag; the list refresh then hides the progressor
                            // that OnClick showed.
                            progressSpinner(thisDrawing, false);
                            if (cachedFileName != null) {
                                thisDrawing.m_bOpened = true;
                                // The file's write permission mirrors the mode, so a view-only
                                // item or a session without edit rights opens a read-only file.
                                boolean bReadOnly = !bEditMode || thisDrawing.m_Item.isViewOnly;
                                File file = new File(cachedFileName);
                                if (bReadOnly)
                                    file.setReadOnly();
                                else
                                    file.setWritable(true);
                                // The item menu dialog is dismissed if it is showing. State loss
                                // is allowed because this runs from a callback, after the activity
                                // may have saved its state.
                                CFxFileEditDialog dialog = (CFxFileEditDialog)browser.getFragmentManager().
                                                            findFragmentByTag("fileEditDialog");
                                if (dialog != null) {
                                    dialog.dismissAllowingStateLoss();
                                }
                                CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CFxApplication.GetApplication().GetAnalytics()
                                            .logEvent("open_drawing", "storage", "ARES Kudo");
                                        if (session != null) {
                                            String sSessionId = session.m_SessionnId;
                                        }
                                        // If the document cannot be opened, a session obtained
                                        // here is closed again; without a session there is nothing
                                        // to close.
                                        if (!CFxApplication.GetApplication().
                                                OpenDocument("KPS.MAX", cachedFileName,
                                                        thisDrawing.m_Item.id, thisDrawing.m_Item.wsId, null)
                                                && bSuccess)
                                            connection.requestFileClose(thisDrawing.m_Item);
                                    }
                                });
                            }
                            else if (bSuccess) {
                                // No cached file could be produced, so the session that was opened
                                // is released.
                                connection.requestFileClose(thisDrawing.m_Item);
                            }
                        }
                    });
                }
            });
            return null;
        }
    }

    protected static class ShareTask extends AsyncTask<Void,Void,Void> {
        CFxKPSMaxDrawing m_ThisDrawing;
        /**
         * Written by the sync callback in doInBackground and read in onPostExecute.
         */
        String m_ResultFilename = null;
        int m_TitleId;
        String m_Action;

        /**
         * titleId is the chooser title string and action an Intent action; SendTo and OpenWith
         * pass ACTION_SEND and ACTION_VIEW.
         */
        public ShareTask(final CFxKPSMaxDrawing rThis, int titleId, String action) {
            m_ThisDrawing = rThis;
            m_TitleId = titleId;
            m_Action = action;
        }

        @Override
        protected void onPreExecute() {
            progressSpinner(m_ThisDrawing,true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            CFxKPSMaxConnection connection = CFxApplication.GetApplication().
                                    GetBrowser().GetKPSMaxConnection();
            // The WaitObject turns the asynchronous sync into a blocking step, so onPostExecute
            // runs only after m_ResultFilename is set. This blocking is why callers start the task
            // on the thread pool.
            final WaitObject wait = new WaitObject();
            connection.SyncCachedFile(m_ThisDrawing.m_Item,
                                      connection.GetCurrentFolderVirtualPath(),
                                      true, false,
                new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                    @Override
                    public void onResult(String resultFilename) {
                         m_ResultFilename = resultFilename;
                         wait.resume();
                    }
                });
            wait.suspend();
            return null;
        }
        @Override
        protected void onPostExecute(final Void v) {
            progressSpinner(m_ThisDrawing,false);
            // Shares only when the sync produced a file that still exists.
            if(m_ResultFilename != null && new File(m_ResultFilename).exists())
                CFxApplication.GetApplication().
                    ShareFile(m_ResultFilename, m_TitleId, m_Action);
        }
    };

    private void ShareAsPDF() {
        // The same progressor guard as OnClick: a running task for this row blocks a second
        // export.
        if ( m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) {
             return;
        }
        m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
        new ShareAsPDFTask().execute(this);
    }

    protected void SendTo() {
        // ShareTask blocks its worker while syncing, so it runs on the thread pool.
        new ShareTask(this, R.string.send_to_title, Intent.ACTION_SEND).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void OpenWith() {
        new ShareTask(this, R.string.open_with_title, Intent.ACTION_VIEW).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void Permissions() {
        // Spaces and line breaks in the name are written as a literal "\s": "my plan.dwg" becomes
        // "my\splan.dwg". Each command field ends with a newline.
        String command = "_PERMISSIONS\n" + m_Item.id + "\n" + m_Item.name.replaceAll("[ \\r\\n]", "\\\\s") + "\n";
        CFxRunCommandTool.ExecuteCommand(command);
    }

    protected void EmailNotifications() {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // The state is read from the item menu dialog; if that dialog is not showing, nothing is
        // sent.
        CFxFileEditDialog dialog = (CFxFileEditDialog)browser.getFragmentManager().
                                    findFragmentByTag("fileEditDialog");
        if (dialog == null) {
            return;
        }
        AlertDialog alertDialog = (AlertDialog)dialog.getDialog();
        ListView listView = (ListView)alertDialog.findViewById(R.id.listView1);
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)listView.getAdapter();
        int index = dialog.m_Item.GetEmailNotificationIndex();
        String sOn = browser.getResources().
            getString(R.string.browsermenu_email_notifications_on);
        // The label at the email entry's position decides: equal to the "on" string sends ON, and
        // any other label sends OFF. Command fields end with a newline, as in Permissions.
        String sStatus = adapter.getItem(index).equals(sOn)? "ON" : "OFF";
        String command = "_EMAILNOTIFICATIONS\n" + m_Item.id + "\n" + sStatus + "\n";
        CFxRunCommandTool.ExecuteCommand(command);
    }


    private static class ShareAsPDFTask  extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            CFxKPSMaxConnection connection = CFxApplication.GetApplication().
                GetBrowser().GetKPSMaxConnection();
            final CFxKPSMaxDrawing thisDrawing = (CFxKPSMaxDrawing)objects[0];
            // The drawing is synced, opened as a document with the session id, and the export
            // command is posted.
            connection.SyncCachedFile(thisDrawing.m_Item,connection.GetCurrentFolderVirtualPath(), true, false,
                new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                    @Override
                    public void onResult(String sFilename){
                        progressSpinner(thisDrawing,false);
                        if (sFilename == null)
                            return;
                        CFxKPSMaxStorage.CFxKudoFileSession session = connection.GetKudoSession(thisDrawing.m_Item);
                        // An empty id is passed when the connection holds no session for this
                        // item.
                        String sSessionId = session!=null?session.m_SessionnId:"";

                        // If opening fails, the server session is closed; the export command is
                        // posted in both cases.
                        if(!CFxApplication.GetApplication().
                                OpenDocument("ARES Kudo",sFilename,
                                        thisDrawing.m_Item.id, thisDrawing.m_Item.wsId, sSessionId))
                            connection.requestFileClose(thisDrawing.m_Item);
                        CFxApplication.GetApplication().PostCommand("_EXPORT\n");
                    }
                });
            return null;
        }
    };

    public void ImportPdf() {
        final CFxApplication app = CFxApplication.GetApplication();
        // The drawing's cache path, built the same way as in RemoveFromDevice.
        final String filename = CFxKPSMaxConnection.GetCacheDirForUser() +
                app.GetBrowser().GetKPSMaxConnection().
                        GetCurrentFolderVirtualPath() + File.separator + GetFileName();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                File file = new File(filename);
                // Checked again here because the runnable also runs after a failed download.
                if(file.exists()) {
                    LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
                    app.OpenPDFDocument(filename, null, true);
                }
            }
        };
        // A cached file is used as it is; otherwise a forced download runs first, with this
        // runnable as its completion.
        if(new File(filename).exists())
            runnable.run();
        else
            new DownloadTask().execute(this, true, runnable);
    }

    @Override
    public void SaveLocal() {

        CFxApplication.GetApplication().GetAnalytics().logEvent("save_local", "storage", "ARES Kudo");

        // 5 is the request code passed to the storage permission check. Unless permission is
        // granted right now, the method returns without showing the name dialog.
        int nPermissionResult = CFxApplication.GetApplication().GetBrowser()
                .CheckWriteExternalStoragePermission (this, 5);
        if (nPermissionResult != PackageManager.PERMISSION_GRANTED)
            return;

        CFxFileEditDialog.NewFileNameDialog(m_Item.name, new CFxFileEditDialog.CFxOnNewFileNameDialogResult() {
            @Override
            public void doAction(final String originalPath) {

                String drawingPath = CFxApplication.GetApplication().GetDrawingPath();
                String filePath;
                // Relative names go into the drawings folder: "plan.dwg" becomes drawingPath +
                // "/plan.dwg" when the separator is "/". An absolute path is kept as it is.
                if (!originalPath.startsWith(File.separator)) {
                    filePath = drawingPath + File.separator + originalPath;
                } else {
                    filePath = originalPath;
                }
                final File outputFile = new File(filePath);
                // The same overwrite pattern as Rename: the callback reruns itself with the flag
                // the user chose, then restores the flag.
                if (m_AskForOverwrite && outputFile.exists()) {
                    final CFxFileEditDialog.CFxOnNewFileNameDialogResult clbk = this;
                    CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists,
                        filePath, new CFxFileBrowserUtils.CFxOnRenameDialogResult() {
                        @Override
                        public void doAction(String name, boolean bAskForOverwrite) {

                            boolean bKeep = m_AskForOverwrite;
                            m_AskForOverwrite = bAskForOverwrite;
                            clbk.doAction(name);
                            m_AskForOverwrite = bKeep;
                        }
                    });
                }
                else {
                    // The copy runs in SaveLocalTask with the resolved output file.
                    new SaveLocalTask().execute(CFxKPSMaxDrawing.this, outputFile);
                }
            }
        });
    }

    private static class SaveLocalTask extends AsyncTask<Object, Void, Void> {

         @Override
         protected Void doInBackground(Object... objects) {
             CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
             CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
             final CFxKPSMaxDrawing thisDrawing = (CFxKPSMaxDrawing)objects[0];
             final File localFile = (File)objects[1];
             progressSpinner(thisDrawing, true);
             connection.SyncCachedFile(thisDrawing.m_Item, connection.GetCurrentFolderVirtualPath(),
                 true, false, new CFxKPSMaxConnection.OnSyncCachedFileListener() {
                 @Override
                 public void onResult(String cachedFilename) {
                     // nStagesDone records how far the copy got: 1 means the input was opened, 2
                     // the output was opened, 3 every byte was copied. The cleanup below closes
                     // only the streams that were opened. A null cachedFilename makes new File
                     // throw NullPointerException, which is caught here and leaves the stage at 0.
                     int nStagesDone = 0;
                     FileInputStream in = null;
                     OutputStream out = null;
                     try {
                         File cacheFile = new File(cachedFilename);
                         in = new FileInputStream(cacheFile);
                          nStagesDone = 1;
                          out = new FileOutputStream(localFile);
                          nStagesDone = 2;
                          byte[] buffer = new byte[1024];
                          int read;
                          // Copies in 1 KB chunks; read returns -1 at the end of the stream.
                          while((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                          }
                        // Stage 3 is reached before closing, so close errors below are ignored and
                        // the copy still counts as a success.
                        nStagesDone = 3;
                     } catch (Exception e) {
                         Log.e(LOG_TAG, "cannot copy to \"" + localFile.getPath() + "\"", e);
                     }
                     if (nStagesDone >= 1) {
                         try {
                             in.close();
                         }
                         catch (IOException e) {
                         }
                     }
                     if (nStagesDone >= 2) {
                         try {
                             out.close();
                         }
                         catch (IOException e) {
                         }
                     }
                     if (nStagesDone >= 3) {
                         // Everything up to the last dot is removed and the rest lower-cased:
                         // "photo.v2.JPG" gives "jpg".
                         String localFileExtension = localFile.getName().replaceFirst(".*\\.", "").toLowerCase();
                         // Image files are announced to the media scanner with a broadcast.
                         if (localFileExtension.matches("(bmp|gif|jpeg|jpg|png)")) {
                             Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                     Uri.fromFile(localFile));
                             CFxApplication.GetApplication().GetBrowser().sendBroadcast(intent);
                         }

                         if (CFxApplication.GetApplication().GetBrowser() != null) {
                             CFxApplication.GetApplication().GetBrowser().OnSavedToLocalFiles(localFile.getName());
                         }
                     } else {
                         // A partial output file is removed once it has been opened.
                         if (nStagesDone >= 2) {
                             localFile.delete();
                         }
                         // The error dialog appears only when there was a cached file to copy;
                         // otherwise the failure shows only as the list rebuild.
                         if (cachedFilename != null) {
                             browser.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     new AlertDialog.Builder(browser).setMessage(browser.getResources().getString(R.string.copy_error) + " " + localFile.getName()).setNeutralButton(R.string.ok, null).show();
                                 }
                             });
                         }
                         browser.GetFileList().Rebuild();
                     }
                     // The spinner is cleared on every path, success or failure.
                     progressSpinner(thisDrawing, false);
                 }
             });
             return null;
         }
    }
}
