/*
 * Declares what a cloud connection must provide as abstract methods: listing a folder, uploading,
 * creating, downloading and deleting files or folders, uploading and resolving references, and
 * querying a link for a CFxCloudItem. The remaining methods have default bodies that subclasses
 * may override.
 */
package com.pelvaria.fileaccess;

import java.util.List;

public abstract class CFxCloudConnection {
    abstract public void RequestFolderContent(CFxCloudItem in_cloudFolder);
    abstract public void UploadToCloud(CFxCloudItem in_cloudFile);
    abstract public void CreateInCloud(CFxCloudItem in_cloudItem);
    abstract public void DownloadFromCloud(CFxCloudItem in_cloudFile);
    abstract public void DeleteFileLocallyAndInCloud(CFxCloudItem in_cloudFile);
    abstract public void DeleteFolderLocallyAndInCloud(CFxCloudItem in_cloudFile);
    abstract public void UploadReferences();
    abstract public void ResolveReferences();
    abstract public void QueryCloudLink(CFxCloudItem in_cloudFile);
    abstract public void setResolveReferencesCancelled ();
    abstract public void getResolveReferencesCancelled ();
    /**
     * Each default here does nothing or returns null. A caller of PopFolder, GetBackFolder,
     * PeekFolder, getPath or mergeLocalFolder gets null unless a subclass overrides the method.
     */
    public void AcquireFileSession(){}
    public void ReleaseFileSession(){}
    public void PushFolder(CFxCloudItem in_cloudFolder){}
    public CFxCloudItem PopFolder(){ return null; }
    public CFxCloudItem GetBackFolder(){ return null; }
    public CFxCloudItem PeekFolder(){ return null; }
    public String getPath(){ return null; }
    public List<CFxCloudItem> mergeLocalFolder(List<CFxCloudItem> in_folderCloudContent){ return null; }
    public void makeOfflineDirectories() {};

}
