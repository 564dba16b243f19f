package com.pelvaria.pdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the PDF page view, the page navigation menu and the import button. Page and lock state
 * live in CFxPdfDocumentViewModel, and LiveData observers keep the menu items in step with them.
 */
public class CFxPdfDocumentFragment extends Fragment
{
    private ArrayList<MenuItem> mActions = new ArrayList<>();
    private CFxPdfPageView mPdfView;
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private CFxPdfDocumentViewModel mViewModel;
    private View mLoadingDialog;
    private FloatingActionButton mFab;

    public static CFxPdfDocumentFragment newInstance()
    {
        return new CFxPdfDocumentFragment();
    }

    /********************************************************************************************//**
     * This method is to obtain a LayoutInflater that will be able to instantiate the layouts from
     * the right context, oncreateview(LayoutInflater inflater, @Nullable ViewGroup container)
     *
     * @param   inflater            This is to give theFragment a way to inflate the View it returns
     *                              in onCreateView().
     * @param   container           If non-null, this is the parent view that the fragment's UI should
     *                              be attached to. The fragment should not add the view itself, but
     *                              this can be used to generate the LayoutParams of the view. This
     *                              value may be null.
     * @param   savedInstanceState  If non-null, this fragment is being re-constructed from a previous
     *                              saved state as given here. This value may be null.
     * @see     GestureDetectorCompat
     * @see     ScaleGestureDetector
     * @see     CFxPdfPanGestureListener
     * @see     CFxPdfScaleGestureListener
     *
     * @return  The root view of the fragment
     ***********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        mPdfView = root.findViewById(R.id.pdf_view);
        mGestureDetector = new GestureDetectorCompat(getActivity(), new CFxPdfPanGestureListener(mPdfView));
        mScaleGestureDetector = new ScaleGestureDetector(getActivity(), new CFxPdfScaleGestureListener(mPdfView));
        mPdfView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The scale detector sees every event first so it can detect the start of a pinch.
                // While a pinch is in progress the pan detector gets no events, so zooming does
                // not also pan.
                boolean isGesture = mScaleGestureDetector.onTouchEvent(event);

                if (mScaleGestureDetector.isInProgress()) // In case we are scaling, don't process pan gestures
                    return true;

                // The event counts as consumed if either detector handled it.
                return mGestureDetector.onTouchEvent(event) || isGesture;
            }
        });

        mFab = root.findViewById(R.id.fab_pdf_dialog);
        mFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same path as the Import menu item and the return from a DWG document.
                DoImport();
            }
        });

        // Get loading dialog
        mLoadingDialog = root.findViewById(R.id.pdf_loading);

        // Set loading dialog message
        TextView loadingText = root.findViewById(R.id.loading_text);
        loadingText.setText(R.string.reading_pdf);

        return root;
    }

    /********************************************************************************************//**
     * Called when Activity is paused.
     ***********************************************************************************************/
    @Override
    public void onPause()
    {
        super.onPause();
        CFxJavaDialog dlg = CFxJavaDialog.GetActiveDialog();
        // Any open Java dialog is dismissed as if back were pressed, so none stays open behind a
        // paused activity.
        if (dlg != null) dlg.OnBackPressed();
    }

    /********************************************************************************************//**
     * Called when Activity has been created.
     ***********************************************************************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so page and lock state survive configuration changes.
        mViewModel = new ViewModelProvider(this).get(CFxPdfDocumentViewModel.class);

        mViewModel.getPdfContent().observe(getViewLifecycleOwner(), new Observer<String>()
        {
            @Override
            public void onChanged(String pdfFileName)
            {
                // The loading overlay is hidden only after the first page is rendered. If the file
                // cannot be opened, the view keeps no renderer, the callback never runs and the
                // overlay stays; the page observer then shows an error.
                mPdfView.setPdfFile(pdfFileName, () -> {
                    // Remove loading dialog
                    mLoadingDialog.setVisibility(View.GONE);
                });
            }
        });
        setHasOptionsMenu(true);


        String filename = getActivity().getIntent().getExtras().getString("filename");
        // Values are posted, so they arrive later on the main thread. The page starts at index 0
        // (shown as 1) and the menu starts unlocked.
        mViewModel.updatePdf(filename);
        mViewModel.updateCurrentPage(0);
        mViewModel.updateLocked(false);
    }

    /********************************************************************************************//**
     * @param   menu        The options menu in which you place your items
     * @param   inflater    This can be used to inflate an XML resource file into a Menu
     ***********************************************************************************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.pdf_options, menu);

        MenuItem Next = menu.findItem(R.id.pdf_option_next);
        MenuItem Prev = menu.findItem(R.id.pdf_option_prev);
        MenuItem Page = menu.findItem(R.id.pdf_option_page);

        // LockUI disables exactly these three items.
        mActions = new ArrayList<> (Arrays.asList(Prev, Next, Page));

        mViewModel.getCurrentPage().observe(getViewLifecycleOwner(), currentPage ->
        {
            if (mPdfView.IsValid())
            {
                mPdfView.setCurrentPage(currentPage);
                // The page index is zero-based and getLastPageIndex returns the last index, so both
                // get 1 added: index 1 of pages 0..4 shows "2/5".
                Page.setTitle(String.format("%d/%d", currentPage + 1, mPdfView.getLastPageIndex() + 1));
            }
            else
            {
                // The file could not be opened. OK and cancel both close the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(ch.leica.sdk.R.string.app_name));
                builder.setMessage(R.string.cannot_open_document);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getActivity().finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        getActivity().finish();
                    }
                });
                builder.show();
            }

            // Callback to fix menu bar if needed
            if (CFxJavaDialog.IsDialogActive())
                return;

            // Next and Prev are enabled only when the renderer can move in that direction.
            EnableMenuItem(true, Page);
            EnableMenuItem(mPdfView.canGoNext(), Next);
            EnableMenuItem(mPdfView.canGoPrev(), Prev);
        });

        mViewModel.getLocked().observe(getViewLifecycleOwner(), locked ->
        {
            // Callback to fix menu bar if needed
            CFxJavaDialog dlg = CFxJavaDialog.GetActiveDialog();
            // Menu state is left alone while a dialog is shown, unless that dialog is about to
            // hide.
            if (dlg != null && !dlg.IsAboutToHide())
                return;

            // Page stays enabled even when locked, including after LockUI disabled it.
            EnableMenuItem(true, Page);

            if (locked)
            {
                EnableMenuItem(false, Next);
                EnableMenuItem(false, Prev);
            }
            else
            {
                EnableMenuItem(mPdfView.canGoNext(), Next);
                EnableMenuItem(mPdfView.canGoPrev(), Prev);
            }
        });

        // Check if we must import the document
        if (getActivity().getIntent().getExtras().getBoolean("OpenImportDialog"))
            DoImport();
    }

    /********************************************************************************************//**
     * @param   menu        The options menu in which you place your items
     ***********************************************************************************************/
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    /********************************************************************************************//**
     * This hook is called whenever the items in your options menu are selected.
     * Handles feedback, about, send to, next page, previous page and import (Page to Dwg).

     * @param   item        The MenuItem that was selected
     * @see     R.id.pdf_option_feedback
     * @see     R.id.pdf_option_about
     * @see     R.id.pdf_option_send_to
     * @see     R.id.pdf_option_next
     * @see     R.id.pdf_option_prev
     * @see     R.id.pdf_option_import
     *
     * @return  true for page navigation items, false otherwise
     ***********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true only for page navigation. Other items report not handled after their action
        // runs.
        switch (item.getItemId())
        {
            case R.id.pdf_option_feedback:
                CFxJNIEntryPoint.ShowFeedback();
                return false;

            case R.id.pdf_option_about:
                CFxJNIEntryPoint.ShowAbout();
                return false;

            case R.id.pdf_option_send_to:
                CFxApplication.GetApplication().ShareFile(mViewModel.GetFilename(), R.string.send_to_title, Intent.ACTION_SEND);
                return false;

            case R.id.pdf_option_next:
                // Page changes reach the view model only after this bound check, so the index
                // stays within the document.
                if (mPdfView.canGoNext())
                    mViewModel.goNext();
                return true;

            case R.id.pdf_option_prev:
                if (mPdfView.canGoPrev())
                    mViewModel.goPrev();
                return true;

            case R.id.pdf_option_import:
                DoImport();
                return false;
        }
        return false;
    }

    /********************************************************************************************//**
     * Posts the command importing the current PDF page into the DWG document, unless another
     * document is already open.

     * @return  void
     ***********************************************************************************************/
    public void DoImport()
    {
        // Only one document can be processed at a time. The import is refused with a message shown
        // on the top activity.
        if (CFxApplication.GetApplication().IsDocumentOpened())
        {
            CFxApplication.FailBecauseOtherDocumentIsOpen(CFxApplication.GetApplication().GetTopActivity(), false);
            return;
        }

        // The command and the zero-based page index, each ending in a newline. For "/d/a.pdf" on
        // the first page this gives _IMPORTPDF "/d/a.pdf", a newline, 0 and a newline. The
        // filename is the value pdfContent has already delivered.
        String command = "_IMPORTPDF \"" + mViewModel.GetFilename() + "\"\n" + String.valueOf(mViewModel.getCurrentPage().getValue()) + "\n";

        CFxApplication.GetApplication().PostCommand(command);

        // Send message to quit from user input wait loop
        CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
        // Wakes the working thread so it leaves its wait for user input and picks up the posted
        // command.
        MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
                CFxJNIEntryPoint.ProcessPostedEvents();
            }
        }));
    }

    /********************************************************************************************//**
     * Locks the UI.
     ***********************************************************************************************/
    public void LockUI()
    {
        // The items are disabled at once. The locked observer runs later and re-enables Page
        // unless a dialog is shown.
        mViewModel.updateLocked(true);
        for (MenuItem item : mActions)
            EnableMenuItem(false, item);
    }

    /********************************************************************************************//**
     * Unlocks the UI.
     ***********************************************************************************************/
    public void UnlockUI()
    {
        // Next and Prev are re-enabled only by the locked observer, according to canGoNext and
        // canGoPrev.
        mViewModel.updateLocked(false);
    }

    /********************************************************************************************//**
     * This method Returns pointer to CFxPDFDocumentViewModel instance.

     * @return  mViewModel  Pointer to Model View instance.
     ***********************************************************************************************/
    public CFxPdfDocumentViewModel getViewModel()
    {
        return mViewModel;
    }

    void EnableMenuItem(boolean enable, MenuItem item)
    {
        item.setEnabled(enable);
        // Items without an icon only change their enabled state. Disabled icons are drawn at alpha
        // 127 of 255, about half opacity.
        Drawable icon = item.getIcon();
        if (icon != null)
            icon.setAlpha(enable ? 255 : 127);
    }
}
