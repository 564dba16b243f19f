/*
 * Shows the purchase thank-you layout and closes the screen when its OK button is pressed.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CFxThanksActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_thanks);
        
        // The cast assumes btnThanksOk in purchase_thanks is a Button.
        Button btnOk = (Button)findViewById(R.id.btnThanksOk);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

}
