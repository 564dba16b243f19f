/*
 * Bridges the native drawing engine and the Android Java layer: static methods load the native
 * libraries in dependency order, declare the native entry points that Java calls, and provide the
 * Java callbacks that native code invokes to show UI, read and write preferences, ask the user for
 * input, and manage plugins. Most callbacks fetch the active document activity or the file browser
 * from CFxApplication and post their UI work with runOnUiThread. Blocking callbacks such as
 * ScanBarCode, RequestPermissions, MessageLoop and GetUserSessionId park the calling thread on a
 * WaitObject or a suspended CFxMessageLoop until a UI-side callback resumes it. Shared static
 * state covers the custom app bar view with its saved toolbar insets and the last permission
 * answer, and settings are kept in preference files named after the package with ".FONT_SUBST",
 * ".LICENSE" or ".MAIN" appended. The native declarations resolve only after the libraries
 * providing them have been loaded.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxFileBrowserUtils;
import com.pelvaria.filebrowser.CFxFileEditDialog;
import com.pelvaria.filebrowser.CFxKudoAccountManager;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.pdf.CFxPdfDocument;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxJNIEntryPoint {
    static Stack<CFxDialog> m_ActiveDialogs = new Stack<CFxDialog>();
    /**
     * Custom app bar view stored by SetCustomAppBar and displayed by
     * SetCustomAppBarVisibility(true). While it is null, a request to show the custom bar does
     * nothing. The view parameters of InstallTopInputBar and InstallBottomInputBar shadow this
     * field and never write to it.
     */
    public static View widget = null;
    /**
     * A value of -1 in this field and in paddingRight means "not captured yet". The first time the
     * custom app bar is shown, the toolbar's original start inset and right padding are saved
     * here. Hiding the custom bar later restores them.
     */
    static int contentInsetLeft = -1;
    static int paddingRight = -1;

    /**
     * Loads the Qt runtime libraries, each one after the libraries it depends on. sLibraryName is
     * set before each load so the catch block can log and report the library that failed. Loading
     * stops at the first failure, the later libraries are not attempted, and the error is
     * swallowed, so the method always returns normally.
     */
    public static void LoadQtLibraries() {
        String sLibraryName = null;
        // Load the libraries in dependency order
        try {
            // c++_shared is the NDK's shared C++ runtime, which the native libraries below link
            // against, so it must be loaded first.
            sLibraryName = "c++_shared";
            System.loadLibrary(sLibraryName);
            sLibraryName = "Qt5Core";
            System.loadLibrary(sLibraryName);
            sLibraryName = "Qt5Gui";
            System.loadLibrary(sLibraryName);
            sLibraryName = "Qt5Widgets";
            System.loadLibrary(sLibraryName);
            sLibraryName = "Qt5Xml";
            System.loadLibrary(sLibraryName);
            sLibraryName = "Qt5Network";
            System.loadLibrary(sLibraryName);
            sLibraryName = "FxPlatformIntegration";
            System.loadLibrary(sLibraryName);
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load Qt library " + sLibraryName, e);
            // Only the name of the first library that failed is recorded as crash data.
            CFxAnalytics.logCrashlyticsData("library_name", sLibraryName);
        }
    }

    /**
     * Loads the engine and application libraries in dependency order, with the same
     * stop-at-first-failure, log-and-report handling as LoadQtLibraries. A library placed earlier
     * than something it needs would fail to link here.
     */
    public static void LoadLibraries() {
        String sLibraryName = null;
        // Load the libraries in dependency order
        try {
            sLibraryName = "TD_Alloc";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Root";
            System.loadLibrary(sLibraryName);

            sLibraryName = "ThreadPool";
            System.loadLibrary(sLibraryName);

            sLibraryName = "sisl";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Ge";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_SpatialIndex";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Gi";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_DbRoot";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Db";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Gs";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_Br";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_AcisBuilder";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_BrepRenderer";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_BrepBuilder";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_PDFToolkit";
            System.loadLibrary(sLibraryName);

            sLibraryName = "TD_PdfExport";
            System.loadLibrary(sLibraryName);

            sLibraryName = "RecomputeDimBlock";
            System.loadLibrary(sLibraryName);

            sLibraryName = "ModelerGeometry";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FacetModeler";
            System.loadLibrary(sLibraryName);

            sLibraryName = "AecGeometry";
            System.loadLibrary(sLibraryName);

            sLibraryName = "DDKERNEL";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxCommandsBase";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FXRenderBase";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FXDCL";
            System.loadLibrary(sLibraryName);

            sLibraryName = "ARGONQT";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxCommands";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxTouch";
            System.loadLibrary(sLibraryName);

            sLibraryName = "CommonUI";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FXGripPoints";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxDimCommands";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxCurves";
            System.loadLibrary(sLibraryName);

            sLibraryName = "RxRasterServices";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxEvalWatcher";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FXProperties";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxDrawCommands";
            System.loadLibrary(sLibraryName);

            sLibraryName = "FxCharMapModule";
            System.loadLibrary(sLibraryName);
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load " + sLibraryName, e);
            CFxAnalytics.logCrashlyticsData("library_name", sLibraryName);
        }

        // FxConnection is tried after the main chain, whether or not that chain completed. A
        // missing FxConnection is recorded on the application instead of being reported as a
        // failure. initFxConnection and deinitFxConnection check isFxConnectionLoaded before
        // calling into it.
        try
        {
            System.loadLibrary("FxConnection");
        }
        catch (UnsatisfiedLinkError ex) {
            CFxApplication.GetApplication().setFxConnectionMissed();
        }
    }

    public static native void loadApplication(String configuration);                              // Load application

    public static native boolean finit(); // Cleanup application

    public static native boolean OnInitOpenGL();                                                  // Init OpenGL context for drawings

    public static native boolean OnDraw();                                                        // Draw the scene

    public static native int[] GetPreviewBitmap(
            String sFilePath,
            int[] outSize
    );                                                                                            // Returns the preview image of a file

    public static native boolean OnSize(int width, int height);                                   // On resize

    public static native boolean OnGesturePan(int state, float deltaX, float deltaY, float gID, float angle); // On pan gesture

    public static native boolean OnGesturePinch(int state, float pX1, float pY1, float pX2, float pY2, boolean pGrabbing); // On pinch gesture

    public static native boolean OnMouseEvent(
            int x,              // X position where event occurred
            int y,              // Y position where event occurred
            int nFlags,         // Modifier keys
            int nEventType,         // Mouse event type
            int nMouseRealButtons,  // which button is actually pressed
            int nTimeMSec,          // event time
            int nGestureID,         // gesture id
            double dPressure);      // pressure of a touch

    public static native void EmitSingleClickSelect(int nXPos,  // X position of mouse
                                                    int nYPos,  // Y position of mouse
                                                    boolean bIgnoreGrouping); // Suppress grouping of entities

    public static native void SwitchScreenLoupe(boolean bDoOn);                                   // Switch the screen loupe on or off

    public static native void GetFinalPoint(double[] outData);                                    // Get final point

    public static native String GetPickedPoints();                                                // Get picked points

    public static native boolean IsPlanMode();

    public static native void OnEsc();                                                           // Input related

    public static native int getOrthomode(); // Is ortho

    public static native boolean initBluetoothCommand(); // Init Bluetooth command

    /**
     * Creates a new CFxBluetoothManager on every call and starts Connect on it. It returns true
     * without looking at the outcome of Connect.
     */
    public static boolean InitBluetooth() {
        CFxBluetoothManager manager = new CFxBluetoothManager();
        manager.Connect();
        return true;
    }

    public static void javaNotify(int iWhat) {
    }

    public static native void StartSelection(int nXPos, int nYPos, boolean bFlag);

    public static native void PrepareTimeMeasurement();

    public static void getPoint(int[] point) {
    }

    public static native boolean OnCommand(String strCommand); // Drawing Commands calls

    public static native void ProfileSave(); // Profile save

    /**
     * Native callback carrying the number of hot grips, which is forwarded to the active
     * document's CheckHotGrip on the UI thread. The open-document check runs when the runnable is
     * posted, not when it executes.
     */
    public static void hotGripPointChanged(final int iGripPointCount) {
        if (CFxApplication.GetApplication().IsDocumentOpened()) {
            CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    CFxApplication.GetApplication().GetActiveDocument().CheckHotGrip(iGripPointCount);
                }
            });
        }
    }

    /**
     * Shows an engine message as a short toast. A message that is exactly "\n", or that is empty
     * once every newline is removed, is dropped. For example, "\nDone\n" is shown as "Done". With
     * an open document, the document activity shows the toast. Otherwise the browser activity
     * posts it using its application context, with the text parsed as HTML.
     */
    public static void PrintMessage(String strMessage) {
        if (strMessage.compareTo("\n") == 0)
            return;

        strMessage = strMessage.replace("\n", "");
        if (strMessage.isEmpty())
            return;

        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        if (context != null) {
            context.ShowToast(strMessage);
        } else {
            final Activity browser = CFxApplication.GetApplication().GetBrowser();
            final String text = strMessage; // copy for use on the UI thread
            browser.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(browser.getApplicationContext(), Html.fromHtml(text), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Passes the deselect-button visibility to the active document on the UI thread. A null or
     * empty class name is turned into "", so the activity always receives a non-null string. An
     * active document is expected to exist, because context is used without a null check.
     */
    public static void SetDeselectVisibile(final boolean newVisibility, final String commonDxfClassName) {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if((commonDxfClassName!=null)&&(!commonDxfClassName.isEmpty()))
                    context.SetDeselectVisibile(newVisibility, commonDxfClassName);
                else
                    context.SetDeselectVisibile(newVisibility, "");
            }
        });

    }

    public static native boolean OnForceTrackerUpdate();

    public static native void OnDrop(String strFilePath); // Drop event

    /**
     * Sets the document's action bar title on the UI thread. It does nothing when no document is
     * open, and it also returns early for one specific package name, leaving the title as it is.
     */
    public static void setWindowTitle(final String strTitle) {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return;

        String packageName = CFxApplication.GetApplication().GetPackageName();
        if ("com.pelvaria.arestouch.lg".equals(packageName))
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getSupportActionBar().setTitle(strTitle);
            }
        });
    }

    /**
     * Forwards the button state to the document activity on the UI thread, and ignores the call
     * when no document is open.
     */
    public static void UpdateActionBar(final int iButtonState) {
        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.UpdateActionBar(iButtonState);
            }
        });
    }

    /**
     * Opens CFxPictureView with the image path, title and description as extras. It then suspends
     * the application's message loop, so this call blocks until that loop is resumed.
     */
    public static void ShowPictureNote(String imagePath, String title, String description) {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        Intent intent = new Intent(activity, CFxPictureView.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("title", title);
        intent.putExtra("desc", description);
        activity.startActivity(intent);
        CFxApplication.GetApplication().GetMessageLoop().Suspend();
    }

    /**
     * Launches the barcode scanner and returns its result, blocking until the result is available.
     * From Android M (API 23), camera permission is checked first. When the permission has not
     * been granted, it is requested and the thread waits for the answer. A refusal returns ""
     * without starting the scanner.
     */
    public static String ScanBarCode() {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                final WaitObject pause = new WaitObject();
                // A local holder class is used because the anonymous listener can only capture
                // effectively final variables. A mutable field inside a final object lets the
                // callback hand the answer back to this thread.
                class Permission {
                    boolean accepted = false;
                }
                final Permission permission = new Permission();

                // The listener is registered under request code 2, the same code passed to
                // requestPermissions below. Registering it before the request ensures that an
                // answer cannot arrive with no listener in place.
                activity.setOnPermissionResultListener(2,
                        new CFxDocumentActivity.OnPermissionResultListener() {
                            @Override
                            public void onPermissionResult(boolean granted) {
                                permission.accepted = granted;
                                pause.resume();
                            }
                        });

                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.CAMERA},
                        2);
                // Blocks the calling thread until onPermissionResult stores the answer and calls
                // resume.
                pause.suspend();

                if (!permission.accepted) {
                    return "";
                }
            }
        }

        Intent intent = new Intent(activity, CFxBarCodeScanner.class);
        activity.startActivityForResult(intent, 13401);
        // Suspending the message loop holds this call until the scanner flow resumes it. Only
        // after that is GetScannerResult read.
        CFxApplication.GetApplication().GetMessageLoop().Suspend();

        return activity.GetScannerResult();
    }

    /**
     * This copies the file into the app's files directory under the same name and returns what
     * RegisterPlugin gives for that copy. If the source cannot be opened, it returns "". If the
     * destination cannot be created, it returns the destination path without registering. A failed
     * copy is logged and returns the destination path without registering.
     */
    public static String InstallPlugin(String fileName) {
        String filePath = "";
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // The source is opened first, so a missing source returns "" without creating anything
            // in the files directory.
            inChannel = new FileInputStream(fileName).getChannel();
        } catch (FileNotFoundException e1) {
            Log.d("ARES", "inChannel FileNotFoundException");
            e1.printStackTrace();
            return "";
        }

        try {

            File file = new File(fileName);
            // The destination keeps only the source's last name component. For example,
            // "/sdcard/x/libfoo.so" is copied to "<filesDir>/libfoo.so". FileOutputStream
            // truncates an existing file of the same name, so a reinstall overwrites it.
            String destPath = CFxApplication.GetApplication().getFilesDir().getPath() + "/" + file.getName();
            filePath = destPath;
            outChannel = new FileOutputStream(destPath).getChannel();
        } catch (FileNotFoundException e) {
            Log.d("ARES", "inChannel/outChannel FileNotFoundException");
            e.printStackTrace();
            // The finally block below is not reached on this path, so the already open source
            // channel is closed here.
            closeChannel(inChannel);
            return filePath;
        }

        boolean copied = false;
        try {
            // Copies the whole source, from position 0 for inChannel.size() bytes, in a single
            // transferTo call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // The output is closed inside the try block, so a failure while closing counts as a
            // failed copy. Closing the same channel again in the finally block has no effect.
            outChannel.close();
            copied = true;

        } catch (IllegalArgumentException e) {
            Log.d("ARES", "TransferTo IllegalArgumentException");
            e.printStackTrace();
        } catch (NonReadableChannelException e) {
            Log.d("ARES", "TransferTo NonReadableChannelException");
            e.printStackTrace();
        } catch (NonWritableChannelException e) {
            Log.d("ARES", "TransferTo NonWritableChannelException");
            e.printStackTrace();
        } catch (ClosedByInterruptException e) {
            Log.d("ARES", "TransferTo ClosedByInterruptException");
            e.printStackTrace();
        } catch (AsynchronousCloseException e) {
            Log.d("ARES", "TransferTo AsynchronousCloseException");
            e.printStackTrace();
        } catch (ClosedChannelException e) {
            Log.d("ARES", "TransferTo ClosedChannelException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("ARES", "TransferTo IOException");
            e.printStackTrace();
        } finally {
            // Both channels are closed on every path through the copy, whether it succeeded or
            // threw.
            closeChannel(inChannel);
            closeChannel(outChannel);
        }
        if (!copied)
            return filePath;
        // Only a copy that completed and closed without error is registered. The registration
        // result becomes the return value.
        return CFxApplication.GetApplication().RegisterPlugin(filePath);
    }

    /**
     * Closes a channel that may be null, printing any IOException instead of throwing it. This
     * lets the cleanup code in InstallPlugin's finally block run without raising errors.
     */
    private static void closeChannel(FileChannel channel) {
        if (channel == null)
            return;
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the plugin, then deletes "<filesDir>/lib<plugin>.so". For example, "foo" maps to
     * ".../files/libfoo.so". The file is found only if it was installed under that exact name. The
     * result of delete is ignored, so a missing file is not an error.
     */
    public static void UninstallPlugin(String plugin) {
        CFxApplication.GetApplication().UnregisterPlugin(plugin);

        // Delete the plugin's .so file from the files directory
        String filePath = CFxApplication.GetApplication().getFilesDir().getPath() + "/lib" + plugin + ".so";
        File file = new File(filePath);
        file.delete();
    }

    static void SetPluginState(String plugin, boolean state) {
        CFxApplication.GetApplication().SetPluginState(plugin, state);
    }

    static void ShareFile(String path) {
        CFxApplication.GetApplication().ShareFile(path, R.string.open_with_title, Intent.ACTION_SEND);
    }

    static void PrintFile(String path, int orientation, int pageSize) {
        CFxApplication.GetApplication().PrintFile(path, orientation, pageSize);
    }

    /**
     * Returns whatever button code CFxMessageBox.MessageBox produces for these flags.
     */
    public static int doMessageBox(String strCaption, String strText, int nFlags) {
        return CFxMessageBox.MessageBox(strCaption, strText, nFlags);
    }

    public static int doChoiceMessageBox(String strCaption, String strText, int nFlags, String strChoice1, String strChoice2, String strChoice3) {
        return CFxMessageBox.ChoiceMessageBox(strCaption, strText, nFlags, strChoice1, strChoice2, strChoice3);
    }

    /**
     * Sets the command bar prompt on the UI thread. An active document is expected to exist.
     */
    public static void SetText(String strText) {
        final String strTextCopy = strText;
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.GetCommandBar()
                        .SetPrompt(strTextCopy);
            }
        });

    }

    static int GetVersionType() {
        return CFxApplication.GetApplication().GetVersionType();
    }

    /**
     * Opens help from the browser activity, or from the document activity when there is no
     * browser. A negative id combined with a non-empty help_landing_page resource opens that page
     * in the web view. Otherwise CFxHelpActivity receives the id, which is forced to -1 when
     * feature_custom_help is 1. For example, id 12 with custom help enabled is sent as -1, and id
     * -1 with an empty landing page goes to CFxHelpActivity as -1.
     */
    static void GetHelpId(int helpId) {
        Activity browser = CFxApplication.GetApplication().GetBrowser();
        if (browser == null)
            browser = CFxApplication.GetApplication().GetActiveDocument();

        String helpPage = CFxApplication.GetApplication().getResources().getString(R.string.help_landing_page);
        Intent intent;

        if ((helpId < 0)
                && (helpPage != null) && !helpPage.isEmpty()) {
            intent = new Intent(browser, CFxWebViewActivity.class);
            intent.putExtra("url", helpPage);
            intent.putExtra("title", CFxApplication.GetApplication().getResources().getString(R.string.help_page));
        } else {
            if (CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_custom_help) == 1) {
                helpId = -1;
            }
            intent = new Intent(browser, CFxHelpActivity.class);
            intent.putExtra("HelpId", helpId);
        }

        // The activity is started for a result with request code 0 and without a transition
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        browser.startActivityForResult(intent, 0);
    }

    /**
     * Asks the cloud connection whose local cache contains the path whether it knows the file. The
     * per-user Kudo cache directory is tested first. The Dropbox cache path is tested next, only
     * when both a browser and its Dropbox connection exist. A path under neither cache returns
     * false.
     */
    public static boolean LookupCloudFile(String path) {
        if (path.startsWith(CFxAresKudoConnection.GetCacheDirForUser())) {
            return CFxApplication.GetApplication().GetBrowser().GetAresKudo().LookupCloudFile(path);
        }else {
            CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            if(browser != null)
            {
                CFxDropboxConnection dropbox = browser.GetDropbox();
                if(dropbox != null)
                {
                    if(path.startsWith( dropbox.GetCachePath()))
                        return CFxApplication.GetApplication().GetBrowser().GetDropbox().LookupCloudFile(path);
                }
            }

        }

        return false;
    }

    public static void CopyToClipboard(String strText) {
        // Puts the text on the clipboard as plain text labelled "Copied Text", using the clipboard
        // service obtained from CFxJavaDialog.GetParent().
        ClipboardManager clipboard = (ClipboardManager) CFxJavaDialog.GetParent().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", strText);
        clipboard.setPrimaryClip(clip);
    }

    public static boolean IsOnline() {
        return LicensingAndroidUtils.isNetworkAvailable();
    }

    public static String findFont(String name) {
        CFxApplication app = CFxApplication.GetApplication();
        return app.FindFont(name);
    }


    /**
     * Requests a redraw while avoiding duplicates. If a paint event is already pending it returns
     * at once, and otherwise it queues a CFxRegenEvent from the UI thread. The pending-event count
     * is read on the calling thread before posting.
     */
    public static void UpdateGL() {
        if (CFxApplication.GetApplication().GetMessageQueue().GetPostedPaintEventCount() > 0 ) {
            return;
        }

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                queue.AddMessage(queue.new CFxRegenEvent());
            }
        });
    }

    /**
     * The widget parameter shadows the static widget field. The view goes to the activity's top
     * input bar and the field is left unchanged.
     */
    public static void InstallTopInputBar(final View widget) {

        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.InstallTopInputBar(widget);
            }
        });
    }

    /**
     * The view goes to the activity's bottom input bar on the UI thread. The static widget field
     * is not touched.
     */
    public static void InstallBottomInputBar(final View widget) {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.InstallBottomInputBar(widget);
            }
        });
    }

    /**
     * Native input loop bridge. When no document is open, it starts a nested CFxMessageLoop,
     * suspends the loop fetched beforehand until it is resumed, then writes 5000 into
     * outEventIDs[0] and returns "". Otherwise the ';'-separated event and default strings are
     * split into arrays and passed to the user IO loop with "" as the third argument. For example,
     * "a;b" becomes ["a","b"] and an empty string becomes an empty array.
     */
    public static String MessageLoop(
            boolean bReset,
            String argsCantBeUsed,
            String _strEvents,
            String _strDefaults,
            int[] outEventIDs,
            double[] outXYZValues) {
        if (!CFxApplication.GetApplication().IsDocumentOpened()) {
            // The current loop is fetched before the nested loop starts, and this earlier loop is
            // the one that gets suspended.
            CFxMessageLoop loop = CFxApplication.GetApplication().GetMessageLoop();
            new CFxMessageLoop().Start();
            loop.Suspend();

            outEventIDs[0] = 5000;
            return "";
        }
        String strEvents[] = new String[0];

        if (_strEvents.length() > 0)
            strEvents = _strEvents.split(";");

        String strDefaults[] = new String[0];
        if (_strEvents.length() > 0)
            strDefaults = _strDefaults.split(";");

        return CFxApplication.GetApplication().GetUserIO().MessageLoop(
                bReset,
                argsCantBeUsed,
                "",
                strEvents,
                strDefaults,
                outEventIDs,
                outXYZValues);
    }

    public static void ExitMessageLoop() {
        CFxApplication.GetApplication().GetMessageLoop().Exit();
    }

    /**
     * Passes the default's length as the cursor position, so the caret sits after the pre-filled
     * text. For example, the default "abc" gives position 3.
     */
    public static String GetString(String strCaption, String strDefault, int[] outFlags) {
        return CFxApplication.GetApplication().GetUserIO().GetString(strCaption, strDefault, outFlags, strDefault.length());
    }

    /**
     * Posts a regen event through PostMessage on the UI thread, only when a document is open.
     * Unlike UpdateGL, it does not check for a paint event that is already pending.
     */
    public static void RefreshView() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                    queue.PostMessage(queue.new CFxRegenEvent());
                }
            });
        }
    }

    /**
     * Runs the native OnForceTrackerUpdate on the document's UI thread, and does nothing when no
     * document is open.
     */
    public static void ForceTrackerUpdate() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OnForceTrackerUpdate();
                }
            });
        }
    }

    public static native boolean ProcessPostedEvents();

    /**
     * Forwards the action bar id to the document on the UI thread, and ignores the call when no
     * document is open.
     */
    public static void OnActionBarActivated(final String sUID) {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.OnActionBarActivated(sUID);
                }
            });
        }
    }

    /**
     * Chooses a feedback channel on the top activity's UI thread. A non-empty
     * feature_feedback_mail resource leads to a support mail. Otherwise, when feature_intercom is
     * 1, the Intercom messenger opens only if data collection is enabled, and an information
     * dialog is shown if it is not. In all remaining cases, the feedback URL opens in the in-app
     * web view.
     */
    public static void ShowFeedback() {
        final Activity context = CFxApplication.GetApplication().GetTopActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!CFxApplication.GetApplication().getResources().getString(R.string.feature_feedback_mail).isEmpty()) {
                    CFxFileBrowser.sendMailToSupport(context);
                } else {
                    String feedbackUrl = CFxApplication.GetApplication().getResources().getString(R.string.feature_feedback_url);
                    if (CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_intercom) == 1) {
                        if (!CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle(CFxApplication.GetApplication().getResources().getString(R.string.title_information));
                            alert.setMessage(Html.fromHtml(CFxApplication.GetApplication().getResources().getString(R.string.feature_disabled)));
                            alert.setPositiveButton(CFxApplication.GetApplication().getResources().getString(R.string.ok), null);
                            alert.setOnCancelListener(null);
                            AlertDialog dialog = alert.create();
                            dialog.show();
                        } else {
                            Intercom.client().displayMessenger();
                        }
                    } else {
                        Intent intent = new Intent(context, CFxWebViewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("url", feedbackUrl);
                        intent.putExtra("title", CFxApplication.GetApplication().getResources().getString(R.string.feedback));
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Shows the About dialog fragment through the top activity's fragment manager, posted to its
     * UI thread.
     */
    public static void ShowAbout() {
        final Activity context = CFxApplication.GetApplication().GetTopActivity();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CFxDlgAbout dlgAbout = new CFxDlgAbout();
                dlgAbout.show(context.getFragmentManager(), "Dialog");
            }
        });
    }

    /**
     * Returns the keys of the FONT_SUBST preferences, which are the font names that have a
     * substitution entry, in the key set's iteration order. An empty preferences file gives an
     * empty array.
     */
    public static String[] GetUnresolvedFonts() {
        CFxApplication app = CFxApplication.GetApplication();
        String prefsName = app.GetPackageName() + ".FONT_SUBST";
        int i = 0;
        Set<String> fonts = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().keySet();
        String[] result = new String[fonts.size()];
        Iterator<String> iterator = fonts.iterator();
        while (iterator.hasNext()) {
            result[i] = iterator.next();
            i++;
        }
        return result;
    }

    /**
     * Returns the values of the FONT_SUBST preferences, walking the key set the same way
     * GetUnresolvedFonts does. The String cast relies on every entry being written as a string,
     * which is how SetUnresolvedFontsSubstitution writes them.
     */
    public static String[] GetUnresolvedUserSubstituted() {
        CFxApplication app = CFxApplication.GetApplication();
        String prefsName = app.GetPackageName() + ".FONT_SUBST";
        int i = 0;
        Map<String, ?> substitutions = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        Set<String> fonts = substitutions.keySet();
        String[] result = new String[fonts.size()];
        Iterator<String> iterator = fonts.iterator();
        while (iterator.hasNext()) {
            result[i] = (String) substitutions.get(iterator.next());
            i++;
        }
        return result;
    }

    /**
     * Stores substitutes[i] as the replacement for fonts[i]. When the two arrays differ in length,
     * nothing is written. Entries not named in fonts are kept, and commit writes the changes
     * synchronously.
     */
    public static void SetUnresolvedFontsSubstitution(String[] fonts, String[] substitutes) {
        CFxApplication app = CFxApplication.GetApplication();
        String prefsName = app.GetPackageName() + ".FONT_SUBST";
        SharedPreferences.Editor edit = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (fonts.length != substitutes.length)
            return;

        for (int i = 0; i < fonts.length; i++) {
            edit.putString(fonts[i], substitutes[i]);
        }
        edit.commit();
    }

    public static String ResolveDoubleClick(String dxfClassName) {
        return CFxApplication.GetApplication().GetUI().GetDoubleClickAction(dxfClassName);
    }

    /**
     * Email-notification states passed to SetEmailNotificationMenuItem. Only ON and OFF have their
     * own label, and NONE, UNDEFINED and any other value show the failure label.
     */
    public final static int EMAIL_NOTIFICATIONS_NONE = 0;
    public final static int EMAIL_NOTIFICATIONS_UNDEFINED = 1;
    public final static int EMAIL_NOTIFICATIONS_ON = 2;
    public final static int EMAIL_NOTIFICATIONS_OFF = 3;
    /**
     * Last answer delivered by RequestPermissions' listener. It is written in the callback and
     * read after the wait returns.
     */
    private static boolean m_bRequestPermissionResult;

    public static String GetAppName() { //queries main application name
        return CFxApplication.GetApplication().getResources().getString(R.string.app_name);
    }

    /**
     * Asks the user for a file name and returns the full path, or "" when the answer is empty. The
     * pre-filled text stays "." plus strExt only when strPath is an existing directory. Otherwise
     * it becomes the path's last name component, which is "" for an empty path, with the cursor
     * placed at its last dot. For example, "/d/plan.dwg" pre-fills "plan.dwg" with the cursor at
     * 4.
     */
    public static String getFileName(
            String strPath, String strCaption, String strExt) {
        final String strPathCopy = strPath;
        final String strCaptionCopy = strCaption;
        final String strExtCopy = strExt;

        String ext[] = new String[]{""};
        int[] outFlags = new int[]{0};
        int nPos = 0;

        // Prefix the extension with a dot
        if (!strExtCopy.isEmpty()) {
            ext[0] = "." + strExtCopy;
        }

        File FilePath = new File(strPathCopy);

        if (!FilePath.exists() || FilePath.isFile()) {
            ext[0] = FilePath.getName();
            nPos = ext[0].lastIndexOf(".");
            if (nPos == -1)
                nPos = 0; //when position is -1, the entire text is selected. Setting it "0" makes the cursor blink like in qt
        }

        String strFileName;
        while (true) {
            strFileName = CFxApplication.GetApplication().GetUserIO().GetString(strCaptionCopy, ext[0], outFlags, nPos);

            // check file name for special characters < > / \" : ; ? * | ,
            // =`
            if (strFileName.matches(".*[<>/\\\":;?*|,=`].*")) {
                String string = CFxApplication.GetApplication().getResources().getString(R.string.invalid_filename_warning);
                String message = String.format(string, strFileName);
                // The rejected name is formatted into invalid_filename_warning and shown in an OK
                // box before the loop asks again.
                CFxMessageBox.MessageBox(strCaptionCopy, message, CFxMessageBox.MBButtonOk);

            } else {
                break;
            }
        }

        if (strFileName.isEmpty())
            return "";

        // An empty strPath puts the file in the drawing path. A directory receives the name
        // directly, and any other path receives it in its parent. For example, "/d/plan.dwg" with
        // the answer "new.dwg" gives "/d/new.dwg".
        if (strPathCopy.isEmpty()) {
            strPath = CFxApplication.GetApplication().GetDrawingPath() + File.separator + strFileName;
        } else {
            strPath = (FilePath.isDirectory() ? FilePath.getAbsolutePath() : FilePath.getParent()) + File.separator + strFileName;
        }

        return strPath;
    }

    /*
        Builds a full path from a storage location and a relative path
    */
    public static String makeFullPath(int nStoragePathRequest, String ptchRelativePath) {
        String strBasePath = null;
        switch (nStoragePathRequest) {
            /* Returns the application "/data/data/" write able directory with path:
                    /data/data/apps_package_name/files/ptchRelativePath
            */
            case 1:
                strBasePath = CFxApplication.GetApplication().getFilesDir().getAbsolutePath();
                break;

            /*
              Returns the application "/data/data/" write able cachedirectory with path:
                    /data/data/apps_package_name/cache/ptchRelativePath
            */
            case 2:
                strBasePath = CFxApplication.GetApplication().getCacheDir().getAbsolutePath();
                break;

            /*
              Returns the path to the application write able external/sd card directory:
                    e.g.: /mnt/sdcard_external/Android/data/apps_package_name/cache/ptchRelativePath
            */
            case 3:
                strBasePath = CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath();
                break;

            /*
              Shared external storage is no longer supported
            */
            case 4:
                Log.e("makeFullPath", "Deprecated use of shared external storage!");
                break;

            /*
              Returns the path to the application write able external directory:
                    e.g.: Android/data/apps_package_name/files/ptchRelativePath
            */
            case 5:
                strBasePath = CFxApplication.GetApplication().getExternalFilesDir(null).getAbsolutePath();
                Log.i("makeFullPath", "external files dir = \"" + strBasePath + "\"");
                break;

            // For an unknown request code, null is returned without considering the relative path.
            default:
                Log.e("JNI", "Unknown path request, value " + nStoragePathRequest);
                return null;
        }

        // The separator is added only for a non-empty relative path. A null or empty relative path
        // returns the base directory itself. For example, (2, "tmp/a.dwg") gives
        // "<cacheDir>/tmp/a.dwg".
        return (ptchRelativePath != null && ptchRelativePath.length() > 0) ?
                strBasePath + File.separator + ptchRelativePath : strBasePath;
    }

    /**
     * Returns "" when there is no browser. Otherwise the browser supplies the path and fills
     * outTemplateAbbreviation.
     */
    public static String getTemplatePath(final int[] outTemplateAbbreviation) {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        if (browser == null)
            return "";

        return browser.GetTemplatePath(outTemplateAbbreviation);
    }

    /**
     * Shows the command bar on the UI thread. An active document is expected to exist.
     */
    public static void SetCmdBarVisible() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.GetCommandBar().SetVisible(true);
            }
        });
    }


    public static boolean IsCmdBarVisible() {
        // Returns whether the command bar is visible
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        return (context.GetCommandBar().IsVisible())? true:false;

    }

    /**
     * This getter and the ribbon getters below read view state directly on the calling thread,
     * without posting to the UI thread, and expect an active document.
     */
    public static int GetCmdBarHeight() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        return context.GetCommandBar().GetHeight();

    }

    public static int GetRibbonBarWidth() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        return context.GetRibbonBar().getWidth();
    }

    public static boolean IsRibbonBarVisible() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        return context.GetRibbonBar().isVisible();
    }

    /**
     * Only stores the view, on the UI thread. It appears once SetCustomAppBarVisibility(true) runs
     * after the store.
     */
    public static void SetCustomAppBar(final View widget) {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CFxJNIEntryPoint.widget = widget;
            }
        });
    }

    /**
     * Switches the action bar between the stored custom view and the standard layout with title
     * and up button, on the UI thread. It does nothing when there is no document or the activity
     * has no support action bar. Showing the bar needs a stored widget, and hiding it needs a
     * custom view to be present. Both paths end by rebuilding the options menu.
     */
    public static void SetCustomAppBarVisibility(final boolean bVisibility) {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();

        if (context == null)
            return;

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = context.getSupportActionBar();
                if (actionBar != null) {
                    if (bVisibility) {
                        if(widget == null)
                            return;

                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setDisplayShowCustomEnabled(true);
                        actionBar.setDisplayShowTitleEnabled(false);

                        // The custom view fills the whole action bar area in both directions.
                        actionBar.setCustomView(widget, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

                        //Get toolbar parent
                        Toolbar actionBarParent = (Toolbar) widget.getParent();
                        if((contentInsetLeft == -1) && (paddingRight == -1)) //taking default values for later presets
                        {
                            // Captured only once, so repeated show and hide cycles restore the
                            // toolbar's original values rather than the zeros set below.
                            contentInsetLeft = actionBarParent.getContentInsetStart();
                            paddingRight = actionBarParent.getPaddingRight();
                        }

                        // With the padding and insets cleared, the custom view reaches both edges
                        // of the bar.
                        actionBarParent.setPadding(0, 0, 0, 0);
                        actionBarParent.setContentInsetsAbsolute(0, 0);
                    } else {
                        if(actionBar.getCustomView() == null)
                            return;

                        Toolbar actionBarParent = (Toolbar) actionBar.getCustomView().getParent();
                        // Restores the saved right padding and start inset. The other sides and
                        // the end inset are set to 0.
                        actionBarParent.setPadding(0, 0, paddingRight, 0);
                        actionBarParent.setContentInsetsAbsolute(contentInsetLeft, 0);


                        actionBar.setCustomView(null);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setDisplayShowCustomEnabled(false);

                        context.adaptActionBar(); //menu has to be redrawn after custom view removal
                    }

                    context.invalidateOptionsMenu(); //rebuilding menu
                }
            }
        });
    }

    /**
     * Returns true while the license has not expired. It also returns true when in-app purchase is
     * enabled (feature_enable_iap is 1) and billing reports premium. Because && binds tighter than
     * ||, the expression reads !expired || (IAP == 1 && premium).
     */
    public static boolean IsFullVersion() {
        final LicensingAndroidUtils LA = LicensingAndroidUtils.getInstance();
        int IAP = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_enable_iap);
        return (!LA.isExpired() || IAP == 1 && LA.GetBilling().mIsPremium);
    }

    /**
     * Returns the remaining export count, stored as a string under touch_exports in the LICENSE
     * preferences, and refills it to 20 once per calendar month. A negative count skips the
     * monthly logic and removes the stored date. An unparseable stored date returns 0 without
     * writing anything. For example, a count of 3 stamped 05-14 and read on 06-02 of the same year
     * becomes 20.
     */
    public static int GetExports() {
        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        final SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        int exports = Integer.parseInt(prefs.getString("touch_exports", "0"));
        if (exports < 0) {
            edit.remove("touch_exports_last_date");
            edit.apply();
        } else {
            String lastDateString = prefs.getString("touch_exports_last_date", "");
            Date lastDate = null;
            int lastYear = -1;
            int lastMonth = -1;
            if (!lastDateString.isEmpty()) {
                try {
                    lastDate = sdf.parse(lastDateString);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lastDate);
                    lastYear = cal.get(Calendar.YEAR);
                    lastMonth = cal.get(Calendar.MONTH); // January is zero
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    return 0;
                }
            }

            // Check if last date is of different month than current one
            Calendar now = Calendar.getInstance();
            int currentYear = now.get(Calendar.YEAR);
            int currentMonth = now.get(Calendar.MONTH); // January is zero
            // An empty stored date leaves lastYear at -1, so the first call always takes this
            // branch and stamps today's date.
            if (lastYear < currentYear || lastYear == currentYear && lastMonth < currentMonth) {
                edit.putString("touch_exports_last_date", sdf.format(now.getTime()));

                // The first stamp keeps the existing count, and only a later month rollover resets
                // it to "20".
                if (!lastDateString.isEmpty()) {
                    String touchExportString = "20";
                    edit.putString("touch_exports", touchExportString);
                    exports = Integer.parseInt(touchExportString);
                }

                edit.commit();
            }
        }
        return exports;
    }

    /**
     * Calls GetExports first so a month rollover is applied before decrementing. For example, 20
     * is stored back as "19". A count of zero or below writes nothing, so a negative count is left
     * as it is.
     */
    public static void DecrementExports() {
        int exports = GetExports();
        if (exports <= 0)
            return;

        String strExports = String.valueOf(exports - 1);

        final SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("touch_exports", strExports);
        edit.commit();
    }

    /**
     * Appends the current epoch milliseconds to the ';'-separated logged_exports list. For
     * example, "t1;t2" becomes "t1;t2;t3", and an empty list becomes just "t3".
     */
    public static void LogExports() {
        long now = System.currentTimeMillis();
        final SharedPreferences prefs = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        String exportLogs = prefs.getString("logged_exports", "");
        String nowString = Long.toString(now);
        edit.putString("logged_exports", exportLogs.isEmpty() ? nowString : exportLogs + ";" + nowString);
        edit.commit();
    }

    /**
     * Resolves a configuration value, where "PackageName" returns the application's field
     * directly. Otherwise the string resource named by the part of the key before the first '/' is
     * read. If that string resource is missing, the whole key is tried as an integer resource, and
     * "" remains when neither exists. For example, "urls/help" reads the string resource "urls",
     * parses it as {"help":"..."} and returns the help entry.
     */
    public static String GetResource(String key) {
        CFxApplication app = CFxApplication.GetApplication();
        Resources resources = app.getResources();
        if (key.equals("PackageName"))
            return app.m_PackageName;

        // "name/entry" selects an entry of the JSON map stored in the string resource "name"
        String value = "";
        String resourceName;
        String entryName;
        // Only the first '/' splits the key. For example, "a/b/c" gives resource "a" and entry
        // "b/c".
        if (key.contains("/")) {
            resourceName = key.replaceFirst("/.*", "");
            entryName = key.replaceFirst("^[^/]*/", "");
        } else {
            entryName = null;
            resourceName = key;
        }

        int stringId = resources.getIdentifier(resourceName, "string", app.GetPackageName());
        if (stringId != 0) {
            value = resources.getString(stringId);
            if (entryName != null) {
                // A name absent from the JSON map gives null, which is returned unless a stored
                // preference overrides it.
                HashMap<String, String> entries = new Gson().fromJson(value, new TypeToken<HashMap<String, String>>() {}.getType());
                value = entries.get(entryName);
            }
        } else {
            // The integer lookup uses the whole key, including any '/' part.
            int integerId = resources.getIdentifier(key, "integer", app.GetPackageName());
            if (integerId != 0)
                value = String.valueOf(resources.getInteger(integerId));
        }

        // A stored value overrides the resource
        return app.getSharedPreferences(app.GetPackageName() + ".MAIN", Context.MODE_PRIVATE).getString(key, value);
    }

    /**
     * Stores an override that GetResource reads back before falling back to the resource. A null
     * or empty value removes the override, so the resource value applies again. The write is
     * committed synchronously before the key-specific reactions below run.
     */
    public static void SetResource(String key, String value) {
        CFxApplication app = CFxApplication.GetApplication();
        final SharedPreferences.Editor edit = app.getSharedPreferences(app.GetPackageName() + ".MAIN", Context.MODE_PRIVATE).edit();
        if (value != null && value.length() > 0)
            edit.putString(key, value);
        else
            edit.remove(key);
        edit.commit();

        // Changing AresKudoEndpoint restarts cloud storage. Changing LicenseUrlHead reinitialises
        // licensing on the browser's UI thread.
        if (key.equals("AresKudoEndpoint")) {
            CFxCloudStorage.restart();
        } else if (key.equals("LicenseUrlHead")) {
            CFxApplication.GetApplication().GetBrowser().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CFxApplication.GetApplication().OnInitializeLicensing();
                }
            });
        }
    }

    /**
     * Blocks until the cloud session has been validated, then returns the session id. A loading
     * dialog covers the top activity during the wait. The validation callback records the result,
     * exits the nested loop and resumes the outer one. The AtomicBoolean lets the lambda write a
     * value that may come from another thread.
     */
    public static String GetUserSessionId() {
        final CFxApplication app = CFxApplication.GetApplication();
        Activity activity = app.GetTopActivity();
        LicensingAndroidUtils.getInstance().showLoadingDialog(activity);
        final AtomicBoolean sessionValid = new AtomicBoolean(true);
        CFxCloudStorage.getInstance().validateUserSession(valid -> {
            sessionValid.set(valid);
            app.GetMessageLoop().Exit();
            app.GetMessageLoop().Resume();
        });

        // Wait in a nested message loop until the session has been validated
        CFxMessageLoop loop = app.GetMessageLoop();
        new CFxMessageLoop().Start();
        // Suspends the loop fetched before the nested loop started, so the code below runs only
        // after the callback has resumed it.
        loop.Suspend();
        LicensingAndroidUtils.getInstance().dismissLoadingDialog(activity);
        return CFxCloudStorage.getInstance().getKudoSessionID();
    }

    public static void RestartSession() {
        CFxKudoAccountManager.getInstance().restartLink();
    }

    /**
     * Updates the email-notification row of the file edit dialog on the browser's UI thread. It
     * only does so when a dialog tagged fileEditDialog exists. ON and OFF choose their own labels
     * and any other state shows the failure label. The row index comes from the dialog's item.
     */
    public static void SetEmailNotificationMenuItem(final int state) {
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        browser.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CFxFileEditDialog dialog = (CFxFileEditDialog) browser.getFragmentManager().findFragmentByTag("fileEditDialog");
                if (dialog == null)
                    return;

                ListView listView = (ListView) ((AlertDialog) dialog.getDialog()).findViewById(R.id.listView1);
                CFxFileEditDialog.CFxFileEditMenuAdapter adapter = (CFxFileEditDialog.CFxFileEditMenuAdapter) listView.getAdapter();
                int index = dialog.m_Item.GetEmailNotificationIndex();
                if (state == EMAIL_NOTIFICATIONS_ON) {
                    adapter.replaceItem(index, browser.getResources().getString(R.string.browsermenu_email_notifications_on));
                } else if (state == EMAIL_NOTIFICATIONS_OFF) {
                    adapter.replaceItem(index, browser.getResources().getString(R.string.browsermenu_email_notifications_off));
                } else {
                    adapter.replaceItem(index, browser.getResources().getString(R.string.browsermenu_email_notifications_fail));
                }
            }
        });
    }

    /**
     * Encodes pixels, a row-major array of width×height ARGB ints, into the app's external
     * Documents folder. It returns the bare file name, or null if writing fails. A name ending in
     * .png, .jpg or .jpeg, in any letter case, keeps its extension, and the jpg forms are written
     * as JPEG. Any other name gets .png appended. For example, "Plan.JPG" becomes base "Plan",
     * extension ".JPG", format JPEG.
     */
    public static String SaveToDocuments(String fileName, int width, int height, int[] pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        String extension = ".png";
        if (fileName.toLowerCase().matches(".*\\.(png|jpg|jpeg)$")) {
            extension = fileName.replaceFirst(".*\\.", ".");
            fileName = fileName.replaceFirst("\\.[^.]*$", "");
            if (!extension.equalsIgnoreCase(".png"))
                format = Bitmap.CompressFormat.JPEG;
        }

        // Append a counter until the file name is free
        String filePath = makeFullPath(5, "Documents/" + fileName + extension);
        int index = 0;
        // Tries Plan.JPG, then Plan-1.JPG, Plan-2.JPG and so on until a name is free. Locale.US
        // keeps the counter in ASCII digits.
        while (new File(filePath).exists()) {
            index++;
            filePath = makeFullPath(5, String.format(Locale.US, "Documents/%s-%d%s", fileName, index, extension));
        }

        try (FileOutputStream out = new FileOutputStream(new File(filePath))) {
            // Quality 90 applies to JPEG output. PNG compression is lossless and ignores this
            // value.
            bitmap.compress(format, 90, out);
            // Directories are stripped, so only the file name is returned to the caller.
            filePath = filePath.replaceFirst(".*/", "");
            Log.i("CFxJNIEntryPoint", "image filename is \"" + filePath + "\"");
        } catch (IOException e) {
            Log.w("CFxJNIEntryPoint", "Error writing \"" + filePath + "\", error: " + e.getMessage());
            filePath = null;
        }
        return filePath;
    }

    /**
     * Requests a location and passes the native callback pointer to OnGetGPS, with either a JSON
     * string or null on failure. Locale.US keeps '.' as the decimal separator so the JSON stays
     * valid in comma-decimal locales. %9.6f pads to width 9, so latitude 7.5 is written as "
     * 7.500000".
     */
    public static void GetGPS(final long callbackPtr) {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        activity.GetCFxGPS().GetGPSLocation(activity, (success, latitude, longitude) ->
                OnGetGPS(callbackPtr, success
                        ? String.format(Locale.US, "{\"lat\":%9.6f,\"lon\":%9.6f}", latitude, longitude)
                        : null));
    }

    public static boolean IsFileSentFromOtherApp() {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return false;

        return activity.IsFileSentFromOtherApp();
    }

    /**
     * Hides the run-command list when a document is open. It then opens the subscription dialog
     * when in-app purchase is enabled, and otherwise the login page on the top activity.
     */
    public static void RequestFullVersion() {
        CFxApplication app = CFxApplication.GetApplication();
        CFxDocumentActivity activity = app.GetActiveDocument();
        if (activity != null)
            activity.HideRunCommandListIfVisible();

        if (app.getResources().getInteger(R.integer.feature_enable_iap) == 1)
            CFxDlgSubscribe.Load();
        else
            CFxActivity.OpenLoginPage(app.GetTopActivity());
    }

    /**
     * Forwards the measured open time to the document on the UI thread. The open-document check
     * runs when the runnable is posted.
     */
    public static void ReportOpenTime(final double openTime) {
        if (CFxApplication.GetApplication().IsDocumentOpened()) {
            CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    CFxApplication.GetApplication().GetActiveDocument().OnOpenTimeMeasured(openTime);
                }
            });
        }
    }

    /**
     * Requests runtime permissions and blocks until they are answered. Up to Android R (API 30) it
     * returns true without asking, and with no active document it returns false. If any permission
     * has a rationale flag and an explanation text is given, that text is shown first. The call
     * then waits for OK before requesting.
     */
    public static boolean RequestPermissions(final String[] permissions, final String explanationTex) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            return true;
        }

        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        if (context == null)
            return false;

        boolean shouldShowExplanationDialog = false;    // will be true if the user has denied the permission request a previous time,
                                                  // in this case the user is shown why the permission is needed
        for (String permission : permissions)
            shouldShowExplanationDialog |= context.shouldShowRequestPermissionRationale(permission);

        final WaitObject wait = new WaitObject();
        if ((shouldShowExplanationDialog) && (explanationTex != null) && (explanationTex.length() > 0)) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setMessage(explanationTex);
                    // The dialog cannot be cancelled, so OK, which resumes the wait, is the only
                    // way out.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    wait.resume();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            wait.suspend();
            // Re-arms the same WaitObject so the later permission wait blocks again instead of
            // returning at once.
            wait.reset();
        }

        // The listener is registered under request code 7 before the request is made, matching the
        // code passed to requestPermissions.
        context.setOnPermissionResultListener(7,
                new CFxDocumentActivity.OnPermissionResultListener() {
                    @Override
                    public void onPermissionResult(boolean granted) {
                        m_bRequestPermissionResult = granted;
                        wait.resume();
                    }
                });

        context.requestPermissions(
                permissions,
                7);

        wait.suspend();

        return m_bRequestPermissionResult;
    }

    /**
     * Imports the PDF page through the application on the UI thread.
     */
    public static void OpenPDF(final String fileName, final int pageIndex) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFxApplication.GetApplication().ImportPDFDocument(fileName, pageIndex);
            }
        });
    }

    /**
     * Changes the page only if the top activity is a CFxPdfDocument, and otherwise the call is
     * ignored.
     */
    public static void SetCurrentPDFPage(final int pageIndex) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = CFxApplication.GetApplication().GetTopActivity();
                if (activity instanceof CFxPdfDocument)
                    ((CFxPdfDocument) activity).setCurrentPage(pageIndex);
            }
        });
    }

    /**
     * Opens the URL with ACTION_VIEW from the document activity, or from the browser when no
     * document is open. If no app can handle the URL, a browser-not-found dialog is shown and
     * false is returned.
     */
    public static boolean OpenURL(final String urlString) {
        Activity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            activity = CFxApplication.GetApplication().GetBrowser();

        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(urlString)));
        } catch (ActivityNotFoundException e) {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.title_information);
            alert.setMessage(activity.getResources().getString(R.string.browser_not_found));
            alert.setPositiveButton(R.string.ok, null);
            alert.setOnCancelListener(null);
            AlertDialog dialog = alert.create();
            dialog.show();
            return false;
        }

        return true;
    }

    /**
     * Renders the preview through CFxFileBrowserUtils and returns packed ARGB ints row by row with
     * stride w. The width and height are written to outSize[0] and outSize[1]. For example, a
     * 200×100 preview gives 20000 ints.
     */
    public static int[] GetPdfPreview(String path, int dpi, int size, int[] outSize) {
        Bitmap bitmap = CFxFileBrowserUtils.GetPdfPreview(path, dpi, size);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        outSize[0] = w;
        outSize[1] = h;
        return pixels;
    }

    /**
     * Converts dp to pixels using the display metrics of the document activity, or of the browser
     * when no document is open. The cast truncates, so 10 dp at density 2.625 gives 26.25, which
     * becomes 26.
     */
    public static int PixelsPerDips(final int dips) {
        // Get the DIP - pixel ratio
        DisplayMetrics metrics;
        Context context = CFxApplication.GetApplication().GetActiveDocument();
        if (context == null)
            context = CFxApplication.GetApplication().GetBrowser();

        metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
    }


    /**
     * Initializes FxConnection if its library was loaded
     */
    public static void initFxConnection()
    {
        if(CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(true);
    }

    /**
     * Deinitializes FxConnection if its library was loaded
     */
    public static void deinitFxConnection()
    {
        if(CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(false);
    }


    /**
     * FxConnection interface functions
     */
    public static native void nativeinitFxConnection(boolean bInitiate);


    public static native void setDBMOD(int param);

    public static native void CallRunnable(long ptr);

    /**
     * Wraps the native runnable pointer in a CFxRunnableEvent posted to the application queue.
     * When the queue runs the event, CallRunnable hands the pointer back to native code. Java only
     * passes the pointer through.
     */
    public static void Post(final long cppRunnable) {
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRunnableEvent(new Runnable() {
            @Override
            public void run() {
                CallRunnable(cppRunnable);

            }
        }));
    }

    public static native boolean IsInsideCommand();

    public static native void LoadLISPPlugin(String path);

    public static native boolean IsInsideSelect();

    public static native void PostCommand(String command);

    public static native boolean isMainSelectionSetEmpty();

    public static native void StartCloudCommenting(  String ownerName,  String ownerEmail,  String userName,  String userEmail);
    public static native void StopCloudCommenting();

    public static native void RaiseMemoryWarning();
    public static native void RaiseDocumentMemoryWarning();

    public static native String GetActiveCommandName();

    public static native void LoadPlugin(final String plugin);

    public static native boolean GetTouchMode();

    public static native void SetTouchMode(final boolean bOn);

    public static native void ShowGeneralSettings();

    public static native void OnLanguageChanged(final String code);

    public static native void SetInitialDirPath(int type,  String applicationDirPath);

    public static native String ParseDIESEL(String _strDIESELExpression);

    public static native long GetPreferences();

    public static native void FireMainWindowCreated();

    public static native int GetHotGripCount();

    public static native void OnUserActivated(int userType);

    public static native void OnUserLoggedOut();

    /**
     * Receives the callback pointer from GetGPS together with either the formatted coordinates or
     * null.
     */
    public static native void OnGetGPS(long nCcbPtr,  String StrCoordinates);

    public static native boolean OnApplicationStarted ( String strNativeLibraryDir,  String strSupportPath,  String strFilesPath,  String strCachePath,  String strProfilesPath,  String strFontPath);                 // First screen load fired event
    public static native String GetInitialDirPath(final int dirID);

    public static native void ApplyDraftingParameters(boolean bOverwrite,int iAperture, int iPickBox,int iGripSize, int iDynsnapSize, int iLoupeSize);
}
