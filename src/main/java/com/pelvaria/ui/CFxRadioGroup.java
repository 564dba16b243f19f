/*
 * Wraps an Android RadioGroup as a CFxLayoutItem whose buttons are registered with m_LayoutData by
 * AddRadioButton and attached as views only when Validate runs. Validate picks layout params for
 * each pending button by orientation, adds the button, applies its enabled and checked state, then
 * clears the pending list and marks the group valid. Measured height comes from
 * GetCalculatedHeight, which uses the preferred height if one is set and otherwise the children's
 * heights. Measured width is left to RadioGroup. Visibility, weight, parent and validity are
 * stored here for the surrounding layout code.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pelvaria.ares.CFxApplication;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxRadioGroup extends RadioGroup implements CFxLayoutItem {
    /**
     * Pixel sizes of 10 dip and 1 dip, shared by every instance and computed by the first
     * no-argument construction. Until then they stay 0, so s_Dip1 adds no spacing and s_Dip10
     * gives no left margin.
     */
    static int s_Dip10;
    static int s_Dip1;
    static int s_Height;
    /**
     * Opaque address set through SetThis and returned by GetThis; nothing else in this class reads
     * it.
     */
    private long m_iAddress;

    void SetThis(long p_iAddr) {
        m_iAddress = p_iAddr;
    }

    long GetThis() {
        return m_iAddress;
    }

    float m_Weight = 0;
    /**
     * Stored here and applied to the real view visibility only when Validate runs.
     */
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    private CFxLayoutData m_LayoutData;
    CFxLayoutItem m_Parent = null;
    CFxPreferableSizeHandler m_PreferableSize;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    /**
     * Leaves m_PreferableSize and m_LayoutData null; only the no-argument constructor creates
     * them, and most methods below use them.
     */
    public CFxRadioGroup(Context context) {
        super(context);
    }

    public CFxRadioGroup() {
        super(CFxApplication.GetApplication());
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_LayoutData = new CFxLayoutData();
        // The divider change goes through RunOnUIThread, so it runs on the UI thread and may run
        // after the constructor has returned.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                setShowDividers(SHOW_DIVIDER_NONE);
            }
        });
        // Lazy static init: the first no-argument instance converts from dip using the
        // application's display metrics, and later instances reuse the result.
        if (s_Dip1 == 0)
            s_Dip1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        if (s_Dip10 == 0) {
            s_Dip10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
    }

    public CFxRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only CFxRadioButton children follow the group's enabled state; a button that is disabled on
     * its own stays disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            View currentChild = getChildAt(i);
            if (currentChild instanceof CFxRadioButton) {
                CFxRadioButton button = (CFxRadioButton) currentChild;
                // The button's own flag is saved before setEnabled and written back afterwards.
                // For example, disabling and then re-enabling the group re-enables only buttons
                // whose m_bEnabled stayed true.
                boolean bOwnEnabled = button.m_bEnabled;
                button.setEnabled(enabled && bOwnEnabled);
                button.m_bEnabled = bOwnEnabled;
            }
        }
    }

    /**
     * Registers the button with m_LayoutData under weight 1 and does not add it as a view.
     * Validate later attaches the items that m_LayoutData.GetAdded returns.
     */
    public void AddRadioButton(CFxRadioButton button) {
        button.SetParent(this);
        CFxLayoutData.InvalidateBranch(button);
        m_LayoutData.AddItem(button, 1);
    }


    public void SetOrientation(final int orientation) {
        setOrientation(orientation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // RadioGroup measures first so its width is kept, and the height is then replaced by
        // GetCalculatedHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int iWidth = getMeasuredWidth();
        int iHeight = GetCalculatedHeight();
        setMeasuredDimension(iWidth, iHeight);
    }

    @Override
    public void SetPreferableSize(int w, int h) {
        m_PreferableSize.SetDipWidth(w);
        m_PreferableSize.SetDipHeight(h);
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetCalculatedWidth() {
        // -1 means this group computes no width of its own.
        return -1;
    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }


    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet()) {
            return m_PreferableSize.GetPixelHeight();
        }
        // Horizontal groups take the first button's height. Vertical groups add up all heights
        // plus s_Dip1 between neighbours, e.g. three 40px buttons with s_Dip1 = 2 give 120 + 2*2 =
        // 124. With no buttons in vertical orientation, the result is 0.
        int orientation = getOrientation();
        if (orientation == HORIZONTAL) {
            if (m_LayoutData.GetChildren().isEmpty())
                return 0;
            // For example, a horizontal group whose first button reports 40 px gives 40, even when
            // later buttons are taller.
            return m_LayoutData.GetChildren().get(0).GetCalculatedHeight();
        }

        if (m_LayoutData.GetChildren().isEmpty())
            return 0;
        int height = 0;
        for (int i = 0; i < m_LayoutData.GetChildren().size(); i++)
            height += m_LayoutData.GetChildren().get(i).GetCalculatedHeight();
        return height + (m_LayoutData.GetChildren().size() - 1) * s_Dip1;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // Returns null rather than the buttons held in m_LayoutData.
        return null;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    public void Validate()

    {
        // Applies the visibility recorded by SetVisible; VISIBLE or GONE, never INVISIBLE.
        setVisibility((m_bVisibility.get()) ? VISIBLE : GONE);
        Vector<CFxLayoutItem> itemsToAdd = m_LayoutData.GetAdded();
        for (int i = 0; i < itemsToAdd.size(); i++) {
            CFxLayoutItem currentChild = itemsToAdd.get(i);
            RadioGroup.LayoutParams layoutParams;
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                // Horizontal: each button wraps its width, fills the height, and gets 20 px raw
                // margins on the left and right.
                layoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(20, 0, 20, 0);
            } else {
                // Vertical: each button fills the width and is indented by s_Dip10 on the left.
                layoutParams = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(s_Dip10, 0, 0, 0);
            }
            // The preferred height wins unless it is -1, in which case the calculated height is
            // used. A height-expanding child overrides both with MATCH_PARENT.
            int height = currentChild.GetPreferableHeight();
            if (height != -1) {
                layoutParams.height = height;
            } else {
                layoutParams.height = currentChild.GetCalculatedHeight();
            }
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            if (currentChild.IsHeightExpanding()) {
                layoutParams.height = LayoutParams.MATCH_PARENT;
            }
            addView((View) currentChild, layoutParams);
            // Every pending item must be a CFxRadioButton. Any other CFxLayoutItem has already
            // been added as a view when this cast throws.
            CFxRadioButton button = (CFxRadioButton) currentChild;
            // A button is enabled only if both the group and its own m_bEnabled are; setEnabled
            // must not overwrite its own flag.
            boolean bOwnEnabled = button.m_bEnabled;
            boolean bParentEnabled = true;
            if (isEnabled()) {
                bParentEnabled = button.m_bEnabled;
            } else {
                bParentEnabled = false;
            }
            button.setEnabled(bParentEnabled);
            button.m_bEnabled = bOwnEnabled;
            // Re-applies the stored checked state once the button is attached to the group.
            button.SetChecked(button.m_bChecked);
        }
        // Clearing the pending list keeps the next Validate from adding the same buttons a second
        // time.
        m_LayoutData.GetAdded().clear();
        m_Valid.set(true);
    }

    public void SetWeight(float w) {
        m_Weight = w;
    }

    public float GetWeight() {
        return m_Weight;
    }


    public void SetVisible(boolean visible) {
        m_bVisibility.set(visible);
    }

    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    public void SetParent(CFxLayoutItem parent) {
        m_Parent = parent;
    }

    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    public boolean IsValid() {
        return m_Valid.get();
    }

    public void Invalidate() {
        m_Valid.set(false);
    }
}
