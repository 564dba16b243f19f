/*
 * An Android CheckBox that mirrors its checked state for native code and also acts as a leaf
 * CFxLayoutItem. Calls from native code such as SetChecked, SetText, SetResourceIcon and
 * SetTextSize change the widget through RunOnUIThread. A user toggle reaches native onToggled
 * through a working-thread message posted from onCheckedChanged. m_bChecked is the thread-safe
 * mirror read by IsChecked, and m_iBlockSignals holds back the native callback while SetChecked
 * changes the widget itself. onMeasure recomputes the height from the line count unless a
 * preferable height is set, with a 36 dp minimum kept in the static s_Height.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxCheckBox
        extends CheckBox//android
        implements CompoundButton.OnCheckedChangeListener, CFxLayoutItem
{
    /**
     * 0 means no native peer, and no onToggled call is made in that case.
     */
    private long m_iAddress = 0;
    private int m_Height = 0;
    private AtomicInteger m_iBlockSignals = new AtomicInteger(0);
    /**
     * Updated at once by SetChecked on the caller's thread, so IsChecked reflects a request before
     * the UI catches up.
     */
    public AtomicBoolean m_bChecked = new AtomicBoolean(false);

    //CFxLayoutItem
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    float m_Weight = 0.0f;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    private CFxPreferableSizeHandler m_PreferableSize;

    public CFxCheckBox(Context context)
    {
        super(context);
        init();
    }

    public CFxCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CFxCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public CFxCheckBox()
    {
        // Uses the application as the context when no context is supplied.
        super(CFxApplication.GetApplication());
        init();
    }

    public void SetThis(long iAddress)
    {
        m_iAddress = iAddress;
    }

    public long GetThis()
    {
        return m_iAddress;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        int color = Color.WHITE;
        // Disabled boxes show their text in the clone colour; enabled ones show it in white.
        if (!enabled)
            color = getResources().getColor(R.color.clone);
        setTextColor(color);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams param = getLayoutParams();
        // Once attached, the width is forced to WRAP_CONTENT whatever width the parent assigned.
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(param);
    }

    void init()
    {
        m_PreferableSize = new CFxPreferableSizeHandler();
        setOnCheckedChangeListener(this);
        setTextSize(13);
        setTextColor(Color.WHITE);

        Resources r = getResources();
        int szHor = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)(25), r.getDisplayMetrics());
        int szPaddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)10, r.getDisplayMetrics());
        int szPaddingRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)6, r.getDisplayMetrics());
        // Shared static, computed once for the icon gap in SetResourceIcon.
        if (dip10 == 0)
        {
            dip10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)10, r.getDisplayMetrics());
        }

        // Sets a 10 dp left padding, keeps the right padding, and clears top and bottom.
        setPadding(szPaddingLeft, 0, getPaddingRight(), 0);
        setButtonDrawable(R.drawable.checkbox_button);
        setGravity(Gravity.CENTER_VERTICAL);
        m_iBlockSignals.set(0);
        // Each new box resets the shared minimum so that GetCalculatedHeight recomputes it from
        // the current display metrics.
        s_Height = 0;
    }

    public boolean IsChecked()
    {
        return m_bChecked.get();
    }

    void SetChecked(final boolean checked)
    {
        // Repeating the current value returns before anything is posted to the UI thread.
        if (m_bChecked.get() == checked)//if already set just return
            return;

        m_bChecked.set(checked);
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            public void run()
            {
                // Raised around setChecked so that onCheckedChanged does not echo the change back
                // to native code.
                m_iBlockSignals.incrementAndGet();
                setChecked(checked);
                m_iBlockSignals.decrementAndGet();
            }
        });
    }

    void SetText(final String text)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {

            @Override
            public void run()
            {
                // A single & (plain or &amp;) is dropped, and a doubled one becomes a literal &,
                // so "Save && E&xit" shows "Save & Exit". Character 1 holds the doubled ones while
                // singles are stripped, so any character 1 already in the text also turns into &.
                String correctedText = "";
                final char magicuniquechar = 1;
                correctedText = text.replace("&&", "" + magicuniquechar);
                correctedText = correctedText.replace("&amp;&amp;", "" + magicuniquechar);
                correctedText = correctedText.replace("&amp;", "");
                correctedText = correctedText.replace("&", "");
                correctedText = correctedText.replace(magicuniquechar, '&');
                setText(correctedText);
            }
        });
    }

    void SetResourceIcon(final String IconName)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {

            @Override
            public void run()
            {
                Resources r = CFxApplication.GetApplication().getResources();
                // An unknown drawable name leaves the current compound drawable unchanged.
                int id = r.getIdentifier(IconName, "drawable", CFxApplication.GetApplication().GetPackageName());
                if (id == 0)
                    return;
                Drawable icon = r.getDrawable(id);
                // Places the icon left of the text with a 10 dp gap.
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                setCompoundDrawablePadding(dip10);
            }
        });
    }

    public void SetTextSize(final float size)
    {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            public void run()
            {setTextSize(size);}
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton v, final boolean bIsChecked)
    {
        // While signals are blocked the change comes from SetChecked, which already stored the
        // latest requested value in the mirror.
        if (m_iBlockSignals.get() == 0)
            m_bChecked.set(bIsChecked);

        // Changes made by SetChecked stop here; only user toggles reach native code.
        if (m_iBlockSignals.get() != 0)
            return;

        final CFxCheckBox rThis = this;
        CFxMessageQueue MsgQueue = CFxApplication.GetApplication().GetMessageQueue();
        CFxMessageQueue.CFxWorkingThreadUIAction mes = MsgQueue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
                // The address is checked when the message runs, so a box whose address is 0 by
                // then makes no native call.
                if (m_iAddress != 0)
                    rThis.onToggled(rThis.m_iAddress, bIsChecked);
            }
        });
        MsgQueue.PostMessage(mes);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is recomputed after the normal measure, so the line count is up to date, then
        // it replaces the measured height.
        InvalidateHeight();
        setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight());
    }

    @Override
    public int getCompoundPaddingLeft()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return super.getCompoundPaddingLeft();
        // Before API 17 the left compound padding is a fixed 50 px.
        return 50;//static value
    }

    public void SetPreferableSize(int width, int height)
    {
        // Sizes are given in dp; the handler returns them in pixels.
        m_PreferableSize.SetDipWidth(width);
        m_PreferableSize.SetDipHeight(height);
    }

    public int GetPreferableWidth()
    {
        return m_PreferableSize.GetPixelWidth();
    }

    public int GetPreferableHeight()
    {
        return m_PreferableSize.GetPixelHeight();
    }

    public int GetCalculatedHeight()
    {
        // A preferable height overrides both the line-based height and the minimum.
        if (m_PreferableSize.IsHeightSet())
        {
            return m_PreferableSize.GetPixelHeight();
        }
        if (s_Height == 0)
            s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        // The larger of the two is used; for example, a computed 60 px against a 72 px minimum at
        // density 2.0 gives 72.
        return m_Height < s_Height ? s_Height : m_Height;
    }

    public boolean IsValid()
    {
        return m_Valid.get();
    }

    public void Invalidate()
    {
        m_Valid.set(false);
    }

    // height from the line count plus two thirds of a line
    private void InvalidateHeight()
    {
        int count = getLineCount();
        int lineHeight = getLineHeight();
        // Example: 2 lines of 30 px give 60 + 30 * 2 / 3 = 80 px.
        int newHeight = count * lineHeight + lineHeight * 2 / 3;
        if (newHeight != m_Height && m_PreferableSize.IsHeightSet() == false)
        {
            m_Height = newHeight;
            // Requires LinearLayout layout params; any other kind throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getLayoutParams();
            layoutParams.height = m_Height;
            setLayoutParams(layoutParams);
        }
    }

    public void Validate()
    {
        m_Valid.set(true);
    }

    public int GetCalculatedWidth()
    {
        // The width is reported to the layout as MATCH_PARENT.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void SetWeight(float weight)
    {
        m_Weight = weight;
    }

    public float GetWeight()
    {
        return m_Weight;
    }

    public void SetVisible(boolean visible)
    {
        m_bVisibility.set(visible);
    }

    public boolean IsVisible()
    {
        return m_bVisibility.get();
    }

    public void SetParent(CFxLayoutItem e)
    {
        m_Parent = e;
    }

    public CFxLayoutItem GetParent()
    {
        return m_Parent;
    }

    public Vector<CFxLayoutItem> GetChildren()
    {
        // A checkbox is a leaf and has no child items.
        return null;
    }

    public boolean IsWidthExpanding()
    {
        return false;
    }

    public boolean IsHeightExpanding()
    {
        return false;
    }

    static int dip10 = 0;
    /**
     * Shared 36 dp minimum height; 0 means it has not been computed yet.
     */
    static int s_Height = 0;

    /**
     * Receives the address given to SetThis and the state the user toggled to.
     */
    private native void onToggled(long iAddress, boolean bIsChecked);
}
