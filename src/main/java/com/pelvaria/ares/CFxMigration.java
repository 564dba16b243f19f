/*
 * Copies documents, plugins and support files from an app folder on external storage into the
 * app's own path once read permission is available, then reports the outcome to a listener.
 * CheckForMigration is the entry point: it stores the listener and then finishes at once,
 * continues with onRequestResult, or shows a permission dialog whose buttons request the
 * permission, open the app settings or give up. onRequestResult checks a saved preference and
 * whether the old folder exists, then starts MigrateFileTreeTask. That task copies the trees off
 * the UI thread with copyTree and afterwards records that migration should not be offered again.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CFxMigration
{

    /**
     * Called with false when permission is missing or the dialog's not-now button is pressed, and
     * with true when migration is disabled or the copy task has finished; the remaining paths in
     * onRequestResult pass the permission state.
     */
    public interface OnFinishedListener
    {
        void onFinished(boolean transfer);
    }

    /**
     * onPreExecute shows the loading dialog on the UI thread, doInBackground copies files off it,
     * and onPostExecute dismisses the dialog and notifies the listener. The migration instance
     * travels in as the single execute argument and comes back as the result.
     */
    private static class MigrateFileTreeTask extends AsyncTask<Object, Void, CFxMigration>
    {
        private int showText;

        @Override
        protected void onPreExecute()
        {
            CFxFileBrowser pBrowser = CFxApplication.GetApplication().GetBrowser();
            LicensingAndroidUtils.getInstance().showLoadingDialog(pBrowser);

        }
        @Override
        protected CFxMigration doInBackground(Object... param)
        {
            // param[0] is the CFxMigration passed by execute(this) in onRequestResult.
            CFxMigration that = (CFxMigration) param[0];

            String strAppName = CFxApplication.GetApplication().getString(R.string.app_name);
            // The old tree sits under the external-storage root in a folder named after the app,
            // and its Drawings are copied into Documents under GetAresPath.
            String sExternalDrawingsPath = Environment.getExternalStorageDirectory() + File.separator + strAppName + File.separator + "Drawings";
            String sDrawingsPath = CFxApplication.GetApplication().GetAresPath() + File.separator + "Documents";

            File pFileOldDrawings = new File(sExternalDrawingsPath);
            boolean bSuccess = true;
            /* Transfert Drawings */
            if (pFileOldDrawings.isDirectory() && pFileOldDrawings.canRead())
            {
                File pFileNewDrawings = new File(sDrawingsPath);
                bSuccess = CFxMigration.copyTree(pFileOldDrawings, pFileNewDrawings);

                /* Transfer plugins */
                /* Transfer support */
                String[] asSubFolders = new String[]{"Plugins", "Support"};
                // Plugins and Support are only copied when the old Drawings folder exists and is
                // readable. Each is skipped if missing, and &= keeps any earlier failure.
                for (String sSubFolder : asSubFolders)
                {
                    sExternalDrawingsPath = Environment.getExternalStorageDirectory() + File.separator + strAppName + File.separator + sSubFolder;
                    sDrawingsPath = CFxApplication.GetApplication().GetAresPath() + File.separator + sSubFolder;

                    pFileOldDrawings = new File(sExternalDrawingsPath);
                    if (pFileOldDrawings.isDirectory())
                    {
                        pFileNewDrawings = new File(sDrawingsPath);
                        bSuccess &= CFxMigration.copyTree(pFileOldDrawings, pFileNewDrawings);
                    }
                }
                if (bSuccess)
                {
                    showText = R.string.migration_successful;
                    that.m_DontAskAgainForMigration = true;
                }
                else
                {
                    showText = R.string.migration_failed;
                    that.m_DontAskAgainForMigration = false;
                }
            }
            else
            {
                showText = R.string.nothing_to_migrate;
                that.m_DontAskAgainForMigration = true;
            }
            return that;
        }

        /**
         * Stores dont_ask_again_for_migration as true, which makes later onRequestResult calls
         * skip migration, then reports true to the listener held by the migration instance.
         */
        @Override
        protected void onPostExecute(CFxMigration closureMigration)
        {
            super.onPostExecute(closureMigration);
            CFxFileBrowser pBrowser = CFxApplication.GetApplication().GetBrowser();
            LicensingAndroidUtils.getInstance().dismissLoadingDialog(pBrowser);

            /* Save */
            CFxApplication pApplication = CFxApplication.GetApplication();
            // The preference file name must match the one read in onRequestResult and
            // CheckForMigration, or the flag is not seen there.
            SharedPreferences sharedPref =
                    pApplication.getSharedPreferences
                            (
                                    pApplication.GetPackageName() + ".MAIN", Context.MODE_PRIVATE
                            );
            SharedPreferences.Editor pEditor = sharedPref.edit();
            pEditor.putBoolean("dont_ask_again_for_migration", true);
            pEditor.apply();
            closureMigration.m_Listener.onFinished(true);
        }
    }

    private static final String LOG_TAG = "CFxMigration";

    /**
     * Single shared instance; the private constructor keeps others from being made, and each
     * CheckForMigration call overwrites its listener.
     */
    private static final CFxMigration ourInstance = new CFxMigration();

    private OnFinishedListener m_Listener;
    private CFxMigration() {}

    private boolean m_DontAskAgainForMigration = false;

    public static
    CFxMigration
    getInstance()
    {
        return ourInstance;
    }

    /**
     * Merges the source tree into the destination without overwriting. Existing destination files
     * are left as they are, and existing directories are merged recursively. The result is false
     * if a directory cannot be created or a file fails to copy or close. If listFiles returns null
     * for the source, nothing is copied and the result is still true.
     */
    private static
    boolean
    copyTree
    (
        File pFolderSrc,
        File pFolderDst
    )
    {
        boolean bSucceeded = true;
        if (!pFolderDst.isDirectory() && !pFolderDst.mkdirs())
        {
            Log.e(LOG_TAG, "Could not create directory "+pFolderDst.getAbsolutePath());
            return false;
        }

        File[] allFiles = pFolderSrc.listFiles();
        if(allFiles != null)
        {
            for (final File currentFile : allFiles)
            {
                // Skips entries named . or .., should listFiles return them.
                if (currentFile.getName().matches("^\\.\\.?$"))
                    continue;

                File newFile = new File(pFolderDst.getAbsolutePath() + File.separator + currentFile.getName());
                // Existing files are never replaced, so a second run copies only what is still
                // missing.
                if (newFile.exists() && !newFile.isDirectory())
                    continue;

                if (currentFile.isDirectory())
                {
                    bSucceeded &= copyTree(currentFile, newFile);
                }
                else
                {
                    FileInputStream fin = null;
                    FileOutputStream fout = null;
                    try
                    {
                        newFile.createNewFile();
                        // Copies in 8192-byte chunks until read returns -1 at end of file.
                        final byte[] buffer = new byte[8192];
                        int count = 0;
                        fin = new FileInputStream(currentFile);
                        fout = new FileOutputStream(newFile);
                        while ((count = fin.read(buffer)) > 0)
                        {
                            fout.write(buffer, 0, count);
                        }
                    }
                    catch (IOException ex)
                    {
                        bSucceeded = false;
                        Log.e(LOG_TAG, "Could not copy file " + newFile.getAbsolutePath());
                    }
                    finally
                    {
                        if (fin != null)
                        {
                            try
                            {
                                fin.close();
                            }
                            catch (IOException ex)
                            {
                                Log.w(LOG_TAG, "Could not close input file");
                            }
                        }
                        if (fout != null)
                        {
                            try
                            {
                                fout.close();
                            }
                            catch (IOException ex)
                            {
                                // Unlike a failed input close, a failed output close marks the
                                // copy as failed.
                                bSucceeded = false;
                                Log.e(LOG_TAG, "Could not close output file " + newFile.getAbsolutePath());
                            }
                        }
                    }
                    // The copy keeps the source's modification time, and when the running result
                    // is false the destination file is deleted.
                    newFile.setLastModified(currentFile.lastModified());
                    if (!bSucceeded)
                        newFile.delete();
                }
            }
        }
        return bSucceeded;
    }

    /**
     * Ignores requestCode and checks the read permission itself before continuing through
     * onRequestResult.
     */
    public
    void
    onActivityResult
    (
        int requestCode
    )
    {
        CFxFileBrowser pBrowser = CFxApplication.GetApplication().GetBrowser();
        boolean bPermissionGranted = ActivityCompat.checkSelfPermission
        (
            pBrowser, android.Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
        onRequestResult(bPermissionGranted);
    }

    /**
     * Finishes with the permission state when the saved flag is set or the old app folder is
     * missing; the check looks at the app folder itself, not its Drawings subfolder. Otherwise it
     * migrates only with permission and reports false without it. Example: with permission
     * granted, no saved flag and an existing folder, the copy task starts and the listener is
     * called later from onPostExecute.
     */
    public
    void
    onRequestResult
    (
        boolean bGranted
    )
    {
        CFxApplication pApplication = CFxApplication.GetApplication();
        SharedPreferences sharedPref =
            pApplication.getSharedPreferences
            (
            pApplication.GetPackageName() + ".MAIN", Context.MODE_PRIVATE
            );
        boolean dontAskAgainForMigration =
                sharedPref.getBoolean("dont_ask_again_for_migration", false);

        String sExternalDrawingsPath = Environment.getExternalStorageDirectory() + File.separator + pApplication.getString(R.string.app_name);
        File pFileOldDrawings = new File(sExternalDrawingsPath);
        boolean oldDocumentPathExists = pFileOldDrawings.exists();

        if (dontAskAgainForMigration || !oldDocumentPathExists)
        {
            m_Listener.onFinished(bGranted);
        }
        else
        {
            if(bGranted)
            {
                new MigrateFileTreeTask().execute(this);
            }
            else
            {
                m_Listener.onFinished(false);
            }
        }
    }

    /**
     * A nonzero feature_disable_migration resource finishes with true at once, without checking
     * permission. If permission is already granted, it goes straight to onRequestResult; otherwise
     * it asks through a dialog.
     */
    public
    void
    CheckForMigration
    (
        OnFinishedListener finishedListener
    )
    {
        m_Listener = finishedListener;

        CFxApplication pApplication = CFxApplication.GetApplication();
        CFxFileBrowser pBrowser = pApplication.GetBrowser();

        int iFeatureDisableMigration = pApplication.getResources().getInteger(R.integer.feature_disable_migration);
        if(iFeatureDisableMigration !=0)
        {
            m_Listener.onFinished(true);
        }
        else if(ActivityCompat.checkSelfPermission(pBrowser, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            onRequestResult(true);
        }
        else
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(pBrowser, android.Manifest.permission.READ_EXTERNAL_STORAGE);

            SharedPreferences sharedPref =
                 pApplication.getSharedPreferences
                 (
                    pApplication.GetPackageName() + ".MAIN", Context.MODE_PRIVATE
                 );

            // Continue is offered on the first request, since the preference defaults to true, or
            // when a rationale should be shown. Otherwise the message gains a settings hint and
            // the button opens the app's details page instead of requesting again.
            boolean showContinue = sharedPref.getBoolean("permission_request_first_run", true) || showRationale;

            String message = pApplication.getResources().getString(R.string.write_storage_permission_message);
            if(!showContinue)
            {
                message += "\n\n" + pApplication.getResources().getString(R.string.tap_settings);
            }

            AlertDialog.Builder builder =
                  new AlertDialog.Builder(pBrowser)
                      .setTitle(R.string.write_storage_permission_title)
                      .setMessage(message)
                      .setPositiveButton
                       (
                          showContinue ? R.string.continue_btn : R.string.settings_btn,
                          (dialog, which) ->
                          {
                             if (showContinue)
                             {
                                ActivityCompat.requestPermissions
                                (
                                    pBrowser,
                                    new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    6
                                );
                                // The first-run flag is cleared once a request is made, so later
                                // dialogs depend only on the rationale check.
                                SharedPreferences.Editor pEditor = sharedPref.edit();
                                pEditor.putBoolean("permission_request_first_run", false);
                                pEditor.apply();
                             }
                             else
                             {
                                 Intent pIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                 pIntent.setData(Uri.fromParts("package", pApplication.getPackageName(), null));
                                 // The settings screen is started with REQUEST_MIGRATION as its
                                 // request code.
                                 pBrowser.startActivityForResult(pIntent,CFxFileBrowser.REQUEST_MIGRATION);
                             }
                          }
                      )
                      .setNegativeButton
                      (
                          R.string.not_now,
                          (dialog, which) -> m_Listener.onFinished(false)
                      );
            builder.show();
        }
    }

}
