/*
 * An ImageButton that can be created without a Context by using the application object, and that
 * keeps a long value set by SetThis and returned by GetThis.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.pelvaria.ares.CFxApplication;

public class CFxImageButton extends ImageButton {
    private long m_iAddress;

    void SetThis(long Address) {
        m_iAddress = Address;
    }

    long GetThis() {
        return m_iAddress;
    }

    public CFxImageButton() {
        super(CFxApplication.GetApplication());
    }

    public CFxImageButton(Context context) {
        super(context);
    }

    public CFxImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CFxImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
