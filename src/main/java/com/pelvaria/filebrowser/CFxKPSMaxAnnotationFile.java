/*
 * A file-list entry for a KPS.MAX cloud item, building on CFxKPSMaxDrawing, that decides what a
 * tap does, builds its context menu and draws its icon. A tap on an Other-type file posts an
 * import command for it; other types are opened through a background share task unless a progress
 * indicator is showing. GetMenu fills m_MenuChoices from the item's cloud and cache state, and
 * OnShowMenuItem and OnMenuAction index that same list by position, so GetMenu has to run first.
 * SetIcon uses a thumbnail file when it decodes, or else renders a preview from the local copy in
 * the background, stores PDF previews as thumbnail files and asks the list to redraw the row.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public class CFxKPSMaxAnnotationFile extends CFxKPSMaxDrawing {
    private static final String LOG_TAG = "CFxKPSMaxAnnotationFile";
    public CFxKPSMaxAnnotationFile(CFxKudoItem item) {
        super(item);
    }

    @Override
    public void OnClick() {
        // Other-type files are imported as a command rather than opened in another app.
        if(GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Other){
            // import; a line break would end the command text early and start another command
            if (GetFileName().contains("\n") || GetFileName().contains("\r"))
                return;
            CFxApplication.GetApplication().OpenDocument("");
            // The name is quoted, so spaces stay in it; the trailing newline submits the command.
            CFxApplication.GetApplication().PostCommand("_SmKitchenImport \"" + GetFileName() + "\"\n");
        }else if(m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE){
            // operation in progress, ignore click
        }else{
            int openWithStringId = R.string.open_with_title;
            String action = Intent.ACTION_VIEW;
            ShareTask task = new ShareTask(this, openWithStringId, action);
            // Runs on the thread-pool executor, so this task can run alongside other AsyncTasks
            // instead of queueing behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public String[] GetMenu() {
        // Four states: not in cloud gives Remove from device and Upload; in cloud but not cached
        // gives Delete only; cached and modified gives Delete, Remove and Sync; cached and
        // unmodified gives Delete and Remove.
        boolean bAvailableInCloud = IsAvailableInCloud();
        if(!bAvailableInCloud){
            m_MenuChoices = new LinkedList<>(Arrays.asList(
                    MenuChoice.menu_RemoveFromDevice,
                    MenuChoice.menu_UploadToCloud));
        }
        else if(!IsAvailableInCache()){
            m_MenuChoices = new LinkedList<>(Arrays.asList(
                    MenuChoice.menu_Delete));
        }
        else {
            if (IsOfflineFileModified()) {
                m_MenuChoices = new LinkedList<>(Arrays.asList(
                        MenuChoice.menu_Delete,
                        MenuChoice.menu_RemoveFromDevice,
                        MenuChoice.menu_SyncWithCloud));
            } else {
                m_MenuChoices = new LinkedList<>(Arrays.asList(
                        MenuChoice.menu_Delete,
                        MenuChoice.menu_RemoveFromDevice));
            }
        }
        Resources resources = CFxApplication.GetApplication().getResources();
        if (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf) {
            // PDFs gain Import PDF when the FeatureEditPdf integer is non-zero; e.g. a modified
            // cached PDF then shows four entries.
            boolean bEditPdfEnabled =
                    CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureEditPdf) != 0;
            if (bEditPdfEnabled)
                m_MenuChoices.add(MenuChoice.menu_ImportPdf);
        }
        int menuSize = m_MenuChoices.size();
        String [] menu = new String[menuSize];
        for(int i = 0; i < menuSize; i++){
            // Labels are looked up by enum ordinal, so m_MenuIds must follow the declaration order
            // of MenuChoice.
            menu[i] = resources.getString(m_MenuIds[m_MenuChoices.get(i).ordinal()]);
        }
        return menu;
    }

    @Override
    public void OnShowMenuItem(View v, int position) {
        // Entries are dimmed to 30% opacity and made unclickable while a transfer shows progress,
        // or when offline, except Remove from device, which stays usable offline.
        if(m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE
                || (!LicensingAndroidUtils.isNetworkAvailable()
                && m_MenuChoices.get(position) != MenuChoice.menu_RemoveFromDevice)){
            v.setAlpha(0.3f);
            v.setOnClickListener(null);
            return;
        }
    }

    @Override
    public void OnMenuAction(int position) {
        // position must index the list GetMenu built last; choices it never adds here, such as
        // Send to or Open with, still dispatch if the list holds them.
        switch (m_MenuChoices.get(position)){
            case menu_ImportPdf:
                ImportPdf();
                break;
            case menu_SaveToMyLocalFiles:
                SaveLocal();
                break;
            case menu_SendTo:
                SendTo();
                break;
            case menu_OpenWith:
                OpenWith();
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
            case menu_UploadToCloud:
                UploadToCloud();
                break;
            case menu_SyncWithCloud:
                SyncWithCloud();
                break;
            default:
                break;
        }
    }

    /**
     * True while a background render for this item is running, so repeated SetIcon calls during it
     * do not start a second render.
     */
    protected boolean m_bRenderingPreview;

    @Override
    protected void SetIcon(){
        CFxKPSMaxConnection conn = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
        // A null path means no thumbnail is available for this item in the current folder.
        String thumbFilePath = conn.GetThumbnailFile(m_Item, conn.GetCurrentFolderVirtualPath());
        Bitmap preview = null;
        if(thumbFilePath != null){
            Bitmap b = BitmapFactory.decodeFile(thumbFilePath);
            m_Item.icon = b;
            m_Preview = b;
            preview = m_Preview;
            // A file that exists but does not decode gives a null bitmap; it is deleted, and the
            // branch below may render a new preview in the same call.
            if(m_Preview == null) {
                File f = new File(thumbFilePath);
                if (!f.delete()) {
                    Log.e(LOG_TAG, "Cannot delete damaged thumbnail cache file");
                }
            }
        }

        // Only images and PDFs with a local copy get a rendered preview; other cases keep the
        // placeholder.
        if(preview == null && IsAvailableInCache()
                && (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Image
                || GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf)){
            preview = m_Preview;
            // if file cache exists, generate preview again
            if(IsAvailableInCache()
                    && preview == null
                    && !m_bRenderingPreview){
                m_bRenderingPreview = true;
                // Load from file directly, could be slow / asynchronous
                CFxFileBrowserUtils.GetPreview(GetFullPathName(),
                        new CFxFileBrowserUtils.OnPreviewReadyHandler() {
                    @Override
                    public void onReady(Bitmap preview){
                        // The flag is cleared even when rendering gave null, so a later SetIcon
                        // can try again.
                        m_Preview = preview;
                        m_bRenderingPreview = false;
                        if (m_Preview != null) {
                            // Built as user cache dir + current folder path + separator + id +
                            // ".THUMB", e.g. id "abc" gives …/abc.THUMB; it uses the conn looked
                            // up at the start of SetIcon.
                            String thumbFilePath = CFxKPSMaxConnection.GetCacheDirForUser()
                                    + conn.GetCurrentFolderVirtualPath() + File.separator
                                    + m_Item.id + ".THUMB";
                            // Only PDF previews with a non-empty id are written to disk; image
                            // previews live only in m_Preview.
                            if(GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf
                                    && m_Item.id != null && !m_Item.id.isEmpty()
                                    && thumbFilePath.matches(".*\\.THUMB$")) {
                                try (FileOutputStream out = new FileOutputStream(thumbFilePath)) {
                                    // PNG is lossless, so Bitmap.compress ignores the quality
                                    // value 90.
                                    preview.compress(Bitmap.CompressFormat.PNG, 90, out);
                                } catch (FileNotFoundException e) {
                                    Log.e(LOG_TAG, "Cache folder for thumbnail lost");
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "Cannot write thumbnail cache file");
                                }
                            }
                            // Asks the list to redraw the row at m_Position so the new m_Preview
                            // shows through the next SetIcon.
                            CFxApplication.GetApplication().GetBrowser().GetFileList()
                                    .notifyItemChanged(m_Position, new Object());
                        }
                    }
                });
            }
        }
        // While a render is pending, preview is null here and the placeholder drawable shows until
        // the redraw; Other always shows the drawing icon.
        switch (GetFileType()) {
            case Image:
                if (preview != null){
                    m_ViewHolder.m_Preview.setImageBitmap(preview);
                }else
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
                break;
            case Pdf:
                if (preview != null) {
                    m_ViewHolder.m_Preview.setImageBitmap(preview);
                }
                else {
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
                }
                break;
            case Other:
                m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
                break;
            default:
                break;
        }
        // FIT_CENTER scales thumbnails and placeholders alike to fit the view while keeping their
        // aspect ratio.
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
