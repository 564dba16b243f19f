/*
 * Holds a cloud file's path, a sync status object and a list of change listeners. Its write method
 * only logs and its read method logs and returns null. The listener list is guarded so that adds,
 * removes, notification and close can come from different threads.
 */
package com.pelvaria.filebrowser;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;

public class CFxKudoFile implements Closeable {
    public interface Listener {
        void onFileChange(CFxKudoFile file);
    }

    private List<CFxKudoFile.Listener> listeners;
    private CFxKudoPath path;
    private CFxKudoFileStatus fileStatus;

    CFxKudoFile(CFxKudoPath path){
        listeners = new LinkedList<CFxKudoFile.Listener>();
        fileStatus = new CFxKudoFileStatus();

        this.path = path;
    }

    public void writeFromExistingFile(File file, boolean move){
        Log.d("==Kudo==", "writing Kudo file from existing file");
    }

    public FileInputStream getReadStream() {
        Log.d("==Kudo==", "getting read stream for Kudo file");
        return null;
    }

    public CFxKudoFileStatus getSyncStatus() {
        Log.d("==Kudo==", "getting sync status for Kudo file");
        return fileStatus;
    }

    public void addListener(Listener listener){
        Log.d("==Kudo==", "adding listener to Kudo file");
        // All access to the listener list synchronizes on the list itself.
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener){
        Log.d("==Kudo==", "removing listener from Kudo file");
        synchronized(listeners){
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called in the order they were added, while the lock is held.
     */
    private void fireChangeListeners(){
        synchronized(listeners){
            for(Listener listener : listeners){
                listener.onFileChange(this);
            }
        }
    }

    /**
     * Closing only drops all listeners; the path and status are kept.
     */
    @Override
    public void close(){
        Log.d("==Kudo==", "closing Kudo file");
        synchronized(listeners){
            listeners.clear();
        }
    }
}
