/*
 * Wraps an Android SeekBar as a layout item and reports the positions the user drags to to native
 * code through onValueChanged. The SeekBar counts from 0, and m_iMinimum is added back to give the
 * value the rest of the program sees; once SetMinimum or SetMaximum has run, the SeekBar maximum
 * is maximum minus minimum. SetValue, SetMinimum and SetMaximum hand their View changes to the UI
 * thread through RunOnUIThread. A user drag posts at most one working-thread report at a time, and
 * that report loops until it has caught up with the latest position. The width comes from the
 * preferable-size handler or from a width and height shared by all sliders.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, CFxLayoutItem {
    /**
     * Used when code builds the slider without a Context. It takes the application Context, pads
     * 10 dip on both sides, and sets the shared width to 158 dip if no slider has set it yet.
     */
    public CFxSlider() {
        super(CFxApplication.GetApplication());
        setMax((100));
        Drawable drawable = getResources().getDrawable(R.drawable.slider);
        setProgressDrawable(drawable);
        drawable = getResources().getDrawable(R.drawable.slider_thumb);
        setThumb(drawable);
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        if (s_Width == 0) {
            s_Width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158.0f, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        setMinimumWidth(s_Width);
        setOnSeekBarChangeListener(this);
        // Clearing the shared height makes the next GetCalculatedHeight recompute 36 dip from the
        // current display metrics.
        s_Height = 0;
    }
    /**
     * Inflated from layout XML. Unlike the no-argument constructor, it leaves padding and minimum
     * width as the attributes give them.
     */
    public CFxSlider(Context context, AttributeSet attrs) {
        super(context,attrs);
        setMax((100));
        Drawable drawable = getResources().getDrawable(R.drawable.slider);
        setProgressDrawable(drawable);
        drawable = getResources().getDrawable(R.drawable.slider_thumb);
        setThumb(drawable);
        setOnSeekBarChangeListener(this);
        s_Height = 0;
    }
    void SetThis(long iThis) {
        m_iAddress = iThis;
    }
    long GetThis() {
        return m_iAddress;
    }
    @Override
    protected synchronized  void onMeasure(int WidthMeasureSpec, int HeightMeasureSpec) {
        // Lets SeekBar measure first so that the height follows its own rules, then replaces only
        // the width. A calculated width of 0 or less keeps SeekBar's measured width.
        super.onMeasure(WidthMeasureSpec, HeightMeasureSpec);
        int width = GetCalculatedWidth();
        if (width <= 0)
            width = getMeasuredWidth();
        setMeasuredDimension(width, getMeasuredHeight());
    }
    /**
     * Value is an offset from the minimum, not the absolute value: with minimum 10, SetValue(5)
     * stores 15 in m_iCurrent and moves the thumb to progress 5. The thumb moves later on the UI
     * thread, and that setProgress is not from the user, so it is not reported back.
     */
    void SetValue(int value) {
        m_iCurrent = m_iMinimum + value;
        final int Value = value;
        Runnable Action = new Runnable() {
            @Override
            public void run() {
                setProgress(Value);
            }
        };
        CFxApplication.GetApplication().RunOnUIThread(Action);
    }
    /**
     * Each range setter stores its field inside the UI-thread action, so both bounds change on
     * that one thread. With minimum 10 and maximum 50, the SeekBar maximum becomes 40.
     */
    void SetMaximum(int Max) {
        final int Max1 = Max;
        Runnable action = new Runnable() {
            @Override
            public void run() {
                m_iMaximum = Max1;
                setMax(m_iMaximum - m_iMinimum);
            }
        };
        CFxApplication.GetApplication().RunOnUIThread(action);
    }
    void SetMinimum(int Min) {
        final int Min1 = Min;
        Runnable action = new Runnable() {
            @Override
            public void run() {
                m_iMinimum = Min1;
                setMax(m_iMaximum - m_iMinimum);
            }
        };
        CFxApplication.GetApplication().RunOnUIThread(action);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Updated on every change, including programmatic ones, so that a report already running
        // can pick up the latest position.
        m_iCurrent = progress + m_iMinimum;
        if (!fromUser)
            return;
        // Only one report may be outstanding. While m_bReporting is set, later drags only update
        // m_iCurrent and return.
        synchronized (this) {
            if (m_bReporting)
                return;
            m_bReporting = true;
        }
        final CFxSlider rThis = this;
        CFxMessageQueue MsgQueue = CFxApplication.GetApplication().GetMessageQueue();
        CFxMessageQueue.CFxWorkingThreadUIAction action = MsgQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                // Reports, then checks under the lock whether the position moved during the native
                // call. If it moved, the loop reports again; m_bReporting is cleared only when
                // nothing changed. Dragging through 25, 30 and 35 during the first call gives two
                // reports, 25 then 35, and skips 30.
                int lastValue = m_iCurrent;
                for (;;) {
                    rThis.onValueChanged(m_iAddress, lastValue);
                    synchronized (CFxSlider.this)
                    {
                        if (lastValue == m_iCurrent) {
                            m_bReporting = false;
                            break;
                        }
                        lastValue = m_iCurrent;
                    }
                }
            }
        });
        MsgQueue.PostMessage(action);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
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
    @Override
    public int GetCalculatedWidth() {
        // A width from SetPreferableSize takes priority. Otherwise every slider shares s_Width,
        // and the 169 dip default applies only if a no-argument constructor has not already set
        // 158 dip.
        if (m_PreferableSize.IsWidthSet())
            return m_PreferableSize.GetPixelWidth();
        if (s_Width ==0) {
            s_Width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 169.0f, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        return s_Width;
    }
    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet())
            return m_PreferableSize.GetPixelHeight();
        if (s_Height == 0) {
            s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0f, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        return s_Height;
    }
    @Override
    public void Validate() {
        m_Valid.set(true);
    }
    @Override
    public boolean IsWidthExpanding() {
        return false;
    }
    @Override
    public boolean IsHeightExpanding() {
        return false;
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
    public void  SetVisible(boolean bVisible) {
        // Only records the flag; nothing in this class changes the View's visibility from it.
        m_bVisibility.set(bVisible);
    }
    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }
    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // A slider is a leaf item with no children.
        return null;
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
        m_Valid.set(false);
    }
    private native void onValueChanged(long iAddress, int Value);
    /**
     * Handle stored by SetThis and passed unchanged to onValueChanged.
     */
    private long m_iAddress;
    private int m_iMinimum = (0);
    private int m_iMaximum = (0);
    private int m_iCurrent = (0);
    /**
     * Read and written under this object's lock; true while a working-thread report is queued or
     * running.
     */
    private boolean m_bReporting = (false);
    /**
     * Static, so one default width and one default height serve every slider in the process.
     */
    static int s_Width;
    static int s_Height;
    float m_Weight = 0.0f;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();
}
