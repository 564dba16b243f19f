/*
 * Shows an Android ProgressBar as a fixed-size layout item, 36 by 36 dip unless SetPreferableSize
 * replaces that size. Every constructor calls Init, which creates the preferable-size handler, so
 * the size methods need Init to have run. The preferred and calculated sizes both come from that
 * handler, and onMeasure gives its width to the View as a minimum. Visibility is kept as a flag
 * that Validate copies onto the View.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelvaria.ares.CFxApplication;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxSpinner extends ProgressBar implements CFxLayoutItem {
    private static final int DIP_WIDTH = 36;
    private static final int DIP_HEIGHT = 36;
    private CFxPreferableSizeHandler m_PreferableSize;
    private long m_iAddress;

    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    float m_Weight = 0.0f;

    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    void SetThis(long iThis) {
        m_iAddress = iThis;
    }

    long GetThis() {
        return m_iAddress;
    }

    void Init() {

        setPadding(0, 0, 0, 0);
        // Created here rather than at the field, so it exists only after Init. Padding is cleared
        // first so that none of it adds to the preferable size.
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_PreferableSize.SetDipWidth(DIP_WIDTH);
        m_PreferableSize.SetDipHeight(DIP_HEIGHT);
        // Replaces any background from style or attributes with an empty GradientDrawable.
        setBackground(new GradientDrawable());
    }

    public CFxSpinner() {
        super(CFxApplication.GetApplication());
        Init();
    }

    public CFxSpinner(Context context) {
        super(context);
        Init();
    }

    public CFxSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public CFxSpinner (Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        Init();
    }

    @Override
    protected void onMeasure(int WidthMeasureSpec, int HeightMeasureSpec) {
        // Setting the minimum width before super.onMeasure lets this same measurement take it into
        // account.
        setMinimumWidth(GetPreferableWidth());
        super.onMeasure(WidthMeasureSpec, HeightMeasureSpec);
    }

    @Override
    public void SetPreferableSize(int Width, int Height) {
        m_PreferableSize.SetDipWidth(Width);
        m_PreferableSize.SetDipHeight(Height);
    }


    @Override
    public int  GetPreferableWidth() {
        return m_PreferableSize.GetPixelWidth();
    }



    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    @Override
    public int GetCalculatedWidth() {
        // The calculated size is the preferable size, since the spinner never expands in either
        // direction.
        return m_PreferableSize.GetPixelWidth();
    }

    @Override
    public int GetCalculatedHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    @Override
    public void Validate() {
        // Unlike SetVisible, which only stores the flag, this applies it to the View; GONE also
        // takes the spinner out of layout space.
        setVisibility(m_bVisibility.get() ? VISIBLE : GONE);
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
    public void SetVisible(boolean bVisible) {
        m_bVisibility.set(bVisible);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // Leaf item with no children.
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

}
