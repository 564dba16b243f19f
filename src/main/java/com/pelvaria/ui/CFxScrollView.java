/*
 * Vertical scroll container whose content lives in a CFxVerticalGroupBox placeholder. Adding,
 * inserting, removing, spacing, margins and GetChildren are all forwarded to that placeholder.
 * EnableHorizontalScrolling can wrap the placeholder in a HorizontalScrollView once. The
 * calculated height is the placeholder's height, capped by the space below the view in the window;
 * m_iMaxHeight keeps the smallest cap found until the next size change resets it. Each size change
 * re-measures the view at its calculated size and then reports the new and old sizes, in dip, to
 * native code through the application message queue.
 */
package com.pelvaria.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxScrollView extends ScrollView implements CFxLayoutItem {
    /**
     * Null until the first EnableHorizontalScrolling(true) runs on the UI thread.
     */
    HorizontalScrollView m_HorizontalScroll;

    /**
     * Opaque address set through SetThis and passed back to resizeEvent.
     */
    private long m_iAddress;

    void SetThis(long p_iAddr) {
        m_iAddress = p_iAddr;
    }

    long GetThis() {
        return m_iAddress;
    }

    /**
     * LARGE_VALUE means no cap has been found yet. GetCalculatedHeight only lowers m_iMaxHeight,
     * and onSizeChanged restores it to LARGE_VALUE.
     */
    private int m_iMaxHeight = LARGE_VALUE;
    private static final int LARGE_VALUE = (Integer.MAX_VALUE >> 1);
    /**
     * Only the first enabling call has an effect. It moves m_PlaceHolder into a new HorizontalScrollView,
     * and this cannot be reversed here.
     */
    public void EnableHorizontalScrolling(final boolean bEnable) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(bEnable && m_HorizontalScroll == null)
                {
                    m_HorizontalScroll = new HorizontalScrollView(getContext());
                    m_HorizontalScroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    removeView(m_PlaceHolder);
                    m_HorizontalScroll.addView(m_PlaceHolder);
                    addView(m_HorizontalScroll);
                }
            }
        });
    }
    /**
     * Returns the placeholder typed as Object; it stays the same object even after horizontal
     * scrolling moves it into m_HorizontalScroll.
     */
    public Object GetPlaceholder() {
        return m_PlaceHolder;
    }

    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);


    CFxLayoutItem m_Parent = null;
    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();
    CFxVerticalGroupBox m_PlaceHolder;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    /**
     * Has no effect; vertical scrolling comes from ScrollView itself.
     */
    public void EnableVerticalScrolling(boolean bEnable) {
        // nothing for now
    }

    public CFxScrollView() {
        super(CFxApplication.GetApplication());
        setBackgroundColor( CFxApplication.GetApplication().getResources().getColor( R.color.jango ));
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_PlaceHolder = new CFxVerticalGroupBox();
        // The placeholder treats this scroll view as its layout parent.
        m_PlaceHolder.SetParent(this);
        // Wrap-content height lets the placeholder grow taller than this view, which is what
        // ScrollView scrolls.
        m_PlaceHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_PlaceHolder.setOrientation(LinearLayout.VERTICAL);
        m_PlaceHolder.setVisibility(VISIBLE);
        addView(m_PlaceHolder);
    }

    @Override
    public void SetPreferableSize(final int w, final int h) {
        m_PreferableSize.SetDipWidth(w);
        m_PreferableSize.SetDipHeight(h);
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (w != -1) {
                    setMinimumWidth((m_PreferableSize.GetPixelWidth()));
                }
                if (h != -1) {
                    setMinimumHeight((m_PreferableSize.GetPixelHeight()));
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rounds up, for example 301 px at density 2.0 gives ceil(150.5) = 151 dip.
     */
    private int px2dp(int px) {
        float density = getResources().getDisplayMetrics().density;
        return (int) Math.ceil(px / density);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The new size can leave more room below the view, so the cap is cleared and recomputed on
        // the next GetCalculatedHeight.
        m_iMaxHeight = LARGE_VALUE;
        // Posted so the exact re-measure runs after the current layout callback; the native report
        // then goes through the message queue rather than being called directly.
        post(new Runnable() {
            @Override
            public void run() {
                measure( MeasureSpec.makeMeasureSpec( GetCalculatedWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( GetCalculatedHeight(), MeasureSpec.EXACTLY));
                CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
                    @Override
                    public void run() {
                        // Sizes captured from this size change are converted to dip before they
                        // reach native code, together with m_iAddress.
                        resizeEvent(m_iAddress, px2dp(w), px2dp(h), px2dp(oldw), px2dp(oldh));
                    }

                }));
            }
        });
    }

    public void AddView(View view, float weight) {
        m_PlaceHolder.AddView(view, weight);
    }

    public void InsertView(View view, int index, float weight) {
        m_PlaceHolder.InsertView(view, index, weight);
    }

    public void RemoveView(View view) {
        m_PlaceHolder.RemoveView(view);
    }

    /**
     * Two nested posts on the placeholder delay the request, so work queued on it before the call
     * and during the first turn runs first.
     */
    public void ScrollTo(final View child) {
        m_PlaceHolder.post(new Runnable() {
            @Override
            public void run() {
                m_PlaceHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rectangle in the child's own coordinates. A child taller than the
                        // viewport is trimmed to its bottom part; for example, 900 px in a 600 px
                        // view gives top 300 and bottom 900, so its lower end is brought into
                        // view.
                        Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
                        if (r.height() > getHeight())
                            r.top = r.bottom - getHeight();
                        child.requestRectangleOnScreen(r, true);
                    }
                });
            }
        });
    }

    public void SetContentsMargins(int left, int top, int right, int bottom) {
        m_PlaceHolder.SetContentsMargins(left, top, right, bottom);
    }

    public void SetSpacing(int spacing) {
        m_PlaceHolder.SetSpacing(spacing);
    }

    @Override
    public int GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetCalculatedWidth() {
        // A preferred width wins; otherwise the placeholder's calculated width is used.
        if (m_PreferableSize.IsWidthSet()) {
            return m_PreferableSize.GetPixelWidth();
        }
        return m_PlaceHolder.GetCalculatedWidth();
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
        int height = m_PlaceHolder.GetCalculatedHeight();
        // Limit the height to the visible space between the view's top and the window bottom
        try {
            // r is the window's visible frame and r2 is this view's on-screen rectangle. Moving
            // r2's bottom to the window bottom makes r2.height() the space from the view's top
            // down to the window bottom. If UnsupportedOperationException is thrown, the
            // placeholder height is returned uncapped.
            Rect r = new Rect();
            Rect r2 = new Rect();
            Point p = new Point();
            getWindowVisibleDisplayFrame(r);
            getGlobalVisibleRect(r2, p);
            r2.bottom = r.bottom;

            // 2.6 times 26 dip is held back below the view; at density 2.0 that is (int)(2.6 * 52)
            // = 135 px. For example, a top at 200 and a window bottom at 1800 give a cap of 1600 -
            // 135 = 1465.
            int iBottomBarsHeight = (int)(2.6 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics()));
            // The cap only ever decreases between size changes, so a smaller space found once
            // sticks until onSizeChanged.
            if (m_iMaxHeight > r2.height() - iBottomBarsHeight)
                m_iMaxHeight = r2.height() - iBottomBarsHeight;
            if (height > m_iMaxHeight) {
                height = m_iMaxHeight;
            }
        } catch (java.lang.UnsupportedOperationException e) {
        }
        return height;
    }

    @Override
    public void Validate() {
        // The placeholder is validated first, so its pending children are attached before this
        // view's own visibility is applied.
        m_PlaceHolder.Validate();
        setVisibility((m_bVisibility.get()) ? VISIBLE : GONE);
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

    public Vector<CFxLayoutItem> GetChildren() {
        return m_PlaceHolder.GetChildren();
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

    public boolean IsWidthExpanding() {
        return false;
    }

    public boolean IsHeightExpanding() {
        // Always reports a height-expanding view; CFxRadioGroup.Validate, for one, turns this into
        // a MATCH_PARENT height.
        return true;
    }

    private native void resizeEvent(long iAddr,
                                    int width, int height, int oldwidth, int oldheight);


}
