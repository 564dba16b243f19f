package com.pelvaria.pdf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxIntercom;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.io.File;

/**
 * Activity hosting one CFxPdfDocumentFragment in R.id.container. The intent must carry a
 * "filename" extra, because onCreate, Cleanup and the fragment read it through getExtras() without
 * a null check.
 */
public class CFxPdfDocument extends AppCompatActivity
{
    private final static String LOG_TAG = "CFxPdfDocument";


    /*********************************************** METHODS ***********************************************/

    /********************************************************************************************//**
     * Called when the activity is starting. This is where most initialization should go: calling
     * setContentView(int) to inflate the activity's UI, using findViewById(int) to programmatically
     * interact with widgets in the UI, etc. This method is called once when running Activity for the
     * first time. Once the activity is created, user has opened Pdf Document and can import paths
     * from selected page.
     * If the activity has never existed before, the value of savedInstanceState object is null.
     *
     * @param   savedInstanceState  If the activity is being re-initialized after previously being
     *                              shut down then this Bundle contains the data it most recently
     *                              supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *                              null.
     * @see     onSaveInstanceState
     *
     * @return  void
     ***********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This activity is registered as top activity here. The first onResume after creation
        // therefore sees this activity rather than a CFxDocumentActivity, and does not start an
        // import.
        CFxApplication.GetApplication().SetTopActivity(this);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pdf_document);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first start. commitNow runs the transaction before returning.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CFxPdfDocumentFragment.newInstance())
                    .commitNow();
        }

        String filename = getIntent().getExtras().getString("filename");
        // The greedy pattern strips everything up to the last slash: "/a/b/plan.pdf" becomes
        // "plan.pdf", shown as "[plan.pdf]". A name without a slash is kept as is.
        filename = filename.replaceFirst(".*/", "");

        filename = "[" + filename + "]";

        getSupportActionBar().setTitle(filename);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable cancel = getResources().getDrawable(R.drawable.ic_action_cancel);
        getSupportActionBar().setHomeAsUpIndicator(cancel);

        CFxApplication.GetApplication().SetActivePDFActivity(this);

        CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();

        // Queues ProcessPostedEvents on the working thread so events already posted to the native
        // side are handled. DoImport does the same after posting its command.
        MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
                CFxJNIEntryPoint.ProcessPostedEvents();
            }
        }));

        // Logs in only once; later PDF activities reuse the initialized instance.
        if (!CFxIntercom.getInstance().isInitialized())
            CFxIntercom.getInstance().LoginIntercom();
    }

    /********************************************************************************************//**
     * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(), for your activity to
     * start interacting with the user. This is a good place to begin animations, open exclusive-access
     * devices (such as the camera), etc.
     * Keep in mind that onResume is not the best indicator that your activity is visible to the user;
     * a system window such as the keyguard may be in front. Use onWindowFocusChanged(boolean) to know
     * for certain that your activity is visible to the user (for example, to resume a game).
     *
     * @see     onRestoreInstanceState
     * @see     onRestart
     * @see     onPause
     * @see     onWindowFocusChanged
     *
     * @return  void
     ***********************************************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();

        CFxApplication Application = CFxApplication.GetApplication();
        // The previous top activity must be read before it is overwritten, otherwise the return
        // from a DWG document could not be detected.
        Activity TopActivity = Application.GetTopActivity();
        Application.SetTopActivity(this);

        // If we are coming back from a pause with DWG document then activate command as if a button was pressed
        if (TopActivity instanceof CFxDocumentActivity)
            pdfDocumentBecomesActiveAgainAfterReturningFromDwgDocument();
    }

    /********************************************************************************************//**
     * Is called when we are coming back from a pause with DWG document. Calls Command to import PDF
     * into DWG document as Path Entites. Calls DoImport() method in CFxPdfDocumentFragment.java class
     *
     * @see     DoImport
     *
     * @return  void
     ***********************************************************************************************/
    void pdfDocumentBecomesActiveAgainAfterReturningFromDwgDocument()
    {
        // Check if we have a Trial version
        if (CFxJNIEntryPoint.IsFullVersion() == false)
            return;

        // Null when the fragment is not attached, and the import is then skipped. Trial versions
        // return earlier without any message.
        CFxPdfDocumentFragment currentFragment = (CFxPdfDocumentFragment)getSupportFragmentManager().findFragmentById(R.id.container);

        if (currentFragment != null)
            currentFragment.DoImport();
    }

    /********************************************************************************************//**
     * Deletes the PDF file passed in the intent if it is a temporary copy inside the app's local
     * folder.
     *
     * @return  void
     ***********************************************************************************************/
    private void Cleanup()
    {
        // Delete the temporary copied file in the app folder
        String Filename = getIntent().getExtras().getString("filename");

        // Only files under this local folder are deleted; a PDF opened from anywhere else is never
        // removed. A failed delete is logged and otherwise ignored.
        String PathWithSep = CFxJNIEntryPoint.makeFullPath(2, "local/");

        if(PathWithSep != null)
            if(Filename.startsWith(PathWithSep))
            {
                // Delete the file
                File f = new File(Filename);
                if (!f.delete())
                    Log.e(LOG_TAG, "Cannot remove temporary PDF file");
            }
    }

    /********************************************************************************************//**
     * This is the system's "back" action handler. If a Java Dialog is active, the back action is
     * forwarded to it. Otherwise the PDF activity pointer is reset, the temporary PDF file is
     * removed and the activity is finished.
     *
     * @see     IsDialogActive
     * @see     SetActivePDFActivity
     *
     * @return  void
     ***********************************************************************************************/
    @Override
    public void onBackPressed()
    {
        // Check if we have a Java Dialog
        if(CFxJavaDialog.IsDialogActive())
        {
            // The dialog consumes the back press and the activity stays open.
            CFxJavaDialog.GetActiveDialog().OnBackPressed();
            return;
        }

        // The app is closing
        super.onBackPressed();

        // Reset pointer to PDF Activity
        CFxApplication.GetApplication().SetActivePDFActivity(null);

        // Remove the temporary PDF file
        Cleanup();

        finish();
    }

    /********************************************************************************************//**
     * Handles the home (close) button of the action bar.
     *
     * @param   item        Menu item
     ***********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While a Java dialog is shown the item is reported as not handled, so the close button
        // has no effect.
        if(CFxJavaDialog.IsDialogActive())
            return false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                if(CFxJavaDialog.IsDialogActive())
                    return false;
                CFxApplication.GetApplication().SetActivePDFActivity(null);
                Cleanup();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /********************************************************************************************//**
     * @param   featureId    The panel from which this menu is being opened
     * @param   menu         The menu being opened. This object can be inspected, but must not be modified.
     ***********************************************************************************************/
    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        if (menu != null)
        {
            //Enable/Disable menu buttons
            for (int i=0; i < menu.size(); i++)
            {
                MenuItem miCurrent = menu.getItem(i);
                // Each time the menu opens, every item is disabled while a Java dialog is shown
                // and enabled otherwise.
                miCurrent.setEnabled(!CFxJavaDialog.IsDialogActive());
            }

            if(!CFxJavaDialog.IsDialogActive())
            {
                //Disable PDF Import if trial version
                MenuItem importItem = menu.findItem(R.id.pdf_option_import);
                if (!CFxJNIEntryPoint.IsFullVersion())
                {
                    //Greyout MenuItem "Pdf Import"
                    SpannableString spanString = new SpannableString(importItem.getTitle());
                    // White with alpha 0x4C (76 of 255, about 30%). Only the title colour changes;
                    // the item itself stays enabled.
                    spanString.setSpan(new ForegroundColorSpan(0x4CFFFFFF), 0, spanString.length(), 0); //fade out
                    importItem.setTitle(spanString);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Falls back to page 0 when the fragment, its view model or the page value is missing. A
        // null page fails on unboxing and is caught here.
        int currentPageSafe = 0;
        try
        {
            CFxPdfDocumentFragment currentFragment = (CFxPdfDocumentFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            currentPageSafe = currentFragment.getViewModel().getCurrentPage().getValue();
        } catch (NullPointerException ignored) {}
        // Re-posting the page makes the fragment's observer apply it to the view again after the
        // configuration change.
        setCurrentPage(currentPageSafe);
    }

    /**
     * Called when the native message loop starts. The lock is posted to the UI thread because it
     * touches the fragment's menu items and LiveData. A missing fragment is skipped.
     */
    public void OnMessageLoopStarted(String MessageName)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxPdfDocumentFragment currentFragment = (CFxPdfDocumentFragment)getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment != null)
                    currentFragment.LockUI();
            }
        });
    }

    /**
     * Counterpart of OnMessageLoopStarted. The navigation items are re-enabled through the
     * fragment's locked observer.
     */
    public void OnMessageLoopEnded()
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxPdfDocumentFragment currentFragment = (CFxPdfDocumentFragment)getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment != null)
                    currentFragment.UnlockUI();
            }
        });
    }

    /**
     * postValue delivers the page later on the main thread, where the fragment's observer moves
     * the view. The fragment must be present.
     */
    public void setCurrentPage(int currentPage)
    {
        CFxPdfDocumentFragment currentFragment = (CFxPdfDocumentFragment)getSupportFragmentManager().findFragmentById(R.id.container);
        currentFragment.getViewModel().getCurrentPage().postValue(currentPage);
    }
}
