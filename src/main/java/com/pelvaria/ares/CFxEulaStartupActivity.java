/*
 * Shows the license agreement page with an Accept button that stays disabled until the agreement
 * checkbox is ticked. Accepting stores the current eula_version in the package's LICENSE shared
 * preferences, returns RESULT_OK and finishes.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class CFxEulaStartupActivity extends CFxWebViewActivity
{
    /**
     * onCreate finds tvTop, btnOk and showOnStart after super.onCreate, so this layout must
     * contain them.
     */
    @Override
    public int getmContentView()
    {
        return R.layout.webview_with_bar;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TextView tv = findViewById(R.id.tvTop);
        tv.setVisibility(View.VISIBLE);
        // The app name fills the format placeholder of read_license_agreement.
        tv.setText(String.format(getResources().getString(R.string.read_license_agreement),getResources().getString(R.string.app_name)));
        final Button btnAccept = findViewById(R.id.btnOk);
        btnAccept.setText(R.string.accept);
        btnAccept.setEnabled(false);

        btnAccept.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        // Stores the resource's version number under accepted_eula_version; commit
                        // writes it before the result is returned.
                        int iCurrentEula = getResources().getInteger(R.integer.eula_version);
                        SharedPreferences pref = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("accepted_eula_version", iCurrentEula);
                        editor.commit();

                        Intent returnIntent = new Intent();
                        // The empty intent carries only RESULT_OK; leaving any other way sets no
                        // result in this class.
                        setResult(Activity.RESULT_OK,returnIntent);
                        finish();
                    }
                });

        CheckBox showOnStartup = findViewById(R.id.showOnStart);
        showOnStartup.setText(R.string.accept_license_agreement);
        showOnStartup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked)
            {
                // Unticking the box disables Accept again.
                btnAccept.setEnabled(bChecked);
            }
        });


    }
}
