/*
 * Older collapsible group box: child 0 is a CheckBox title bar, and clicking it shows or hides
 * every child after it. The title and the starting state can come from the XML attributes "title"
 * and "checked". On expand, a static Handler asks the box to bring itself on screen. Children
 * inflated from XML are hidden in onFinishInflate when the box starts collapsed.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class CFxGroupBox_old extends LinearLayout {
      private String m_title;
      private boolean m_expanded = true;
      private boolean m_bUseMargin = false;

    public CFxGroupBox_old()
    {
        super(CFxApplication.GetApplication().GetActiveDocument());
        setupTitleBar(CFxApplication.GetApplication().GetActiveDocument(),null);
        setBackgroundColor(getResources().getColor(R.color.jango));

        setWillNotDraw(false); //important!
    }

    public CFxGroupBox_old(Context context) {
        super(context);
        setupTitleBar(context, null);
        setBackgroundColor(getResources().getColor(R.color.jango));

        setWillNotDraw(false); //important!
    }

    public CFxGroupBox_old(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTitleBar(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.jango));

        setWillNotDraw(false); //important!
    }

    public CFxGroupBox_old(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupTitleBar(context, attrs);

        setWillNotDraw(false); //important!
        setBackgroundColor(getResources().getColor(R.color.jango));
    }

    void setupTitleBar(Context context, AttributeSet attrs) {
        if (attrs != null) {
            for (int i = attrs.getAttributeCount()-1; i >= 0; i--) {
                String name = attrs.getAttributeName(i);
                if ("title".equals(name)) {
                    m_title = attrs.getAttributeValue(i);
                    // A value starting with "@" is read as a resource id: Integer.decode parses it
                    // as decimal, or as hex with a 0x or # prefix, and getString resolves the
                    // text.
                    if (m_title.startsWith("@")) {
                        m_title = context.getString(Integer.decode(m_title.substring(1)));
                    }
                }
                else if ("checked".equals(name)) {
                    m_expanded = "true".equals(attrs.getAttributeValue(i));
                }
            }
        }

        CheckBox checkBox = new CheckBox(context);
        Resources resources = this.getResources();
        Drawable btnDrawable = resources.getDrawable(R.drawable.group_button);
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
        int textIndent = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());
        checkBox.setButtonDrawable(btnDrawable);
        checkBox.setChecked(m_expanded);
        checkBox.setTextColor(Color.WHITE);
        Typeface font = checkBox.getTypeface();
        checkBox.setTypeface(font, Typeface.NORMAL);
        checkBox.setTextSize(13.0f);
        checkBox.setText(m_title != null ? m_title : "");
        checkBox.setPadding(padding + textIndent, padding, 0, padding);
        checkBox.setBackgroundColor(resources.getColor(R.color.jango));
        // The bar is hidden only when there is no title and the box is expanded.
        if (m_title == null && m_expanded) {
            checkBox.setVisibility(View.GONE);
        }
        
        int titleBarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, resources.getDisplayMetrics());
        addView(checkBox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, titleBarHeight));

        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)getChildAt(0);
                m_expanded = !m_expanded;
                checkBox.setChecked(m_expanded);
                int visibility = m_expanded ? View.VISIBLE : View.GONE;
                // The loop stops above index 0 so the check box itself is never hidden. When
                // expanding, one scroll message is sent for each child.
                for (int i = getChildCount()-1; i > 0; i--) {
                    getChildAt(i).setVisibility(visibility);
                    if (m_expanded) {
                        Message msg = scrollHandler.obtainMessage(REQUEST_ON_SCREEN_MSG, CFxGroupBox_old.this);
                        scrollHandler.sendMessage(msg);
                    }
                }                
            }
        });
        // This final background replaces the R.color.jango background set earlier on the check
        // box.
        checkBox.setBackgroundColor(resources.getColor(R.color.snoke));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML are added after the constructor, so a collapsed state read from the
        // attributes can only be applied to them here.
        if (!m_expanded) {
            for (int i = getChildCount()-1; i > 0; i--) {
                getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    private static final int REQUEST_ON_SCREEN_MSG = 0;
    /**
     * Shared by all instances; the rectangle is shifted to start at 0,0 because
     * requestRectangleOnScreen takes the view's own coordinates, so the whole box is requested.
     */
    private static Handler scrollHandler = new Handler() {
        private String rectString(Rect r) { return "lft="+r.left+" top="+r.top+" rgt="+r.right+" btm="+r.bottom; }
        public void handleMessage(Message msg) {
            if (msg.what == REQUEST_ON_SCREEN_MSG) {
                CFxGroupBox_old groupBox = (CFxGroupBox_old)msg.obj;
                Rect r = new Rect(groupBox.getLeft(), groupBox.getTop(),
                                  groupBox.getRight(), groupBox.getBottom());
                r.offset(-r.left, -r.top);
                groupBox.requestRectangleOnScreen(r);
            }
        }
    };

    /**
     * Stores the native address; unlike CFxGroupBox, nothing in this class reads it except
     * GetThis.
     */
    void SetThis(long pThis)
    {
        m_iAddress = pThis;
    }
    long GetThis()
    {
        return m_iAddress;
    }
    private long     m_iAddress;

    protected int m_iPreferableWidth, m_iPreferableHeight;
}
