/*
 * Wraps a TextView and an ImageView in a horizontal LinearLayout so one label shows either text or
 * a bitmap icon, and takes part in the CFxLayoutItem tree. Most setters hand their work to
 * CFxApplication.RunOnUIThread, while measuring derives the height from line count, icon size and
 * the preferable size handler. When the derived height changes, InvalidateHeight posts new layout
 * params and marks every ancestor invalid, and Validate later applies the requested visibility and
 * marks the label valid again. Text and icon exclude each other: SetText hides the icon and
 * SetIcon hides the text.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class CFxLabel - contains simple android native TextView widget which is wrapped and edited for using on
 * Application
 */

public class CFxLabel extends LinearLayout implements CFxLayoutItem {
	
	private long m_iAddress;
	private int m_Height;
	private int m_IconHeight;
	
	private int m_IconWidth;
	TextView m_Text;
	Resources res;
	private CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * The initializer also assigns res as a side effect; m_BorderWidth below reads res, so these
	 * two fields must keep this order.
	 */
	int m_BorderColor = (res = CFxApplication.GetApplication().getResources()).getColor(R.color.dark);	
	int m_BorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
	/**
	 * True while the icon, not the text, is the shown content; it switches the width and height
	 * rules between text and icon.
	 */
	boolean m_bHasIcon = false;
	float m_Weight = 0;
	/**
	 * Requested visibility; it reaches the view only when the runnable posted by Validate runs.
	 */
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	
	CFxLayoutItem m_Parent = null;
	/**
	 * Cleared by Invalidate, including calls through CFxLayoutData.InvalidateBranch from a child,
	 * and set again by Validate.
	 */
	AtomicBoolean m_Valid = new AtomicBoolean(true);

	/**
	 * Shared by all labels: 36 dip in pixels, computed once in init and used as the starting and
	 * minimum text height.
	 */
	static int s_Height;
	ImageView m_Icon;
	
	void SetThis (long iThis) { m_iAddress = iThis;}
	long GetThis () {return m_iAddress;}
	/**
	 * Default constructor.
	 */
	public CFxLabel () {
		super(CFxApplication.GetApplication());
		init (CFxApplication.GetApplication());
		// The size handler is created after init returns, so code in init must not use it.
		m_PreferableSize = new CFxPreferableSizeHandler();

	}
	
	public CFxLabel (Context context)
	{
		super (context);
		init (context);
		m_PreferableSize = new CFxPreferableSizeHandler();
	}
	public CFxLabel (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init (context);
		m_PreferableSize = new CFxPreferableSizeHandler();
	}
	
	public CFxLabel (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		init (context);
		m_PreferableSize = new CFxPreferableSizeHandler();
	}

	void init (final Context context)
	{
		if (s_Height == 0)
			s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, 
					CFxApplication.GetApplication().getResources().getDisplayMetrics());

		m_Height = s_Height;
		setOrientation(LinearLayout.HORIZONTAL);
		// The child views are built inside this runnable, so m_Text and m_Icon stay null until it
		// has run; onMeasure, InvalidateHeight and GetCalculatedWidth check m_Text for null.
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				m_Text = new TextView(context);
				m_Text.setGravity(Gravity.CENTER_VERTICAL);
				m_Text.setTextSize(13);
				m_Text.setTextColor(Color.WHITE);
				m_Text.setPadding(0, 0, 0, 0); 
				// Both children are added with this same params object, each filling the label
				// with weight 1.
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				llp.gravity = Gravity.CENTER_VERTICAL;
				llp.weight = 1;
				
				// This drawable is the one the border and background setters later cast back from
				// m_Text and edit.
				GradientDrawable d = new GradientDrawable();
				
				m_Icon = new ImageView(context);
				addView (m_Icon,llp);
				m_Icon.setScaleType(ScaleType.FIT_CENTER);
				// Both children start hidden; SetText or SetBackgroundColor shows the text and
				// SetIcon shows the icon.
				m_Icon.setVisibility(GONE);

				m_Text.setBackground(d);
				addView (m_Text, llp);
				m_Text.setVisibility(GONE);
			}
		});
	}
	
	/**
	 * revalidating Grey colors for disabled items 
	 */	
	@Override
	public void setEnabled (boolean bEnabled) {
		super.setEnabled(bEnabled);
		// A disabled label is drawn at 30% opacity.
		setAlpha (bEnabled ? 1.0f : (float) 0.3);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An empty label without an icon still reserves the preferable width as its minimum.
		if ((m_Text != null) && (m_Text.getText().length() == 0) && !m_bHasIcon) {
			m_Text.setMinimumWidth(m_PreferableSize.GetPixelWidth());
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// InvalidateHeight reads the measured width for icon scaling, so it must run after
		// super.onMeasure.
		InvalidateHeight();
		// A weighted label in a vertical group box keeps the height from super.onMeasure; any
		// other label gets the derived height.
		setMeasuredDimension(getMeasuredWidth(), useWeightedHeight() ? getMeasuredHeight() : GetCalculatedHeight());
	}

	/**
	 * Change flow border color.
	 * 
	 * @param r The red color part for GradientDrawable object.
	 * @param g The green color part for GradientDrawable object.
	 * @param b The blue color part for GradientDrawable object.
	 */
	public void SetBorderColor (final int r, final int g, final int b)
	{

		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {

			@Override
			public void run() {
				m_BorderColor = Color.rgb(r, g, b);
				// The text view's drawable is stroked and then also set as the label's own
				// background, so both views share one drawable object.
				GradientDrawable gd = (GradientDrawable) m_Text.getBackground();
				gd.setShape(GradientDrawable.RECTANGLE);
				gd.setColor(Color.TRANSPARENT);
				gd.setStroke(m_BorderWidth, m_BorderColor);
				setBackground(gd);
			}
		});
	}
	
	/**
	 * Change flow border width.
	 * @param  width Border width
	 * @see setStroke
	 */
	public void SetBorderWidth (final int width)
	{
		// The width is given in dip; for example 2 becomes 2 times the display density in pixels,
		// truncated to an int.
		m_BorderWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, 
                res.getDisplayMetrics()); 
		GradientDrawable gd = (GradientDrawable) m_Text.getBackground();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.TRANSPARENT);
		gd.setStroke(m_BorderWidth, m_BorderColor);
		// A visible icon is inset by the stroke width on every side.
		if (m_Icon.getVisibility() == VISIBLE)
			m_Icon.setPadding(m_BorderWidth, m_BorderWidth, m_BorderWidth, m_BorderWidth);
		
		setBackground (gd);

	}
	
	public void SetBackgroundColor (final int color) {
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The same drawable becomes the background of both the text and the icon.
				GradientDrawable gd = (GradientDrawable) m_Text.getBackground();
				gd.setColor(color);
				m_Text.setBackground(gd);
				m_Icon.setBackground(gd);
				// The text is shown only when no icon is set.
				if (!m_bHasIcon)
					m_Text.setVisibility(VISIBLE);
			}
		});

	}
	
	public void SetIcon (final int w, final int h, final int [] data)
	{

		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bmp = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
					m_Icon.setVisibility(VISIBLE);
					m_Icon.invalidate();
					m_Icon.setImageBitmap(bmp);
					m_Icon.setScaleType(ScaleType.FIT_CENTER);
					m_Text.setVisibility(GONE);
				 
					m_bHasIcon = true;
					// The icon size in pixels is kept for GetCalculatedWidth and InvalidateHeight.
					m_IconWidth = w;
					m_IconHeight = h;
					if (m_Parent instanceof CFxVerticalGroupBox) {
						// Inside a vertical group box the layout weight drops to 0; m_Weight is
						// left unchanged.
						LinearLayout.LayoutParams  llp = (LinearLayout.LayoutParams)getLayoutParams();
						if (llp != null)
							llp.weight = 0;
					}
				  } catch (OutOfMemoryError e) {
					  // If createBitmap fails here, the text view's visibility was never touched
					  // and the label is left without an icon.
					  m_bHasIcon = false;
					  m_Icon.setVisibility(GONE);
				  } 

				
			}
		});
	}
	
	/**
	 * Sets new text value. Note that old values is being replaced with new one.
	 * Call to SetText("") means that we are clearing previous value. 
	 * @param text Text value to be displayed.
	 */
	void SetText(final String text)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				m_Text.setText(text);
				m_Text.setVisibility(VISIBLE);
				m_bHasIcon = false;

				// m_bHasIcon is cleared first, so GetCalculatedWidth measures the new text instead
				// of using the icon width.
				m_Text.setWidth(GetCalculatedWidth());
				m_Icon.setVisibility(GONE);//SetText is called instead of setting icon in case when 
											//the same label is used for icon or text
			}
		});
		
	}
	
	/**
	 * Change font size. Scaled pixel size is used.
	 * 
	 * @param size The font size.
	 */
	public void SetFontSize (final int size)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				m_Text.setTextSize(size);
				m_Text.setWidth(GetCalculatedWidth());
			}
		});

	}
	
	/** Change height according flow content height.
	  * Called from onMeasure, can't use Measure inside
	  * Called from UI thread always, no UIthread usage needed here
	 */
	private void InvalidateHeight()
	{
		
		if (m_Text == null)
			return;//text view is not created yet
		int lines = m_Text.getLineCount();
		int nHeight = m_Height;
		// With at least one line the height is the lines plus a third of a line above and below: 2
		// lines of 30 px give 10 + 60 + 10 = 80, raised to s_Height if smaller. With no lines
		// m_Height is kept.
		if (lines >= 1) {
			int lineheight = m_Text.getLineHeight();
			nHeight = (lineheight > 0 ? lineheight / 3 : 0);
			nHeight += lineheight * lines + nHeight;
			if (nHeight < s_Height) {
				nHeight = s_Height;
			}
		}
		
		// A weighted label with no lines reports a height of 0.
		if (useWeightedHeight() && (lines == 0))
			nHeight = 0;
		
		// An icon raises the height to its own height, but a label narrower than the icon scales
		// it by width: a 200x100 icon at 150 px gives 100 * 150 / 200 = 75, even below the text
		// height.
		if (m_bHasIcon) {
			if (nHeight < m_IconHeight) {
				nHeight = m_IconHeight;
			}
			int w = getMeasuredWidth();
			if ((w < m_IconWidth) && (m_IconWidth > 0)) {
				nHeight = (m_IconHeight * w) / m_IconWidth;
			}
		}
		
		// An explicit preferable height stops any update, since GetCalculatedHeight returns that
		// value instead.
		if ((nHeight != m_Height)  && !m_PreferableSize.IsHeightSet())
        {
			m_Height = nHeight;
        //applying the new height later on the UI thread
        post(new Runnable() {
			@Override
			public void run() {
                LayoutParams ll = (LayoutParams)getLayoutParams();
                ll.height = m_Height;
                setLayoutParams(ll);
                // Marks the parent and each ancestor invalid; the label's own m_Valid is not
                // touched.
                CFxLayoutData.InvalidateBranch(m_Parent);
			}
		});
            

        }
	}

	public void SetTextAlignment(final int align)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// Vertical and horizontal bits are decoded apart; 0x81 is 128 plus 1, giving
				// CENTER_VERTICAL | LEFT. A masked value matching no case adds nothing, and if
				// neither part matches, the current gravity is kept.
				int g = 0;
				// vertical alignment bits
				switch(align & 0x1e0)
				{
				case 128:
					g |= Gravity.CENTER_VERTICAL; break;
				case 32:
					g |= Gravity.TOP; break;
				case 64:
					g |= Gravity.BOTTOM; break;
				default:break;
				}
				// horizontal alignment bits
				switch(align & 0xf)
				{
				case 4:
					g |= Gravity.CENTER_HORIZONTAL; break;
				case 1:
					g |= Gravity.LEFT; break;
				case 2:
					g |= Gravity.RIGHT; break;
				case 8:
					g |= Gravity.FILL_HORIZONTAL; break;
				default:break;
				}
				if (g != 0) {
					m_Text.setGravity(g);
				}
			}
		});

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
		// An explicit preferable width wins; otherwise a text label returns its painted text
		// width, a label with an icon at least the icon width, and an empty label without an icon
		// 0.
		if (m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		
		int textWidth = 0;
		if (m_Text != null) {
			String text = m_Text.getText().toString();
			if ((text.length() > 0) && !m_bHasIcon)
			{
				textWidth = (int)m_Text.getPaint().measureText(text);
			}
		}
		if (m_bHasIcon) {
			if (textWidth < m_IconWidth) {
				textWidth = m_IconWidth;
			}
		}
		return textWidth;
	}
	

	@Override
	public int GetCalculatedHeight() {
		if (m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		else
			return m_Height;
	}

	@Override
	public void Validate() {
		// The visibility and the valid flag are applied only after two passes through the view's
		// message queue, each post queuing the next.
		post(new Runnable() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						setVisibility(m_bVisibility.get() ? VISIBLE : GONE);
						m_Valid.set(true);
					}
				});
			}
		});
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
	public void SetVisible(boolean bVisible) {
		m_bVisibility.set(bVisible);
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
		m_Valid.set(false);
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren() {
		// A label is a leaf, so it returns null rather than an empty list.
		return null;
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
	public boolean IsVisible() {
		return m_bVisibility.get();
	}
	/**
	 * True only for a label without an icon, with positive weight, inside a CFxVerticalGroupBox.
	 */
	boolean  useWeightedHeight()
	{	
		return (m_Parent instanceof CFxVerticalGroupBox) && (m_Weight > 0) && !m_bHasIcon;
	}

}
