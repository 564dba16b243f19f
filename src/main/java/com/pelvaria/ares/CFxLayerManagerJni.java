/*
 * Java side of a native layer manager: native methods report layer count, names, active layer and
 * on or frozen states, both statically and per instance. The native object's address is stored
 * with SetThis and read back with GetThis. Invalidate refreshes one row of the layer tool's list:
 * it rewrites the row's two toggle commands and icons from the native flags, then redraws that row
 * on the UI thread.
 */
package com.pelvaria.ares;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class CFxLayerManagerJni {
    /**
     * Stays 0 until SetThis stores an address.
     */
    private long m_iAddress = 0;

    void SetThis(long address) {
        m_iAddress = address;
    }

    long GetThis() {
        return m_iAddress;
    }

    public static native boolean getState(int i);
    public static native boolean getStateByName(String name);
    public static native boolean getFreezeStateByName(String name);
    public static native String getName(int i);
    public static native int getCount();

    public native void Init();
    public native void Destroy();
    public native void Populate();
    public native int GetCount();
    public native String GetName(int i);
    public native String GetActiveName();
    public native boolean GetState(int i);
    public native boolean GetFreezeState(int i);

    public void Rebuild(){
    }

    /**
     * Bit 0 of flags means the layer is on, bit 1 that it is frozen.
     */
    public void Invalidate(final int iIndex, int flags, final String layerName) {
        final CFxDocumentActivity pDoc = CFxApplication.GetApplication().GetActiveDocument();
        CFxBaseTool pTool = pDoc.GetRibbonBar().GetTools().GetLayerTool();
        final ListView list = (ListView)pTool.GetChildView();
        // A hidden list means the menu is closed, so nothing is updated.
        if(list.getVisibility() != View.VISIBLE) return; // menu closed
        ListAdapter base = list.getAdapter();
        // A list with header or footer views wraps its adapter, so the real adapter is unwrapped
        // first.
        final CFxListTool.CFxListAdapter adapter = (base instanceof WrapperListAdapter)?
            (CFxListTool.CFxListAdapter)(((WrapperListAdapter)base).getWrappedAdapter()):
            (CFxListTool.CFxListAdapter)base;
        if (adapter == null) return;
        CFxMenuItemInfo info =  adapter.getItem(iIndex);
        boolean on = (flags & 1) != 0;
        boolean frozen = (flags & 2) != 0;
        // Each command toggles the current state: a layer that is on gets _OFF with its quoted
        // name, and a frozen one gets _THAW.
        info.m_Command = new StringBuilder("_-LAYER\n").append(on?"_OFF\n":"_ON\n").
                append('"').append(layerName).append('"').append("\n\n").toString();
        info.m_IconId = on?R.drawable.layer_on:R.drawable.layer_off;
        info.m_Command2 = new StringBuilder("_-LAYER\n").append(frozen?"_THAW\n":"_FREEZE\n").
                append('"').append(layerName).append('"').append("\n\n").toString();
        info.m_IconId2 = frozen? R.drawable.layer_freeze:R.drawable.layer_unfrozen;
        pDoc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int first = list.getFirstVisiblePosition();
                // getChildAt counts only visible rows, so the index is shifted by the first
                // visible position and the header count; passing the existing view rebinds it in
                // place.
                adapter.getView(iIndex,list.getChildAt(iIndex-first + list.getHeaderViewsCount()),list);
            }
        });

    }

}
