/*
 * Runs a color picker activity for one field at a time and keeps the color index it returns. Exec
 * claims a static guard, records itself in s_Caller, starts CFxPickerColors with the type and
 * current index, then starts a nested message loop and suspends the application loop. The picker
 * side reports back through the static SetResult and then OnFinish, which releases the guard,
 * clears s_Caller and exits and resumes the application loop.
 */
package com.pelvaria.ui;

import android.content.Intent;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageLoop;

import java.util.concurrent.atomic.AtomicBoolean;

public class CFxColorPickerColorField
{
	/**
	 * SetResult writes to this field, which is null outside an Exec to OnFinish span, so SetResult
	 * must be called before OnFinish.
	 */
	static CFxColorPickerColorField s_Caller;
	static AtomicBoolean s_bCallerActive = new AtomicBoolean(false);

	private int m_iColorIndex;
	private long m_iAddress;
	private boolean m_bSelected;
	private int m_iType;
	
	public CFxColorPickerColorField()
	{
		// Starting at -1 means a first SetResult(-1) is not counted by the change test, only by
		// the per-type reset.
		m_iColorIndex = -1;
		m_bSelected = false;
	}
	

	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}
	
	public long GetThis()
	{
		return m_iAddress;  
	}
	
	public boolean Exec(int iType)
	{
		// Block multiple calls of this function
		if (s_bCallerActive.getAndSet(true) == true)
			return false;
		s_Caller = this;
		
		m_iType = iType;
		m_bSelected = false;
		
		CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();		
		Intent intent = new Intent(pDocument, CFxPickerColors.class);
		

		intent.putExtra("type", m_iType);
		intent.putExtra("color", m_iColorIndex);
    	pDocument.startActivityForResult(intent, 0);
    	//here the message loop must wait until picker colors is destroyed
    	CFxMessageLoop pLoop = CFxApplication.GetApplication().GetMessageLoop();
    	CFxMessageLoop pNestedloop = new CFxMessageLoop();
		pNestedloop.Start();
    	pLoop.Suspend();

		// Returns what SetResult left once Start and Suspend have returned; false when no
		// different color was reported.
		return m_bSelected;
	}

	public static void SetResult(int iColor)
	{
		if(s_Caller.m_iColorIndex != iColor)
		{
			s_Caller.m_iColorIndex = iColor;
			s_Caller.m_bSelected = true;
		}
		if(iColor == -1)//need to restore the default colors?
		{
			// Example: type 2 with -1 stores 250 and marks the field selected; other types keep
			// -1.
			switch(s_Caller.m_iType)
			{
				case 0:
					s_Caller.m_iColorIndex = 19;
					s_Caller.m_bSelected = true;
					break;
				case 1:
					s_Caller.m_iColorIndex = 1;
					s_Caller.m_bSelected = true;
					break;
				case 2:
					s_Caller.m_iColorIndex = 250;
					s_Caller.m_bSelected = true;
					break;
				
			}
		}
	}
	
	public int GetSelectedColor()
	{
		return m_iColorIndex;
	}
	public static void OnFinish()
	{
		// The guard is cleared before the loop resumes, so a later Exec can run.
		s_bCallerActive.set(false);
		s_Caller = null;
        CFxApplication.GetApplication().GetMessageLoop().Exit();
        CFxApplication.GetApplication().GetMessageLoop().Resume();
	}
    static public native int GetTrueColor(int iColor);
}
