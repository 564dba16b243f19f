/*
 * Lists the current Box folder for the file browser. Populate frees the drawings of the previous
 * listing and returns a list holding only a header, then asks the connection to query the folder.
 * OnResultReadyBox later appends drawing and folder rows to that same list on the UI thread and
 * replaces the file list's contents with it. m_bDone is cleared by Populate and set by
 * FreeResources, so a query result that arrives late is dropped. A saved cached file either syncs
 * an existing drawing or is uploaded as a new file, followed by a fresh Populate.
 */
package com.pelvaria.filebrowser;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.CFxCloudConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CFxBoxContentProvider extends CFxFileBrowserContentProvider
{
    /**
     * Back row. At the Box root it is a storage-folder back row, and in a subfolder it is a Box
     * folder row for the connection's back folder.
     */
    CFxFileBrowserItem m_BackFolder;
    boolean m_bDone;
    private List<CFxBoxDrawing> m_Drawings;

    @Override
    List<CFxFileBrowserItem> Populate()
    {
        // Drawings from the earlier listing are freed before the list is replaced.
        if (m_Drawings != null)
        {
            for (CFxBoxDrawing item : m_Drawings)
                item.Free();
            m_Drawings.clear();
        }
        m_Drawings = new Vector<>();

        final List<CFxFileBrowserItem> items = new Vector<>();

        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        final CFxBoxConnection box = browser.GetBoxConnection();

        String title = browser.getResources().getString(R.string.file_browser_box);

        // An empty virtual path means the Box root. There the linked user is requested and the
        // header keeps the service title, while a subfolder's header uses the name of the folder
        // on top of the stack.
        if (box.GetCurrentFolderVirtualPath().isEmpty())
        {
            m_BackFolder = new CFxStorageFolder("", true);
            box.RequestLinkedUser();
        }
        else
        {
            m_BackFolder = new CFxBoxFolder(box.GetBackFolder(), true);
            title = box.PeekFolder().getName();
        }
        items.add(new CFxFileListHeader(title, R.drawable.box_logo));

        // Reset before the query so that its result is not dropped. FreeResources sets it again.
        m_bDone = false;
        box.QueryFolderBox(new OnResultReadyBox(items, this));
        // The returned list holds only the header for now. Rows are appended to this same list
        // object when the query returns.
        return items;
    }

    @Override
    public void CreateSubfolder(String name, final OnSubfolderCreationDoneListener listener)
    {
        CFxApplication app = CFxApplication.GetApplication();
        CFxFileBrowser browser = app.GetBrowser();
        CFxBoxConnection box = browser.GetBoxConnection();
        box.QueryCreateFolder(name, new CFxCloudConnection.OnCreateFolder()
        {
            @Override
            public void onFolderCreationDone(boolean result, String objectID)
            {
                // Passes the creation result and the new object id straight to the caller's
                // listener.
                listener.onResult(result, objectID);
            }
        });
    }

    @Override
    public void FreeResources()
    {
        super.FreeResources();
        // Expects Populate to have run first, since it iterates m_Drawings.
        for (CFxBoxDrawing item : m_Drawings)
            item.Free();
        m_Drawings.clear();
        m_bDone = true;
    }

    @Override
    public void OnFileSaved(String cachedFileName)
    {
        // Takes the part after the last '/'. For example, "/cache/BOX/a/plan.dwg" gives
        // "plan.dwg", which is matched against the display names of the listed drawings.
        String name = cachedFileName.substring(cachedFileName.lastIndexOf('/') + 1);
        for (CFxBoxDrawing item : m_Drawings)
        {
            if (item.GetDisplayName().equals(name))
            {
                // For a known drawing, the cached name is updated only when the sync reports
                // success, and no upload follows.
                if (item.SyncOnSave(cachedFileName))
                    item.m_CachedFileName = cachedFileName;
                return;
            }
        }

        // For a name not in the listing, the file is uploaded as new with a loading dialog shown
        // around the call. The dialog is dismissed as soon as UploadNewFile returns, and the
        // folder is then listed again.
        final CFxBoxConnection box = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
        String message = CFxApplication.GetApplication().getResources().getString(R.string.saving);
        CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(name, message, null);
        box.UploadNewFile(cachedFileName);
        CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
        Populate();
    }

    @Override
    public CFxFileBrowserItem GetBackButton()
    {
        return m_BackFolder;
    }

    @Override
    public String GetLocalPath()
    {
        // For example, app cache "/data/c" and virtual path "x/y" give "/data/c/BOX/x/y".
        String path = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separatorChar + "BOX" + File.separatorChar;
        return path + CFxApplication.GetApplication().GetBrowser().GetBoxConnection().GetCurrentFolderVirtualPath();
    }

    /**
     * Result handler tied to one Populate call, holding the list that call returned and the
     * provider that made it.
     */
    public class OnResultReadyBox
    {
        CFxBoxContentProvider m_Provider;
        List<CFxFileBrowserItem> m_items;
        public OnResultReadyBox(List<CFxFileBrowserItem> items, CFxBoxContentProvider provider)
        {
            m_Provider = provider;
            m_items = items;
        }

        public void OnResultReadyBox(final List<BoxItem> result)
        {
            // Checked before posting and again when run, so a provider freed meanwhile adds nothing.
            if (m_Provider.m_bDone)
                return;

            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            browser.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_Provider.m_bDone)
                        return;

                    // Replaced with a fresh vector; Populate has already freed the previous
                    // drawings.
                    m_Drawings = new Vector<>();

                    CFxFileList fileList = browser.GetFileList();

                    int len = result.size();
                    CFxBoxConnection box = CFxApplication.GetApplication().GetBrowser().GetBoxConnection();
                    // An empty result right after the app folder was created shows the
                    // empty-storage warning once and then clears the flag.
                    if (len == 0 && box.IsAppFolderCreated())
                    {
                        CFxApplication.GetApplication().GetBrowser().ShowEmptyCloudStorageWarning("Box");
                        box.setAppFolderCreated(false);
                    }
                    for (int i = 0; i < len; i++)
                    {
                        BoxItem item = result.get(i);
                        String sname = item.getName();
                        if (item instanceof BoxFile)
                        {
                            // Only the Drawing, Image, Pdf and Other file types become rows; other
                            // types are skipped.
                            switch (GetFileType(sname))
                            {
                                default:
                                    break;
                                case Drawing:
                                case Image:
                                case Pdf:
                                case Other:
                                {
                                    CFxBoxDrawing drawing = new CFxBoxDrawing(item);
                                    m_Drawings.add(drawing);
                                    m_items.add(drawing);
                                    break;
                                }
                            }
                        }
                        else if (item instanceof BoxFolder)
                        {
                            CFxBoxFolder f = new CFxBoxFolder(item);
                            m_items.add(f);
                        }
                    }

                    // The file list is replaced with m_items, which still starts with the header
                    // added by Populate.
                    fileList.clear();
                    fileList.addAll(m_items);
                    OnRefreshFinished();
                }
            });
        }
    }
}
