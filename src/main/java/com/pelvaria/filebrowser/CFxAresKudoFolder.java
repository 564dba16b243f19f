/*
 * Turns one cloud-storage folder into a row of the file browser list, or into a back row when it
 * is built with the return-to-parent flag. A click first pushes the folder onto the connection's
 * folder stack, or pops it off. It then gives the list a new CFxAresKudoContentProvider and
 * rebuilds it. The row menu offers deletion from the cloud and removal of the local cache copy,
 * and both run in AsyncTasks. Their results come back on the browser's UI thread, where the
 * progress indicator, the folder's cloud and cache flags and the list entry are updated. A cloud
 * delete goes on to remove the cache copy when the folder is also cached.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;

public class CFxAresKudoFolder extends CFxFileBrowserItem
{
    /**
     * Folder item behind this row. Its name, icon, integration flag and cloud and cache flags
     * drive the display, the menu and deletion, and the delete tasks change its availability
     * flags.
     */
    CFxKudoItem m_Path;
    /**
     * Row view most recently bound in SetData.
     */
    View m_View;
    /**
     * When true, the row acts as a back button. A click pops a folder instead of pushing m_Path,
     * and the row shows the back icon.
     */
    boolean m_bReturnToParent;

    /**
     * Root-folder row. The empty file name makes SetData and GetDisplayName treat it as the root
     * entry, and m_bReturnToParent keeps Java's default of false.
     */
    public CFxAresKudoFolder()
    {
        super("");
        CFxAresKudoConnection seshat = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        m_Path = seshat.GetRootFolder();
    }

    public CFxAresKudoFolder(CFxKudoItem item)
    {
        super(item.name);
        m_Path = item;
        m_bReturnToParent = false;
    }

    public CFxAresKudoFolder(CFxKudoItem item, boolean bReturnToParent)
    {
        super(item.name);
        m_Path = item;
        m_bReturnToParent = bReturnToParent;
    }

    @Override
    public void OnClick()
    {
        // The folder stack is updated before the new provider is created and the list is rebuilt.
        CFxAresKudoConnection seshat = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        if (m_bReturnToParent)
            seshat.PopFolder();
        else
            seshat.PushFolder(m_Path);

        CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
        fileList.SetProvider(new CFxAresKudoContentProvider(m_Path));
        fileList.Rebuild();
    }

    @Override
    public void SetData(View view)
    {
        m_View = view;
        m_View.setOnClickListener(this);
        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.GONE);
        m_ViewHolder.m_Progressor.setVisibility(View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.VISIBLE);
        // Reset on every bind, because only the integration-bitmap branch below switches the
        // preview to FIT_CENTER.
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
        // Icons are picked in this order: back row, root row (empty name), integration folder with
        // its own bitmap, and otherwise the generic open-folder icon.
        if (m_bReturnToParent)
            m_ViewHolder.m_Preview.setImageResource(R.drawable.back);
        else if (GetFileName().isEmpty())
            m_ViewHolder.m_Preview.setImageResource(R.drawable.drawing_logo);
        else
        {
            if (m_Path.isIntegration)
            {
                if(m_Path.icon != null)
                {
                    m_ViewHolder.m_Preview.setImageBitmap(m_Path.icon);
                    m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else
                    m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
            }
            else
                m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
        }
        SetDot(m_ViewHolder.m_ivDotFolder);
    }

    @Override
    public void SaveLocal()
    {

    }

    @Override
    public String GetDisplayName()
    {
        // A back row with no folder item shows the start-page string instead of a folder name.
        if (m_bReturnToParent)
        {
            if(m_Path == null)
            {
                return CFxApplication.GetApplication().getResources().getString(R.string.start_page);
            }
            return m_Path.name;
        }
        // An empty file name marks the root row, which gets a fixed label.
        if (GetFileName().isEmpty())
            return "ARES Kudo";
        else
            return m_Path.name;
    }

    /**
     * Joins the user cache directory, the connection's current virtual folder path and the display
     * name. For example, "/c/u" plus "/a" plus "b" gives "/c/u/a/b", so the result depends on the
     * current folder being this folder's parent.
     */
    @Override
    public String GetFullPathName()
    {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        String firstP = CFxAresKudoConnection.GetCacheDirForUser();
        String secondP = browser.GetAresKudo().GetCurrentFolderVirtualPath();
        String lastP = GetDisplayName();
        return  firstP + secondP + File.separator + lastP;
    }

    @Override
    public long GetLastModified()
    {
        return 0;
    }

    @Override
    public long GetSize()
    {
        return 0;
    }

    @Override
    public boolean IsFolder()
    {
        return true;
    }

    @Override
    public boolean IsAvailableInCache() { return m_Path.isAvailableInCache; }

    @Override
    public boolean IsAvailableInCloud() { return m_Path.isAvailableInCloud; }

    /**
     * Only ordinary folders get a menu. Integration folders and the connection's root folder,
     * which is compared by reference, get none.
     */
    @Override
    boolean HasMenu()
    {
        CFxAresKudoConnection aresKudo = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
        return !m_Path.isIntegration && m_Path != aresKudo.GetRootFolder();
    }

    /**
     * Set by GetMenu so that OnShowMenuItem and OnMenuAction can map a menu index back to an
     * action. GetMenu must therefore run before them.
     */
    boolean m_bMenuHasDelete;
    boolean m_bMenuHasRemoveFromDevice;

    @Override
    public String[] GetMenu()
    {
        if (HasMenu())
        {
            Resources resources = CFxApplication.GetApplication().GetBrowser().getResources();
            m_bMenuHasDelete = IsAvailableInCloud();
            m_bMenuHasRemoveFromDevice = IsAvailableInCache();
            // Delete comes first when the folder is in the cloud, then remove-from-device. For
            // example, both flags give [delete, remove], and cache only gives [remove] at index 0.
            String[] menu = new String[m_bMenuHasDelete && m_bMenuHasRemoveFromDevice ? 2 : 1];
            int lastAction = 0;
            if (m_bMenuHasDelete)
                menu[lastAction++] = resources.getString(R.string.browsermenu_delete);
            if (m_bMenuHasRemoveFromDevice)
                menu[lastAction] = resources.getString(R.string.browsermenu_remove_from_device);
            return menu;
        }

        return null;
    }

    @Override
    public void OnShowMenuItem(View item, int action)
    {
        // While the progress indicator is visible, every item is dimmed and unclickable. Offline,
        // only the delete item is disabled, because it needs the network.
        if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE)
        {
            item.setAlpha(0.3f);
            item.setOnClickListener(null);
        }
        else if (!LicensingAndroidUtils.isNetworkAvailable())
        {
            if (action == 0 && m_bMenuHasDelete)
            {
                item.setAlpha(0.3f);
                item.setOnClickListener(null);
            }
        }
    }

    @Override
    public void OnMenuAction(int action)
    {
        // Index 0 is delete when delete exists. Remove-from-device sits at index 1 when both exist
        // and at index 0 when it is alone, which is what the action <= 1 check covers.
        if (action == 0 && m_bMenuHasDelete)
            Delete();
        else if (action <= 1 && m_bMenuHasRemoveFromDevice)
            RemoveFromDevice();
    }

    /**
     * Static nested class, so the folder arrives as params[0]. doInBackground only issues the
     * request, and the listener's result is handled on the UI thread.
     */
    private static class DeleteFolderTask extends AsyncTask<Object, Void, Void>
    {
        @Override
        protected Void doInBackground(Object... params)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final CFxAresKudoConnection aresKudo = browser.GetAresKudo();
            final CFxAresKudoFolder thisFolder = ((CFxAresKudoFolder) params[0]);
            aresKudo.requestDeleteFolder(thisFolder.m_Path, new CFxCloudStorage.OnDeleteFolderListener()
            {
                @Override
                public void onResult(final boolean result)
                {
                    browser.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The progress indicator is hidden whatever the outcome. A failure
                            // only shows an alert and leaves the flags untouched.
                            thisFolder.m_ViewHolder.m_Progressor.setVisibility(View.GONE);
                            if (result)
                            {
                                CFxFileAttributes.getInstance().delete(thisFolder.GetFullPathName());
                                // Cleared before RemoveFromDevice. This makes the tree task treat
                                // the folder as gone from the cloud, so it removes the row instead
                                // of keeping it as a cloud-only entry.
                                thisFolder.m_Path.isAvailableInCloud = false;
                                if (thisFolder.m_Path.isAvailableInCache)
                                    thisFolder.RemoveFromDevice();
                                else
                                {
                                    CFxApplication app = CFxApplication.GetApplication();
                                    app.GetBrowser().RemoveEntry(thisFolder);
                                }
                            }
                            else
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(browser);
                                builder.setTitle(R.string.could_not_delete_folder);
                                builder.setPositiveButton(R.string.ok, null);
                                builder.show();
                            }
                        }
                    });
                }
            });
            return null;
        }

    }

    private void Delete()
    {
        // Ignored while the progress indicator is visible, so a second delete cannot start while
        // one is pending.
        if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE)
            return;

        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // The spinner is shown and the task started only after the user confirms.
        CFxFileBrowserUtils.AskForDelete(m_Path.name, true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
        {
            @Override
            public void doAction()
            {
                m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
                new DeleteFolderTask().execute(CFxAresKudoFolder.this);
            }
        });
    }

    /**
     * Inner class because it uses m_Path, GetFullPathName and the row itself. It deletes the
     * folder's local cache tree and asks first if any file there was modified offline.
     */
    private class RemoveTreeTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Deletes depth-first, children before the directory, because File.delete fails on a
         * non-empty directory. It keeps going after a failed child and returns false if any child
         * or the directory itself failed.
         */
        private boolean deleteDir(File dir)
        {
            boolean success = true;
            File[] liste = dir.listFiles();
            for (File f : liste)
            {
                if (!(f.isDirectory() ? deleteDir(f) : f.delete()))
                    success = false;
            }
            return dir.delete() && success;
        }

        /**
         * Searches recursively for a file whose "offlineModified" attribute is the string "true".
         * It returns at the first hit, so one modified file anywhere in the tree is enough.
         */
        private boolean hasLocalChanges(File dir)
        {
            boolean hasChanges = false;
            File[] liste = dir.listFiles();
            CFxFileAttributes attrs = CFxFileAttributes.getInstance();
            for (File f : liste)
            {
                if (f.isDirectory())
                    hasChanges = hasLocalChanges(f);
                else
                    hasChanges = "true".equals(attrs.getxattr(f.getAbsolutePath(), "offlineModified"));

                if (hasChanges)
                    return hasChanges;
            }
            return hasChanges;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            CFxAresKudoConnection seshat = browser.GetAresKudo();

            // Same shape of path as GetFullPathName, but it uses m_Path.name rather than the
            // display name.
            final File dir = new File(CFxAresKudoConnection.GetCacheDirForUser() + seshat.GetCurrentFolderVirtualPath() + File.separator + m_Path.name);
            boolean hasChanges = hasLocalChanges(dir);
            // This runs on the background thread, so the confirmation prompt is posted to the UI
            // thread.
            if(hasChanges)
            {
                browser.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CFxFileBrowserUtils.AskForDelete(dir.getName(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
                        {
                            @Override
                            public void doAction()
                            {
                                // Attributes for the path are cleared only when the whole tree was
                                // deleted.
                                if (deleteDir(dir))
                                {
                                    CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                                    attrs.delete(GetFullPathName());
                                }
                                // If the network is up and the folder still exists in the cloud,
                                // the row stays and is marked uncached. Otherwise the row is
                                // removed, because nothing would be left behind it.
                                if (LicensingAndroidUtils.isNetworkAvailable() && m_Path.isAvailableInCloud)
                                {
                                    m_Path.isAvailableInCache = false;
                                    browser.NotifyDataSetChanged();
                                }
                                else
                                {
                                    browser.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            browser.RemoveEntry(CFxAresKudoFolder.this);
                                        }
                                    });
                                }
                            }
                        });
                    }
                } );
            }
            else
            {
                // With no offline changes, the tree is deleted right here on the background thread
                // without asking.
                if (deleteDir(dir))
                {
                    CFxFileAttributes attrs = CFxFileAttributes.getInstance();
                    attrs.delete(GetFullPathName());
                }
                if (LicensingAndroidUtils.isNetworkAvailable() && m_Path.isAvailableInCloud)
                {
                    m_Path.isAvailableInCache = false;
                    browser.NotifyDataSetChanged();
                }
                else
                {
                    // Posted because this branch runs on the background thread.
                    browser.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            browser.RemoveEntry(CFxAresKudoFolder.this);
                        }
                    });
                }
            }
            return null;
        }
    }

    void RemoveFromDevice() {
        RemoveTreeTask task = new RemoveTreeTask();
        task.execute();
    }

}
