/*
 * Horizontal row of buttons acting as a single-choice selector whose chosen index is reported to
 * native code. AddItems builds one weighted button per name on the UI thread, choosing left,
 * middle or right backgrounds by position, and each click goes through ItemSelected. The current
 * index lives in m_iCurrentIndex. It is shown by marking only that button as selected, and is sent
 * to onCurrentIndexChanged through the application message queue once SetThis has stored a nonzero
 * address. SetCurrentIndex changes the shown selection without notifying. The calculated size
 * falls back to fixed dip defaults when no preferred size is set.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CFxSegmentedControl extends LinearLayout implements CFxLayoutItem {
    /**
     * Lazily cached pixel sizes of 36 dip and 158 dip, shared by every instance and used when no
     * preferred size is set.
     */
    static int s_Height;
    static int s_WidthM;
    /**
     * Set through SetThis and read inside the runnable that ItemSelected posts; 0 means unset, and
     * the native call is then skipped.
     */
    private AtomicLong m_iAddress;

    public void SetThis(long p_iAddr) {
        m_iAddress.set(p_iAddr);
    }

    public long GetThis() {
        return m_iAddress.get();
    }

    /**
     * -1 means no segment is selected, so SetAppearance marks no button as selected.
     */
    private AtomicInteger m_iCurrentIndex = new AtomicInteger(-1);
    private int m_bBlockSignals;
    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    CFxPreferableSizeHandler m_PreferableSize;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    public CFxSegmentedControl() {
        super(CFxApplication.GetApplication());
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_iAddress = new AtomicLong();
        // Init runs later, on the dialog parent's UI thread, so orientation and layout params are
        // not set when the constructor returns. Each constructor creates m_PreferableSize.
        final Activity parent = CFxJavaDialog.GetParent();
        parent.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Init(parent);
            }
        });
    }

    /**
     * The layout-inflation constructor runs Init immediately on the calling thread, unlike the
     * no-argument one.
     */
    public CFxSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_iAddress = new AtomicLong();
        Init(context);
    }

    /**
     * Forces a horizontal row that fills the parent's width and wraps its height.
     */
    void Init(Context context) {
        m_bBlockSignals = 0;
        setOrientation(HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }


    void AddItems(final String[] names) {
        // One params object is shared by every button. WRAP_CONTENT with weight 1 splits the row's
        // leftover width evenly among the buttons.
        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.weight = 1;
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < names.length; i++) {
                    String currentText = names[i];
                    Button button = new Button(getContext());
                    button.setText(currentText);
                    button.setLayoutParams(lParams);
                    // Final copy of the loop counter, captured by the click listener.
                    final int index = i;
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ItemSelected(index);
                        }
                    });

                    // Background by position: with three names the buttons get left, middle,
                    // right; a single name gets the middle background, because the first two tests
                    // need more than one name.
                    if (names.length > 1 && i == 0) {
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_left));
                    } else if (names.length > 1 && i == names.length - 1) {
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_right));
                    } else {
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_middle));
                    }
                    button.setTextColor(Color.WHITE);
                    // Null removes the button's default text transformation, so the names are
                    // shown exactly as given.
                    button.setTransformationMethod(null);
                    button.setPadding(1, 1, 1, 1);
                    addView(button);
                }
            }
        });
    }

    /**
     * An out-of-range index is silently ignored. A valid one updates the selection on the UI
     * thread without calling onCurrentIndexChanged.
     */
    public void SetCurrentIndex(final int index) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (index >= 0 && index < getChildCount()) {
                    m_iCurrentIndex.set(index);
                    SetAppearance();
                }
            }
        });
    }

    void SetAppearance() {
        for (int i = 0; i < getChildCount(); i++) {
            ((Button) getChildAt(i)).setSelected((m_iCurrentIndex.get() == i) ? true : false);
        }
    }

    /**
     * Runs from a button click. The index sent to native code is whatever m_iCurrentIndex holds
     * when the queued action runs, which a later selection may already have changed.
     */
    public void ItemSelected(int index) {
            m_iCurrentIndex.set(index);
            SetAppearance();

                CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
                    @Override
                    public void run() {
                        if (m_iAddress.get() != 0) {
                            onCurrentIndexChanged(m_iAddress.get(), m_iCurrentIndex.get());
                        }
                    }

                }));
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
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    @Override
    public int GetCalculatedWidth() {
        if (m_PreferableSize.IsWidthSet()) {
            return m_PreferableSize.GetPixelWidth();
        }
        // Computed once from the application's display metrics and then reused by every instance.
        if (s_WidthM == 0) {
            s_WidthM = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        return s_WidthM;
    }

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet()) {
            return m_PreferableSize.GetPixelHeight();
        }
        if (s_Height == 0) {
            s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        }
        return s_Height;
    }

    @Override
    public void Validate() {
        // Only marks the control valid; m_bVisibility is not applied to the view here.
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

    /**
     * Returns null; the buttons are plain views and are not exposed as layout items.
     */
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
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
        return false;
    }

    private native void onCurrentIndexChanged(long iAddress, int iCurrentIndex);

}
