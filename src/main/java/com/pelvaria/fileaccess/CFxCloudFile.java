/*
 * Abstract cloud file that gives each instance a session handler and turns Open, Delete and the
 * cloud sync operations into abstract methods.
 */
package com.pelvaria.fileaccess;

public abstract class CFxCloudFile extends CFxBrowserFile {

    // Centralize object sessions life-times
    public class CFxFileSessionHandler{
        public void Acquire(){}
        public void Release(){}
    }
    /**
     * Each file creates its own inner-class handler bound to it; Acquire and Release do nothing
     * here.
     */
    public CFxFileSessionHandler m_FileSessionHandler = new CFxFileSessionHandler();
    /**
     * Declaring Open and Delete abstract again forces concrete subclasses to implement them, even
     * though CFxBrowserFile gives them empty bodies.
     */
    abstract public void Open();
    abstract public void SaveToLocal();
    abstract public void SendALink();
    abstract public void RenameAndUploadAsNew();
    abstract public void DownloadFile();
    abstract public void UploadAndOverwrite();
    abstract public void SyncWithCloud();
    abstract public void RemoveFromDevice();
    abstract public void CheckForLocalModifications();
    abstract public void Delete();
}
