/*
 * Connects the Java app with the native drawing engine. It declares the native entry points and
 * loads the shared libraries that back them. It also offers static helpers that hand dialogs,
 * prompts, toasts, file names, plugins and help requests to the `CFxApplication` singleton and its
 * active document. The library loaders must run before any native method is called. Helpers that
 * change views post the work with `runOnUiThread`; most getters read the views on the calling
 * thread. Optional FxConnection support is tracked through a flag on the application:
 * `LoadLibraries` sets it, and `initFxConnection` and `deinitFxConnection` check it.
 */
package com.pelvaria.ares;

import android.app.ActionBar;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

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
import java.util.Stack;

public class CFxAresJni {
    /**
     * These methods have no Java body. The JVM binds them to symbols in the libraries loaded by
     * `LoadQtLibraries` and `LoadLibraries`. A call made before a matching library is loaded
     * throws `UnsatisfiedLinkError`.
     */
    public static native boolean init(String RESObjARXPath, String HDLPath,
            String appPath, String sLanguageId);
    public static native boolean renderFrame();
    public static native boolean OnEsc();
    public static native boolean finit();
    public static native boolean processPostedEvents();
    public static native boolean registerFont(boolean bBold, boolean bItalic, int iCharset, int iPitchAndFamily, int iWeight, String sName, String sFamily, String sFileName);
    public static native boolean touchPressed(int x, int y);
    public static native boolean touchMoved(int x, int y);
    public static native boolean touchReleased(int x, int y);
    public static native boolean onMouseEvent(int eventType, int button, int modifiers, int mode, int pointAngle, int pointLength, int pointRadius, double dTolerance);
    public static native String ScreenToWorld(int Ux, int Uy);
    public static native int getOSMODE();
    public static native int getOrthomode();
    public static native void setTouchMode(boolean m_bTouchMode);
    public static native void setUpBreakpad(String szPath);
    public static native boolean IsInsideCommand();
    public static native boolean initOpenGL();
    public static native void loadApplication(String strDrawing);
    public static native int GetHotGripCount();
    public static native void LoadPlugin(String sPlugin);
    public static native long getPreferences();
    public static native boolean onSize(int iWidth, int iHeight);
    public static native void nativeinitFxConnection(boolean bInit);
    public static native boolean setScreenLoupe(boolean bLeft);
    public static native boolean doSingleClickSelect(int x, int y, boolean bAdd);
    public static native boolean doDoubleTouch(int iX, int iY, int ssXDist, int ssYDist, int sSMaxDistance, int iMaxTimeBetweenTwoClicks, float fLength, float fSpeed);

    public static native boolean onGesturePinch(int iState, float fScale, float fDeltaCenterX, float fDeltaCenterY, float fDeltaAngle, boolean bStarted);
    public static native boolean onGesturePan(int iState, float fX, float fY, float fVelocityX, float fVelocityY);
    public static native String GetGripPoint();
    public static native boolean onCommand(String sCommand);
    public static native String[] getCommandList();
    public static native void ApplyDraftingParameters (int iMinScale, int iMaxScale, int iMinSequence, int iMaxSequence, int iTextHeight);
    public static native int[] getPreviewBitmap (String sImagePath, int [] iWidthHeight);
    public static native boolean GripHitTest(int x, int y);
    public static native boolean HitTest(int x, int y);
    public static native boolean initBluetoothCommand();
    public static native boolean getFinalPoint(double[] coord);
    public static native boolean IsPlanMode();
    public static native String ParseDIESEL(String sExpression);

    /**
     * The stack is static, so it is shared by every document and lasts as long as the class is
     * loaded.
     */
    static Stack <CFxDialog> m_ActiveDialogs = new Stack<CFxDialog>();

    public static void LoadQtLibraries()
    {
        // All loads share one try block. The first library that fails to load skips every library
        // listed after it, and the failure is only logged.
        try {
            /***********QT libraries***********/
            System.loadLibrary("FreeType");
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("Qt5Core");
            System.loadLibrary("Qt5Gui");
            System.loadLibrary("Qt5Widgets");
            System.loadLibrary("Qt5Xml");

            System.loadLibrary("fxplatformintegration");

        }
        catch(UnsatisfiedLinkError e) {
            // The app keeps running after this. Native calls that depend on the skipped libraries
            // will fail later with `UnsatisfiedLinkError`.
            Log.e("JNI", "WARNING: Could not load Qt libraries");
        }
    }

    public static void LoadLibraries()
    {

        // The same rule applies here: one try block, so a single failure stops the rest of the
        // chain, including ARES, and is only logged.
        try
        {
            /***********TD libraries***********/
            System.loadLibrary("TD_Alloc");
            System.loadLibrary("TD_Root");
            System.loadLibrary("ThreadPool");
            System.loadLibrary("sisl");
            System.loadLibrary("TD_Ge");
            System.loadLibrary("TD_SpatialIndex");
            System.loadLibrary("TD_Gi");
            System.loadLibrary("TD_DbRoot");
            System.loadLibrary("TD_Db");
            System.loadLibrary("TD_Gs");
            System.loadLibrary("TD_Br");
            System.loadLibrary("TD_AcisBuilder");
            System.loadLibrary("TD_BrepRenderer");

            System.loadLibrary("RecomputeDimBlock");
            System.loadLibrary("ModelerGeometry");
            System.loadLibrary("AecGeometry");

            /***********ARGON libraries***********/
            System.loadLibrary("ddkernel");
            System.loadLibrary("FxNativeUI");
            System.loadLibrary("FxCommandsBase");
            System.loadLibrary("fxrenderbase");
            System.loadLibrary("FxGripPoints");
            System.loadLibrary("FxCommands");
            System.loadLibrary("FxDimCommands");
            System.loadLibrary("FxCurves");
            System.loadLibrary("FXDCL");
            System.loadLibrary("argonqt");
            System.loadLibrary("RxRasterServices");
            System.loadLibrary("FxEvalWatcher");
            System.loadLibrary("TD_PDF_Toolkit");
            System.loadLibrary("TD_PdfExport");
            System.loadLibrary("FXProperties");
            System.loadLibrary("ARES");
        }
        catch(UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libARES.so");
        }

        // FxConnection is loaded in its own try block, so if it is absent the core libraries above
        // are not affected. The failure is recorded on the application instead of being logged.
        try
        {
            System.loadLibrary("FxConnection");
        }
        catch(UnsatisfiedLinkError e) {
            // `initFxConnection` and `deinitFxConnection` check this flag through
            // `isFxConnectionLoaded` before calling the native method.
            CFxApplication.GetApplication().setFxConnectionMissed();
        }
    }

    public static void initFxConnection(){
        // When the library is not loaded this does nothing, so `nativeinitFxConnection` is never
        // called without a bound symbol.
        if( CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(true);
    }

    public static void deinitFxConnection(){
        if( CFxApplication.GetApplication().isFxConnectionLoaded())
            nativeinitFxConnection(false);
    }

    public static int doMessageBox(String strTitle, String strMessage, int uType) {
        return CFxMessageBox.MessageBox(strTitle,strMessage,uType);
    }

    public static int doChoiceMessageBox(String strTitle, String strMessage, String sFirst, String sSecond) {
        // Shows a Yes/No box whose two buttons are labelled `sFirst` and `sSecond`. The box's
        // result code is returned unchanged.
        return CFxMessageBox.ChoiceMessageBox(strTitle,strMessage, CFxMessageBox.MBButtonYesNo, sFirst, sSecond, null);
    }

    public static String GetAppName() {
        CFxApplication app = CFxApplication.GetApplication();
        return app.getResources().getString(R.string.app_name);
    }

    public static void javaNotify (int iNotificaion)
    {

    }

    /**
     * Prompts for a file name and returns a full path, or "" when the user enters nothing.
     * Example: `initDir` "/sdcard/x/plan.dwg" is an existing file and `extension` is "dwg". The
     * default becomes "plan.dwg" with the cursor at 4. Entering "new.dwg" returns
     * "/sdcard/x/new.dwg".
     */
    public static String getFileName(String initialDir, String strCaption, String extension) {
        int[] result = {0};
        String sDefaultValue = "";
        int iCursorPos = 0;

        // For extension "dwg" the default is ".dwg" with the cursor at 0, before the dot. An empty
        // extension leaves the default as "".
        if (!extension.isEmpty())
            sDefaultValue = "." + extension;

        File file = new File(initialDir);
        // An existing file's name replaces the extension default. The cursor goes to the first
        // dot, or to -1 when the name has no dot.
        if (file.isFile() && file.exists()) {
            sDefaultValue = file.getName();
            iCursorPos = file.getName().indexOf('.');
        }

        String strFileName = CFxApplication.GetApplication().GetUserIO().GetString(strCaption, sDefaultValue, result, iCursorPos);

        if (strFileName.isEmpty())
            return "";
        else {
            // An empty, missing or cloud `initialDir` falls back to the app drawing path.
            // Otherwise a directory is used as it is, and a file contributes its parent folder.
            if (initialDir.isEmpty() || !file.exists() || FromCloud(initialDir))
                return CFxApplication.GetApplication().GetDrawingPath() + File.separator + strFileName;
            else
                return (file.isDirectory() ? file.getAbsolutePath() : file.getParent()) + File.separator + strFileName;
        }
    }

    private static boolean FromCloud(String initialDir) {
        // This is a plain substring test, so the markers match anywhere in the path.
        return initialDir.contains("/DBX/") || initialDir.contains("/GDR/") || initialDir.contains("/BOX/");
    }

    public static void getPoint(int[] point) {

    }

    public static void SetCmdBarVisible() {
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        // The command bar is changed on the UI thread, and the document is captured when this
        // method is called. The caller returns before the bar is visible.
        context.runOnUiThread(new Runnable() {
            public void run()

            {
                context.GetCommandBar().SetVisible(true);
            }
        });
    }

    public static boolean IsCmdBarVisible(){
        // This and the next three getters read the views directly on the calling thread, without
        // posting.
        return CFxApplication.GetApplication().GetActiveDocument().GetCommandBar().IsVisible();
    }

    public static int GetCmdBarHeight(){
        return CFxApplication.GetApplication().GetActiveDocument().GetCommandBar().GetHeight();
    }

    public static int GetRibbonBarWidth(){
        return  CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().getWidth();
    }

    public static boolean IsRibbonBarVisible(){
        return CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().isVisible();
    }

    /**
     * Runs the user-input loop with keyword and abbreviation lists. Example: keywords "Yes;No"
     * become {"Yes","No"}. `result` and `point` are passed through to `GetUserIO().MessageLoop`
     * without being read here.
     */
    public static String MessageLoop(boolean bAcceptTouch, String strCaption, String strKeywords,
                                     String strAbbriviations, int[] result, double[] point){
        // This posts the action-bar update to the UI thread and does not wait, so the loop may
        // start before the update is applied.
        UpdateActionBar(0);

        String[] KeywordsArr = {};
        // Empty keywords leave `KeywordsArr` as an empty array rather than {""}, which `split`
        // would produce.
        if (strKeywords.length() > 0)
            KeywordsArr = strKeywords.split(";");

        String[] AbbrArr = {};
        if (strKeywords.length() > 0)
            AbbrArr = strAbbriviations.split(";");

        return CFxApplication.GetApplication().GetUserIO().MessageLoop(bAcceptTouch,strCaption,"",KeywordsArr,AbbrArr,result,point);
    }

    public static void ExitMessageLoop() {
        CFxApplication.GetApplication().GetMessageLoop().Exit();
    }

    public static String GetString(String sCaption, String sDefault, int[] result) {
        // The cursor is placed at the end of the default text. For example, default "10" gives
        // position 2.
        return CFxApplication.GetApplication().GetUserIO().GetString(sCaption,sDefault,result,sDefault.length());
    }

    public static String findFont(String fontName){
        return CFxApplication.GetApplication().FindFont(fontName);
    }

    public static void SetText(String strText){
        final CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        // The Runnable captures a final copy of the text and reads it on the UI thread.
        final String finalStrText = strText;

        context.runOnUiThread(new Runnable() {
            public void run()

            {
                context.GetCommandBar().SetPrompt(finalStrText);
            }
        });
    }


    /**
     * This always returns true, whatever `Connect` does. The manager object is not kept after the
     * call.
     */
    public static boolean InitBluetooth() {

        CFxBluetoothManager btManager = new CFxBluetoothManager();
        btManager.Connect();

        return true;
    }


    public static void PrintMessage(String message){
        // Messages made only of newlines are dropped. Other messages have every newline removed,
        // so "a\nb" becomes "ab".
        if (message.compareTo("\n") == 0) return;
        if (message.replace("\n","").isEmpty()) return;

        final String trimmedMessage = message.replace("\n","");

        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        // With no active document the message is silently dropped. The text goes through
        // `Html.fromHtml`, so HTML markup is rendered in the short toast.
        if( document != null) {
            document.runOnUiThread(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(document.getApplicationContext(),
                            Html.fromHtml(trimmedMessage), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    public static void SetDeselectVisibile(final boolean visible){
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        // The visibility change is posted to the UI thread for the document that is active at call
        // time.
        document.runOnUiThread(new Runnable() {
            public void run()

            {
                document.SetDeselectVisibile(visible);
            }
        });
    }

    public static void setWindowTitle(final String strTitle){
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        // The title is set on the UI thread, on the action bar of the document captured when this
        // method is called.
        document.runOnUiThread(new Runnable() {
            public void run()

            {
                ActionBar ab = document.getActionBar();
                ab.setTitle(strTitle);
            }
        });
    }

    public static byte[] GetVoicenote(int[] result, String[] sVoicenoteText) {
        return CFxApplication.GetApplication().GetUserIO().GetVoicenote(result,sVoicenoteText);
    }

    public static void SetVoicenote(byte voiceData[], String sVoicenoteText ) {
        CFxApplication.GetApplication().GetUserIO().SetVoicenote( voiceData,sVoicenoteText);
    }

    public static void ShowPictureNote(String fileName, String title, String description ) {
        // Opens `CFxPictureView` from the active document. The file, title and description are
        // passed as the extras "image_path", "title" and "desc".
        CFxDocumentActivity context = CFxApplication.GetApplication().GetActiveDocument();
        Intent intent = new Intent( context ,
                CFxPictureView.class );
        intent.putExtra ( "image_path" , fileName);
        intent.putExtra ( "title" , title);
        intent.putExtra ( "desc" , description);
        context.startActivity (intent);
    }

    public static void UpdateActionBar( int iButtonState){
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();

        // `iButtonState` is captured by the Runnable, and the document's `UpdateActionBar` runs
        // later on the UI thread.
        document.runOnUiThread(new Runnable() {
            public void run()

            {
                document.UpdateActionBar(iButtonState);
            }
        });
    }

    public static void UpdateGL(){
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();

        // The GL view is invalidated on the calling thread. A regen event is then queued; it is
        // created with `queue.new`, so it is bound to that queue instance.
        document.GetOverallWindowGL().Invalidate();
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRegenEvent());
    }

    /**
     * Copies the plugin into the app files directory under the same file name, overwriting any
     * existing copy, then registers it. Returns "" when the source cannot be opened. Returns the
     * unregistered destination path when the destination cannot be opened or the copy fails.
     */
    public static String InstallPlugin(String src){

        // Both channels start as null. If the source cannot be opened, nothing has been opened
        // yet, so the method returns "" without closing anything.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        String strFullFilePath = "";

        try {
            inChannel = new FileInputStream(src).getChannel();
        } catch (FileNotFoundException fnfe) {
            Log.d("ARES","inChannel FileNotFoundException");
            fnfe.printStackTrace();
            return strFullFilePath;
        }

        try{
            File f = new File(src);
            // The destination is the app files directory plus the source file name. For example,
            // "/sdcard/Download/libfoo.so" becomes "<filesDir>/libfoo.so".
            String dst = CFxApplication.GetApplication().getFilesDir().getPath();
            dst = dst + "/" +  f.getName();
            strFullFilePath = dst;

            outChannel = new FileOutputStream(dst).getChannel();
        } catch (FileNotFoundException fnfe){
            Log.d("ARES","inChannel/outChannel FileNotFoundException");
            fnfe.printStackTrace();
            // The input channel is already open here, so it is closed before returning the
            // unregistered path.
            try { inChannel.close(); } catch (IOException e) { e.printStackTrace(); }
            return strFullFilePath;
        }

        // Copy errors are logged, and a failed copy returns the destination path unregistered.
        boolean copied = false;
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
            // Closing in the try block lets close errors reach the catches. Calling `close` again
            // in `finally` has no effect on a channel that is already closed.
            outChannel.close();
            copied = true;
        } catch (java.lang.IllegalArgumentException iae){
            Log.d("ARES","TransferTo IllegalArgumentException");
            iae.printStackTrace();
        } catch(NonReadableChannelException nrce){
            Log.d("ARES","TransferTo NonReadableChannelException");
            nrce.printStackTrace();
        } catch (NonWritableChannelException nwce){
            Log.d("ARES","TransferTo NonWritableChannelException");
            nwce.printStackTrace();
        } catch (ClosedByInterruptException cie){
            Log.d("ARES","TransferTo ClosedByInterruptException");
            cie.printStackTrace();
        } catch (AsynchronousCloseException ace){
            Log.d("ARES","TransferTo AsynchronousCloseException");
            ace.printStackTrace();
        } catch (ClosedChannelException cce){
            Log.d("ARES","TransferTo ClosedChannelException");
            cce.printStackTrace();
        } catch (IOException ioe){
            Log.d("ARES","TransferTo IOException");
            ioe.printStackTrace();
        } finally {
            // Both channels are closed on every path through the copy. Each close has its own try
            // so that one failure does not skip the other.
            try { inChannel.close(); } catch (IOException e) { e.printStackTrace(); }
            try { outChannel.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        if (!copied)
            return strFullFilePath;
        // The returned path is whatever RegisterPlugin gives back.
        strFullFilePath = CFxApplication.GetApplication().RegisterPlugin(strFullFilePath);
        return strFullFilePath;
    }

    /**
     * Unregisters the plugin first, then deletes "<filesDir>/lib<plugin>.so"; for example, "Foo"
     * deletes "libFoo.so". `InstallPlugin` keeps the source file name, so the file is removed only
     * when that name had this form. The result of `delete` is ignored.
     */
    public static void UninstallPlugin(String plugin){
        CFxApplication.GetApplication().UnregisterPlugin(plugin);
        String fileDir = CFxApplication.GetApplication().getFilesDir().getPath();
        String sPluginFullPath = fileDir + "/" + "lib" + plugin + ".so";
        File pluginToDelete = new File(sPluginFullPath);
        pluginToDelete.delete();
    }

    static void SetPluginState(String sPuginName, boolean bState){
        CFxApplication.GetApplication().SetPluginState(sPuginName, bState);
    }

    static void ShareFile(String sFileName){
        // Shares the file with an `ACTION_SEND` chooser titled by `send_to_title`.
        CFxApplication.GetApplication().ShareFile(sFileName, R.string.send_to_title, Intent.ACTION_SEND);
    }

    static int GetVersionType(){
        return CFxApplication.GetApplication().GetVersionType();
    }

    static void GetHelpId(int helpId) {
        // Starts the help screen from the application's browser activity, with `helpId` in the
        // "HelpId" extra and request code 0.
        Intent helpIntent = new Intent(CFxApplication.GetApplication().GetBrowser(), CFxHelpActivity.class);
        helpIntent.putExtra("HelpId", helpId);
        CFxApplication.GetApplication().GetBrowser().startActivityForResult(helpIntent, 0);
    }

}
