/*
 * Ribbon tool that shows and hides the sheets flyout by posting flyout commands to the message
 * queue. A visible flag ignores repeated Activate or Deactivate calls. The base class animation
 * runs only after the command is posted.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.animation.Animation;

public class CFxSheetsTool extends CFxTool
{
	private boolean m_bVisible = false;
	
	public CFxSheetsTool(Context context)
	{
		super(context, context.getResources().getString( R.string.sheet ), R.drawable.layout_manager, null);
	}

	@Override
	public void DoAction()
	{
	}

	@Override
	public void Activate(Animation animation)
	{
		if ( m_bVisible ) return;
		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		messageQueue.PostMessage(messageQueue.new CFxRunCommand("'_FLYOUT\n_SHEETS\n_SHOW"));
		m_bVisible = true;
		super.Activate( animation );
	}

	@Override
	public void Deactivate(Animation animation) 
	{
		if ( !m_bVisible ) return;
		CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		messageQueue.PostMessage(messageQueue.new CFxRunCommand("'_FLYOUT\n_SHEETS\n_HIDE"));
		m_bVisible = false;
		super.Deactivate( animation );
	}
	
}
