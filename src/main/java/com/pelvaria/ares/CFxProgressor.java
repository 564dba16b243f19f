/*
 * A progress dialog, one per parent activity, that shows either as a horizontal bar (the dialog
 * itself) or as a non-cancelable spinner (a second dialog it owns). The static Start, Stop and
 * Meter methods pick the parent (the active document, or else the browser) and do their dialog
 * work on that parent's UI thread. They do nothing when neither parent exists. A static counter
 * nests the calls so that only the Stop matching the first Start hides the dialog, while each
 * Start resets the title, message and style.
 */
package com.pelvaria.ares;

import android.app.ProgressDialog;
import android.content.Context;

public class CFxProgressor extends ProgressDialog
{
    /**
     * Lets either the document or the browser activity host a progressor; getString and
     * runOnUiThread are the activity's own.
     */
    public interface ProgressorInterface
    {
        public String getString(int resId);
        public void runOnUiThread(Runnable action);
        public CFxProgressor GetProgressor();
    }

    private ProgressDialog m_Spinner;
    /**
     * These two flags record which of the two dialogs is up, so a change of style can dismiss the
     * other dialog first. They are read and written only inside the UI-thread runnables.
     */
    private boolean m_bVisible;
    private boolean m_bShownAsSpinner;
    /**
     * Shared by all progressors and changed on the calling thread. With two Starts then two Stops
     * it goes 2, then 1 (dialog stays up), then 0 (dialog hides).
     */
    private static int s_iNestedProgressors = 0;

    public CFxProgressor(Context context)
    {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        m_Spinner = new ProgressDialog(context);
        m_Spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_Spinner.setCancelable(false);
        m_bVisible = false;
    }

    static public void StartProgressor(final String displayString, final boolean showAsSpinner)
    {
        ProgressorInterface activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        ProgressorInterface browsActivity = CFxApplication.GetApplication().GetBrowser();
        final ProgressorInterface parent = activeDocument != null ? activeDocument :
                browsActivity;
        if(parent == null)
            return;

        ++s_iNestedProgressors;

        final CFxProgressor progressor = parent.GetProgressor();

        parent.runOnUiThread(new Runnable(){

            @Override
            public void run() 
            {
                String title = parent.getString(R.string.progress_wait_msg);

                // Switching from bar to spinner dismisses the bar, and switching back dismisses
                // the spinner. Showing the same style again only updates its text.
                if (showAsSpinner)
                {
                    progressor.m_Spinner.setTitle(title);
                    progressor.m_Spinner.setMessage(displayString);
                    if (progressor.m_bVisible && progressor.m_bShownAsSpinner == false)
                        progressor.dismiss();
                    progressor.m_Spinner.show();
                }
                else
                {
                    progressor.setTitle(title);
                    progressor.setMessage(displayString);
                    if (progressor.m_bVisible && progressor.m_bShownAsSpinner == true)
                        progressor.m_Spinner.dismiss();
                    progressor.show();
                    // The bar is reset to 0 each time a bar-style Start runs.
                    progressor.setProgress(0);
                }

                progressor.m_bShownAsSpinner = showAsSpinner;
                progressor.m_bVisible = true;
            }});
    }

    static public void StartProgressor(final String displayString)
    {
        StartProgressor(displayString, false);
    }

    static public void StopProgressor()
    {
        ProgressorInterface activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        ProgressorInterface browsActivity = CFxApplication.GetApplication().GetBrowser();
        final ProgressorInterface parent = activeDocument != null ? activeDocument :
                browsActivity;
        if(parent == null)
            return;

        // A Stop made while the counter is already 0 still hides the dialog.
        if(s_iNestedProgressors > 0)
        {
            --s_iNestedProgressors;
            if (s_iNestedProgressors > 0)
                return;
        }

        final CFxProgressor progressor = parent.GetProgressor();

        parent.runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                if (progressor.m_bVisible)
                {
                    if (progressor.m_bShownAsSpinner)
                        progressor.m_Spinner.dismiss();
                    else
                        progressor.dismiss();
                    progressor.m_bVisible = false;
                }
            }});
    }

    static public void MeterProgress(double value)
    {
        ProgressorInterface activeDocument = CFxApplication.GetApplication().GetActiveDocument();
        ProgressorInterface browsActivity = CFxApplication.GetApplication().GetBrowser();
        final ProgressorInterface parent = activeDocument != null ? activeDocument :
                browsActivity;
        if(parent == null)
            return;

        final CFxProgressor progressor = parent.GetProgressor();
        // The cast truncates toward zero, so 42.9 becomes 42. This can run while the dialog is
        // hidden.
        final int meter = (int)value;
        parent.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                progressor.setProgress(meter);
            }});
    }
}
