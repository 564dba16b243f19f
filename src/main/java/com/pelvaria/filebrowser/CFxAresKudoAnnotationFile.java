/*
 * Decides what a tap on a file entry from the Ares Kudo connection does, which menu it offers and
 * which icon it shows. OnClick imports an Other-type file through a posted command, or starts a
 * ShareTask. GetMenu rebuilds m_MenuChoices from the item's cloud, cache and modification state.
 * OnShowMenuItem and OnMenuAction look entries up by position in that same list, so GetMenu must
 * run before them. SetIcon decodes a cached thumbnail or requests a rendered preview, writes PDF
 * previews back as thumbnail files and asks the file list to redraw the row.
 */
package com.pelvaria.filebrowser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

public class CFxAresKudoAnnotationFile extends CFxAresKudoDrawing {
    private static final String LOG_TAG = "CFxAresKudoAnnotationFile";

    /**
     * Whether SetIcon is rendering a preview already
     */
    protected boolean m_bRenderingPreview = false;

    public CFxAresKudoAnnotationFile(CFxKudoItem in_Item){
        super(in_Item);
    }

    @Override
    public void OnClick(){
        // Other-type files go through OpenDocument and an import command. Any other type is
        // ignored while the row's progress bar is visible, and otherwise opens through a ShareTask
        // with the open-with title.
        if (CFxFileBrowserContentProvider.CFxFileType.Other == GetFileType()) {
            // A line break would end the command text early and start another command.
            if (GetFileName().contains("\n") || GetFileName().contains("\r"))
                return;
            CFxApplication.GetApplication().OpenDocument("");
            // The name is quoted, so spaces stay in it; the trailing newline ends the command text.
            CFxApplication.GetApplication().PostCommand("_SmKitchenImport \""
                    + GetFileName() + "\"\n");
        }
        else if (m_ViewHolder.m_Progressor.getVisibility() != View.VISIBLE) {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new ShareTask(this, R.string.open_with_title, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public String[] GetMenu(){
        Resources r = CFxApplication.GetApplication().getResources();
        // The checks run in this order. An item missing from the cloud gets the local-only list
        // with UploadToCloud, whatever its cache state, and only items both in the cloud and
        // cached reach the modified check. Example: a cached, modified cloud file gets six choices
        // ending in SyncWithCloud.
        if (!IsAvailableInCloud()){
            m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(
                    MenuChoice.menu_SaveToMyLocalFiles,
                    MenuChoice.menu_SendTo,
                    MenuChoice.menu_OpenWith,
                    MenuChoice.menu_RemoveFromDevice,
                    MenuChoice.menu_UploadToCloud));
        }else if (!IsAvailableInCache()){
            m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(
                    MenuChoice.menu_SaveToMyLocalFiles,
                    MenuChoice.menu_SendTo,
                    MenuChoice.menu_OpenWith,
                    MenuChoice.menu_Delete,
                    MenuChoice.menu_MakeAvailableOffline));
        }else if (IsOfflineFileModified()) {
            m_MenuChoices = new LinkedList<MenuChoice>(Arrays.asList(
                    MenuChoice.menu_SaveToMyLocalFiles,
                    MenuChoice.menu_SendTo,
                    MenuChoice.menu_OpenWith,
                    MenuChoice.menu_Delete,
                    MenuChoice.menu_RemoveFromDevice,
                    MenuChoice.menu_SyncWithCloud));
        }else {
            m_MenuChoices=new LinkedList<MenuChoice>(Arrays.asList(
                    MenuChoice.menu_SaveToMyLocalFiles,
                    MenuChoice.menu_SendTo,
                    MenuChoice.menu_OpenWith,
                    MenuChoice.menu_Delete,
                    MenuChoice.menu_RemoveFromDevice));
        }

        // ImportPdf is appended last, and only for PDFs while the FeatureEditPdf integer resource
        // is non-zero. Example: a cloud PDF not in cache gets six entries, with ImportPdf at index
        // 5.
        if (    GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf &&
                CFxApplication.GetApplication().getResources().getInteger(R.integer.FeatureEditPdf) != 0
        ) {
            m_MenuChoices.add(MenuChoice.menu_ImportPdf);
        }

        // Each label comes from m_MenuIds at the choice's enum ordinal, so m_MenuIds needs one
        // string id per MenuChoice in declaration order. The array keeps m_MenuChoices' positions,
        // which later calls index by.
        String sMenus[] = new String[m_MenuChoices.size()];
        for (int i=0; i<sMenus.length; i++){
            sMenus[i] = r.getString(m_MenuIds[m_MenuChoices.get(i).ordinal()]);
        }
        return sMenus;
    }

    /**
     * The position indexes m_MenuChoices as GetMenu last built it. Example: offline, a cached,
     * unmodified file keeps only its fifth entry, RemoveFromDevice, clickable, and every entry is
     * disabled while the progress bar shows.
     */
    @Override
    public void OnShowMenuItem(View view, int position) {
        // Removing from the device stays possible without network
        if ((m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE) ||
                (!LicensingAndroidUtils.isNetworkAvailable() &&
                        (m_MenuChoices.get(position) != MenuChoice.menu_RemoveFromDevice)
                )) {
            view.setAlpha(0.3f);//Show the item as disabled
            view.setOnClickListener(null);//Disable clicks on the item
        }
    }

    @Override
    public void OnMenuAction(int in_nMenuItemIndex) {
        // Dispatches on the choice at the same position, so the index must come from the menu
        // GetMenu last returned. A choice with no case does nothing.
        switch(m_MenuChoices.get(in_nMenuItemIndex)){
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


    @Override
    protected void SetIcon(){
        Bitmap icon=null;
        CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        String sFileName = connection.GetThumbnailFile(m_Item,connection.GetCurrentFolderVirtualPath() );
        if (sFileName != null) {
            // decodeFile returns null for a file it cannot decode. The result, null or not, is
            // stored in both m_Item.icon and m_Preview, so a damaged thumbnail also clears a
            // preview kept from before.
            icon = BitmapFactory.decodeFile(sFileName);
            m_Item.icon = icon;
            m_Preview=icon;
            // A thumbnail that fails to decode leaves icon null, so cached images and PDFs go on
            // to the preview path below in this same call.
            if (icon == null) {
                // Damaged thumbnail delete it
                if (!(new File(sFileName).delete())) {
                    Log.e(LOG_TAG, "Cannot delete damaged thumbnail cache file");
                }
            }
        }
        // Only cached Image and Pdf files without a decoded thumbnail get here. A bitmap already
        // kept in m_Preview is reused, and a new render starts only if there is none and none is
        // pending.
        if (  (icon == null) &&
                IsAvailableInCache() &&
                ((CFxFileBrowserContentProvider.CFxFileType.Image == GetFileType()) ||
                        (CFxFileBrowserContentProvider.CFxFileType.Pdf == GetFileType()))
            ) {
            icon = m_Preview;
            if (IsAvailableInCache() && (icon == null) && !m_bRenderingPreview) {
                m_bRenderingPreview = true;
                CFxFileBrowserUtils.GetPreview(
                        GetFullPathName(),
                        new CFxFileBrowserUtils.OnPreviewReadyHandler() {
                            @Override
                            public void onReady(Bitmap in_Preview) {
                                // m_Preview keeps the rendered bitmap for the next SetIcon. The
                                // row is refreshed only when a bitmap came back.
                                m_Preview = in_Preview;
                                m_bRenderingPreview = false;
                                if (m_Preview != null) {
                                    // The folder path is read when the callback runs, not when the
                                    // render started. Virtual path P and id abc give the user
                                    // cache dir, then P, a separator and abc.THUMB.
                                    String sFileName = CFxAresKudoConnection.GetCacheDirForUser() +
                                            connection.GetCurrentFolderVirtualPath() +
                                            File.separator +
                                            m_Item.id + ".THUMB";
                                    // Persist generated PDF previews as thumbnail cache file
                                    if (   (GetFileType() == CFxFileBrowserContentProvider.CFxFileType.Pdf) &&
                                            (m_Item.id != null) &&
                                            (!m_Item.id.isEmpty()) &&
                                            (sFileName.matches(".*\\.THUMB$"))
                                    ) {
                                        FileOutputStream fos;
                                        try {
                                            fos = new FileOutputStream(sFileName);
                                            // PNG is lossless, so the quality value 90 does not
                                            // change the written file.
                                            in_Preview.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            Log.e(LOG_TAG, "Cache folder for thumbnail lost");
                                        } catch (IOException e) {
                                            Log.e(LOG_TAG, "Cannot write thumbnail cache file");
                                        }
                                    }
                                    // Tells the file list that the row at m_Position changed, so
                                    // it is redrawn with the new preview; m_Position is read when
                                    // the callback runs.
                                    CFxApplication.GetApplication().GetBrowser().GetFileList().notifyItemChanged(m_Position, new Object());
                                }
                            }
                        });

            }
        }

        // Image and Pdf rows show the bitmap when there is one and their generic drawable
        // otherwise. Other always shows dwgfile, even if a thumbnail was decoded, and any other
        // type leaves the preview image as it was.
        switch (GetFileType()) {
            case Image:
                if (icon != null) {
                    m_ViewHolder.m_Preview.setImageBitmap(icon);
                } else {
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.imagefile);
                }
                break;
            case Pdf:
                if (icon != null) {
                    m_ViewHolder.m_Preview.setImageBitmap(icon);
                } else {
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.pdffile);
                }
                break;
            case Other:
                m_ViewHolder.m_Preview.setImageResource(R.drawable.dwgfile);
                break;
        }
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
