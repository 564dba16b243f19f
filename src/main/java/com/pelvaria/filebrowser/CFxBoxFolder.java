/*
 * Represents a Box folder row, or, when built without an item, the Box root entry. A click first
 * makes sure the account is linked. If it isn't, it starts authentication and, after success,
 * re-runs OnClick on the UI thread. Once linked, it sets the connection's parent folder id, pushes
 * or pops the folder on the connection's folder stack and rebuilds the list with a new Box content
 * provider. The single menu entry deletes the folder while Box is being browsed and otherwise
 * unlinks the account.
 */
package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.R;

import java.io.File;

public class CFxBoxFolder extends CFxFileBrowserItem
{
    BoxItem m_BoxItem;
    BoxFolder m_Folder;

    public CFxBoxFolder()
    {
        this(null);
    }

    public CFxBoxFolder(BoxItem boxItem)
    {
        this(boxItem, false);
    }

    private boolean m_bReturnToParent;

    /**
     * A null item makes the root entry with name "". A non-folder item makes the BoxFolder cast
     * throw. bReturnToParent makes a click pop back up a level instead of entering the folder.
     */
    public CFxBoxFolder(BoxItem boxItem, boolean bReturnToParent)
    {
        super(boxItem == null ? "" : boxItem.getName());
        m_BoxItem = boxItem;
        m_Folder = (BoxFolder)m_BoxItem;
        m_bReturnToParent = bReturnToParent;
    }

    /**
     * Folders show the navigation arrow and hide the file properties; the root entry uses the Box
     * logo.
     */
    @Override
    public void SetData(View view)
    {
        view.setOnClickListener(this);

        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.GONE);

        m_ViewHolder.m_Progressor.setVisibility(View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.VISIBLE);

        if (m_BoxItem == null)
            m_ViewHolder.m_Preview.setImageResource(R.drawable.box_logo);
        else
            m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public String GetDisplayName()
    {
        if (m_BoxItem != null)
            return m_BoxItem.getName();
        else
            return "Box";
    }

    /**
     * For a folder, trailing slashes collapse to one before the name is appended. The root strips
     * all trailing slashes, so "/c" with path "" gives "/c/BOX".
     */
    @Override
    public String GetFullPathName()
    {
        File base = CFxApplication.GetApplication().getCacheDir();
        CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        String path = connection.GetCurrentFolderVirtualPath();
        String fullPath = base.getAbsolutePath() + "/" + "BOX" + "/" + path;
        if(m_BoxItem!=null)
        {
			return fullPath.replaceFirst("/*$", "/") + m_BoxItem.getName();
        }
        return fullPath.replaceFirst("/+$", "");
    }

    @Override
    public long GetSize()
    {
        return m_BoxItem != null ? m_BoxItem.getSize() : 0;
    }

    @Override
    public long GetLastModified()
    {
        return m_BoxItem != null ? m_BoxItem.getModifiedAt().getTime() : 0;
    }

    /**
     * When not linked and not already connecting, it registers an authentication listener and
     * marks the connection as connecting, so the check below ends this call. Clicks made while
     * connecting return at once.
     */
    @Override
    public void OnClick()
    {
        final CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();

        if (!connection.IsLinked())
        {
            if (connection.IsConnecting())
                return;
            connection.RequestAuthentication((new CFxBoxConnection.OnConnectedListener()
            {
                @Override
                public void onConnected(boolean success)
                {
                    // The listener removes itself first, so a later authentication does not call
                    // this row again.
                    connection.SetOnConnectedListener(null);
                    if (success)
                    {
                        CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage","storage", "Box","status", "1");
                        CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Re-checked on the UI thread so the retry only runs once the link
                                // is up and the connecting flag has cleared.
                                if (connection.IsLinked() && !connection.IsConnecting())
                                    OnClick();
                            }
                        });
                    }
                    else
                        CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage","storage", "Box","status", "0");
                }
            }));
            connection.setConnecting(true);
        }
        else
        {
            connection.RequestParentFolderIdUpdation();
        }
        if(connection.IsConnecting())
            return;

        if(m_Folder!=null)
        {
            m_Folder.getName();
            connection.setParentFolderId(m_Folder.getId());
        }
        else
        {
			// Box identifies its root folder by id "0".
			connection.setParentFolderId("0");
        }
        // Pop or push must run before the provider is rebuilt, because the new provider lists the
        // connection's current folder.
        if (m_bReturnToParent)
            connection.PopFolder();
        else
            connection.PushFolder(m_Folder);

        CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
        list.SetProvider(new CFxBoxContentProvider());
        list.Rebuild();
    }

    @Override
    boolean HasMenu()
    {
        return CFxApplication.GetApplication().GetBrowser().GetBoxConnection().IsLinked();
    }

    /**
     * Checks the same provider test as OnMenuAction, so index 0 means delete inside Box browsing
     * and unlink elsewhere. Null means no menu.
     */
    @Override
    public String[] GetMenu()
    {
        boolean is_linked = CFxApplication.GetApplication().GetBrowser().GetBoxConnection().IsLinked();

        if (CFxApplication.GetApplication().GetBrowser().GetContentAdapter().GetProvider() instanceof CFxBoxContentProvider)
        {
            return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.browsermenu_delete)};
        }

        if (is_linked)
            return new String[]{CFxApplication.GetApplication().getResources().getString(R.string.unlink_account)};

        return null;
    }

    private void DeleteFolder()
    {
        CFxFileBrowserUtils.AskForDelete(m_Folder.getName(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
        {
            @Override
            public void doAction()
            {
                CFxApplication.GetApplication().GetBrowser().GetBoxConnection().QueryRemoveFolder(m_Folder);
            }
        });
    }


    @Override
    public void SaveLocal() {}

    @Override
    public boolean IsFolder()
    {
        return true;
    }

    /**
     * Only id 0 is handled. The unlink path logs the disconnect event before requesting logout,
     * and then refreshes the connection's menu on the UI thread.
     */
    @Override
    public void OnMenuAction(int id)
    {
        switch (id)
        {
            case 0:
                final CFxBoxConnection connection = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
                if (CFxApplication.GetApplication().GetBrowser().GetContentAdapter().GetProvider() instanceof CFxBoxContentProvider)
                {
                    DeleteFolder();
                }
                else
                {
                    CFxApplication.GetApplication().GetAnalytics().logEvent("disconnect_storage", "storage","Box","status", "1");
                    connection.RequestUnAuthentication(new CFxBoxConnection.OnLogoutListener()
                    {
                        @Override
                        public void onLoggedOut()
                        {
                            CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    connection.updateMenu();
                                }
                            });
                        }
                    });
                }
                break;
        }
    }
}
