/*
 * Holds an optional preferred width and height given in dp, converting each to pixels with the
 * application's display metrics when it is set. -1 marks a dimension as unset, and a setter
 * ignores -1, so a set value cannot be cleared.
 */
package com.pelvaria.ui;

import android.util.TypedValue;

import com.pelvaria.ares.CFxApplication;

public class CFxPreferableSizeHandler
{
	private int m_iDipWidth = -1;
	private int m_iDipHeight = -1;
	private int m_iPixelWidth = -1;
	private int m_iPixelHeight = -1;
	
	public void SetDipWidth(int iWidth)
	{
		if(iWidth != -1)
		{
			m_iDipWidth = iWidth;
			// The cast truncates, so 100 dp at density 2.625 gives 262 px.
			m_iPixelWidth = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, iWidth,
				CFxApplication.GetApplication().getResources().getDisplayMetrics()
			);
		}
	}
	
	public void SetDipHeight(int iHeight)
	{
		if(iHeight != -1)
		{
			m_iDipHeight = iHeight;
			m_iPixelHeight = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, iHeight,
				CFxApplication.GetApplication().getResources().getDisplayMetrics()
			);
		}
	}
	
	public boolean IsWidthSet()
	{
		// Tests the pixel value, which changes only together with the dp value.
		return m_iPixelWidth != -1;
	}
	
	public boolean IsHeightSet()
	{
		return m_iPixelHeight != -1;
	}
	
	public int GetPixelWidth()
	{
		return m_iPixelWidth;
	}
	
	public int GetPixelHeight()
	{
		return m_iPixelHeight;
	}
}
