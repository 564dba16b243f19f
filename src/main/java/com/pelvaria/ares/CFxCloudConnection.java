/*
 * Base class for the app's cloud storage connections. It offers two shared operations. One shows a
 * confirmation dialog that wipes the subclass's local cache folder. The other asks whether a cloud
 * file is newer than its local copy, by comparing the time from the subclass's asynchronous
 * GetFileInfo with the local file's timestamp. Subclasses supply the storage name, cache path and
 * file-info lookup, and results come back through the small listener interfaces declared at the
 * end.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;

public abstract class CFxCloudConnection {

    /**
     * The listener fires only when the user presses OK, after the cache folder has been deleted.
     * Cancel just closes the dialog and never calls the listener.
     */
    void CleanUpCache(final OnCleanUpCache listener) {
        CFxFileBrowser fb = CFxApplication.GetApplication().GetBrowser();
        String message = fb.getResources().getString(R.string.file_browser_unlink_msg);
        message = String.format(message, GetStorageName());
        AlertDialog.Builder builder = new AlertDialog.Builder(fb);
        builder
                .setTitle(R.string.title_information)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { @Override
        public void onClick(DialogInterface dialog, int which) {
            // The deletion runs synchronously inside the click handler, so a large cache is
            // removed before the dialog is dismissed.
            File folder = new File(GetCachePath());
            deleteRecursively(folder);
            dialog.dismiss();
            listener.onConfirmed();
        }})
                .setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * When no network is available, this reports "not modified" with a null id and never contacts
     * the cloud.
     */
    void CheckLastModificationDate(String cloudId, String localPath, long defaultReturnValue, final OnCheckLastModificationDate listener) {
        if (!LicensingAndroidUtils.isNetworkAvailable()) {
            listener.onChecked(false, null);
        }
        else {
            final long lastModification = new File(localPath).lastModified();
            GetFileInfo(cloudId, (modificationTime, fileId) -> {
                // A zero remote time is replaced by the default. For example, remote 0, default
                // 5000 and local 4000 gives 5000 > 4000, so the file counts as modified. A missing
                // local file has lastModified 0, so any positive time counts as newer.
                long d = modificationTime != 0 ? modificationTime : defaultReturnValue;
                boolean modified = d > lastModification;
                listener.onChecked(modified, fileId);
            });
        }
    }

    /**
     * The directory's children are removed first because File.delete cannot remove a directory
     * that still has entries.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursively(child);

        file.delete();
    }

    abstract String GetStorageName();
    abstract String GetCachePath();
    abstract void GetFileInfo(String cloudId, OnGetFileInfo listener);

    public interface OnCreateFolder {
        public void onFolderCreationDone(boolean success, String madeFolderId);
    }

    interface OnCleanUpCache {
        public void onConfirmed();
    }

    interface OnCheckLastModificationDate {
        public void onChecked(boolean modified, String fileId);
    }

    interface OnGetFileInfo {
        public void onGetFileInfo(long modificationTime, String fileId);
    }

}
