/*
 * Shows the settings dialog: three switches loaded from the Touch preferences, buttons that open
 * the about dialog, the terms page and the privacy page, and OK and cancel buttons. onCreateDialog
 * first calls onUpdateDialog, which inflates the layout and builds the AlertDialog once, then
 * wires every control against that shared view. OK writes the switch states back, saves the
 * profile, copies the data-collection flag into the LICENSE shared preferences and the analytics
 * lock, and asks for a restart when that flag changed. Cancel closes without writing anything.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ui.CFxImageButton;
import com.pelvaria.ui.CFxSwitchButton_old;

public class CFxDlgSettings extends DialogFragment
{
    /**
     * Built once by onUpdateDialog and returned from onCreateDialog; every close path dismisses
     * this instance.
     */
    private AlertDialog m_Dialog;
    /**
     * Settings layout, inflated once; every findViewById in this class searches it.
     */
    private View m_View;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Must run before any lookup below, since the first call creates m_View and m_Dialog and
        // later calls leave them as they are.
        onUpdateDialog();

        final CFxSwitchButton_old cbQuickTour = m_View.findViewById(R.id.cbQuickTour);
        // Each switch starts from the stored value; nothing is written until OK is pressed.
        Boolean bQuickTour = CFxApplication.GetApplication().GetPreferences().Touch().GetShowQuicktourOnStartup();
        cbQuickTour.setChecked(bQuickTour);

        final CFxSwitchButton_old cbCleanUp = m_View.findViewById(R.id.cbCleanUp);
        Boolean bCleanUp = CFxApplication.GetApplication().GetPreferences().Touch().GetCleanUpOfflineFiles();
        cbCleanUp.setChecked(bCleanUp);

        final CFxSwitchButton_old cbCollectData = m_View.findViewById(R.id.cbCollectData);
        Boolean bCollectData = CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData();
        cbCollectData.setChecked(bCollectData);

        CFxImageButton btnAbout = m_View.findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // show dialog
                CFxDlgAbout About = new CFxDlgAbout();
                // The about dialog is shown through the fragment manager on top of settings, which
                // this handler does not dismiss.
                About.show(getFragmentManager(), "Dialog");
            }
        });

        CFxImageButton btnTermsOfUse = m_View.findViewById(R.id.btnTermsOfUse);
        btnTermsOfUse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open web page
                String strLanguage = CFxApplication.GetApplication().GetLanguage();
                String strLocalUrl = "file:///android_asset/Support/messages/" + strLanguage + "/Terms_of_Use.html";
                Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("url", strLocalUrl);
                intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
                startActivity(intent);

            }
        });

        CFxImageButton btnPrivacyPolicy = m_View.findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // open web page
                try
                {
                    // The privacy page opens in whatever app handles ACTION_VIEW for the URL; if
                    // none exists, startActivity throws and the catch shows an error dialog
                    // instead.
                    String url = getResources().getString(R.string.privacy_url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
                    alertDialogBuilder.setMessage(getResources().getString(R.string.licensing_internal_error) + ".");
                    alertDialogBuilder.setTitle(R.string.licensing_key_error);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.show();
                }

            }
        });

        ImageButton btnHelp = m_View.findViewById(R.id.id_dlg_btn_help);
        // Settings has no help, so that button is removed from the layout.
        btnHelp.setVisibility(View.GONE);
        ImageButton btnCancel = m_View.findViewById(R.id.id_dlg_dtn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Closing here drops any switch changes, because preferences are written only in
                // the OK handler.
                m_Dialog.dismiss();
            }
        });

        ImageButton btnOK = m_View.findViewById(R.id.id_dlg_btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Must be computed before the setters below; after SetCollectData the stored value
                // equals the switch and this comparison would always be false.
                final boolean bCollectDataChanged = (cbCollectData.IsChecked() != CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData());

                CFxApplication.GetApplication().GetPreferences().Touch().SetShowQuicktourOnStartup(cbQuickTour.IsChecked());
                CFxApplication.GetApplication().GetPreferences().Touch().SetCleanUpOfflineFiles(cbCleanUp.IsChecked());
                CFxApplication.GetApplication().GetPreferences().Touch().SetCollectData(cbCollectData.IsChecked());

                // Called after the three setters, so it runs with the new values already in the
                // Touch preferences.
                CFxJNIEntryPoint.ProfileSave();

                // Update the Boolean in the Shared Preferences
                SharedPreferences settings = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
                // The same flag is also kept in the package's LICENSE shared preferences file
                // under the key CollectData; commit writes it synchronously.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("CollectData", cbCollectData.IsChecked());
                editor.commit();

                // Analytics is locked exactly when data collection is off.
                CFxApplication.GetApplication().GetAnalytics().setLocked(!cbCollectData.IsChecked());

                // Only a change of the data-collection switch needs the restart notice; any other
                // change closes settings at once.
                if (bCollectDataChanged)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(R.string.title_information);
                    builder.setMessage(R.string.please_restart_application);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Reads the value written at OK time, so it matches the switch as it
                            // was then: checked logs in and calls EnableFirebase(true), unchecked
                            // logs out and calls EnableFirebase(false).
                            if (CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData() == true)
                            {
                                CFxIntercom.getInstance().LoginIntercom();
                                CFxApplication.GetApplication().GetAnalytics().EnableFirebase(true);
                            }
                            else
                            {
                                CFxIntercom.getInstance().LogoutIntercom();
                                CFxApplication.GetApplication().GetAnalytics().EnableFirebase(false);
                            }

                            // Settings closes only after the notice is acknowledged.
                            m_Dialog.dismiss();
                        }
                    });
                    // Cancelling the notice also closes settings, but skips the login and
                    // analytics calls above.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            m_Dialog.dismiss();
                        }
                    });
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
                else
                    m_Dialog.dismiss();
            }
        });

        // When feature_accept_license is 1 the data-collection switch is shown but disabled, and
        // OK writes back its loaded value.
        if (getResources().getInteger(R.integer.feature_accept_license) == 1)
        {
            cbCollectData.setEnabled(false);
        }

        // hide the clean-up option for products 5 and 3
        if ((CFxApplication.GetApplication().getProduct() == CFxApplication.PRODUCT_COREL || CFxApplication.GetApplication().getProduct() == CFxApplication.PRODUCT_DST) == true)
        {
            // For these two product values the clean-up switch and its note are hidden; the switch
            // still holds its loaded value, so OK writes that value back.
            View cfv_cu = m_View.findViewById(R.id.cbCleanUp);
            cfv_cu.setVisibility(View.GONE);

            View lblExtraNote = m_View.findViewById(R.id.lblExtraNote);
            lblExtraNote.setVisibility(View.GONE);
        }

        return m_Dialog;
    }

    /**
     * Lazy set-up shared with onCreateDialog: inflates the layout only while m_View is null and
     * builds the AlertDialog only while m_Dialog is null, so repeated calls reuse both.
     */
    public void onUpdateDialog()
    {
        if (m_View == null)
        {
            // Inflate custom content
            LayoutInflater factory = LayoutInflater.from(getActivity());
            m_View = factory.inflate(R.layout.settings, null, false);
            TextView dlgName = m_View.findViewById(R.id.dlgName);
            dlgName.setText(R.string.settings);

            // feature_quicktour
            if (getResources().getInteger(R.integer.feature_quicktour) == 0)
            {
                // With feature_quicktour set to 0 the quick-tour switch is hidden and the spacing
                // around it removed, so the clean-up row sits without a gap.
                m_View.findViewById(R.id.llQuickTour).setPadding(0, 0, 0, 0);
                m_View.findViewById(R.id.cbQuickTour).setVisibility(View.GONE);
                // The cast requires llCleanUp to sit inside a LinearLayout; the margins are
                // changed on its existing params object.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_View.findViewById(R.id.llCleanUp).getLayoutParams();
                params.setMargins(0, 0, 0, 0);
            }
        }
        // The dialog wraps m_View, so the view must already be inflated above.
        if (m_Dialog == null)
        {
            // Build displayed dialog
            m_Dialog = new AlertDialog.Builder(getActivity()).setView(m_View).create();
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        // Uses m_View, so this relies on onCreateDialog having created it; before that m_View is
        // null.
        m_View.invalidate();

        super.onConfigurationChanged(newConfig);
    }

}
