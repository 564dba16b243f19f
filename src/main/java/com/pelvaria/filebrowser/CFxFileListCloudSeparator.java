/*
 * List row that acts as a section heading for cloud storages, with a title and an "add storage"
 * link plus icon. Bind shows the link only when the browser's AresKudo connection exists and is
 * linked. Clicking either the link or the icon opens the storages page through the browser's
 * session helper. The file-related overrides return fixed values.
 */
package com.pelvaria.filebrowser;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;

public class CFxFileListCloudSeparator extends CFxFileBrowserItem {

    CFxFileListCloudSeparator.ViewHolder m_ViewHolder;

    public CFxFileListCloudSeparator(String title) {
        super(title);
    }

    @Override
    public String GetDisplayName() {
        return GetFileName();
    }

    @Override
    public void SetData(View v) {
    }

    /**
     * The layout, and so the holder type, follows a resource flag that can differ between
     * configurations.
     */
    @Override
    public int GetViewType() {
        if(CFxApplication.GetApplication().getResources().getBoolean(R.bool.file_list_cloud_two_lines))
            return R.layout.file_list_cloud_two_line;
        else
            return R.layout.file_list_cloud;
    }

    @Override
    public void Bind(CFxFileBrowserItem.BaseViewHolder vh, int position) {
        // CFxFileList creates the holder from one of this item's layouts, so the cast holds there.
        m_ViewHolder = (CFxFileListCloudSeparator.ViewHolder) vh;

        // Disable the ability to add storages when the user is not
        // logged in.
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        if ( browser.GetAresKudo() == null || !browser.GetAresKudo().IsLinked() ){
            m_ViewHolder.m_AddStorage.setVisibility(View.GONE);
            m_ViewHolder.m_Icon.setVisibility(View.GONE);
        }
        else{
            m_ViewHolder.m_AddStorage.setVisibility(View.VISIBLE);
            m_ViewHolder.m_Icon.setVisibility(View.VISIBLE);
        }

        m_ViewHolder.m_Title.setText(GetFileName());
        // The item itself is the click listener for both the text and the icon.
        m_ViewHolder.m_AddStorage.setOnClickListener(this);
        m_ViewHolder.m_Icon.setOnClickListener(this);
    }

    @Override
    boolean HasMenu() {
        return false;
    }

    @Override
    public void SaveLocal() {

    }

    @Override
    public long GetSize() {
        return 0;
    }

    @Override
    public long GetLastModified() {
        return 0;
    }

    @Override
    public String GetFullPathName() {
        return "//.dwg";
    }

    @Override
    public void OnClick() {
        String urlParams = "?sid=";
        // Everything from the first "/api/" onward in the endpoint is replaced, so ".../api/v1"
        // becomes ".../storages?sid=", with the sid value left empty here.
        String sLink = CFxJNIEntryPoint.GetResource("AresKudoEndpoint").replaceFirst("/api/.*", "/storages" + urlParams);
        CFxFileBrowser.OpenUrlWithUserSessionParam(sLink);
    }

    public static class ViewHolder extends BaseViewHolder {
        public ImageView m_Icon;
        public TextView m_Title;
        public TextView m_AddStorage;

        public ViewHolder(View vi) {
            super(vi);
            m_Title = (TextView) vi.findViewById(R.id.file_list_cloud_title);
            m_AddStorage = (TextView) vi.findViewById(R.id.file_list_cloud_add_storage_text);
            m_Icon = (ImageView) vi.findViewById(R.id.file_list_cloud_add_icon);
            // Built once per holder, so every bind reuses the underlined bold label.
            Spanned value = Html.fromHtml("<u><b>"+CFxApplication.GetApplication().getResources().getString(R.string.add_storage)+"</b></u>");
            m_AddStorage.setText(value);
        }
    }
}
