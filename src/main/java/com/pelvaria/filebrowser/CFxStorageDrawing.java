/*
 * Represents one local file in the file browser list and decides, by its file type, how it opens,
 * which preview or icon its row shows and which menu entries it offers. SetData binds the row. For
 * PDFs it first looks for a cached PNG thumbnail under the app cache dir. If none is found, it
 * asks CFxFileBrowserUtils for a preview asynchronously and writes the result back as that
 * thumbnail. Menu indices handled in OnMenuAction follow the order of the string arrays GetMenu
 * returns. Copy, rename and delete run from dialog callbacks; rename and delete also drop the
 * cached thumbnail before the list is rebuilt or the row removed.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CFxStorageDrawing extends CFxFileBrowserItem
{
    private static final String LOG_TAG = "CFxStorageDrawing";

    /**
     * Set while an asynchronous preview request is outstanding, so repeated SetData calls for this
     * row, including the one triggered by notifyItemChanged, do not start a second render. The
     * callback clears it whether or not a bitmap arrived, so a failed render is retried on the
     * next bind.
     */
    protected boolean m_bRenderingPreview = false;

    public CFxStorageDrawing(String strFileName)
    {
        super(strFileName);
    }

    @Override
    public String GetDisplayName()
    {
        return new File(GetFileName()).getName();
    }

    @Override
    public String GetFullPathName()
    {
        return GetFileName();
    }

    @Override
    public long GetSize()
    {
        // File.length returns 0 for a missing file, so a vanished entry reports size 0 instead of
        // failing.
        return new File(GetFileName()).length();
    }

    @Override
    public long GetLastModified()
    {
        File file = new File(GetFileName());
        // Wrapping in Date and calling getTime gives back the same millisecond value, which is 0
        // when the file does not exist.
        return new Date(file.lastModified()).getTime();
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
        // Unsupported files and images are never opened in the app; they go to the system chooser
        // through a view intent.
        switch (GetFileType())
        {
            case Drawing:
                app.GetAnalytics().logEvent("open_drawing", "storage", "Local");
                app.OpenDocument(GetFileName());
                break;
            case Pdf:
                // Only a resource value of exactly 1 opens the PDF in the app. The break sits
                // inside the if, so any other value falls through to the external viewer below.
                if (app.getResources().getInteger(R.integer.FeatureEditPdf) == 1)
                {
                    LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
                    app.OpenPDFDocument(GetFileName(), null, false);
                    break;
                }
                // without PDF editing, open it externally
            case Unsupported:
            case Image:
                app.ShareFile(GetFileName(), R.string.open_with_title, Intent.ACTION_VIEW);
                break;
        }
    }

    /**
     * Maps a PDF under the app's external files dir to a mirror path in the cache dir and swaps
     * the extension for .THUMB, e.g. <files>/jobs/a.Pdf becomes <cache>/jobs/a.THUMB. The final
     * match returns null for any path not ending in .THUMB, which covers files outside that dir
     * and files there without a .pdf extension.
     */
    private String GetThumbnailName()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        String dataPath = browser.getExternalFilesDir(null).getAbsolutePath();
        String pdf = GetFileName();
        if (pdf.startsWith(dataPath))
        {
            pdf = CFxApplication.GetApplication().GetBrowser().getCacheDir().getAbsolutePath() + pdf.substring(dataPath.length());
            // The pattern matches .pdf in any letter case, and only at the very end of the path.
            pdf = pdf.replaceFirst("\\.[Pp][Dd][Ff]$", ".THUMB");
        }
        return pdf.matches(".*\\.THUMB$") ? pdf : null;
    }

    @Override
    public void SetData(View view)
    {
        // The item is its own click listener, so each bind points the passed row view at this
        // item.
        view.setOnClickListener(this);

        // Each visibility is set rather than assumed, since folder items set m_FileProperties and
        // m_arrow differently on the same holder fields.
        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Progressor.setVisibility(View.GONE);
        m_ViewHolder.m_Menu.setVisibility(View.VISIBLE);
        m_ViewHolder.m_arrow.setVisibility(View.GONE);

        String thumbnailName = null;
        // A preview already in memory wins. Only PDFs fall back to the disk thumbnail; other types
        // go straight to rendering.
        Bitmap preview = m_Preview;
        if (preview == null && GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf)
        {
            // Try cached bitmap
            thumbnailName = GetThumbnailName();
            if (thumbnailName != null)
            {
                File thumbnail = new File(thumbnailName);
                if (thumbnail.exists())
                {
                    File pdf = new File(GetFileName());
                    // The thumbnail is used only if it is at least as new as the PDF. A stale one
                    // leaves preview null and is deleted just below, as is one that fails to
                    // decode.
                    if (thumbnail.lastModified() >= pdf.lastModified())
                        preview = m_Preview = BitmapFactory.decodeFile(thumbnailName);
                    if (preview == null)
                    {
                        // A failed delete is only logged; rendering still proceeds below.
                        if (!thumbnail.delete())
                            Log.e(LOG_TAG, "Cannot remove cached thumbnail");
                    }
                }
            }
        }

        // Starts a render when nothing was found, including right after a stale or broken
        // thumbnail was removed. The current pass still shows the type icon below.
        if (preview == null && !m_bRenderingPreview)
        {
            // Copied into a final local for the callback. It stays null for non-PDF files and for
            // PDFs outside the app's external files dir, whose previews are not written to disk.
            final String finalThumbnailName = thumbnailName;
            m_bRenderingPreview = true;
            // GetPreview delivers the bitmap later through onReady, and a null bitmap is treated
            // as no preview.
            CFxFileBrowserUtils.GetPreview(GetFileName(), new CFxFileBrowserUtils.OnPreviewReadyHandler()
            {
                @Override
                public void onReady(Bitmap bitmap)
                {
                    m_Preview = bitmap;
                    if (m_Preview != null)
                    {
                        // Asks the list to rebind this row, so SetData runs again and now shows
                        // m_Preview instead of the type icon.
                        CFxApplication.GetApplication().GetBrowser().GetFileList().notifyItemChanged(m_Position, new Object());
                        // Only PDFs with a mapped thumbnail path are written to disk; other files
                        // are rendered again whenever this item has no m_Preview.
                        if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf && finalThumbnailName != null)
                        {
                            try
                            {
                                // Strips the last path segment to get the folder, e.g.
                                // <cache>/jobs/a.THUMB gives <cache>/jobs. If the folder is still
                                // missing, the open below throws FileNotFoundException.
                                new File(finalThumbnailName.replaceFirst("/[^/]*$", "")).mkdirs();
                                FileOutputStream thumb = new FileOutputStream(finalThumbnailName);
                                try
                                {
                                    // PNG is lossless, so the quality value 90 has no effect.
                                    // BitmapFactory reads the file back by its content despite the
                                    // .THUMB name.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, thumb);
                                }
                                finally
                                {
                                    // Closed in finally so the stream is released even when
                                    // compress throws.
                                    thumb.close();
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                Log.e(LOG_TAG, "Folder for thumbnail lost");
                            }
                            catch (IOException e)
                            {
                                Log.e(LOG_TAG, "Cannot write cached thumbnail");
                            }
                        }
                    }

                    // Cleared only after the thumbnail write, so no second request starts while
                    // the file is being written.
                    m_bRenderingPreview = false;
                }
            });
        }
        if (preview != null)
        {
            m_ViewHolder.m_Preview.setImageBitmap(preview);
        }
        else
        {
            // Fallback icons by type; Image and Unsupported share the generic image icon through
            // default.
            switch (GetFileType())
            {
                case Pdf:
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
                    break;
                case Drawing:
                case Other:
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
                    break;
                default:
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
                    break;
            }
        }

        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    public String[] GetMenu()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // Returned for types with no menu, so callers get zero entries rather than null.
        String[] menu = new String[0];
        List<String> menuL = null;

        switch (GetFileType())
        {
            case Image:
            case Other:
                menuL = new ArrayList<>();
                // Copied into a list only to share the conversion with the PDF case, which appends
                // more entries.
                Collections.addAll(menuL, browser.getResources().getStringArray(R.array.external_reference_options));
                return menuL.toArray(new String[menuL.size()]);
            case Pdf:
                menuL = new ArrayList<>();
                Collections.addAll(menuL, browser.getResources().getStringArray(R.array.external_reference_options));
                // Any non-zero value appends pdf_options after the shared entries. OnMenuAction
                // treats index 3 as the PDF edit action, so the length of the shared array decides
                // where it lands.
                boolean bHasEditPdf = CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureEditPdf) != 0;
                if (bHasEditPdf)
                    Collections.addAll(menuL, browser.getResources().getStringArray(R.array.pdf_options));
                return menuL.toArray(new String[menuL.size()]);
            case Drawing:
                // The entry order of this array must match indices 0 to 6 handled in OnMenuAction.
                return browser.getResources().getStringArray(R.array.file_edit_options);
            default:
                Log.e(LOG_TAG, "menu request for unsupported file type");
                break;
        }

        return menu;
    }

    /**
     * iItem is a position in the array from GetMenu, so each case number is tied to the entry
     * order of the matching resource array; unknown indices do nothing.
     */
    @Override
    public void OnMenuAction(int iItem)
    {
        CFxApplication app = CFxApplication.GetApplication();
        switch (GetFileType())
        {
            case Pdf:
                switch (iItem)
                {
                    case 0:
                        app.ShareFile(GetFileName(), R.string.send_to_title, Intent.ACTION_SEND);
                        break;
                    case 1:
                        app.ShareFile(GetFileName(), R.string.open_with_title, Intent.ACTION_VIEW);
                        break;
                    case 2:
                        DeleteFile();
                        break;
                    case 3:
                        LicensingAndroidUtils.getInstance().showLoadingDialog(app.GetBrowser());
                        // Passes true here, while OnClick passes false for the same file.
                        app.OpenPDFDocument(GetFileName(), null, true);
                        break;
                }
                break;
            case Image:
            case Other:
                switch (iItem)
                {
                    case 0:
                        app.ShareFile(GetFileName(), R.string.send_to_title, Intent.ACTION_SEND);
                        break;
                    case 1:
                        app.ShareFile(GetFileName(), R.string.open_with_title, Intent.ACTION_VIEW);
                        break;
                    case 2:
                        DeleteFile();
                        break;
                }
                break;
            case Drawing:
                switch (iItem)
                {
                    case 0:
                        app.GetAnalytics().logEvent("open_drawing", "storage", "Local");
                        app.OpenDocument(GetFileName());
                        break;
                    case 1:
                        SaveCopyFileAs();
                        break;
                    case 2:
                        RenameFile();
                        break;
                    case 3:
                        app.ShareFile(GetFileName(), R.string.send_to_title, Intent.ACTION_SEND);
                        break;
                    case 4:
                        app.ShareFile(GetFileName(), R.string.open_with_title, Intent.ACTION_VIEW);
                        break;
                    case 5:
                        // Opens the drawing before posting the command, so the command follows the
                        // open request; the trailing newline ends the command text.
                        app.OpenDocument(GetFileName());
                        app.PostCommand("_PACKANDSHARE\n");
                        break;
                    case 6:
                        DeleteFile();
                        break;
                }
                break;
            default:
                Log.e(LOG_TAG, "menu action for unsupported file type");
                break;
        }
    }

    /**
     * Prompts with the bare file name, then copies into the same folder unless the user typed an
     * absolute path. When the target exists and m_AskForOverwrite is set, AskForRename lets the
     * user give another name or allow overwriting. An I/O failure shows a toast with the entered
     * name.
     */
    private void SaveCopyFileAs()
    {
        String fileName = GetFileName();
        // lastIndexOf returns -1 when there is no separator, so adding 1 keeps the whole name.
        fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
        CFxFileEditDialog.NewFileNameDialog(fileName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
        {
            @Override
            public void doAction(final String newName)
            {
                String sourceName = GetFileName();
                String destName = newName;
                if (!destName.startsWith(File.separator))
                    destName = sourceName.substring(0, sourceName.lastIndexOf(File.separator) + 1) + destName;
                File source = new File(sourceName);
                File dest = new File(destName);
                if (m_AskForOverwrite && dest.exists())
                {
                    // Keeps this anonymous handler so the retry callback can run doAction again
                    // with the chosen name.
                    final CFxFileEditDialog.CFxOnNewFileNameDialogResult newFileNameResult = this;
                    CFxFileBrowserUtils.AskForRename(R.string.copy_file_exists, destName, new CFxFileBrowserUtils.CFxOnRenameDialogResult()
                    {
                        @Override
                        public void doAction(final String finalName, boolean bAskForOverwrite)
                        {
                            // Saved and restored around the nested call so the user's choice only
                            // applies to this retry. With false, the retry skips the exists check
                            // and copies over the target.
                            boolean oldAskForOverwrite = m_AskForOverwrite;
                            m_AskForOverwrite = bAskForOverwrite;
                            newFileNameResult.doAction(finalName);
                            m_AskForOverwrite = oldAskForOverwrite;
                        }
                    });
                }
                else
                {
                    try
                    {
                        // File.compareTo compares the path strings, so copying a file onto its own
                        // path is skipped.
                        if (source.compareTo(dest) != 0)
                            CopyFile(source, dest);
                    }
                    catch (IOException e)
                    {
                        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                        Toast.makeText(
                                browser,
                                browser.getString(R.string.copy_error) + newName,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Streams the bytes through a 1 KB buffer until read returns -1 at end of file.
     * FileOutputStream truncates an existing target, which is how an overwrite happens. Nested
     * finally blocks close the output and then the input even if a read or write throws, and the
     * exception still reaches the caller.
     */
    private void CopyFile(File in, File out) throws IOException
    {
        FileInputStream fis = new FileInputStream(in);
        try
        {
            FileOutputStream fos = new FileOutputStream(out);
            try
            {
                byte[] buf = new byte[1024];
                int l;
                while ((l = fis.read(buf)) > 0)
                {
                    fos.write(buf, 0, l);
                }
            }
            finally
            {
                fos.close();
            }
        }
        finally
        {
            fis.close();
        }
    }

    /**
     * Uses the same dialog, path resolution and overwrite retry flow as SaveCopyFileAs, but moves
     * the file and then updates this item's name.
     */
    private void RenameFile()
    {
        String fileName = GetFileName();
        fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
        CFxFileEditDialog.NewFileNameDialog(fileName, new CFxFileEditDialog.CFxOnNewFileNameDialogResult()
        {
            @Override
            public void doAction(final String newName)
            {
                String oldName = GetFileName();
                File old = new File(oldName);
                String destName = newName;
                if (!destName.startsWith(File.separator))
                    destName = oldName.substring(0, oldName.lastIndexOf(File.separator) + 1) + destName;
                File dest = new File(destName);
                if (m_AskForOverwrite && dest.exists())
                {
                    final CFxFileEditDialog.CFxOnNewFileNameDialogResult newFileNameResult = this;
                    CFxFileBrowserUtils.AskForRename(R.string.rename_file_exists, destName, new CFxFileBrowserUtils.CFxOnRenameDialogResult()
                    {
                        @Override
                        public void doAction(final String finalName, boolean bAskForOverwrite)
                        {
                            boolean oldAskForOverwrite = m_AskForOverwrite;
                            m_AskForOverwrite = bAskForOverwrite;
                            newFileNameResult.doAction(finalName);
                            m_AskForOverwrite = oldAskForOverwrite;
                        }
                    });
                }
                else
                {
                    old.renameTo(dest);

                    // remove cached thumbnail
                    String thumbnailName = GetThumbnailName();
                    if (thumbnailName != null)
                    {
                        if (!new File(thumbnailName).delete())
                            Log.e(LOG_TAG, "Cannot remove cached thumbnail in rename");
                    }

                    SetFileName(destName);
                    // Rebuilding the list makes rows reflect the new name.
                    CFxApplication.GetApplication().GetBrowser().GetContentAdapter().Rebuild();
                }
            }
        });
    }

    /**
     * Asks for confirmation, passing false as the second argument where the folder item passes
     * true.
     */
    private void DeleteFile()
    {
        CFxFileBrowserUtils.AskForDelete(GetDisplayName(), false, new CFxFileEditDialog.CFxOnDeleteDialogResult()
        {
            @Override
            public void doAction()
            {
                String fileName = GetFileName();
                File drawing = new File(fileName);
                // A failed delete counts as success when the file is already gone. Only a file
                // that still exists aborts with a toast, leaving the row and thumbnail in place.
                if (!drawing.delete() && drawing.exists())
                {
                    Toast.makeText(CFxApplication.GetApplication().GetBrowser(), R.string.could_not_delete_file, Toast.LENGTH_LONG).show();
                    return;
                }

                // remove cached thumbnail
                String thumbnailName = GetThumbnailName();
                if (thumbnailName != null)
                {
                    if (!new File(thumbnailName).delete())
                        Log.e(LOG_TAG, "Cannot remove cached thumbnail in delete");
                }

                // Removes just this row instead of rebuilding the whole list.
                CFxApplication.GetApplication().GetBrowser().GetContentAdapter().remove(CFxStorageDrawing.this);
            }
        });
    }
}
