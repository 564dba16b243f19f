/*
 * Builds a tool whose label and icon come from a menu item's final values. Its child view is a
 * hidden vertical panel, anchored right and vertically centred in a RelativeLayout parent, to
 * which buttons are appended. Activating it makes it the active tool set on the active document's
 * ribbon bar; its action and deactivation do nothing.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

public class CFxMenuTool extends CFxTool {

    public CFxMenuTool(Context context, CFxMenuItemInfo mii) {
        super(context, mii.GetFinalLabel(), mii.m_IconId, mii.GetFinalIcon());

        m_Definition = mii;

        m_View = new LinearLayout(context);
        m_View.setBackgroundResource(R.drawable.menu_tool_background);
        // Starts GONE, and nothing in this class makes it visible.
        m_View.setVisibility(View.GONE);
        ((LinearLayout) m_View).setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        m_View.setLayoutParams(params);
    }

    @Override
    public View GetChildView() {
        return m_View;
    }

    /**
     * Buttons stack top to bottom in the order added, since the panel is a vertical LinearLayout.
     */
    public void addButton(CFxTool button) {
        ((LinearLayout) m_View).addView(button);
    }

    @Override
    public void DoAction() {
    }

    @Override
    public void Activate(Animation Anim) {
        CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveToolSet(this);
    }

    @Override
    public void Deactivate(Animation Anim) {
    }

    public List<CFxMenuItemInfo> getMenuItems() {
        return m_menuItems;
    }

    private List<CFxMenuItemInfo> m_menuItems;
    public CFxMenuItemInfo m_Definition;

}
