/*
 * A wrapping flexbox row container that also acts as a CFxLayoutItem. AddView, InsertView and
 * RemoveView only record changes in a CFxLayoutData and invalidate; the real child views change
 * when Validate runs, which applies the requested visibility, detaches removed views, inserts
 * added ones and then validates invalid children. Styling setters store values and apply them
 * through runnables on the UI thread, working on the GradientDrawable background set up by the
 * constructor's runnable. GetCalculatedWidth and GetCalculatedHeight derive size from the measured
 * flex lines, the visible children, spacing, margins and border, unless a preferable size is set,
 * and onMeasure uses the calculated height. Sizes passed in are dp and are converted to pixels
 * with the display metrics.
 */
package com.pelvaria.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexLine;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxFlowLayout extends FlexboxLayout implements CFxLayoutItem
{
    /**
     * Handle stored by SetThis and returned by GetThis.
     */
    private long m_iAddress;

    private int m_BorderColor;

    /**
     * Border stroke in pixels: 0 until SetBorderColor sets it to 2. It is added to the padding on
     * every side and counted twice in each calculated dimension.
     */
    private int m_iBorderWidth;

    private int m_BackgroundColor;

    float m_Weight = 0.0f;

    //Requested visibility, applied in Validate.
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    /**
     * Margins in pixels, converted from dp by SetContentsMargins and applied as padding.
     */
    private float m_fLeftMargin, m_fTopMargin, m_fRightMargin, m_fBottomMargin;
    /**
     * Pixel gap between items used by the size calculations; 5dp at first, replaced when
     * SetSpacing's runnable runs.
     */
    private int m_iSpacing;
    private CFxPreferableSizeHandler m_PreferrableSize;
    private CFxLayoutData m_LayoutData;
    /**
     * Transparent drawable used as the divider, which gives the gap between items.
     */
    GradientDrawable m_Spacer;

    public CFxFlowLayout()
    {
        super(CFxApplication.GetApplication());
        m_BorderColor = 0;
        m_iBorderWidth = 0;
        m_BackgroundColor = getResources().getColor(R.color.jango);
        setBackgroundColor(getResources().getColor(R.color.jango));
        setWillNotDraw(false);

        // s_Dip5 and s_MinimumHeight are static caches computed by the first instance, with 0
        // meaning not yet computed; at density 2.0, 5dp becomes 10 px.
        if (s_Dip5 == 0)
            s_Dip5 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                CFxApplication.GetApplication().getResources().getDisplayMetrics());

        m_fLeftMargin = 0;
        m_fTopMargin = 0;
        m_fRightMargin = 0;
        m_fBottomMargin = 0;
        m_iSpacing = s_Dip5;
        m_PreferrableSize = new CFxPreferableSizeHandler();
        m_LayoutData = new CFxLayoutData();
        if (s_MinimumHeight == 0)
            s_MinimumHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());

        // The GradientDrawable background set here is what SetBorderColor and SetBackgroundColor
        // later cast getBackground() to. m_Spacer is set last, so it, not the resource divider, is
        // the divider in effect.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(m_BackgroundColor);
                setBackground(gd);
                setFlexDirection(FlexDirection.ROW);
                setAlignItems(AlignItems.FLEX_START);
                setJustifyContent(JustifyContent.SPACE_BETWEEN);
                setShowDivider(SHOW_DIVIDER_MIDDLE);
                setDividerDrawable(getResources().getDrawable(R.drawable.shape_groupbox_divider));

                // All margins and the border width are still 0 here, so padding starts at 0.
                setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(Color.TRANSPARENT);
                m_Spacer.setSize(s_Dip5, s_Dip5);
                setDividerDrawable(m_Spacer);
                setFlexWrap(FlexWrap.WRAP);
            }
        });
    }

    void SetThis(long add)
    {
        this.m_iAddress = add;
    }
    long GetThis()
    {
        return this.m_iAddress;
    }

    public void SetContentsMargins(int left, int top, int right, int bottom)
    {
        // Each side is converted from dp to a float pixel value; the posted runnable truncates it
        // and adds the border width, so left 4 at density 1.5 gives 6 px, or 8 px with a 2 px
        // border.
        this.m_fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        this.m_fTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        this.m_fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        this.m_fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth, (int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);
            }
        });
    }

    public void SetSpacing(final int spacing)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Conversion happens inside the runnable, so m_iSpacing keeps its old value until
                // the UI thread runs this.
                int theSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, CFxApplication.GetApplication().getResources().getDisplayMetrics());
                m_iSpacing = theSpacing;
                // Two transparent spacers are built, theSpacing by 5dp for the horizontal divider
                // and 5dp by theSpacing for the vertical one, each replacing m_Spacer in turn.
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(Color.TRANSPARENT);
                m_Spacer.setSize(theSpacing, s_Dip5);
                setDividerDrawableHorizontal(m_Spacer);
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(Color.TRANSPARENT);
                m_Spacer.setSize(s_Dip5, theSpacing);
                setDividerDrawableVertical(m_Spacer);
                setShowDivider(SHOW_DIVIDER_MIDDLE);
                requestLayout();
            }
        });
    }

    public void AddView(View item, float weight)
    {
        // The view has to implement CFxLayoutItem. It is only queued in m_LayoutData and becomes a
        // child view on the next Validate.
        final CFxLayoutItem i = (CFxLayoutItem)item;
        i.SetParent(this);
        CFxLayoutData.InvalidateBranch(i);
        m_LayoutData.AddItem(i, weight);
    }

    public void InsertView(View item, int index, float weight)
    {
        final CFxLayoutItem i = (CFxLayoutItem)item;
        i.SetParent(this);
        CFxLayoutData.InvalidateBranch(i);
        // index is a position in the layout data; Validate falls back to appending when it is out
        // of range for the child views.
        m_LayoutData.InsertItem(i, weight, index);
    }

    public void RemoveView(View item)
    {
        final CFxLayoutItem i = (CFxLayoutItem)item;
        // The item's parent is cleared first, and this container, not the item, is invalidated so
        // the next Validate detaches it.
        i.SetParent(null);
        CFxLayoutData.InvalidateBranch(this);
        m_LayoutData.RemoveItem(i);
    }

    // ---------------------------------------styling------------------------------------------
    public void SetBorderColor(int r, int g, int b)
    {
        // Components are copied into finals for the runnable. The border width is fixed at 2 px,
        // and the padding grows by it on each side before the stroke is drawn on the existing
        // background.
        final int rr = r;
        final int gg = g;
        final int bb = b;
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable gd = (GradientDrawable) getBackground();
                m_BorderColor = Color.rgb(rr, gg, bb);
                m_iBorderWidth = 2;
                setPadding((int) m_fLeftMargin + m_iBorderWidth, (int) m_fTopMargin + m_iBorderWidth, (int) m_fRightMargin + m_iBorderWidth, (int) m_fBottomMargin + m_iBorderWidth);
                gd.setStroke(m_iBorderWidth, Color.rgb(rr, gg, bb));
                setBackground(gd);
            }
        });
    }

    /**
     * Applies the color on the UI thread, where it needs the GradientDrawable background from the
     * constructor's UI runnable to be in place already.
     */
    public void SetBackgroundColor(int color)
    {
        // Stored before posting, so the runnable uses the latest color; the stroke is reapplied
        // with the current width and color, and a width of 0 draws no border.
        m_BackgroundColor = color;

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable gd = (GradientDrawable) getBackground();
                gd.setColor(m_BackgroundColor);
                gd.setStroke(m_iBorderWidth, m_BorderColor);
                setBackground(gd);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flexbox measures normally, which also rebuilds the flex lines that
        // GetCalculatedHeight reads; the measured width is kept and the height replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(this.getMeasuredWidth(), this.GetCalculatedHeight());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each size change makes the active document, if any, refresh its active menu.
        CFxDocumentActivity a = CFxApplication.GetApplication().GetActiveDocument();
        if (a != null)
            a.RefreshActiveMenu();
    }
    //==============================================Layout=========================================

    public void SetPreferableSize(int w, int h)
    {
        // Stored in dp and read back in pixels; a pixel value of -1 is treated as unset by the
        // calculations below.
        m_PreferrableSize.SetDipWidth(w);
        m_PreferrableSize.SetDipHeight(h);
    }

    public int GetPreferableWidth()
    {
        return m_PreferrableSize.GetPixelWidth();
    }

    public int GetPreferableHeight()
    {
        return m_PreferrableSize.GetPixelHeight();
    }

    public void SetVisible(boolean visible)
    {
        m_bVisibility.set(visible);
    }

    public boolean IsVisible()
    {
        return m_bVisibility.get();
    }

    public int GetCalculatedWidth()
    {
        // A set preferable width wins outright. Otherwise each flex line sums its visible
        // children's widths plus spacing between them, and the widest line is used. With lines of
        // 40+60 and 80, spacing 10, margins 8+8 and a 2 px border: max(110, 80) + 16 + 4 = 130.
        if (m_PreferrableSize.GetPixelWidth() != -1)
            return m_PreferrableSize.GetPixelWidth();

        int w = 0;
        int lineWidth = 0;
        List<FlexLine> flexLines = getFlexLines();

        for (FlexLine flexLine : flexLines)
        {
            lineWidth = 0;
            int visibleItems = 0;
            for (int i = flexLine.getItemCount() - 1; i >= 0; i--)
            {
                int index = flexLine.getFirstIndex() + i;
                // Every child has to be a CFxLayoutItem for this cast to work.
                CFxLayoutItem v = (CFxLayoutItem)getChildAt(index);
                if (v == null || !v.IsVisible())
                {
                    continue;
                }
                visibleItems++;
                lineWidth += v.GetCalculatedWidth();
            }
            if (visibleItems > 0)
                lineWidth += (visibleItems - 1) * m_iSpacing;
            if(lineWidth > w)
                w = lineWidth;
        }
        // Margins and border are added only when some line has a visible item, so an empty
        // container reports width 0.
        if (w > 0)
            w += Math.round(m_fLeftMargin + m_fRightMargin) + ((m_iBorderWidth) * 2);
        return w;
    }

    public int GetCalculatedHeight()
    {
        // A set preferable height wins outright. Otherwise the tallest visible child of each line
        // is summed, and l counts only lines whose tallest child is taller than 0.
        if (m_PreferrableSize.GetPixelHeight() != -1)
            return m_PreferrableSize.GetPixelHeight();

        int h = 0;
        int hmax = 0;
        List<FlexLine> flexLines = getFlexLines();
        int l = flexLines.size();

        for (FlexLine flexLine : flexLines)
        {
            hmax = 0;
            for (int i = flexLine.getItemCount() - 1; i >= 0; i--)
            {
                int index = flexLine.getFirstIndex() + i;
                CFxLayoutItem v = (CFxLayoutItem)getChildAt(index);

                if (v == null || !v.IsVisible())
                {
                    continue;
                }

                int height = v.GetCalculatedHeight();

                if (height > hmax)
                    hmax = height;
            }
            if(hmax > 0)
            {
                h += hmax;
            }
            else
            {
                l--;
            }
        }
        // Unlike the width, border and margins are added even with no visible items, so an empty
        // container still has height.
        h += ((m_iBorderWidth) * 2) + Math.round(m_fTopMargin + m_fBottomMargin);
        // Spacing goes between counted lines only when vertical dividers are shown: lines of 36
        // and 20 with spacing 10 and no border or margins give 56 + 10 = 66.
        if (getShowDividerVertical() != FlexboxLayout.SHOW_DIVIDER_NONE && l > 0)
            h += (l - 1) * m_iSpacing;
        return h;
    }

    @Override
    public void Validate() {
        // Visibility is applied on every call, even when the container is already valid and
        // returns early below.
        boolean visible = m_bVisibility.get();
        setVisibility(visible ? View.VISIBLE : View.GONE);

        if(IsValid())
            return;

        // Removed views are detached before added ones are inserted, and the removed list is
        // cleared afterwards.
        Vector<?> vecRemoved = m_LayoutData.GetRemoved();

        for (int i = 0; i < vecRemoved.size(); i++)
        {
            final View v = (View)(CFxLayoutItem)vecRemoved.get(i);
            removeView(v);
        }

        m_LayoutData.GetRemoved().clear();

        // Copies are taken so the loops below run over snapshots while the layout data's added
        // list is cleared.
        Vector<Object> vecAdd = new Vector<Object>(m_LayoutData.GetAdded());
        Vector<Object> vecChildren = new Vector<Object>(m_LayoutData.GetChildren());

        for (int i = 0; i < vecAdd.size(); i++)
        {
            final CFxLayoutItem v = (CFxLayoutItem)vecAdd.get(i);

            // Width stays WRAP_CONTENT unless the item has a preferable width; height always comes
            // from the item's calculated height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = v.GetWeight();
            if (v.GetPreferableWidth() != -1)
            {
                params.width = v.GetCalculatedWidth();
            }
            params.height = v.GetCalculatedHeight();
            params.gravity = Gravity.CENTER_VERTICAL;

            try
            {
                // Inserted at the position the layout data reports for the item; an out-of-range
                // index falls through to appending.
                addView((View)v, m_LayoutData.GetLayoutIndex(v), params);
            }
            catch (IndexOutOfBoundsException e)
            {
                //index out of range: append at the end instead
                addView((View)v, params);
            }
        }

        m_LayoutData.GetAdded().clear();

        // Children are validated after the additions, so new items are already attached, and only
        // invalid ones are visited.
        for (int i = 0; i < vecChildren.size(); i++)
        {
            CFxLayoutItem v = (CFxLayoutItem)vecChildren.get(i);

            if (!v.IsValid())
            {
                v.Validate();
            }
        }

        // Marked valid last, so an early failure above leaves the container invalid for the next
        // pass.
        m_Valid.set(true);
    }

    @Override
    public void SetWeight(float weight) {
        this.m_Weight = weight;
    }

    @Override
    public float GetWeight() {
        return this.m_Weight;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren()
    {
        return m_LayoutData.GetChildren();
    }

    @Override
    public void SetParent(CFxLayoutItem parent) {
        this.m_Parent = parent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return this.m_Parent;
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    /**
     * Shared by all instances and filled in by the first constructor.
     */
    static int s_Dip5 = 0;
    static int s_MinimumHeight = 0;
}
