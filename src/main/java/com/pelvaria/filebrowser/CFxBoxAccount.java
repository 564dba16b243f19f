/*
 * Browser row for the Box account entry. It shows the Box logo and a fixed label, has no path,
 * size or date, and on a click starts Box authentication if the connection is not linked yet.
 */
package com.pelvaria.filebrowser;

import android.view.View;
import android.widget.ImageView;

import com.box.androidsdk.content.models.BoxSession;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

public class CFxBoxAccount extends CFxFileBrowserItem
{
    BoxSession m_Session;

    public CFxBoxAccount()
    {
        super("");
    }

    @Override
    public void SaveLocal()
    {

    }

    @Override
    public void SetData(View view)
    {
        view.setOnClickListener(this);
        m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
        m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
        m_ViewHolder.m_FileProperties.setVisibility(View.GONE);
        m_ViewHolder.m_Progressor.setVisibility(View.GONE);
        m_ViewHolder.m_arrow.setVisibility(View.VISIBLE);
        // CENTER keeps the logo at its own size inside the preview.
        m_ViewHolder.m_Preview.setImageResource(R.drawable.boxlogo_white);
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
    }

    @Override
    public void OnClick()
    {
        CFxApplication app = CFxApplication.GetApplication();
        CFxFileBrowser browser = app.GetBrowser();
        CFxBoxConnection box = browser.GetBoxConnection();
        // A click on an already linked account does nothing here, and the authentication callback
        // ignores its result.
        if (!box.IsLinked())
        {
            box.RequestAuthentication(new CFxBoxConnection.OnConnectedListener()
            {
                @Override
                public void onConnected(boolean result)
                {

                }
            });
        }
    }

    @Override
    public String GetDisplayName()
    {
        return "Box";
    }

    /**
     * The account entry has no cache path, so callers get null.
     */
    @Override
    public String GetFullPathName()
    {
        return null;
    }

    @Override
    public long GetLastModified()
    {
        return 0;
    }

    @Override
    public long GetSize()
    {
        return 0;
    }
}
