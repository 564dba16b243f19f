/*
 * Acts as the back entry of a Dropbox listing. A click pops the connection's folder stack and
 * rebuilds the content adapter with a provider for the parent folder's lower-case path. When there
 * is no parent, the label is the start page string, and it never offers a menu.
 */
package com.pelvaria.filebrowser;

import android.view.View;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class CFxDropBoxBackFolder extends CFxDropBoxFolder {
    public CFxDropBoxBackFolder(FolderMetadata _FolderData)
    {
        super(_FolderData);
    }

    @Override
    public void OnClick() {
        CFxApplication.GetApplication().GetBrowser().GetDropbox().PopFolder();
        CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
        // A null folder or lower-case path maps to "", which Populate treats as the root.
        fileList.SetProvider(new CFxDropBoxContentProvider(m_Path == null || m_Path.getPathLower() == null ? "" : m_Path.getPathLower()));
        fileList.Rebuild();
    }

    @Override
    public void SetData(View _convertView) {
        super.SetData(_convertView);
        m_ViewHolder.m_Preview.setImageResource(R.drawable.back);
    }

    @Override
    public String GetDisplayName() {
        if(m_Path == null)
            return CFxApplication.GetApplication().getResources().getString(R.string.start_page);

        String strDisplay = m_Path.getName();
        // The root folder metadata has an empty name, as the account entry builds it, so it is
        // labelled Dropbox.
        if(strDisplay.isEmpty()) {
            return "Dropbox";
        } else
            return strDisplay;
    }

    @Override
    public String[] GetMenu() {
       return null;
    }

    @Override
    boolean HasMenu() {
        return false;
    }
}
