/*
 * A LinearLayout that shows one button per keyword. Tapping a button stores result code 5005 and
 * that keyword's result string as raw input in the application's user IO object. It then exits the
 * message loop so the waiting caller can read them. setKeywords replaces any buttons already
 * shown.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CFxKeywordLayout extends LinearLayout
{

	public CFxKeywordLayout(Context context)
	{
		super(context);
	}
	public CFxKeywordLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public CFxKeywordLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * labels and results are paired by index, and results must have at least as many entries as
	 * labels. Each button shows its label but submits the result string kept in its tag.
	 */
	public void setKeywords(String [] labels, String [] results)
	{
		clearKeywords();
		
		int i = 0, len = labels.length;
		for (i = 0; i < len; i++)
		{
			Button btn = new Button(getContext());
			btn.setTextAppearance(getContext(), R.style.KeywordItemText);
			btn.setText(labels[i]);
			btn.setTag(results[i]);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					/* Set the result of our command. */
					CFxApplication.GetApplication().GetUserIO().SetResult(5005);
					String keyword = btn.getTag().toString();
					CFxApplication.GetApplication().GetUserIO().SetRawUserInput(keyword);
					
					/* Exit from the message loop. */
					CFxApplication.GetApplication ().GetMessageLoop ().Exit ();
				}
			});
			
			addView(btn);
		}
	}
	
	public void clearKeywords()
	{
		// Removes every child, so the layout is empty before the new buttons are added.
		removeViews(0, getChildCount());
	}

}
