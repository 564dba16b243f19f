/*
 * Supplies the file list for one Dropbox path, with "" meaning the root. Populate returns a list
 * that holds only a header at first and asks the connection for the folder's entries. The callback
 * fills that same list and replaces the browser's file list, but only if the browser's current
 * provider is still a Dropbox provider for this path. Drawings collected along the way are freed
 * on the next Populate or in FreeResources. On save, a drawing with the same name is synced;
 * otherwise the file is uploaded as new and the listing is repopulated.
 */
package com.pelvaria.filebrowser;

import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxCloudConnection;
import com.pelvaria.ares.CFxDropboxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CFxDropBoxContentProvider extends CFxFileBrowserContentProvider{
   /**
    * Drawing items of the current listing, freed before each refresh; null until the first
    * Populate.
    */
   private List<CFxDropBoxDrawing> m_Drawings;
   String m_Path;
   CFxFileBrowserItem m_BackFolder;

   public CFxDropBoxContentProvider(String _strPath)
   {
      m_Path=_strPath;
   }

   public String getPath() {return m_Path;}

   @Override
   List<CFxFileBrowserItem> Populate() {
      if(m_Drawings != null) {
         for(CFxDropBoxDrawing drawing : m_Drawings) {
            drawing.Free();
         }
         m_Drawings.clear();
      }

      m_Drawings = new Vector<CFxDropBoxDrawing>();
      final List<CFxFileBrowserItem> items = new Vector<CFxFileBrowserItem>();
      CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
      CFxDropboxConnection connection = browser.GetDropbox();
      String strTitle = browser.getResources().getString(R.string.file_browser_dropbox);
      // The root gets a storage folder as its back entry. Deeper paths take the connection's back
      // folder and use the top folder's name as the title, so the folder stack must already hold
      // the target folder.
      if("".equals(m_Path)){
         m_BackFolder = new CFxStorageFolder("", true);
      } else {
         m_BackFolder = new CFxDropBoxBackFolder(connection.GetBackFolder());
         strTitle = connection.PeekFolder().getName();
      }
      items.add(new CFxFileListHeader(strTitle, R.drawable.dropbox_logo));

      connection.QueryFolderContent(m_Path, new CFxDropboxConnection.OnFolderContentReady() {
         @Override
         public void onSuccess(ArrayList<Metadata> _entries) {
            // Ignore results if the user has navigated elsewhere in the meantime
            CFxFileList fileList = CFxApplication.GetApplication().GetBrowser().GetFileList();
            CFxFileBrowserContentProvider pProvider = fileList.GetProvider();
            if(!(pProvider instanceof CFxDropBoxContentProvider))
               return;
            CFxDropBoxContentProvider pDropboxProvider = (CFxDropBoxContentProvider)pProvider;
            if(!pDropboxProvider.getPath().contentEquals(m_Path))
               return;

            for(Metadata data : _entries) {
               if(data instanceof FolderMetadata) {
                  FolderMetadata folderData = (FolderMetadata)data;
                  items.add(new CFxDropBoxFolder(folderData));
               } else {
                  FileMetadata fileData = (FileMetadata)data;
                  CFxDropBoxDrawing drawing = new CFxDropBoxDrawing(fileData);
                  items.add(drawing);
                  // Every file becomes a list item, but only names typed as drawings are tracked
                  // for freeing and for syncing on save.
                  if(pDropboxProvider.GetFileType(fileData.getName()) == CFxFileType.Drawing)
                     m_Drawings.add(drawing);
               }
            }
            // The filled list replaces the adapter contents, because the list returned earlier
            // held only the header.
            fileList.clear();
            fileList.addAll(items);
            OnRefreshFinished();
         }

         @Override
         public void onError(Exception e) {
            // Errors are shown in a long toast and still finish the refresh.
            Toast.makeText(CFxApplication.GetApplication(), e.toString(), Toast.LENGTH_LONG).show();
            OnRefreshFinished();
         }
      });
      return items;
   }

   @Override
   public void CreateSubfolder(String _strTitle, final OnSubfolderCreationDoneListener _pListener) {
      CFxDropboxConnection connection = CFxApplication.GetApplication().GetBrowser().GetDropbox();
      connection.CreateFolder(_strTitle, new CFxCloudConnection.OnCreateFolder() {
         @Override
         public void onFolderCreationDone(boolean _bSuccess, String _strFolder) {
            _pListener.onResult(_bSuccess, _strFolder);
         }
      });
   }

   @Override
   public void FreeResources() {

      for(CFxDropBoxDrawing drawing : m_Drawings){
         drawing.Free();
      }
      m_Drawings.clear();
   }

   @Override
   public void OnFileSaved(String _strCachedFileName) {
      // The part after the last '/' is matched against drawing display names; for example,
      // "/cache/DBX/a/b.png" gives "b.png".
      String strFileName = _strCachedFileName.substring(_strCachedFileName.lastIndexOf('/') + 1);
      for(CFxDropBoxDrawing drawing : m_Drawings){
         if(drawing.GetDisplayName().equals(strFileName)) {
            if(drawing.SyncOnSave(_strCachedFileName))
               drawing.m_CachedFileName = _strCachedFileName;
            // A matching drawing ends the search whether or not the sync succeeded; the cached
            // name is stored only on success.
            return;
         }
      }

      CFxDropboxConnection connection =CFxApplication.GetApplication().GetBrowser().GetDropbox();
      String strDialogTitle = CFxApplication.GetApplication().getResources().getString(R.string.saving);
      CFxApplication.GetApplication().GetActiveDocument().showLoadingDialog(strFileName, strDialogTitle, null);
      // The upload runs between showing and dismissing the loading dialog, and the listing is
      // repopulated afterwards so the new file appears.
      connection.UploadNewFile(_strCachedFileName);
      CFxApplication.GetApplication().GetActiveDocument().dismissLoadingDialog();
      Populate();
   }

   @Override
   public CFxFileBrowserItem GetBackButton() {
      return m_BackFolder;
   }

   @Override
   public String GetLocalPath() {
      // Joins the cache directory, "DBX" and the connection's current virtual folder path, giving
      // for example cacheDir/DBX/ followed by that path.
      String strCacheFolder = CFxApplication.GetApplication().getCacheDir().getAbsolutePath() + File.separatorChar+"DBX"+File.separatorChar;
      strCacheFolder+=CFxApplication.GetApplication().GetBrowser().GetDropbox().GetCurrentFolderVirtualPath();
      return strCacheFolder;
   }

}
