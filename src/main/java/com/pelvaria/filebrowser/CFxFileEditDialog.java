/*
 * Shows a file's action menu as an AlertDialog whose list comes from a CFxFileBrowserItem, and
 * also offers a static prompt for entering a new file name. newInstance attaches the item.
 * onCreateDialog builds the list, dims some entries through the inner adapter and sends each tap
 * back to the item's OnMenuAction. Items with an email-notification entry also send a command for
 * that file when the dialog is built. The rename prompt checks the text, reopens itself on bad
 * input and passes the final name, with the old extension added back, to a callback. A static dpi
 * factor, set when the menu is built, scales the padding of the rename field.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxRunCommandTool;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxFileEditDialog extends DialogFragment implements
        DialogInterface.OnClickListener {
    /**
     * Set through setBrowserItem; onCreateDialog checks it for null before building anything.
     */
    public CFxFileBrowserItem m_Item;
    /**
     * Screen pixels per 160 dpi unit, taken from xdpi in onCreateDialog. It stays 1.0 until a menu
     * dialog has been built, so the rename field then gets unscaled padding.
     */
    private static float s_dpiFactor = 1.0f;

    /**
     * Callback pair for a confirmation dialog: doAction must be supplied, and cancelAction is an
     * optional hook that does nothing by default.
     */
    public static abstract class CFxOnDeleteDialogResult {
        public abstract void doAction();
        public void cancelAction() {
        }
    }

    /**
     * Menu adapter backed by an array. It sets each row's opacity and then lets the browser item
     * adjust the row that the default text view produced.
     */
    public class CFxFileEditMenuAdapter extends ArrayAdapter<String> {

        String[] m_strings;

        private CFxFileEditMenuAdapter(@NonNull Context context, int resource,
                                       String[] objects) {
            super(context, resource, objects);
            m_strings = objects;
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The default simple_list_item_1 row is a TextView, and the cast below relies on that.
            View view = super.getView(position, convertView, parent);

            // Dim PDF items when the license has expired
            TextView textView = (TextView)view;
            boolean bExpired = LicensingAndroidUtils.getInstance().isExpired();
            String item = textView.getText().toString();
            // Such rows stay clickable; the click listener in onCreateDialog makes the same check
            // and asks for the full version instead of running the action.
            if (bExpired == true && item.contains("PDF")) {
                view.setAlpha(.3f);
            } else {
                // Alpha is reset on every bind because a recycled row may still carry the dimmed
                // value from an earlier position.
                view.setAlpha(1.f);
            }

            // Dim the email notifications item while it is pending or has failed
            if (m_Item.GetEmailNotificationIndex() == position) {
                    CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                    String sWait = browser.getResources().getString(R.string.browsermenu_email_notifications_wait);
                    String sFail = browser.getResources().getString(R.string.browsermenu_email_notifications_fail);
                    boolean bInProgress = item.equals(sWait) || item.equals(sFail);
                    view.setAlpha(bInProgress ? .3f : 1.f);
            }

            // Runs last, so the item's own changes can override the opacity set above.
            m_Item.OnShowMenuItem(view, position);

            return view;
        }

        /**
         * ArrayAdapter's array constructor wraps the array as a backed list, so writing into
         * m_strings changes what the adapter shows, and notifyDataSetChanged redraws the rows. For
         * example, replaceItem(2, sWait) makes row 2 show the wait text, and dims it if 2 is the
         * email index.
         */
        public void replaceItem(int position, String text) {
            m_strings[position] = text;
            notifyDataSetChanged();
        }
    }

    public void setBrowserItem(CFxFileBrowserItem item) {
        m_Item = item;
    }

    /**
     * Returns null when the item has no menu, so callers must check the result before showing it.
     */
    public static CFxFileEditDialog newInstance(CFxFileBrowserItem item) {
        if (item.GetMenu() == null)
            return null;

        CFxFileEditDialog f = new CFxFileEditDialog();
        f.setBrowserItem(item);
        return f;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This can happen when the fragment is created without setBrowserItem, such as a
        // re-creation through the no-argument constructor. The dialog is then hidden and
        // dismissed, and a plain default dialog is returned to meet the non-null contract.
        if (m_Item == null) {
            setShowsDialog(false); // dialog wasn't started fully, at least
            dismiss(); // not display dialog and dismiss window
            return super.onCreateDialog(savedInstanceState);
        }

        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);

        builder.setTitle(m_Item.GetDisplayName());

        DisplayMetrics metrics = browser.getResources().getDisplayMetrics();
        // For example, an xdpi of 320 gives a factor of 2.0, so the rename padding of 18 and 20
        // becomes 36 and 40 pixels.
        s_dpiFactor = metrics.xdpi / 160.0f;

        View v = browser.getLayoutInflater().inflate(R.layout.listview, null);

        builder.setView(v);

        ListView listView = (ListView) v.findViewById(R.id.listView1);

        // Position is the row index into m_Item.GetMenu(), the same index that OnMenuAction
        // receives.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TextView textView = (TextView) view;
            boolean bExpired = LicensingAndroidUtils.getInstance().isExpired();
            String item = textView.getText().toString();
            if (bExpired == true && item.contains("PDF")) {
                CFxJNIEntryPoint.RequestFullVersion();
            } else {
                m_Item.OnMenuAction(position);
                // The menu is dismissed only after a real action; the expired-PDF branch leaves it
                // open.
                dismiss();
            }
        });

        // Assumes any item with a non-negative email-notification index is a CFxAresKudoDrawing.
        // The command is sent each time the dialog is built, with the file id on its own line.
        if (m_Item.GetEmailNotificationIndex() >= 0)
        {
            String fileId = ((CFxAresKudoDrawing)m_Item).m_Item.id;
            CFxRunCommandTool.ExecuteCommand("_EMAILNOTIFICATIONS\n" + fileId + "\n");
        }

        listView.setAdapter(new CFxFileEditMenuAdapter(browser,
                android.R.layout.simple_list_item_1, m_Item.GetMenu()));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Callback for the rename prompt: doAction receives the checked name with its extension, and
     * cancelAction is an optional hook run on Cancel.
     */
    public static abstract class CFxOnNewFileNameDialogResult {
        public abstract void doAction(String newName);

        public void cancelAction() {
        }
    }

    /**
     * Overload that uses the application's browser activity as the dialog context.
     */
    static void NewFileNameDialog(String sOldFileName, CFxOnNewFileNameDialogResult callback) {
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        NewFileNameDialog(browser, sOldFileName, callback);
    }

    public static void NewFileNameDialog(final Context context, String sOldFileName, CFxOnNewFileNameDialogResult callback) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        // The old name must contain a dot. The extension runs from the last dot to the end, so
        // "site.plan.dwg" gives ".dwg".
        final String sExtension = sOldFileName.substring(sOldFileName.lastIndexOf("."), sOldFileName.length());

        input.setText(sOldFileName);
        input.setSingleLine();

        // Preselects only the base name, so for "plan.dwg" only "plan" is selected, and typing
        // replaces it while the extension stays.
        input.setSelection(0, sOldFileName.length() - sExtension.length());
        input.setPadding(Math.round(18 * s_dpiFactor), Math.round(20 * s_dpiFactor), Math.round(18 * s_dpiFactor), Math.round(20 * s_dpiFactor));
        input.setTextSize(18);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.requestFocus();

        alert.setTitle(R.string.inputFileName);
        alert.setView(input);
        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The keyboard is closed before control goes back to the caller's
                        // cancelAction.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                        callback.cancelAction();
                    }
                });

        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String sNewFileName = input.getText().toString().trim();

                        // We need to validate the name of the file
                        // and ask the user to re-enter the file name
                        // if the file name is invalid.
                        boolean isInvalid =
                                !sNewFileName.isEmpty() && !sNewFileName.equals(sExtension) ? false : true;
                        // The check runs on the trimmed text. Any listed character anywhere in
                        // the name rejects it.
                        if (sNewFileName.matches(".*[<>/\\\":;?*|,=`].*") || isInvalid) {
                            String message = String.format(CFxApplication.GetApplication().getResources().getString(R.string.invalid_filename_warning), sNewFileName);
                            AlertDialog.Builder alertInvalidFileName = new AlertDialog.Builder(context);
                            alertInvalidFileName.setMessage(message);
                            // We create the callback that re-display the dialog.
                            alertInvalidFileName.setPositiveButton(R.string.ok, (dialog1, which) -> {
                                // Opens a fresh prompt from the old name, so the rejected text is
                                // not kept; the same callback is passed on so that a later valid
                                // entry still reaches it.
                                NewFileNameDialog(context, sOldFileName, callback);
                            });
                            alertInvalidFileName.show();
                            return;
                        }

                        // Add the extension if the user left it out
                        if (!sNewFileName.endsWith(sExtension)) {
                            sNewFileName += sExtension;
                        }

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }

                        callback.doAction(sNewFileName);
                    }
                });

        // show() creates the dialog, which getButton below needs; the window of the returned
        // dialog then gets the soft input mode.
        AlertDialog dialog = alert.show();

        // Open the keyboard when getting focus on text edit control
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Sending the ENTER key to the dialog input activates the "OK" button
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done or Search action and a hardware Enter key-down all take the
                // same path as tapping OK, including the name check.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || // Keyboard button check
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { // Hardware keyboard check
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.callOnClick(); // Press the "OK" button
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Required by DialogInterface.OnClickListener but left empty; menu taps are handled by the
     * ListView item listener set in onCreateDialog.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
