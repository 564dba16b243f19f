/*
 * Shows the Dropbox account entry in the file browser. When the account is not linked, a click
 * starts linking and repeats the click on the UI thread once the connection succeeds. When it is
 * linked, a click pushes a root folder onto the connection's folder stack and gives the content
 * adapter a Dropbox provider for the root. Its only menu entry appears only while the account is
 * linked, and it unlinks the account.
 */
package com.pelvaria.filebrowser;

import android.view.View;

import com.dropbox.core.v2.files.FolderMetadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.R;

public class CFxDropBoxAccount extends  CFxDropBoxFolder {

    @Override
    public void SetData(View _convertView)
    {
        super.SetData(_convertView);
        m_ViewHolder.m_Preview.setImageResource(R.drawable.dropbox_logo);
    }

    @Override
    public void OnClick() {
        final CFxDropboxConnection connection = CFxApplication.GetApplication().GetBrowser().GetDropbox();

        if(!connection.IsLinked()) {
            // Link first, then retry the click once the account is connected
            connection.SetOnConnectedListener(new CFxDropboxConnection.OnConnectedListener() {
                @Override
                public void onConnected(boolean _bSuccess) {
                    // The listener is cleared first so that it answers this one link attempt only.
                    connection.SetOnConnectedListener(null);
                    if(_bSuccess) {
                        CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checking the link again on the UI thread stops the repeated
                                // click from starting another link attempt.
                                if(connection.IsLinked()) {
                                    OnClick();
                                }
                            }
                        });
                    }
                }
            });
            connection.LinkAccount();

        } else {
            CFxApplication.GetApplication().GetBrowser().GetDropbox().PushFolder(FolderMetadata.newBuilder("", "root").build());
            CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
            // The provider treats the empty path "" as the root listing.
            fileList.SetProvider(new CFxDropBoxContentProvider(""));
            fileList.Rebuild();
        }
    }

    @Override
    boolean HasMenu() {
        return CFxApplication.GetApplication().GetBrowser().GetDropbox().IsLinked();
    }

    @Override
    public String[] GetMenu() {
        if(!CFxApplication.GetApplication().GetBrowser().GetDropbox().IsLinked())
            return null;
        return new String[] { CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};
    }

    @Override
    public void OnMenuAction(int _iAction) {
        // Any action index unlinks the account, because GetMenu offers a single entry.
        CFxApplication.GetApplication().GetAnalytics().logEvent("disconnect_storage", "storage", "Dropbox");
        CFxApplication.GetApplication().GetBrowser().GetDropbox().Unlink();
    }

    @Override
    public String GetDisplayName() {
        return "Dropbox";
    }
}
