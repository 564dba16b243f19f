package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;

/**
 * 
 * Class CFxLabel_old - contains simple TextView widget which is wrapped and edited for using on
 * Application
 */

public class CFxLabel_old extends TextView {
	
	private long m_iAddress;
	void SetThis (long iThis) { m_iAddress = iThis;}
	long GetThis () {return m_iAddress;}
	/**
	 * These are static and shared by every instance. Each constructor resets s_Height to 0, which
	 * forces GetPreferrableHeight to recompute it.
	 */
	static int s_Width;
	static int s_Height;
	boolean m_bHasIcon = false;
	
	/**
	 * Default constructor.
	 */
	public CFxLabel_old(){
		super(CFxApplication.GetApplication());
		// Only this constructor sets the text size, colour, padding and the 158 dip empty-label
		// width.
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setTextSize(13);
		setTextColor(Color.WHITE);
		setPadding(0, 0, 0, 0);

		s_Height = 0;
		if (s_Width == 0)
			s_Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158, 
					CFxApplication.GetApplication().getResources().getDisplayMetrics());
		
		GradientDrawable d = new GradientDrawable ();
		setBackground (d);
		
	}
	
	public CFxLabel_old (Context context)
	{
		super (context);
		setGravity(Gravity.CENTER_VERTICAL);
		s_Height = 0;
		GradientDrawable d = new GradientDrawable ();
		setBackground (d);
	}
	public CFxLabel_old (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		s_Height = 0;
		GradientDrawable d = new GradientDrawable ();
		setBackground (d);

	}
	public CFxLabel_old (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		setGravity(Gravity.CENTER_VERTICAL);
		s_Height = 0;//forcing re-calculation of height
		GradientDrawable d = new GradientDrawable ();
		setBackground (d);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if ((getText().length() == 0) && !m_bHasIcon) {
			setMinimumWidth(s_Width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height always comes from GetPreferrableHeight, whatever the measure spec allows.
		setMeasuredDimension(getMeasuredWidth(), GetPreferrableHeight());
	}

	/**
	 * Change flow border color.
	 * 
	 * @param red The red color part for GradientDrawable object.
	 * @param green The green color part for GradientDrawable object.
	 * @param blue The blue color part for GradientDrawable object.
	 */
	public void SetBorderColor (final int red, final int green, final int blue)
	{

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GradientDrawable gd = (GradientDrawable) getBackground();
				// The stroke is a fixed 2 pixels and is not scaled by density.
				gd.setStroke(2, Color.rgb(red, green, blue));
				setBackground(gd);
			}
		});
	}

	public void SetBackgroundColor (final int color) {
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GradientDrawable gd = (GradientDrawable) getBackground();
				gd.setColor(color);
				setBackground(gd);
			}
		});

	}
	
	public void SetIcon (final int w, final int h, final int [] data)
	{

		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_bHasIcon = true;
				Bitmap bmp = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
				BitmapDrawable bmp_d = new BitmapDrawable(CFxApplication.GetApplication().getResources(), bmp);
				// The icon is drawn to the left of the text as a compound drawable. The text stays
				// visible.
				setCompoundDrawablesWithIntrinsicBounds(bmp_d, null, null, null);
			}
		});
	}
	
	 /** Return preferrable height, according flow content height.
	 * 
	 */
	public int GetPreferrableHeight ()
	{
		if (s_Height == 0)
			s_Height = (int)TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, 36, 
	                CFxApplication.GetApplication().getResources().getDisplayMetrics());
		
		int lines = getLineCount();
		// The height changes only for more than one line. For example, 3 lines of 30 px give 90 +
		// 10 + 10 = 110. That value is returned for this label only; s_Height keeps the
		// single-line height.
		if (lines > 1) {
			int lineheight = getLineHeight();
			int height = lineheight * lines;
			int initheight = lineheight > 0 ? lineheight / 3 : 0;
			height = height + initheight + initheight;
			if (height != s_Height) {
				return height;
			}
		}
		return s_Height;
	}
	/**
	 * Sets new text value. Note that old values is being replaced with new one.
	 * Call to SetText("") means that we are clearing previous value. 
	 * @param text Text value to be displayed.
	 */
	void SetText(final String text)
	{
		CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setText(text);	
			}
		});
		
	}
}
