/*
 * Represents one Box file as a row in the file browser: it binds the row view, finds a local
 * cached copy and turns clicks and menu choices into actions. Most actions need the file in the
 * local cache. When m_CachedFileName is empty they call SyncCachedFile, which shows the row's
 * progress bar and asks the Box connection to download the file. An OnBoxFileReady listener then
 * stores the cached path and, on the UI thread, hides the progress bar and runs doAction;
 * anonymous subclasses override doAction to replay the action that asked for the download.
 * SyncOnSave goes the other way, uploading a saved copy and blocking until the upload callback
 * fires.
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

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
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
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CFxBoxDrawing extends CFxFileBrowserItem
{
    /**
     * m_File and m_BoxItem stay null here. The cached path starts as an empty string rather than
     * null, because the isEmpty checks elsewhere depend on that.
     */
    public CFxBoxDrawing()
    {
        super("");
        m_CachedFileName = "";
    }

    /**
     * The item must really be a BoxFile, or the cast throws ClassCastException; m_File and
     * m_BoxItem then refer to the same object.
     */
    public CFxBoxDrawing(BoxItem file)
    {
        super(file.getName());
        m_BoxItem = file;
        m_CachedFileName = "";
        m_File = (BoxFile)file;
    }

    public BoxFile GetBoxFile()
    {
        return m_File;
    }

    /**
     * The order matters: first the cached path is refreshed, then a preview is requested
     * asynchronously if needed, and last a type icon is set as the placeholder. When the preview
     * arrives, the list is asked to rebind this row through notifyItemChanged.
     */
    @Override
    public void SetData(View view)
    {
        view.setOnClickListener(this);

        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);

        m_ViewHolder.m_Progressor.setVisibility(View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.GONE);

        if (m_File != null)
        {
            CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
            // A null result leaves any earlier m_CachedFileName unchanged, so a path recorded by a
            // previous download survives.
            File cache_file = connection.QueryCachedFile(m_File);
            if (cache_file != null)
                m_CachedFileName = cache_file.getAbsolutePath();
        }

        // Checking m_Preview == null stops every rebind from starting another preview load once a
        // bitmap is held.
        if (!m_CachedFileName.isEmpty() && m_Preview == null)
            CFxFileBrowserUtils.GetPreview(m_CachedFileName, new CFxFileBrowserUtils.OnPreviewReadyHandler()
            {
                @Override
                public void onReady(Bitmap bitmap)
                {
                    m_Preview = bitmap;
                    // Only a non-null bitmap triggers a refresh. The extra payload object makes
                    // RecyclerView do a partial rebind of position m_Position instead of a full
                    // one.
                    if (m_Preview != null)
                        CFxApplication.GetApplication().GetBrowser().
                                GetFileList().notifyItemChanged(m_Position, new Object());
                }
            });

        // Drawing and Other share the drawing icon and Pdf gets its own icon. Every other type,
        // such as Image or Unsupported, falls to the image icon; putting default before the Pdf
        // case does not change which case matches.
        switch (GetFileType())
        {
            case Drawing:
            case Other:
                m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
                break;
            default:
                m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
                break;
            case Pdf:
                m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
                break;
        }

        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public String GetDisplayName()
    {
        return m_BoxItem.getName();
    }

    @Override
    public String GetFullPathName()
    {
        File base = CFxApplication.GetApplication().getCacheDir();
        CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        String path = connection.GetCurrentFolderVirtualPath();
        return (base.getAbsolutePath() + "/" + "BOX" + "/" + path).
                replaceFirst("/*$", "/") + m_BoxItem.getName();
    }

    /**
     * The size can be unset on the Box item, and -1 then reports it as unknown.
     */
    @Override
    public long GetSize()
    {
        Long size = m_BoxItem.getSize();
        if (size != null)
            return size;
        return -1;
    }

    /**
     * A missing modification date is reported as 0.
     */
    @Override
    public long GetLastModified()
    {
        Date modifiedAt = m_BoxItem.getModifiedAt();
        if (modifiedAt == null)
            return 0;
        return modifiedAt.getTime();
    }

    /**
     * Callback for QueryFileSave. SyncOnSave ignores bUploaded and only uses the call to dismiss
     * its dialog and wake the waiting thread.
     */
    public interface OnBoxFileUploaded
    {
        public void onReady (boolean bUploaded);
    }

    /**
     * Other returns without doing anything. Every other type, listed or not, falls through to a
     * download, and the listener's default doAction then opens the file.
     */
    @Override
    public void OnClick()
    {
        switch (GetFileType())
        {
            case Drawing:
                break;
            case Pdf:
            case Image:
            case Unsupported:
                break;
            case Other:
                return;
        }

        SyncCachedFile(new OnBoxFileReady(this));

    }

    /**
     * The progress bar is kept in m_ActiveProgressor so that onReady can hide it after the
     * download and clear the field.
     */
    private void SyncCachedFile(OnBoxFileReady onBoxFileReady)
    {
        m_ActiveProgressor = m_ViewHolder.m_Progressor;
        m_ActiveProgressor.setVisibility(View.VISIBLE);
        CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFile(m_File, onBoxFileReady);
    }

    /**
     * Both checks are plain substring tests: "/cache/BOX/Docs/a.dwg" matches file "a.dwg". A
     * filename that contains the name in any position also passes. Once it matches, the method
     * always returns true after the upload callback resumes it, whether or not the upload
     * succeeded.
     */
    public boolean SyncOnSave(String filename)
    {
        if (!filename.contains("BOX"))
            return false; // not a box file

        if (m_File == null || !filename.contains(m_File.getName()))
            return false; // not the right file

        // Declared final so the anonymous callback can capture it. suspend below blocks this
        // thread until the callback calls resume.
        final WaitObject wait = new WaitObject();

        Resources r = CFxApplication.GetApplication().getResources();
        CFxApplication.GetApplication().GetActiveDocument().
        showLoadingDialog(GetDisplayName(),r.getString(R.string.saving),null);
        CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFileSave(m_File, new OnBoxFileUploaded()
        {
            @Override
            public void onReady(boolean bUploaded)
            {
                CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
                wait.resume();
            }
        });

        wait.suspend();

        return true;
    }

    /**
     * The order of the returned entries must match the ids handled in OnMenuAction. For
     * non-drawings the resource array is copied into a LinkedList, because the list from
     * Arrays.asList is fixed-size and the PDF import entry could not be appended to it.
     */
    @Override
    public String[] GetMenu()
    {
        Resources r;
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        switch (GetFileType())
        {
            case Drawing:
                return browser.getResources().getStringArray(R.array.file_edit_box_options);

            case Image:
            case Pdf:
            case Other:
            case Unsupported:
            {
                List<String> options = new LinkedList<String>(
                        Arrays.asList(browser.getResources().getStringArray(R.array.external_reference_options)));
                r = CFxApplication.GetApplication().getResources();
                // The import entry is added only for PDFs and only when the FeatureEditPdf integer
                // resource is non-zero.
                if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf &&
                        CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureEditPdf) != 0)
                    options.add(r.getString(R.string.browsermenu_import_pdf));
                return options.toArray(new String[0]);
            }

            default:
                Log.e("CFxBoxDrawing", "requesting menu for unsupported file type");
                return new String[0];
        }
    }

    /**
     * id is the position in the array from GetMenu. Drawings use 0 to open (downloading first if
     * not cached), 1 to save a local copy, 2 to send, 3 to open with, 4 to export as PDF and 5 to
     * delete. Other types use 0 to send, 1 to open with, 2 to delete and 3 to import the PDF.
     */
    @Override
    public void OnMenuAction(int id)
    {
        switch (GetFileType())
        {
            case Drawing:
                switch (id)
                {
                    case 0:
                        if (m_CachedFileName.isEmpty())
                        {
                            SyncCachedFile(new OnBoxFileReady(this));
                            return;
                        }
                        CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "Box");
                        CFxApplication.GetApplication().OpenDocument("BOX", m_CachedFileName, m_File.getId());
                        break;
                    case 1:
                        // SaveLocal runs only if the permission is already granted; this item and
                        // request code 5 are passed along to the permission check.
                        if (CFxApplication.GetApplication().GetBrowser().CheckWriteExternalStoragePermission(this, 5) == PackageManager.PERMISSION_GRANTED)
                            SaveLocal();
                        break;
                    case 2:
                        SendTo();
                        break;
                    case 3:
                        OpenWith();
                        break;
                    case 4:
                        ShareAsPDF();
                        break;
                    case 5:
                        DeleteFile();
                        break;
                }
                break;
            default:
                switch (id)
                {
                    case 0:
                        SendTo();
                        break;
                    case 1:
                        OpenWith();
                        break;
                    case 2:
                        DeleteFile();
                        break;
                    case 3:
                        OpenPDF(true);
                        break;
                }
                break;
        }
    }

    /**
     * If the file is not cached, the override downloads it and re-enters SaveLocal once onReady
     * has set m_CachedFileName. The name dialog then decides the target, and the copy is
     * byte-for-byte.
     */
    @Override
    public void SaveLocal()
    {
        if (m_CachedFileName.isEmpty())
        {
            SyncCachedFile(new OnBoxFileReady(this)
            {
                @Override
                public void doAction()
                {
                    SaveLocal();
                }
            });
            return;
        }

        File file = new File(m_CachedFileName);

        CFxFileEditDialog.NewFileNameDialog(file.getName(), new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
        {
            @Override
            public void doAction(String new_file_name)
            {
                String internalFolderPath = CFxApplication.GetApplication().GetDrawingPath();

                File file;

                // Names without a leading separator are put in the drawing folder, so "plan.dwg"
                // becomes "<drawing path>/plan.dwg".
                if (!new_file_name.startsWith(File.separator))
                    new_file_name = internalFolderPath + File.separator + new_file_name;
                file = new File(new_file_name);

                if (m_AskForOverwrite == true && file.exists())
                {
                    // Keeps this handler so the rename callback can run the same naming logic
                    // again with the name the user picks.
                    final CFxFileEditDialog.CFxOnNewFileNameDialogResult newFileNameResult = this;

                    CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists, new_file_name,
                            new CFxFileBrowserUtils.CFxOnRenameDialogResult()
                            {
                                @Override
                                public void doAction(String new_file_name, boolean overwrite)
                                {
                                    // During the re-run m_AskForOverwrite equals the dialog's
                                    // overwrite flag. False copies over an existing file, and true
                                    // prompts again if that name exists. The old value is restored
                                    // afterwards.
                                    boolean old = m_AskForOverwrite;
                                    m_AskForOverwrite = overwrite;
                                    newFileNameResult.doAction(new_file_name);
                                    m_AskForOverwrite = old;
                                }
                            }
                    );
                } else
                {
                    FileInputStream in = null;
                    OutputStream out = null;
                    try
                    {
                        File inputFile = new File(m_CachedFileName);
                        in = new FileInputStream(inputFile);
                        out = new FileOutputStream(file);

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        while ((len = in.read(buf)) != -1)
                        {
                            out.write(buf, 0, len);
                        }
                        // The closes in the finally block cover the case where an exception
                        // skipped these; closing a file stream that is already closed has no
                        // effect.
                        in.close();

                        out.flush();

                        // Close the stream
                        out.close();

                        CFxApplication.GetApplication().GetAnalytics().logEvent("save_local", "storage","Box");
                        // The browser may be null here, so the null check guards the saved-file
                        // notification.
                        if (CFxApplication.GetApplication().GetBrowser() != null)
                            CFxApplication.GetApplication().GetBrowser().OnSavedToLocalFiles(file.getName());
                    }
                    catch (IOException ex)
                    {
                        // An IOException is only printed. The analytics event and the browser
                        // notification are skipped, and a partly written target may stay on disk.
                        ex.printStackTrace();
                    }
                    finally
                    {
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

    public void Free()
    {

    }

    /**
     * Shares the path from GetFullPathName, not m_CachedFileName. The download branch also
     * refreshes the browser list after sharing.
     */
    private void Share(int title_id, final String action)
    {
        if (m_CachedFileName.isEmpty())
            SyncCachedFile(new OnBoxFileReady(this)
            {
                @Override
                public void doAction()
                {
                    CFxApplication.GetApplication().ShareFile(GetFullPathName(), title_id, action);
                    CFxApplication.GetApplication().GetBrowser().NotifyDataSetChanged();
                }
            });
        else
            CFxApplication.GetApplication().ShareFile(GetFullPathName(), title_id, action);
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
     * If the file is not cached, it downloads and re-enters. If it is cached, it asks the
     * connection for the file again with onReady overridden, so the default progress bar and
     * doAction handling do not run. It opens the drawing and then posts the export command to it.
     */
    private void ShareAsPDF()
    {
        if (m_CachedFileName.isEmpty())
            SyncCachedFile(new OnBoxFileReady(this)
            {
                @Override
                public void doAction()
                {
                    ShareAsPDF();
                }
            });
        else
            CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFile(m_File, new OnBoxFileReady(this)
            {
                @Override
                public void onReady(File file)
                {
                    if (file != null && file.exists())
                    {
                        m_CachedFileName = file.getAbsolutePath();
                        CFxApplication.GetApplication().
                                OpenDocument("BOX", m_CachedFileName, m_File.getId());
                        CFxApplication.GetApplication().PostCommand("_EXPORT\n");
                    }
                }
            });
    }
    /**
     * Only logs an analytics event.
     */
    private void SendLink()
    {
        CFxApplication.GetApplication().GetAnalytics().logEvent("share_link", "storage", "Box");
    }
    /**
     * After confirmation, the local cached copy is deleted first, ignoring the result of delete(),
     * and then the connection is asked to remove the file on Box.
     */
    private void DeleteFile()
    {
        CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult()
        {
            @Override
            public void doAction()
            {
                if (m_CachedFileName != null && !m_CachedFileName.isEmpty())
                {
                    File cacheFile = new File(m_CachedFileName);
                    cacheFile.delete();
                }
                if (m_File != null)
                {
                    CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
                    connection.QueryRemoveFile(m_File);
                }
            }
        });
    }

    /**
     * Uses the same two-branch pattern as ShareAsPDF. bImport is passed through to
     * OpenPDFDocument: the menu's import entry passes true, and the listener's default doAction
     * passes false.
     */
    private void OpenPDF(boolean bImport)
    {
        // Triggers the search on the network or takes the cached file
        if (m_CachedFileName.isEmpty())
            SyncCachedFile(new OnBoxFileReady(this)
            {
                @Override
                public void doAction()
                {
                    CFxApplication application = CFxApplication.GetApplication();
                    File cacheFile = new File(m_CachedFileName);
                    if (cacheFile.exists())
                    {
                        LicensingAndroidUtils.getInstance().showLoadingDialog(application.GetBrowser());
                        application.OpenPDFDocument(m_CachedFileName, null, bImport);
                    }
                }
            });
        else
            CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryFile(m_File, new OnBoxFileReady(this)
            {
                @Override
                public void onReady(File file)
                {
                    if (file != null && file.exists())
                    {
                        m_CachedFileName = file.getAbsolutePath();
                        CFxApplication application = CFxApplication.GetApplication();
                        File cacheFile = new File(m_CachedFileName);
                        if (cacheFile.exists())
                        {
                            LicensingAndroidUtils.getInstance().showLoadingDialog(application.GetBrowser());
                            application.OpenPDFDocument(m_CachedFileName, null, bImport);
                        }
                    }
                }
            });
    }

    /**
     * An inner class, so unqualified names such as m_CachedFileName, m_File and m_ViewHolder refer
     * to the enclosing item, not to m_FileBrowserItem.
     */
    public class OnBoxFileReady implements CFxBoxConnection.OnBoxDownloadListener
    {
        CFxBoxDrawing m_FileBrowserItem = null;
        CFxFileBrowserContentProvider.CFxFileType m_FileType;
        public OnBoxFileReady(CFxBoxDrawing item)
        {
            m_FileBrowserItem = item;
            // The file type is captured at construction, so doAction and the preview switch use
            // the type the item had when the download began.
            m_FileType = GetFileType();
        }

        /**
         * Runs on the UI thread after a download. Drawings close any open "fileEditDialog" before
         * opening. PDFs go through OpenPDF(false), and Image, Unsupported and Other go through
         * OpenWith.
         */
        public void doAction() {
            switch (m_FileType) {
                case Drawing:
                    CFxFileEditDialog dialog = (CFxFileEditDialog) CFxApplication.GetApplication().GetBrowser().
                            getFragmentManager().findFragmentByTag("fileEditDialog");
                    if (dialog != null)
                        dialog.dismiss();

                    CFxApplication.GetApplication().GetAnalytics().logEvent("open_drawing", "storage", "Box");
                    CFxApplication.GetApplication().OpenDocument("BOX",
                            m_CachedFileName, m_File.getId());
                    break;
                case Pdf:
                case Image:
                case Unsupported:
                case Other:
                    if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf)
                        OpenPDF(false);
                    else
                        OpenWith();
                    break;
            }
        }

        /**
         * Nothing happens if the file is null or missing, and the progress bar then stays visible.
         * The preview bitmap is built before posting, so the Runnable only updates views.
         */
        @Override
        public void onReady(File ready_file)
        {
            if (ready_file != null && ready_file.exists())
            {
                m_CachedFileName = ready_file.getAbsolutePath();

                final Bitmap preview = CFxFileBrowserUtils.GetPreview(m_CachedFileName);

                CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_ActiveProgressor != null)
                        {
                            m_ActiveProgressor.setVisibility(View.GONE);
                            m_ActiveProgressor = null;
                        }

                        doAction();

                        // Re-enables the row's view after the action has run.
                        m_FileBrowserItem.m_ViewHolder.m_View.setEnabled(true);

                        switch (m_FileType)
                        {
                            case Drawing:
                            case Image:
                                // Only Drawing and Image rows show the downloaded preview.
                                // ImageView treats a null bitmap as no image, so a failed preview
                                // clears the icon.
                                m_ViewHolder.m_Preview.setImageBitmap(preview);
                                m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    private static final String LOG_TAG = "CFxBoxDrawing";

    BoxFile m_File;

    BoxItem m_BoxItem;
    /**
     * The progress bar currently showing a download for this item, or null when none is shown.
     */
    ProgressBar m_ActiveProgressor;
    /**
     * An empty string means no cached copy is known yet. SetData and onReady fill it in.
     */
    String m_CachedFileName; // path of the locally cached copy
}
