package com.pelvaria.ares;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Started for result (request 13401) by CFxJNIEntryPoint.ScanBarCode. No camera decoder is
 * linked, so the code is typed in. OK returns RESULT_OK with the text in the EXTRA_RESULT string
 * extra; Cancel or back returns RESULT_CANCELED with no data.
 */
public class CFxBarCodeScanner extends CFxActivity
{
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    private EditText m_Code;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        m_Code = new EditText(this);
        m_Code.setSingleLine(true);
        m_Code.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(m_Code, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancel);

        Button ok = new Button(this);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT, m_Code.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        buttons.addView(ok);

        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
