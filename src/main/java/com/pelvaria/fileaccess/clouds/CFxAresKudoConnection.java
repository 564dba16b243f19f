/*
 * Concrete CFxCloudConnection that implements every abstract operation with an empty body. Each
 * request, upload, create, download, delete, link or reference call therefore returns at once with
 * no effect, and the inherited defaults are left as they are.
 */
package com.pelvaria.fileaccess.clouds;

import com.pelvaria.fileaccess.CFxCloudConnection;
import com.pelvaria.fileaccess.CFxCloudItem;

public class CFxAresKudoConnection extends CFxCloudConnection {
    public void RequestFolderContent(CFxCloudItem in_folder){}
    public void UploadToCloud(CFxCloudItem in_cloudFile){}
    public void CreateInCloud(CFxCloudItem in_cloudItem){}
    public void DownloadFromCloud(CFxCloudItem in_cloudFile){}
    public void DeleteFileLocallyAndInCloud(CFxCloudItem in_cloudFile){}
    public void DeleteFolderLocallyAndInCloud(CFxCloudItem in_cloudFile){}
    public void UploadReferences(){}
    public void ResolveReferences(){}
    public void QueryCloudLink(CFxCloudItem in_cloudFile){}
    public void setResolveReferencesCancelled (){};
    public void getResolveReferencesCancelled (){};


}
