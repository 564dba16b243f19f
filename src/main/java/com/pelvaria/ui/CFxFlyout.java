/*
 * A vertical panel that swallows every touch and stacks an optional title header above a single
 * content view. It is shown or hidden by handing itself to the active document. The constructor,
 * SetContainer, Show, Hide and SetTitle queue their view work through the application's
 * RunOnUIThread rather than touching views directly. As a layout item, it returns fixed values for
 * its size, visibility and children queries. It keeps its own validity flag and passes Validate
 * down to its content when that content is also a layout item.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxFlyout extends LinearLayout implements CFxLayoutItem {
    /**
     * Shared by every flyout and computed only on the first setup, when it is still zero; for
     * example, 46 dp at a display density of 2.0 gives 92 px.
     */
    static int s_HeaderHeight = 0;
    TextView m_Title;
    private long m_iAddress;
    private int m_BackgroundColor = getResources().getColor(R.color.jango);
    View m_Widget;
    float m_Weight = 0;
    CFxLayoutItem m_Parent = null;
    /**
     * Starts valid; Invalidate clears it and Validate sets it again, and the atomic read lets
     * IsValid see the latest value from any thread.
     */
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    boolean m_bInstalled = false;

    public CFxFlyout() {
        super(CFxApplication.GetApplication());
        // LinearLayout normally skips its own drawing, so this makes sure onDraw runs for the
        // panel.
        setWillNotDraw(false);
        // Consume all touches so they do not reach the views underneath
        setOnTouchListener((view, motionEvent) -> {
            return true;
        });
        // m_Title stays null until this queued setup runs, so other code reaches it only from
        // inside their own queued runnables.
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                setup(CFxApplication.GetApplication());
            }
        });
    }

    void SetThis(long address) {
        m_iAddress = address;
    }

    long GetThis() {
        return m_iAddress;
    }

    void setup(Context context) {
        if (s_HeaderHeight == 0)
            s_HeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    46f, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        setOrientation(VERTICAL);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(m_BackgroundColor);
        setBackground(gradientDrawable);
        m_Title = new TextView(context);
        m_Title.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.snoke));
        m_Title.setTextSize(13);
        m_Title.setGravity(Gravity.CENTER);
        m_Title.setTextColor(getResources().getColor(R.color.light));
        m_Title.setEnabled(false);
        // Index 0 keeps the header above the content view that SetContainer adds later.
        addView(m_Title, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s_HeaderHeight));
        // The header takes no space until SetTitle gives it non-empty text.
        m_Title.setVisibility(GONE);
    }

    public void SetContainer(View widget) {
        // The parent link is set right away, while adding the view to the panel waits for the
        // queued runnable.
        if (widget instanceof CFxLayoutItem) {
            ((CFxLayoutItem) widget).SetParent(this);
        }
        m_Widget = widget;
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // MATCH_PARENT height lets the content fill the space left below the header.
                addView(m_Widget, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void Show() {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
                // With no active document the flyout is not handed anywhere, but requestLayout
                // still runs.
                if (document != null) {
                    document.ShowFlyout(CFxFlyout.this);
                }
                requestLayout();
            }
        });
    }

    public void Hide() {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
                if (document != null) {
                    document.HideFlyout(CFxFlyout.this);
                }
            }
        });
    }

    public void SetTitle(String title)
    {
        CFxApplication.GetApplication().RunOnUIThread(() -> {
            m_Title.setText(title);
            // The title must not be null because its length is read, and an empty title leaves the
            // header's visibility as it was, so an earlier non-empty title stays visible.
            if( title.length() > 0 )
                m_Title.setVisibility(VISIBLE);
        });
    }

    @Override
    public int GetCalculatedHeight() {
        return 0;
    }

    @Override
    public int GetCalculatedWidth() {
        return 0;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // Callers must handle null here, since no vector is ever returned.
        return null;
    }

    @Override
    public int GetPreferableHeight() {
        return 0;
    }

    @Override
    public int GetPreferableWidth() {
        return 0;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public boolean IsVisible() {
        return false;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public void SetVisible(boolean v) {

    }

    @Override
    public void SetPreferableSize(int w, int h) {
    }

    @Override
    public void Validate() {
        // Content that is a layout item is validated first, then this flyout is marked valid.
        if (m_Widget instanceof CFxLayoutItem) {
            ((CFxLayoutItem) m_Widget).Validate();
        }
        m_Valid.set(true);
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
        // Only this flyout's own flag is cleared; the parent and content are left as they are.
        m_Valid.set(false);
    }

}
