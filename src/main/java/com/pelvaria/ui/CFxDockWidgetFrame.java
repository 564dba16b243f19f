/*
 * A LinearLayout that hosts one content view as a tab in a dock area of the active document, and
 * reports visibility, paint and close events to a native peer identified by a long handle. Show
 * and Hide look up the CFxDockWidgetArea for m_iArea, add or remove the tab, switch the view's
 * visibility, then queue the native callback on the application message queue and tell the active
 * document directly. onDraw and OnClosed queue native callbacks the same way but skip them while
 * the handle is 0. SetArea has to run before Show or Hide, since both resolve the dock area from
 * m_iArea.
 */
package com.pelvaria.ui;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxDockWidgetFrame extends LinearLayout implements CFxLayoutItem
{
    /**
     * Hosted content view, set by SetContainer; Validate forwards to it when it is also a
     * CFxLayoutItem.
     */
    View m_Widget;
    //Handle to dock widget
    private long m_iAddress;
    float m_Weight = 0.0f;
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    void SetThis(long add){this.m_iAddress = add;}
    long GetThis(){return this.m_iAddress;}
    boolean m_bInstalled = false;
    String m_Title;
    /**
     * Starts as NONE, for which GetDockWidgetPlaceHolder returns null, so Show and Hide do nothing
     * until SetArea picks LEFT or BOTTOM.
     */
    int m_iArea = NONE;

    public CFxDockWidgetFrame()
    {
        super(CFxApplication.GetApplication());
        // ViewGroups skip onDraw by default, and onDraw is what forwards paint events to the
        // native side.
        setWillNotDraw(false);
        m_Title = "";
    }

    /**
     * The values are powers of two, but GetDockWidgetPlaceHolder matches single values and
     * resolves only LEFT and BOTTOM; RIGHT and TOP give null.
     */
    public static final int NONE = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 4;
    public static final int BOTTOM = 8;

    /**
     * Each native callback takes the m_iAddress handle as its first argument.
     */
    public native void OnVisibilityChanged(long handle, boolean bVisible);
    public native void OnPaintEvent(long handle, int width, int height);
    public native void OnAreaChanged(long handle, int area);


    public void SetContainer(View vw)
    {
        m_Widget = vw;
        final View widget = vw;
        // addView must run on the UI thread. The view is captured when SetContainer is called, not
        // read from m_Widget when the runnable runs.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                addView(widget, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void SetArea(int area)
    {
        m_iArea = area;
    }

    public void SetTitle(String title)
    {
        m_Title = title;
    }

    public void Show()
    {
        // With no active document or an unsupported area this returns before any state changes, so
        // the widget stays hidden and no events fire.
        final CFxDockWidgetArea a = GetDockWidgetPlaceHolder(m_iArea);
        if (a == null)
            return;
        a.AddTab(this, m_Title);
        a.OnDockWidgetShown(this);
        setVisibility(View.VISIBLE);
        // Runs after AddTab, so the tab being selected is already in the area.
        a.SetCurrentIndex(this);
        // Only the left area has its height recomputed after a tab is shown.
        if (a != null && m_iArea == LEFT)
        {
            a.InvalidateHeight();
        }
        requestLayout();
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // The native callback is queued as a CFxWorkingThreadUIAction and reads m_iAddress when it
        // runs, while VisibilityChanged below runs right away on the calling thread.
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged(m_iAddress, true);
            }
        }));
        VisibilityChanged(true);
    }

    public void Hide()
    {
        // Mirrors Show in reverse order: the tab is removed before the view goes GONE, and no
        // layout request or reselection follows.
        final CFxDockWidgetArea a = GetDockWidgetPlaceHolder(m_iArea);
        if (a == null)
            return;
        a.RemoveTab(this);
        a.OnDockWidgetHidden(this);
        setVisibility(View.GONE);
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged(m_iAddress, false);
            }
        }));
        VisibilityChanged(false);
    }

    /**
     * Finds the area view by ID in the active document; null when there is no active document or
     * the area is neither LEFT nor BOTTOM. For LEFT it also sets elevation 20 on API 21 and above
     * and brings the drawer to the front on every lookup, so it draws over its siblings.
     */
    public static CFxDockWidgetArea GetDockWidgetPlaceHolder(int iArea)
    {
        switch (iArea)
        {
            case LEFT:
            {
                CFxDocumentActivity a = CFxApplication.GetApplication().GetActiveDocument();
                if (a == null)
                    return null;
                CFxDockWidgetArea drawer = (CFxDockWidgetArea)a.findViewById(R.id.leftdockarea);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    drawer.setZ(20);
                drawer.bringToFront();

                return drawer;
            }
            case BOTTOM:
                {
                    CFxDocumentActivity a = CFxApplication.GetApplication().GetActiveDocument();
                if (a == null)
                    return null;
                return (CFxDockWidgetArea)a.findViewById(R.id.bottomdockarea);
            }
            default:
            {
                break;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_iAddress == 0)
            return;
        // Size is read here on the drawing thread, so the queued runnable gets the canvas
        // dimensions from this draw pass.
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnPaintEvent(m_iAddress, w, h);
            }
        }));
    }

    /**
     * Sends the same hidden notification as Hide but leaves the dock area and the view's own
     * visibility alone.
     */
    public void OnClosed()
    {
        if (m_iAddress == 0)
            return;
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged(m_iAddress, false);
            }
        }));
        VisibilityChanged(false);
    }

    void VisibilityChanged(boolean bVisible)
    {
        CFxDocumentActivity a = CFxApplication.GetApplication().GetActiveDocument();
        // Reports the area constant, not this widget, together with the new state.
        a.OnDockwidgetVisibilityChanged(m_iArea, bVisible);
    }

    //------------------------------------------------Layout Handling-----------------------------
    @Override
    public boolean IsVisible() {
        // Always reports invisible, and SetVisible ignores its argument; this frame's visibility
        // is driven by Show and Hide instead.
        return false;
    }

    @Override
    public void SetVisible(boolean visible) {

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
     * The hosted widget is validated first when it is a layout item, then the frame marks itself
     * valid.
     */
    @Override
    public void Validate() {
        if (this.m_Widget instanceof CFxLayoutItem)
              ((CFxLayoutItem)m_Widget) .Validate();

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
    public void SetParent(CFxLayoutItem parent) {
        this.m_Parent = parent;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return this.m_Parent;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // Returns null rather than an empty vector, so a caller walking children has to check for
        // null.
        return null;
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
    public int GetPreferableWidth() {
        // Every size query returns 0 and SetPreferableSize keeps nothing.
        return 0;
    }

    @Override
    public int GetPreferableHeight() {
        return 0;
    }

    @Override
    public void SetPreferableSize(int w, int h) {

    }

    @Override
    public int GetCalculatedHeight() {
        return 0;
    }
    @Override
    public int GetCalculatedWidth() {
        return 0;
    }

}
