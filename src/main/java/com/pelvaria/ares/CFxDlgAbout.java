/*
 * Builds the About dialog lazily and caches it. The first call inflates the layout once and fills
 * in the version line and the message text. A dialog is then wrapped around that view, also only
 * once. onCreateDialog calls this builder and returns the cached dialog, so repeated calls reuse
 * the same view and dialog instead of rebuilding them.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CFxDlgAbout extends DialogFragment {

    private AlertDialog m_Dialog;
    private View m_View;

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        onUpdateDialog();

        return m_Dialog;
    }

    public void onUpdateDialog() {
        if(m_View == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            m_View = inflater.inflate(R.layout.about, null, false);
            TextView tv = (TextView) m_View.findViewById(R.id.dlg_about_message);
            TextView version_view = (TextView) m_View.findViewById(R.id.dlg_about_version);
            String version_str = getString(R.string.about_version_title);
            // Adds placeholders for versionName and versionCode. For example, name "2.1" and code
            // 45 give "<title> - 2.1 (45)".
            version_str += " - %1$s (%2$s)";
            try {
                PackageInfo manager = CFxApplication.GetApplication().getPackageManager().getPackageInfo(
                        CFxApplication.GetApplication().GetPackageName(), 0);
                version_str = String.format(version_str, manager.versionName, manager.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Part one takes the app name as its format argument. Parts two and three are appended
            // without formatting.
            String baseString = String.format(getResources().getString(R.string.about_message_part1), getResources().getString(R.string.app_name));
            baseString += getResources().getString(R.string.about_message_part2) +
                            getResources().getString(R.string.about_message_part3);
            // Drops one space after each newline, so "a\n b" becomes "a\nb".
            tv.setText(baseString.replaceAll("\n ", "\n"));
            version_view.setText(version_str);
        }
        // The title is set after creation. Because the dialog is kept, it is built only on the
        // first call.
        if (m_Dialog == null) {
            m_Dialog = new AlertDialog.Builder(getActivity())
                    .setView(m_View)
                    .create();
            m_Dialog.setTitle(R.string.app_name);
        }
    }

}
