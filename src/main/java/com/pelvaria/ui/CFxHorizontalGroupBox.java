/*
 * A horizontal LinearLayout container that takes part in a tree of CFxLayoutItem objects. AddView,
 * InsertView and RemoveView only record changes in m_LayoutData; the Android child views are
 * attached or detached later, when Validate runs, which also builds each child's LayoutParams from
 * its calculated size and weight. GetCalculatedWidth and GetCalculatedHeight sum or maximise the
 * visible children's sizes plus margins, spacing and border, and onMeasure uses the calculated
 * height. Spacing between children comes from a transparent divider drawable. Most setters post
 * their view changes through RunOnUIThread, so they take effect later than the call.
 */
package com.pelvaria.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxHorizontalGroupBox extends LinearLayout implements CFxLayoutItem {

    /**
     * False from Invalidate until the next Validate; Validate skips its work while this is true.
     */
    AtomicBoolean m_Valid;
    private int m_BorderColor = 0;  //no border
    /**
     * Stays 0 until SetBorderColor sets it to 2 px; it is added to every side of the padding and
     * counted twice in GetCalculatedHeight.
     */
    private int m_iBorderWidth = 0;
    private int m_BackgroundColor;
    /**
     * Tallest calculated height among all children, visible or not; Validate and Invalidate give
     * this height to expanding children.
     */
    int m_maxHeight = 0;
    /**
     * Transparent rectangle used as the middle divider, so its width is the gap between children.
     */
    GradientDrawable m_Spacer;
    float m_Weight = 0;
    private long m_iAddress;
    private AtomicBoolean m_bVisibility;
    CFxLayoutItem m_Parent;
    private float m_fLeftMargin, m_fTopMargin, m_fRightMargin, m_fBottomMargin;
    private int m_iSpacing;
    private CFxPreferableSizeHandler m_PreferrableSize;
    private CFxLayoutData m_LayoutData;
    /**
     * 5 dp in pixels, computed by the first constructor and shared by all instances.
     */
    static int s_Dip5 = 0;
    /**
     * 36 dp in pixels; non-zero content heights below this are raised to it.
     */
    static int s_MinimumHeight = 0;

    public CFxHorizontalGroupBox() {
        super(CFxApplication.GetApplication());
        m_BackgroundColor = this.getResources().getColor(R.color.jango);
        m_bVisibility = new AtomicBoolean(true);
        m_Valid = new AtomicBoolean(true);

        m_Parent = null;
        this.setBackgroundColor(this.getResources().getColor(R.color.jango));
        this.setWillNotDraw(false);
        // The static values are only computed while still 0, so each is converted once per
        // process.
        if (s_Dip5 == 0)
            s_Dip5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        m_fLeftMargin = 0;
        m_fTopMargin = 0;
        m_fRightMargin = 0;
        m_fBottomMargin = 0;
        m_iSpacing = s_Dip5;

        m_PreferrableSize = new CFxPreferableSizeHandler();
        m_LayoutData = new CFxLayoutData();

        if (s_MinimumHeight == 0)
            s_MinimumHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        // The background becomes a GradientDrawable here because SetBorderColor and
        // SetBackgroundColor cast getBackground() to GradientDrawable. The margins are still 0
        // when this runs, unless SetContentsMargins has already been called.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(m_BackgroundColor);
                CFxHorizontalGroupBox.this.setBackground(drawable);

                CFxHorizontalGroupBox.this.setOrientation(LinearLayout.HORIZONTAL);
                CFxHorizontalGroupBox.this.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                CFxHorizontalGroupBox.this.setDividerDrawable(CFxHorizontalGroupBox.this.getResources().getDrawable(R.drawable.shape_groupbox_divider));
                CFxHorizontalGroupBox.this.setPadding((int) m_fLeftMargin, (int) m_fTopMargin, (int) m_fRightMargin, (int) m_fBottomMargin);
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(Color.TRANSPARENT);
                // The divider starts m_iSpacing wide, which is 5 dp until SetSpacing changes it.
                m_Spacer.setSize(m_iSpacing, s_Dip5);

                CFxHorizontalGroupBox.this.setDividerDrawable(m_Spacer);
                CFxHorizontalGroupBox.this.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            }
        });
    }

    void SetThis(long Address) {
        m_iAddress = Address;
    }

    long GetThis() {
        return m_iAddress;
    }

    /**
     * The dp values are converted to pixels at once, so the size calculations see them right away.
     * The padding, which also adds the border width, is applied on the UI thread. Example: l = 10
     * at density 2 gives 20 px, plus a 2 px border gives 22 px of left padding.
     */
    public void SetContentsMargins(int l, int t, int r, int b) {

        m_fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFxHorizontalGroupBox.this.setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth, (int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);
            }
        });
    }

    /**
     * The pixel conversion runs inside the posted runnable, so GetCalculatedWidth keeps using the
     * old m_iSpacing until it has run. requestLayout makes the new divider width take effect.
     */
    public void SetSpacing(final int s) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s, CFxApplication.GetApplication().getResources().getDisplayMetrics());
                m_iSpacing = px;
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(Color.TRANSPARENT);
                m_Spacer.setSize(px, s_Dip5);

                CFxHorizontalGroupBox.this.setDividerDrawable(m_Spacer);
                CFxHorizontalGroupBox.this.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                CFxHorizontalGroupBox.this.requestLayout();
            }
        });
    }

    /**
     * v must implement CFxLayoutItem, or the cast throws ClassCastException. The item is only
     * queued in m_LayoutData and becomes a child view when Validate runs.
     */
    public void AddView(View v, float weight) {
        CFxLayoutItem item = (CFxLayoutItem) v;
        item.SetParent(this);
        CFxLayoutData.InvalidateBranch(item);
        m_LayoutData.AddItem(item, weight);
    }

    /**
     * Same as AddView, except that the index is passed on to InsertItem; Validate later finds its
     * place through GetLayoutIndex.
     */
    public void InsertView(View v, int iIndexAmongVisibleWithNulls, float weight) {
        CFxLayoutItem item = (CFxLayoutItem) v;
        item.SetParent(this);
        CFxLayoutData.InvalidateBranch(item);
        m_LayoutData.InsertItem(item, weight, iIndexAmongVisibleWithNulls);
    }

    /**
     * Everything runs on the UI thread. This box's branch is invalidated rather than the item's,
     * because the item no longer belongs to it. Validate later detaches the views that
     * m_LayoutData reports as removed.
     */
    public void RemoveView(final View v) {
        CFxApplication.GetApplication().RunOnUIThread(() -> {
            CFxLayoutItem item = (CFxLayoutItem) v;
            item.SetParent(null);
            CFxLayoutData.InvalidateBranch(CFxHorizontalGroupBox.this);
            m_LayoutData.RemoveItem(item);
        });

    }

    /**
     * The border width is fixed at 2 px, and the padding grows by the same amount so children are
     * not drawn over the stroke.
     */
    public void SetBorderColor(final int r, final int g, final int b) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable drawable = (GradientDrawable) CFxHorizontalGroupBox.this.getBackground();
                m_BorderColor = Color.rgb(r, g, b);
                m_iBorderWidth = 2;
                CFxHorizontalGroupBox.this.setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth, (int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);

                drawable.setStroke(m_iBorderWidth, Color.rgb(r, g, b));
                CFxHorizontalGroupBox.this.setBackground(drawable);
            }
        });
    }

    /**
     * The colour is stored at once, but the drawable is changed on the UI thread. The stroke is
     * set again with the current width and colour; while the width is 0, no border shows.
     */
    public void SetBackgroundColor(int Color) {
        m_BackgroundColor = Color;
        CFxApplication.GetApplication().RunOnUIThread(() -> {
            GradientDrawable drawable = (GradientDrawable) CFxHorizontalGroupBox.this.getBackground();
            drawable.setColor(m_BackgroundColor);
            drawable.setStroke(m_iBorderWidth, m_BorderColor);
            CFxHorizontalGroupBox.this.setBackground(drawable);
        });
    }

    /**
     * super measures the children and the width. The height is then replaced by
     * GetCalculatedHeight, whatever heightMeasureSpec allows.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(
                this.getMeasuredWidth(),
                this.GetCalculatedHeight());
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // The active document's menu is only refreshed when the dialog parent is a
        // CFxDocumentActivity.
        if (CFxJavaDialog.GetParent() instanceof CFxDocumentActivity) {
            CFxApplication.GetApplication().GetActiveDocument().RefreshActiveMenu();
        }
    }

    @Override
    public void SetPreferableSize(int DipW, int DipH) {
        m_PreferrableSize.SetDipWidth(DipW);
        m_PreferrableSize.SetDipHeight(DipH);
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferrableSize.GetPixelWidth();
    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferrableSize.GetPixelHeight();
    }

    @Override
    public int GetCalculatedWidth() {
        // -1 means no preferable width was set; any other value overrides the children.
        if (m_PreferrableSize.GetPixelWidth() != -1) {
            return m_PreferrableSize.GetPixelWidth();
        }
        int counter = 0;
        int width = 0;
        for (int i = 0; i < m_LayoutData.GetChildren().size(); i++) {
            CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
            if (item.IsVisible()) {
                counter++;
                // A child with a non-positive width still counts toward the spacing. Example:
                // visible widths 100, -1 and 50, margins 10 + 10, spacing 10 give 150 + 20 + 2 ×
                // 10 = 190.
                int wd = item.GetCalculatedWidth();
                // non-positive widths are not added
                if (wd > 0)
                    width += wd;
            }
        }

        // With no visible children the result is 0, and no margins are added.
        if (counter > 0)
            width += Math.round(m_fLeftMargin + m_fRightMargin) + (counter - 1) * m_iSpacing;
        return width;
    }

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferrableSize.GetPixelHeight() != -1) {
            return m_PreferrableSize.GetPixelHeight();
        }
        int maxHeight = 0;
        for (int i = 0; i < m_LayoutData.GetChildren().size(); i++) {
            CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
            if (item.IsVisible()) {
                int height = item.GetCalculatedHeight();
                if (height > maxHeight)
                    maxHeight = height;
            }
        }

        // A height of 0, meaning no visible child or only zero-height ones, is not raised.
        // Example: children 40 and 20 with a 72 px minimum, margins 8 + 8 and a 2 px border give
        // 72 + 16 + 4 = 92.
        if (maxHeight != 0 && maxHeight < s_MinimumHeight) {
            maxHeight = s_MinimumHeight;
        }

        int max = maxHeight + Math.round(m_fTopMargin + m_fBottomMargin);
        int borderTotal = (2 * m_iBorderWidth);
        return max + borderTotal;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public void Validate() {

        // Visibility is applied even when the box is already valid.
        this.setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);
        if (IsValid())
            return;

        // Removals are done before additions, so the layout indices used for the added views refer
        // to the current set of children.
        Vector<CFxLayoutItem> removed = m_LayoutData.GetRemoved();
        for (int i = 0; i < removed.size(); i++) {
            CFxLayoutItem item = removed.get(i);
            this.removeView((View) item);
        }
        m_LayoutData.GetRemoved().clear();

        // The added items and children are copied, so this loop is not affected by changes made to
        // m_LayoutData while it runs.
        Vector<CFxLayoutItem> added = new Vector<>(m_LayoutData.GetAdded());
        Vector<CFxLayoutItem> children = new Vector<>(m_LayoutData.GetChildren());

        m_maxHeight = getMaxHeight(children);

        for (int i = 0; i < added.size(); i++) {
            CFxLayoutItem item = added.get(i);

            // By default the width wraps the content and the height matches the parent. A fixed
            // width is only set when the child has a preferable width.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            p.weight = item.GetWeight();

            if (item.GetPreferableWidth() != -1)
                p.width = item.GetCalculatedWidth();

            if (item.IsHeightExpanding())
                p.height = m_maxHeight;
            else {
                // A vertical group box with no weighted child keeps the MATCH_PARENT height. Any
                // other non-expanding item gets its own calculated height.
                if (item instanceof CFxVerticalGroupBox) {
                    CFxVerticalGroupBox vg = (CFxVerticalGroupBox) item;
                    if (vg.HasWeightedChild()) {
                        p.height = m_maxHeight;
                    }
                } else {
                    p.height = item.GetCalculatedHeight();
                }
            }

            p.gravity = Gravity.CENTER_VERTICAL;

            try {
                // If GetLayoutIndex gives a position past the current child count, the view is
                // appended at the end instead.
                this.addView((View) item, m_LayoutData.GetLayoutIndex(item), p);
            } catch (IndexOutOfBoundsException e) {
                this.addView((View) item, p);
            }
            this.setVerticalGravity(Gravity.FILL_VERTICAL);
        }
        m_LayoutData.GetAdded().clear();

        // Children are validated after they are attached, so nested boxes attach their own
        // children in turn.
        for (int i = 0; i < children.size(); i++) {
            CFxLayoutItem item = children.get(i);
            if (!item.IsValid())
                item.Validate();
        }

        m_Valid.set(true);
    }

    @Override
    public void SetWeight(float Weight) {
        m_Weight = Weight;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    @Override
    public void SetVisible(boolean bVisibility) {
        m_bVisibility.set(bVisibility);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return m_LayoutData.GetChildren();
    }

    @Override
    public void SetParent(CFxLayoutItem Parent) {
        m_Parent = Parent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {

        // Work runs on a snapshot of the children. The UI update is only posted when the tallest
        // height has changed. m_maxHeight is updated inside the runnable, so a second Invalidate
        // before it runs may post again.
        final Vector<CFxLayoutItem> items = new Vector<>(m_LayoutData.GetChildren());
        final int height = getMaxHeight(items);
        if (height != m_maxHeight) {
            CFxApplication.GetApplication().RunOnUIThread(() -> {
                m_maxHeight = height;

                for (CFxLayoutItem item : items) {
                    if (item instanceof CFxVerticalGroupBox) {
                        CFxVerticalGroupBox _vg = (CFxVerticalGroupBox) item;
                        View v = (View) item;
                        LayoutParams p = (LayoutParams) v.getLayoutParams();
                        if (p != null) {
                            // Only vertical group boxes with a weighted child follow the new
                            // tallest height. Their Y is reset to 0 and they are invalidated, so
                            // their content is laid out again.
                            if (_vg.HasWeightedChild()) {
                                p.height = height;
                                v.setLayoutParams(p);
                                v.setY(0);
                                item.Invalidate();
                            }
                        }
                    }
                }
            });
        }

        // The box is marked invalid even when no height changed, so the next Validate processes
        // the pending additions and removals.
        m_Valid.set(false);
    }

    /**
     * Unlike GetCalculatedHeight, this ignores visibility and applies no minimum height. An empty
     * vector gives 0.
     */
    int getMaxHeight(Vector<CFxLayoutItem> items) {
        int h = 0;
        for (int i = 0; i < items.size(); i++) {
            CFxLayoutItem item1 = items.get(i);
            int h2 = item1.GetCalculatedHeight();
            if (h2 > h)
                h = h2;
        }
        return h;
    }

}
