/*
 * Message screen with an OK button that closes it and a checkbox that stores its state as the
 * show_timebomb flag in the app's MAIN shared preferences. The checkbox starts checked when the
 * key is missing, and each toggle is saved at once.
 */
package com.pelvaria.ares;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CFxTimeBombMessageActivity extends CFxActivity
{
    private SharedPreferences m_prefs = null;
    
    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        
        setContentView(R.layout.first_timebomb_message);
        
        CFxApplication app = CFxApplication.GetApplication();
        // The preferences file is named from the package name plus ".MAIN"; mode 0 is private
        // mode.
        m_prefs = getSharedPreferences(app.GetPackageName() + ".MAIN", 0);
        
        Button okBtn = (Button)findViewById(R.id.btnOk);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        CheckBox showTimeBomb = (CheckBox)findViewById(R.id.showOnStart);
        showTimeBomb.setChecked(m_prefs.getBoolean("show_timebomb", true));
        showTimeBomb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                // commit writes synchronously, so the choice is stored before the listener
                // returns.
                m_prefs.edit().putBoolean("show_timebomb", isChecked).commit();
            }
        });        
                
        
    }
}
