/*
 * A startup web page screen whose Next button opens the EULA screen and waits for its result. When
 * the EULA returns OK, this screen also finishes with OK; otherwise it stays open. Links tapped in
 * the page open in an external viewer instead of the embedded web view.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class CFxPrivacyStartupActivity extends CFxWebViewActivity
{

    /**
     * Request code that links the EULA result back to this screen in onActivityResult.
     */
    public static final int EULA_REQUEST = 100010;

    public class CFxPrivacyStartupActivityWebViewClient extends CFxWebViewActivity.CFxWebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the web view from loading the link itself; every URL goes to
            // whichever activity handles ACTION_VIEW.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }
    }

    @Override
    CFxWebViewClient getWebViewClient()
    {
        return new CFxPrivacyStartupActivityWebViewClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button btn = (Button)findViewById(R.id.btnOk);
        btn.setText(R.string.next);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String url = "file:///android_asset/Support/messages/"
                        + CFxApplication.GetApplication().GetLanguage() + "/Eula.html";
                Intent i = new Intent(v.getContext(), CFxEulaStartupActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtra("url", url);
                i.putExtra("title", getResources().getString(R.string.licensing_iap_eula));
                startActivityForResult(i, EULA_REQUEST);
            }
        });

        // Hides the shared bar's show-on-start box and back button, leaving Next as the only way
        // forward.
        View checkBox = findViewById(R.id.showOnStart);
        checkBox.setVisibility(View.GONE);

        View backBtn = findViewById(R.id.btn_back);
        backBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        if (requestCode == EULA_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // An OK from the EULA is passed up with an empty intent. Any other result leaves
                // this screen open so the user can press Next again.
                setResult(RESULT_OK, new Intent());
                finish();
            }
            else
                super.onActivityResult(requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public int getmContentView()
    {
        return R.layout.webview_with_bar;
    }

}
