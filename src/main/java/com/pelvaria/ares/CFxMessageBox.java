/*
 * Shows a modal alert and blocks the calling thread until it is answered, then returns the pressed
 * button as an ID constant. The static entry points pass their arguments through a Bundle, post
 * the fragment's show to the UI thread, and suspend the application's message loop until onClick,
 * onCancel or a failed show resumes it. onCreateDialog turns the type flags into an icon, a button
 * set and a map from Android button slots to result IDs, and onClick uses that map to fill
 * m_iResult. CFxChoiceDialog reuses that mapping but with button labels supplied by the caller.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class CFxMessageBox extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String LOG_TAG = "CFxMessageBox";

    /**
     * These modal flags sit above both masks used in onCreateDialog (0xF0 for the icon, 0xF for
     * the buttons), so they have no effect on the dialog built here.
     */
    public final static int MBModalSystem = 0x1000;
    public final static int MBModalTask = 0x2000;

    /**
     * Icon styles occupy bits 0xF0 of the type and are ORed with a button style, e.g.
     * MBButtonYesNo | MBIconQuestion = 0x24.
     */
    public final static int MBIconStop = 0x10;
    public final static int MBIconQuestion = 0x20;
    public final static int MBIconExclamation = 0x30;
    public final static int MBIconAsterisk = 0x40;

    /**
     * Button styles occupy the low four bits of the type; onCreateDialog handles values 0 to 5 and
     * 9.
     */
    public final static int MBButtonOk = 0;
    public final static int MBButtonOkCancel = 1;
    public final static int MBButtonAbortRetryIgnore = 2;
    public final static int MBButtonYesNoCancel = 3;
    public final static int MBButtonYesNo = 4;
    public final static int MBButtonRetryCancel = 5;

    public final static int MBButtonSaveDiscardCancel = 9;
    /**
     * Result IDs returned by MessageBox and ChoiceMessageBox; onClick looks up the one for each
     * button in m_Results.
     */
    public final static int IDOK = 1;
    public final static int IDCANCEL = 2;

    public final static int IDABORT = 3;
    public final static int IDRETRY = 4;
    public final static int IDIGNORE = 5;

    public final static int IDYES = 6;
    public final static int IDNO = 7;

    /**
     * Set in onCreateDialog to the style's default and overwritten by onClick. The blocked caller
     * reads it after the message loop resumes.
     */
    protected int m_iResult;

    private int m_iType;
    protected String m_sTitle;
    protected String m_sMessage;

    /**
     * Maps DialogInterface.BUTTON_POSITIVE, NEGATIVE and NEUTRAL to the result ID for the current
     * button style; each onCreateDialog call builds it anew.
     */
    private TreeMap<Integer, Integer> m_Results;

    /**
     * Captured when the fragment object is constructed. It hosts the dialog, its UI thread runs
     * show, and its fragment manager holds the fragment.
     */
    protected Activity m_Parent = CFxApplication.GetApplication().GetTopActivity();

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return show(transaction, tag, false);
    }

    /**
     * Adds the fragment to the caller's transaction and commits it, using commitAllowingStateLoss
     * when allowStateLoss is set. Returns the commit's identifier.
     */
    public int show(FragmentTransaction transaction, String tag, boolean allowStateLoss) {
        transaction.add(this, tag);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }

    public static int MessageBox(String sTitle, String sMessage, int iType) {
        Log.i(LOG_TAG, "MessageBox title:   \"" + sTitle + "\"");
        Log.i(LOG_TAG, "MessageBox message: \"" + sMessage + "\"");

        // Arguments travel in a Bundle so onCreateDialog can read them back, including after the
        // framework re-creates the fragment.
        Bundle bundle = new Bundle();
        bundle.putString("title", sTitle);
        bundle.putString("message", sMessage);
        bundle.putInt("type", iType);

        final CFxMessageBox box = new CFxMessageBox();
        box.setArguments(bundle);

        Log.i(LOG_TAG, "MessageBox parent:  " + box.m_Parent);

        // When the caller is not the UI thread, the Runnable is queued and this thread goes
        // straight on to Suspend.
        box.m_Parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    box.show(box.m_Parent.getFragmentManager(), "Dialog");
                } catch (IllegalStateException e) {
                    // The dialog could not be shown; treat it as if the user pressed Cancel.
                    Log.e(LOG_TAG, "cannot properly handle unexpected IllegalStateException: " + e.getMessage());
                    box.m_iResult = CFxMessageBox.IDCANCEL;
                    // Without this Resume the caller would stay suspended, since no click or
                    // cancel will ever arrive.
                    CFxApplication.GetApplication().GetMessageLoop().Resume();
                }
            }
        });

        // Blocks until Resume brings the loop's pause count back to zero. If the UI thread already
        // resumed (count -1), this call brings it to 0 and returns at once.
        CFxApplication.GetApplication().GetMessageLoop().Suspend();

        Log.i(LOG_TAG, "MessageBox done");
        // Holds the clicked button's ID, the style's default if the dialog was cancelled, or
        // IDCANCEL if showing failed.
        return box.m_iResult;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is returned only when there is no parent activity; otherwise an
        // AlertDialog built on m_Parent replaces it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.m_sTitle = bundle.getString("title");
            this.m_sMessage = bundle.getString("message");
            this.m_iType = bundle.getInt("type");
        }

        if (m_Parent == null)
            return dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Parent);
        AlertDialog dlg = builder.create();

        // Neither the back key nor a touch outside closes the AlertDialog itself.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        dlg.setTitle(this.m_sTitle);
        dlg.setMessage(this.m_sMessage);

        // Only bits 0xF0 pick the icon: 0x24 & 0xF0 = 0x20 selects MBIconQuestion. A value with
        // none of the four icon bits leaves the dialog without an icon.
        switch (m_iType & 0xF0) {
            case MBIconStop:
                dlg.setIcon(android.R.drawable.ic_delete);
                break;
            case MBIconQuestion:
                dlg.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case MBIconExclamation:
                dlg.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case MBIconAsterisk:
                dlg.setIcon(android.R.drawable.ic_dialog_info);
                break;
        }

        // Each case registers the button labels, records which result ID each slot returns, and
        // presets m_iResult to the style's default.
        m_Results = new TreeMap<Integer, Integer>();

        // The low four bits pick the buttons: 0x24 & 0xF = 4 selects MBButtonYesNo.
        switch (m_iType & 0xF) {
            case MBButtonOk:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDOK);
                m_iResult = IDOK;
                break;

            case MBButtonOkCancel:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_cancel), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDOK);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDCANCEL);
                // If the dialog ends through onCancel instead of a click, this preset IDCANCEL is
                // what the caller receives.
                m_iResult = IDCANCEL;
                break;
            case MBButtonRetryCancel:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_retry), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_cancel), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDRETRY);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDCANCEL);
                m_iResult = IDCANCEL;
                break;
            case MBButtonYesNoCancel:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_yes), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_no), this);
                dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_cancel), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
                m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDCANCEL);
                m_iResult = IDCANCEL;
                break;
            case MBButtonYesNo:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_yes), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_no), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
                m_iResult = IDNO;
                break;
            case MBButtonAbortRetryIgnore:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_abort), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_retry), this);
                dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_ignore), this);
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDABORT);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDRETRY);
                m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDIGNORE);
                m_iResult = IDIGNORE;
                break;
            case MBButtonSaveDiscardCancel:
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_save), this);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_discard), this);
                dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_cancel), this);
                // Save and Discard reuse IDYES and IDNO, so callers test those constants for this
                // style.
                m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
                m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
                m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDCANCEL);
                m_iResult = IDCANCEL;
                break;
        }
        return dlg;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is one of the DialogInterface.BUTTON_* slots; under MBButtonYesNoCancel, for
        // example, the neutral slot gives IDCANCEL.
        m_iResult = m_Results.get(which).intValue();
        dismiss();

        // Resumes only after m_iResult is stored, so the woken caller reads the chosen ID.
        CFxApplication.GetApplication().GetMessageLoop().Resume();
    }

    /**
     * Leaves m_iResult at the default preset in onCreateDialog and wakes the waiting caller.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        CFxApplication.GetApplication().GetMessageLoop().Resume();
    }

    /**
     * Blocks like MessageBox but labels up to three buttons with the given texts. iType's low four
     * bits still decide which result ID each slot returns, because the inherited onClick uses the
     * map built by the parent's onCreateDialog.
     */
    public static int ChoiceMessageBox(String sTitle,
                                       String sMessage,
                                       final int iType,
                                       String btn1Text,
                                       String btn2Text,
                                       String btn3Text) {
        final CFxChoiceDialog box = new CFxChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", sTitle);
        bundle.putString("message", sMessage);
        bundle.putString("first", btn1Text);
        bundle.putString("second", btn2Text);
        bundle.putString("third", btn3Text);
        bundle.putInt("type", iType);

        box.setArguments(bundle);
        box.m_Parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    box.show(box.m_Parent.getFragmentManager(), "Dialog");
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "cannot properly handle unexpected IllegalStateException: " + e.getMessage());
                    box.m_iResult = CFxMessageBox.IDCANCEL;
                    CFxApplication.GetApplication().GetMessageLoop().Resume();
                }
            }
        });
        // Suspends the same way as MessageBox, so only a click, a cancel or a failed show lets
        // this return.
        CFxApplication.GetApplication().GetMessageLoop().Suspend();

        // With iType MBButtonYesNoCancel, for example, pressing the first text returns IDYES, the
        // second IDNO and the third IDCANCEL.
        return box.m_iResult;
    }

    /**
     * Keeps the parent's result map and default result but replaces the parent's dialog with one
     * carrying labels chosen by the caller.
     */
    public static class CFxChoiceDialog extends CFxMessageBox {
        private String m_First;
        private String m_Second;
        private String m_Third;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Called for its side effects only: it reads the type argument, fills m_Results and
            // presets m_iResult. The AlertDialog it returns is discarded.
            super.onCreateDialog(savedInstanceState);

            Bundle bundle = this.getArguments();
            if (bundle != null) {
                this.m_sTitle = bundle.getString("title");
                this.m_sMessage = bundle.getString("message");
                m_First = bundle.getString("first");
                m_Second = bundle.getString("second");
                m_Third = bundle.getString("third");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(m_Parent);
            AlertDialog dlg = builder.create();

            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);

            dlg.setTitle(this.m_sTitle);
            dlg.setMessage(this.m_sMessage);

            dlg.setButton(DialogInterface.BUTTON_POSITIVE, m_First, this);
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, m_Second, this);
            // Without a third text no neutral button is shown, leaving two choices.
            if (m_Third != null)
                dlg.setButton(DialogInterface.BUTTON_NEUTRAL, m_Third, this);

            return dlg;
        }
    }
}
