package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base of the app's screens. The screen in front is the application's top activity, which the
 * engine callbacks and dialogs use. Popup windows a screen opens are closed together by
 * DismissOpenPopupWindow.
 */
public class CFxActivity extends AppCompatActivity
{
    private final ArrayList<PopupWindow> m_OpenPopupWindows = new ArrayList<PopupWindow>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CFxApplication.GetApplication().SetTopActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CFxApplication.GetApplication().SetTopActivity(this);
    }

    /**
     * Opens the licence login page on top of this screen.
     */
    public void OpenLoginPage()
    {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Opens the login page from any activity; a CFxActivity decides itself how.
     */
    public static void OpenLoginPage(Activity activity)
    {
        if (activity instanceof CFxActivity)
            ((CFxActivity) activity).OpenLoginPage();
        else if (activity != null)
            activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Starts single sign-on in the browser at the "url" of the FeatureSSO resource, for its
     * "domain". The sign-in
     * page redirects back with a "state" parameter, which CFxFileBrowser.onNewIntent exchanges for
     * the login token. bForceLogin asks the sign-in page for the credentials again (after a logout).
     */
    public void RunSSO(boolean bForceLogin)
    {
        if (getString(R.string.FeatureSSO).isEmpty())
            return;

        String domain = CFxJNIEntryPoint.GetResource("FeatureSSO/domain");
        Uri.Builder uri = Uri.parse(CFxJNIEntryPoint.GetResource("FeatureSSO/url")).buildUpon();
        if (domain != null && !domain.isEmpty())
            uri.appendQueryParameter("domain", domain);
        if (bForceLogin)
            uri.appendQueryParameter("prompt", "login");
        startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
    }

    public void RegisterOpenPopupWindow(PopupWindow popup)
    {
        m_OpenPopupWindows.add(popup);
    }

    public void UnregisterOpenPopupWindow(PopupWindow popup)
    {
        m_OpenPopupWindows.remove(popup);
    }

    public void DismissOpenPopupWindow()
    {
        for (PopupWindow popup : new ArrayList<PopupWindow>(m_OpenPopupWindows))
            popup.dismiss();
        m_OpenPopupWindows.clear();
    }
}
