/*
 * Base for each entry row in the file browser list. It holds references to the row's widgets, all
 * null until set, plus the m_AskForOverwrite flag, and it receives clicks as a
 * View.OnClickListener. Every method here has an empty body or returns a fixed value, so
 * subclasses supply the real name, dialog, menu, state and view behaviour.
 */
package com.pelvaria.fileaccess;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileEditDialog;

public abstract class CFxFileBrowserItem implements View.OnClickListener {
    protected View m_View = null;
    protected TextView m_Filename = null;
    protected TextView m_ViewOnly = null;
    protected TextView m_Owner = null;
    protected TextView m_Size = null;
    protected TextView m_LastUpdated = null;
    protected ProgressBar m_Progressor = null;
    protected ImageView m_Preview = null;
    protected ImageButton m_Menu = null;
    protected LinearLayout m_FileProperties=null;
    protected ImageView m_ivDot = null;
    protected Switch m_swFilter = null;
    protected ImageView m_ivDotFolder = null;
    protected LinearLayout m_addStorage = null;
    protected TextView m_tvFilter= null;
    protected boolean m_AskForOverwrite = false;
    protected TextView m_tvInfo = null;
    protected RelativeLayout m_rlPreviewContainer = null;
    protected ImageView m_arrow=null;

    public String GetFileName(){return null;}
    public void SetFileName(String in_NewName){}
    /**
     * The three Ask methods accept CFxFileEditDialog result callbacks but do nothing here, so
     * those callbacks never run unless a subclass overrides the method.
     */
    protected void AskForDelete(String in_sFilename, CFxFileEditDialog.CFxOnDeleteDialogResult in_AfterDeleteTask){}
    protected void AskForRename(
            int in_nMessageId,
            String in_sFilename,
            CFxFileEditDialog.CFxOnNewFileNameDialogResult in_AfterRenameTask){}
    protected void AskForOverwriteAndRetry(
            int in_nMessageId,
            String in_sNewFilename,
            CFxFileEditDialog.CFxOnNewFileNameDialogResult in_AfterRenameTask){}
    /**
     * By default an item reports that it is not a folder, has a menu, is in the cloud, is not
     * cached and has no offline changes, while GetMenu returns null.
     */
    public boolean IsFolder(){return false;}
    public boolean HasMenu(){ return true;}
    public String[] GetMenu(){return null;}
    public void OnShowMenuItem(View view, int position){ }
    public void OnMenuAction(int in_nMenuItemIndex){ }
    public boolean IsOfflineFileModified(){return false;}
    public boolean IsAvailableInCloud(){return true;}
    public boolean IsAvailableInCache(){return false;}
    public void ShowAddStorage(boolean in_showAddStorage){}
    public CFxFileBrowserItem(){}
    public void onClick(View view){}
    /**
     * This constructor ignores its name argument. SetFileName keeps nothing either, and
     * GetFileName returns null.
     */
    public CFxFileBrowserItem(String in_sFileName){}
    protected CFxFileBrowserContentProvider.CFxFileType GetFileType() {return null;}
    public View CreateView(
            ViewGroup in_ItemParent,
            boolean in_bAttachToRoot){return null;}

}
