/*
 * Screen that shows the expired layout and closes itself when its OK button is tapped.
 */
package com.pelvaria.ares;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CFxTimeBombExpiredActivity extends CFxActivity
{
    
    @Override
    public void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        
        setContentView(R.layout.time_bomb_expired);
        
        // The OK button only finishes this activity; where the user lands next depends on the back
        // stack.
        Button expiredOk = (Button)findViewById(R.id.btnExpiredOk);
        expiredOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onPause()
    {
        
        super.onPause();
    }
}
