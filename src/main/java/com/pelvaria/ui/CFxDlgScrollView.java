/*
 * A scroll view whose measured size can be pinned: a max height or width set through the setters
 * replaces the parent's measure spec with that exact size. The remove methods reset the value to
 * -1, which restores normal measuring.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.pelvaria.ares.CFxApplication;

public class CFxDlgScrollView extends ScrollView {

	private int maxHeight = -1;
	private int maxWidth = -1;

    /**
     * Uses the application object as its context.
     */
    CFxDlgScrollView()
	{
		super(CFxApplication.GetApplication());
	}
	public CFxDlgScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public CFxDlgScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public CFxDlgScrollView(Context context) {
        super(context);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The spec is EXACTLY, not AT_MOST, so after setMaxHeight(300) the view measures 300px
		// tall even if its content is shorter.
		if(this.maxHeight != -1)
		{
			heightMeasureSpec= MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.EXACTLY);
		}
		if(this.maxWidth != -1)
		{
			widthMeasureSpec= MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMaxHeight(int px)
	{
		this.maxHeight = px;
	}
	public void setMaxWidth(int px)
	{
		this.maxWidth = px;
	}
	public void removeMaxHeight()
	{
		this.maxHeight = -1;
	}
	public void removeMaxWidth()
	{
		this.maxWidth = -1;
	}
}
