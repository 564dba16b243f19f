/*
 * An ImageView that acts as a leaf in the CFxLayoutItem tree and reports resizes and clicks to
 * native methods. Each report is posted to the application message queue with m_iAddress, the
 * value set by SetThis. Images come in as ARGB int arrays through SetPixmap and are shown as a
 * Bitmap on the UI thread. The border is the stroke of a GradientDrawable background. The
 * calculated width is -1 unless a preferable size is set, and the height defaults to 100 dp.
 * Validate and Invalidate only flip the valid flag, because the view has no children.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxImageView extends ImageView implements CFxLayoutItem, View.OnClickListener {
    Bitmap m_Bitmap;
    AtomicBoolean m_Valid;
    int m_BorderColor;
    /**
     * Starts at 1 dp in pixels; SetBorderWidth also uses it as the padding.
     */
    int m_BorderWidth;
    Resources res;
    float m_Weight = 0;
    private long m_iAddress;
    private AtomicBoolean m_bVisibility;
    CFxLayoutItem m_Parent;
    /**
     * 100 dp in pixels, computed on first use and shared by all instances as the default height.
     */
    static int s_Height = 0;
    /**
     * Sizes from the previous onMeasure, reported as the old size in the next resize event.
     */
    private int m_iPreviousWidth;
    private int m_iPreviousHeight;
    /**
     * Set only by MakePreview; it changes how onMeasure handles the height and resize events.
     */
    private boolean m_bPreviewWidget;
    CFxPreferableSizeHandler m_PreferableSize;

    void SetThis(long Address) {
        m_iAddress = Address;
    }

    long GetThis() {
        return m_iAddress;
    }

    /**
     * Every constructor sets up the same state. The GradientDrawable background is needed because
     * SetBorderColor and SetBorderWidth cast getBackground() to GradientDrawable.
     */
    public CFxImageView() {
        super(CFxApplication.GetApplication());
        m_bPreviewWidget = false;
        m_PreferableSize = new CFxPreferableSizeHandler();
        res = CFxApplication.GetApplication().getResources();
        m_BorderColor = res.getColor(R.color.dark);
        m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        m_bVisibility = new AtomicBoolean(true);
        m_Valid = new AtomicBoolean(true);

        m_Parent = null;
        this.setOnClickListener(this);
        GradientDrawable drawable = new GradientDrawable();
        this.setBackground(drawable);
    }

    public CFxImageView(Context context) {
        super(context);
        m_bPreviewWidget = false;
        m_PreferableSize = new CFxPreferableSizeHandler();
        res = CFxApplication.GetApplication().getResources();
        m_BorderColor = res.getColor(R.color.dark);
        m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        m_bVisibility = new AtomicBoolean(true);
        m_Valid = new AtomicBoolean(true);
        m_Parent = null;
        this.setOnClickListener(this);
        GradientDrawable drawable = new GradientDrawable();
        this.setBackground(drawable);
    }

    public CFxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_bPreviewWidget = false;
        m_PreferableSize = new CFxPreferableSizeHandler();
        res = CFxApplication.GetApplication().getResources();
        m_BorderColor = res.getColor(R.color.dark);
        m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        m_bVisibility = new AtomicBoolean(true);
        m_Valid = new AtomicBoolean(true);
        m_Parent = null;
        this.setOnClickListener(this);

        GradientDrawable drawable = new GradientDrawable();
        this.setBackground(drawable);
    }

    public CFxImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_bPreviewWidget = false;
        m_PreferableSize = new CFxPreferableSizeHandler();
        res = CFxApplication.GetApplication().getResources();
        m_BorderColor = res.getColor(R.color.dark);
        m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
        m_bVisibility = new AtomicBoolean(true);
        m_Valid = new AtomicBoolean(true);
        m_Parent = null;
        this.setOnClickListener(this);
        GradientDrawable drawable = new GradientDrawable();
        this.setBackground(drawable);
    }

    public void MakePreview() {
        m_bPreviewWidget = true;
    }

    private native void OnResizeEvent(long address, int w, int h, int oldw, int oldh);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean send = true;
        if (m_bPreviewWidget) {
            // In preview mode the height argument is replaced by 100 dp converted to pixels.
            heightMeasureSpec = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, CFxApplication.GetApplication().getResources().getDisplayMetrics());

            // In preview mode the resize event is skipped when the previous width is positive and
            // smaller than the width now offered. Example: previous 300 and new 400 sends nothing,
            // while previous 400 and new 300 sends an event. Outside preview mode, every measure
            // sends one.
            if (m_iPreviousWidth > 0 && m_iPreviousWidth < MeasureSpec.getSize(widthMeasureSpec)) {
                send = false;
            } else {
                send = true;
            }
        }
        this.setMeasuredDimension(
                widthMeasureSpec,
                heightMeasureSpec);
        if (send) {
            int w2 = MeasureSpec.getSize(widthMeasureSpec);
            int h2 = MeasureSpec.getSize(heightMeasureSpec);
            // The old sizes are copied into locals so the posted lambda sees them before the
            // fields below are overwritten.
            int oldW = m_iPreviousWidth;
            int oldH = m_iPreviousHeight;
            CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
            queue.PostMessage(queue.new CFxWorkingThreadUIAction(() -> OnResizeEvent(m_iAddress, w2, h2, oldW, oldH)));
        }
        m_iPreviousWidth = MeasureSpec.getSize(widthMeasureSpec);
        m_iPreviousHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * data must hold at least w × h colours, or createBitmap throws IllegalArgumentException. The
     * work is posted through the dialog parent activity's runOnUiThread.
     */
    void SetPixmap(final int w, final int h, final int[] data) {
        CFxJavaDialog.GetParent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_Bitmap = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
                CFxImageView.this.setImageBitmap(m_Bitmap);
            }
        });
    }

    public void SetBorderColor(final int r, final int g, final int b) {
        CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                m_BorderColor = Color.rgb(r, g, b);
                GradientDrawable drawable = (GradientDrawable) CFxImageView.this.getBackground();
                drawable.setShape(GradientDrawable.RECTANGLE);
                // The fill is transparent, so only the stroke shows over the image, drawn at the
                // current m_BorderWidth.
                drawable.setColor(Color.TRANSPARENT);
                drawable.setStroke(m_BorderWidth, m_BorderColor);
                CFxImageView.this.setBackground(drawable);
            }
        });
    }

    /**
     * This changes the view directly instead of posting to the UI thread. The padding equals the
     * stroke width so the image stays inside the border. Example: 2 dp at density 3 gives a 6 px
     * stroke and 6 px of padding on each side.
     */
    public void SetBorderWidth(int Width) {
        m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Width, res.getDisplayMetrics());
        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(m_BorderWidth, m_BorderColor);
        setPadding(m_BorderWidth, m_BorderWidth, m_BorderWidth, m_BorderWidth);
        this.setBackground(drawable);
    }

    Bitmap GetBitmap() {
        return m_Bitmap;
    }

    @Override
    public void SetPreferableSize(int DipW, int DipH) {
        m_PreferableSize.SetDipWidth(DipW);
        m_PreferableSize.SetDipHeight(DipH);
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
        // Without a preferable width this returns -1, which the horizontal group box leaves out of
        // its width sum.
        if (m_PreferableSize.IsWidthSet())
            return m_PreferableSize.GetPixelWidth();
        return -1;
    }

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet())
            return m_PreferableSize.GetPixelHeight();
        if (s_Height == 0)
            s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Height;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        // A leaf has no children, so callers must handle null.
        return null;
    }

    @Override
    public void Validate() {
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
    public void SetVisible(boolean bVisibility) {
        m_bVisibility.set(bVisibility);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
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

    private native void onClicked(long address);

    @Override
    public void onClick(View v) {
        // Focus is cleared from the active dialog and moved here before the click is reported.
        CFxJavaDialog dialog = CFxJavaDialog.GetActiveDialog();
        if (dialog != null)
            dialog.ClearFocus();

        this.requestFocus();

        // Clicks are not reported while no address has been set through SetThis.
        if (m_iAddress == 0)
            return;
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // The native handler is posted to the message queue instead of being called here.
        // m_iAddress is read when the action runs, not when the click happens.
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                onClicked(m_iAddress);
            }
        }));
    }
}
