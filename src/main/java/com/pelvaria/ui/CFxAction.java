/*
 * Holds the state of one menu entry for native code: text, icon, visibility, enabled, checkable
 * and checked flags, and a separator flag, plus the native address stored through SetThis. Trigger
 * flips the check state and posts a message that passes that address to native onItemSelected.
 * getView builds a list row from this state: an icon or tick plus text, or a thin bar for a
 * separator. GetWidth estimates the row's width using the same 40 dp unit. The constructor fills
 * the static pixel sizes that every instance shares, so GetItemHeight and GetSeparatorHeight
 * return 0 until an action has been constructed.
 */
package com.pelvaria.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.concurrent.atomic.AtomicLong;

public class CFxAction
{
    private String m_Text = null;
    private Drawable m_Icon = null;
    private boolean m_bIsVisible = true;
    private boolean m_bIsEnabled = true;
    private boolean m_bIsCheckable = false;
    private boolean m_bIsChecked = false;
    private CFxMenu m_ContainingMenu = null;
    private android.view.MenuItem m_MenuItem = null;
    private boolean m_bIsSeparator = false;

    /**
     * Atomic because Trigger's runnable reads it on the message queue rather than on the thread
     * that called SetThis.
     */
    private AtomicLong m_iAddress = new AtomicLong();

    public CFxAction()
    {
        // Recomputed on every construction from the current display metrics; at density 2.0 this
        // gives s_Dip1 = 2 and s_Dip40 = 80.
        s_Dip1 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)1, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        s_Dip40 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
    }

    public void SetThis(long iAddress)
    {
        m_iAddress.set(iAddress);
    }

    public long GetThis()
    {
        return m_iAddress.get();
    }

    public void SetIcon(int w, int h, int data[])
    {
        // data must hold at least w*h ARGB_8888 pixels in row order; Bitmap.createBitmap throws if
        // the array is shorter.
        Bitmap b = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
        m_Icon = new BitmapDrawable(CFxApplication.GetApplication().getResources(), b);
    }

    public void SetResourceIcon(String IconName)
    {
        Resources r = CFxApplication.GetApplication().getResources();
        // Looks the name up among drawables of the application's package; an id of 0 means no
        // match, and the previous icon is kept.
        int id = r.getIdentifier(IconName, "drawable", CFxApplication.GetApplication().GetPackageName());
        if (id != 0)
            m_Icon = r.getDrawable(id);
    }

    public Drawable GetIcon()
    {
        return m_Icon;
    }

    public void SetText(String tText)
    {
        m_Text = tText;
    }

    public String GetText()
    {
        return m_Text;
    }

    public void SetEnabled(boolean bIsEnabled)
    {
        m_bIsEnabled = bIsEnabled;
    }

    public boolean IsEnabled()
    {
        return m_bIsEnabled;
    }

    public void SetCheckable(boolean bIsCheckable)
    {
        m_bIsCheckable = bIsCheckable;
    }

    public boolean IsCheckable()
    {
        return m_bIsCheckable;
    }

    public void SetChecked(boolean bChecked)
    {
        // Stored even when the action is not checkable; IsChecked masks the value instead.
        m_bIsChecked = bChecked;

        // Only a bound android MenuItem is updated, and on the UI thread; the final copy lets the
        // runnable capture the value.
        if (m_MenuItem != null)
        {
            final boolean _bChecked = bChecked;
            CFxApplication.GetApplication().RunOnUIThread(new Runnable()
            {
                public void run()
                {m_MenuItem.setChecked(_bChecked);}
            });
        }
    }

    public boolean IsChecked()
    {
        // An action that is not checkable reports unchecked even after SetChecked(true).
        return m_bIsCheckable && m_bIsChecked;
    }

    public void SetVisible(boolean bVisible)
    {
        m_bIsVisible = bVisible;
    }

    public boolean isVisable()
    {
        return m_bIsVisible;
    }

    public void SetSeparator(boolean bIsSeparator)
    {
        m_bIsSeparator = bIsSeparator;
    }

    public boolean IsSeparator()
    {
        return m_bIsSeparator;
    }

    boolean SetContainingMenu(CFxMenu containingMenu)
    {
        // The first menu to claim the action keeps it; later calls return false and change
        // nothing.
        if (m_ContainingMenu != null)
            return false;
        m_ContainingMenu = containingMenu;
        return true;
    }

    public void SetMenuItem(android.view.MenuItem item)
    {
        m_MenuItem = item;
    }

    public void Trigger()
    {
        // The flag is flipped before posting, and the runnable reads m_bIsChecked when it runs
        // rather than when it is posted.
        if (m_bIsCheckable)
            m_bIsChecked = !m_bIsChecked;

        CFxMessageQueue MsgQueue = CFxApplication.GetApplication().GetMessageQueue();
        MsgQueue.PostMessage(MsgQueue.new CFxRunnableEvent(new Runnable()
        {
            public void run()
            {onItemSelected(CFxAction.this.GetThis(), m_bIsChecked);}
        }));
    }

    public View getView()
    {
        if (IsSeparator())
        {
            LinearLayout li = new LinearLayout(CFxJavaDialog.GetParent());
            li.setOrientation(LinearLayout.HORIZONTAL);
            // A separator is a full-width strip that is GetSeparatorHeight pixels tall, coloured
            // by the clone colour resource.
            li.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GetSeparatorHeight()));
            li.setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(R.color.clone));
            return li;
        } else
        {
            LinearLayout li = new LinearLayout(CFxJavaDialog.GetParent());
            li.setOrientation(LinearLayout.HORIZONTAL);
            li.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GetItemHeight()));

            ImageView imgView = new ImageButton(CFxJavaDialog.GetParent());
            // Kept non-focusable, as in the text view below, because a focusable child in an
            // AbsListView row would take the row's clicks.
            imgView.setFocusable(false);
            imgView.setBackgroundColor(Color.TRANSPARENT);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image cell is a square with the side of the item height, for example 80 x 80 px
            // at density 2.0.
            li.addView(imgView, new LinearLayout.LayoutParams(GetItemHeight(), GetItemHeight()));
            // The icon has priority, so a checked action that has an icon shows no tick.
            if (m_Icon != null)
                imgView.setImageDrawable(m_Icon);
            else if (IsChecked())
                imgView.setImageDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.action_tick));

            TextView txtView = new TextView(CFxJavaDialog.GetParent());
            txtView.setFocusable(false);
            txtView.setGravity(Gravity.CENTER_VERTICAL);
            txtView.setText(m_Text);
            li.addView(txtView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, GetItemHeight()));
            return li;
        }
    }

    /**
     * Cached pixel width of m_Text; 0 means it has not been measured yet.
     */
    private int m_TextWidth = 0;

    public int GetWidth()
    {
        // Hidden actions and separators take no width. Example at density 2.0: checkable, with an
        // icon and text 100 px wide gives 80 + 80 + 100 + 40 = 300.
        if (!isVisable() || IsSeparator())
            return 0;
        int retVal = 0;
        if (m_bIsCheckable)
            retVal += s_Dip40;
        if (m_Icon != null)
            retVal += s_Dip40;
        if (m_Text != null && m_Text.length() > 0)
        {
            if (m_TextWidth == 0)
            {
                // Measures with a TextView's paint so the font matches the one getView uses.
                TextView txtView = new TextView(CFxJavaDialog.GetParent());
                txtView.setText(m_Text);
                Rect bounds = new Rect();
                TextPaint textPaint = txtView.getPaint();
                textPaint.getTextBounds(m_Text, 0, m_Text.length(), bounds);
                m_TextWidth = bounds.width();
            }
            retVal += m_TextWidth;
            retVal += s_Dip40 / 2;//size between text and border
        }
        return retVal;
    }

    public static int GetItemHeight()
    {
        return s_Dip40;
    }

    public static int GetSeparatorHeight()
    {
        return s_Dip1;
    }

    /**
     * Shared pixel sizes, written by every constructor.
     */
    static int s_Dip1 = 0;
    static int s_Dip40 = 0;

    /**
     * Receives the address given to SetThis and the check state as it was when the queued message
     * ran.
     */
    private native void onItemSelected(long m_iAddress, boolean m_bIsChecked);
}
