/*
 * Builds a collapsible panel: a header holding a title and a collapse button sits above a vertical
 * container of child layout items, and the panel is tied to a native object by an address.
 * AddView, InsertView and RemoveView only record changes in m_LayoutData and mark the branch
 * invalid. Validate later attaches or detaches the matching views in m_Container and validates the
 * children. Height is the header height plus visible child heights, spacing and vertical margins;
 * collapsed, it is the header alone. View changes are posted through RunOnUIThread, while native
 * paint and fold callbacks go through the application message queue.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxAnalytics;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxGroupBox extends LinearLayout implements CFxLayoutItem
{
    /**
     * m_Dip5 is 5dp in pixels and serves as the default spacing, the default left and right
     * margins and the spacer width; m_HeaderHeight is 20dp plus 10sp, e.g. 40 + 20 = 60px at
     * density and scaled density 2.
     */
    private final int m_Dip5, m_HeaderHeight;
    View m_Header;
    TextView m_Title;
    ImageButton m_CollapseButton;
    GradientDrawable m_Spacer;
    /**
     * When false, GetCalculatedHeight returns only the header height and the container is GONE.
     */
    protected AtomicBoolean m_bExpanded;
    AtomicInteger m_Spacing;
    public native void OnPaintEvent(long lAddress, int width, int height);

    /**
     * Native address passed back in OnPaintEvent and OnCollapsedStateChanged; while it is 0,
     * onDraw posts no paint event.
     */
    private long     m_iAddress;

    private int m_BackgroundColor = getResources().getColor(R.color.jango);
    private int m_BorderColor = 0;
    private int m_iBorderWidth = 0;
    float m_Weight=0.f;
    /**
     * Requested visibility; it reaches the view only when Validate runs.
     */
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent=null;
    /**
     * False means Validate still has to sync m_Container with m_LayoutData; the click listener and
     * Invalidate clear it.
     */
    AtomicBoolean m_Valid= new AtomicBoolean(true);

    OnClickListener m_ocl;

    CFxGroupBoxContainer m_Container;

    CFxLayoutData m_LayoutData = new CFxLayoutData();

    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();

    /**
     * Inner container whose measured height is the sum of its visible children's calculated
     * heights plus spacing and vertical margins; each child must implement CFxLayoutItem because
     * of the cast.
     */
    class CFxGroupBoxContainer extends LinearLayout{
        public CFxGroupBoxContainer(Context context) {
            super(context);
        }

       public int _spacing=0, _topMargin=0, _bottomMargin=0;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            //compute height
            int iNewHeight = 0;
            int iNumDrawnChildren = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE) {
                    iNumDrawnChildren++;
                    int iHeight = ((CFxLayoutItem) child).GetCalculatedHeight();
                    if (iHeight > 0) {
                        iNewHeight += iHeight;
                    }
                }
            }

            // Only gaps between drawn children get spacing, matching the middle-only dividers:
            // heights 40, 50 and 60 with spacing 10 and margins 5 and 5 give 150 + 2*10 + 10 =
            // 180. With no visible child, the margins are not added and the height is 0.
            if (iNumDrawnChildren > 0) {
                iNumDrawnChildren--;
                iNewHeight += iNumDrawnChildren * _spacing + (_topMargin + _bottomMargin);
            }
            setMeasuredDimension(getMeasuredWidth(), iNewHeight);

        }
    }

    /**
     * Content margins in pixels: 5dp left and right by default, replaced by SetContentsMargins.
     */
    private float m_fLeftMargin, m_fTopMargin, m_fRightMargin, m_fBottomMargin;

    public CFxGroupBox(){
        super(CFxApplication.GetApplication());
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.jango));

        // LinearLayout skips onDraw by default, so without this no paint event would ever be
        // posted.
        setWillNotDraw(false); //important!

        m_Dip5 = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        m_HeaderHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, CFxApplication.GetApplication().getResources().getDisplayMetrics())
            + (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        m_bExpanded = new AtomicBoolean(true);
        m_Spacing = new AtomicInteger(m_Dip5);
        m_fTopMargin = m_fBottomMargin = 0;
        m_fLeftMargin = m_fRightMargin = m_Dip5;

        // The header and container views are created only inside setup, so they do not exist until
        // this posted runnable has run.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                setup(CFxApplication.GetApplication());
            }
        });
    }

    void setup(Context context)
    {
        // The header is inflated without a parent and added at index 0 with an explicit height, so
        // it stays above the container.
        m_Header = LayoutInflater.from(context).inflate(R.layout.group_box_header, null);
        m_Title = (TextView)m_Header.findViewById(R.id.group_box_title);
        m_CollapseButton = (ImageButton)m_Header.findViewById(R.id.group_box_collapse);
        addView(m_Header,0,new LayoutParams(LayoutParams.MATCH_PARENT,m_HeaderHeight));

        m_Container = new CFxGroupBoxContainer(context);
        m_Container.setOrientation(VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(m_BackgroundColor);
        setBackground(shape);
        m_Container._spacing = m_Spacing.get();
        m_Container._topMargin = (int)m_fTopMargin;
        m_Container._bottomMargin = (int)m_fBottomMargin;
        m_Container.setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);
        // The divider is a transparent rectangle as tall as the spacing, drawn only between
        // children, so it gives the gaps the height calculations count.
        m_Spacer = new GradientDrawable();
        m_Spacer.setShape(GradientDrawable.RECTANGLE);
        m_Spacer.setColor(Color.TRANSPARENT);
        m_Spacer.setSize(m_Dip5, m_Spacing.get());
        m_Container.setDividerDrawable(m_Spacer);
        m_Container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // A weight of 1 lets the container take all the height left below the header.
        LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        addView(m_Container, lp);

        m_Container.setVisibility(VISIBLE);

        CFxLayoutData.InvalidateBranch(this);

        // The header and the button share this listener: it marks the box invalid, flips the
        // state, queues the native fold notice, then updates the icon, the container visibility
        // and this view's own height. The queued runnable reads m_bExpanded when it runs, not when
        // the click happened.
        m_ocl = new OnClickListener() {
            @Override
            public void onClick(View view) {
                m_Valid.set(false);
                m_bExpanded.set(!m_bExpanded.get());
                CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                mq.PostMessage(mq.new CFxRunnableEvent(new Runnable() {
                    @Override
                    public void run() {
                        OnCollapsedStateChanged(m_iAddress, !m_bExpanded.get());
                    }
                }));
                if(m_bExpanded.get())
                    m_CollapseButton.setImageResource(R.drawable.groupbox_collapse);
                else
                    m_CollapseButton.setImageResource(R.drawable.groupbox_expand);
                m_Container.setVisibility(m_bExpanded.get()?VISIBLE:GONE);
                UpdateLayoutParams();
                CFxLayoutData.InvalidateBranch(CFxGroupBox.this);
            }
        };
        m_Header.setOnClickListener(m_ocl);
        m_CollapseButton.setOnClickListener(m_ocl);

    }

    /**
     * Sets this view's height in its parent to the calculated height so the parent lays it out
     * again; does nothing before the view has layout params, which must be
     * LinearLayout.LayoutParams.
     */
    void UpdateLayoutParams()
    {
        LayoutParams lp = (LayoutParams)getLayoutParams();
        if(lp != null) {
            lp.height = GetCalculatedHeight();
            setLayoutParams(lp);
        }
    }

    void SetThis(final long lAddress)
    {
        m_iAddress = lAddress;
    }
    long GetThis()
    {
        return m_iAddress;
    }

    public void SetTitle(final String sTitle)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_Title.setText(sTitle);
            }
        });
    }

    /**
     * The branch is invalidated at once on the caller's thread, while the state and views change
     * later on the UI thread; unlike a click, this sends no OnCollapsedStateChanged.
     */
    public void SetCollapsed(final boolean value) {
        CFxLayoutData.InvalidateBranch(this);
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
        @Override
        public void run() {
            m_bExpanded.set(!value);
            if (m_bExpanded.get())
                m_CollapseButton.setImageResource(R.drawable.groupbox_collapse);
            else
                m_CollapseButton.setImageResource(R.drawable.groupbox_expand);
            m_Container.setVisibility(m_bExpanded.get() ? VISIBLE : GONE);
            UpdateLayoutParams();
            }
        });
    }

    /**
     * Not foldable hides the button and removes the click listeners, so the state can only change
     * through SetCollapsed; the title then gets a 17dp left padding.
     */
    public void SetFoldable(final boolean bFoldable)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_CollapseButton.setVisibility(bFoldable ? VISIBLE : GONE);
                m_Header.setOnClickListener(bFoldable ? m_ocl : null);
                m_CollapseButton.setOnClickListener(bFoldable ? m_ocl : null);
                final int m_Dip17 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,17, getResources().getDisplayMetrics());
                m_Title.setPadding(bFoldable ? 0 : m_Dip17, 0, 0, 0);
            }
        });
    }

    /**
     * The view must implement CFxLayoutItem; it only joins m_Container on the next Validate, at
     * the index m_LayoutData reports.
     */
    public void AddView(View view, float weight)
    {
        CFxLayoutItem item = (CFxLayoutItem)view;
        item.SetParent(this);
        CFxLayoutData.InvalidateBranch(item);
        m_LayoutData.AddItem(item, weight);
    }

    public void InsertView(View view, int index, float weight)
    {
        CFxLayoutItem item = (CFxLayoutItem)view;
        item.SetParent(this);
        CFxLayoutData.InvalidateBranch(item);
        m_LayoutData.InsertItem(item, weight, index);
    }

    /**
     * This invalidates this group box's branch, not the item's, because the item is no longer
     * under this box.
     */
    public void RemoveView(View view)
    {
        CFxLayoutItem item = (CFxLayoutItem)view;
        item.SetParent(null);
        CFxLayoutData.InvalidateBranch(this);
        m_LayoutData.RemoveItem(item);
    }

    /**
     * dp values are converted to pixels on the caller's thread and applied on the UI thread; the
     * top and bottom margins also feed both height calculations, truncated to int.
     */
    public void SetContentsMargins(int left, int top, int right, int bottom)
    {
        m_fLeftMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, left, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fTopMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, top, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fRightMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, right, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fBottomMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, bottom, CFxApplication.GetApplication().getResources().getDisplayMetrics());

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_Container._topMargin = (int) m_fTopMargin;
                m_Container._bottomMargin = (int) m_fBottomMargin;
                m_Container.setPadding((int) m_fLeftMargin, (int) m_fTopMargin, (int) m_fRightMargin, (int) m_fBottomMargin);
            }
        });
    }

    /**
     * The spacing is stored in pixels straight away, so GetCalculatedHeight sees it before the UI
     * thread rebuilds the divider. The rebuilt spacer is filled with R.color.jango, whereas the
     * one made in setup is transparent.
     */
    public void SetSpacing(int spacing)
    {
        m_Spacing.set((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, spacing, CFxApplication.GetApplication().getResources().getDisplayMetrics()));

        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_Spacer = new GradientDrawable();
                m_Spacer.setShape(GradientDrawable.RECTANGLE);
                m_Spacer.setColor(getResources().getColor(R.color.jango));
                m_Spacer.setSize(m_Dip5, m_Spacing.get());
                m_Container._spacing = m_Spacing.get();
                m_Container.setDividerDrawable(m_Spacer);
                m_Container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                requestLayout();
            }
        });

    }

    /**
     * super measures the children first, then the height is replaced by GetCalculatedHeight while
     * the measured width is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //compute height
        GetCalculatedHeight();

        setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight());
    }

    /**
     * The canvas size is captured here and native painting is queued, so it runs later on the
     * message queue rather than during this draw pass.
     */
    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        if(m_iAddress == 0)
            return;

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
        mq.PostMessage(mq.new CFxRunnableEvent(new Runnable() {
            @Override
            public void run() {
                OnPaintEvent(m_iAddress, w, h);
            }
        }));
    }

    @Override
    public void SetPreferableSize(int width, int height) {
        m_PreferableSize.SetDipWidth(width);
        m_PreferableSize.SetDipHeight(height);
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    /**
     * A preferred width wins; otherwise the widest visible child is used, and 0 is returned when
     * none is visible.
     */
    @Override
    public int GetCalculatedWidth() {
        if(m_PreferableSize.IsWidthSet())
            return m_PreferableSize.GetPixelWidth();
        int width=0;
        for(int i=0;i<m_LayoutData.GetChildren().size();i++)
        {
            CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
            if(item.IsVisible()) {
                int w = item.GetCalculatedWidth();
                if (w > width)
                    width = w;
            }

        }
        return width;
    }

    /**
     * A preferred height wins. Children with non-positive heights add no height but still count
     * toward the gaps. Example: header 60 with visible children 40 and 50, spacing 10, margins 0
     * and 5 gives 150 + 10 + 0 + 5 = 165.
     */
    @Override
    public int GetCalculatedHeight() {
        if(m_PreferableSize.IsHeightSet())
            return m_PreferableSize.GetPixelHeight();
        int height = m_HeaderHeight;
        if(!m_bExpanded.get())
            return height;
        int num = 0;
        for(int i=0;i<m_LayoutData.GetChildren().size();i++)
        {
            CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
            if(item.IsVisible())
            {
                num++;
                int h = item.GetCalculatedHeight();
                if(h>0)
                    height += h;
            }
        }

        if( num > 0) {
            num--;
            // The result is truncated twice: once after adding the top margin and again after
            // adding the bottom margin.
            height = (int) ((int) (height + num * m_Spacing.get() + m_fTopMargin) + m_fBottomMargin);
        }

        return height;
    }

    @Override
    public void SetWeight(float weight) {
        m_Weight = weight;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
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
     * Visibility is applied on every call, but the structure changes only when the box is invalid.
     * Removals run before additions so the layout indices refer to the updated container. If the
     * container has not been created yet, the box stays invalid so that a later call retries.
     */
    @Override
    public void Validate() {
        setVisibility(m_bVisibility.get()?VISIBLE:GONE);
        if(!IsValid())
        {
            if(m_Container==null)
            {
                Log.e("CFxGroupBox", "container not set");
                CFxAnalytics.logCrashlyticsData("groupbox_init","no container: "+m_iAddress+" / "+toString());
                return;
            }
            {
                Vector<CFxLayoutItem> removed = m_LayoutData.GetRemoved();
                for (int i =0 ;i<removed.size();i++)
                {
                    CFxLayoutItem item = removed.get(i);
                    m_Container.removeView((View) item);
                }
                m_LayoutData.GetRemoved().clear();
            }

            {
                Vector<CFxLayoutItem> added = m_LayoutData.GetAdded();
                for (int i =0 ;i<added.size();i++)
                {
                    CFxLayoutItem item = added.get(i);
                    // A preferable height of -1 means it is unset, so the calculated height is
                    // used; an item that expands in height gets MATCH_PARENT instead.
                    LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
                    int iPrefh = item.GetPreferableHeight();
                    if(iPrefh != -1)
                        lp.height = iPrefh;
                    else {
                        lp.height = item.GetCalculatedHeight();
                    }
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    if(item.IsHeightExpanding())
                        lp.height = LayoutParams.MATCH_PARENT;
                    m_Container.addView((View) item, m_LayoutData.GetLayoutIndex(item),lp);
                }
                m_LayoutData.GetAdded().clear();
            }
            {
                // Children are validated after the attach step, so newly added ones are already in
                // m_Container when their own Validate runs.
                Vector<CFxLayoutItem> children = m_LayoutData.GetChildren();
                for (int i = 0; i < children.size(); i++) {
                    CFxLayoutItem item = children.get(i);
                    if(!item.IsValid())
                        item.Validate();
                }
            }
            m_Valid.set(true);
        }
    }

    @Override
    public void SetVisible(boolean visible)
    {
        m_bVisibility.set(visible);
    }

    @Override
    public boolean IsVisible()
    {
        return m_bVisibility.get();
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return m_LayoutData.GetChildren();
    }

    @Override
    public void SetParent(CFxLayoutItem parent) {
        m_Parent = parent;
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
        m_Valid.set(false);
    }

    /**
     * Called on the message queue after a click, with true when the box is now collapsed.
     */
    private native void OnCollapsedStateChanged(long lAddress, boolean bFolded);
}
