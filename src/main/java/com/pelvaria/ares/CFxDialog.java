/*
 * Dialog fragment kept across configuration changes, with a hand-managed reference count that
 * starts at 1. AddRef and Release move the count, and NumRef reads it. Other code uses the public
 * surface and started flag.
 */
package com.pelvaria.ares;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import org.qtproject.qt5.android.QtSurface;

public class CFxDialog extends DialogFragment {
    private int m_iCount;
    private Context m_Context;
    private int m_iWidth;
    private int m_iHeight;
    public QtSurface m_surface;
    public boolean m_bStarted = false;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment. This one
     * leaves the context null.
     */
    public CFxDialog() {
        m_Context = null;
        m_iCount = 1;
    }

    CFxDialog(Context context) {
        m_Context = context;
        m_iCount = 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the reference count, context and surface when the activity
        // is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void AddRef(){
        m_iCount++;
    }

    public int NumRef(){
        return m_iCount;
    }

    /**
     * The count is never clamped and nothing is released at zero. Callers must check NumRef
     * themselves.
     */
    public void Release(){
        m_iCount--;
    }
}
