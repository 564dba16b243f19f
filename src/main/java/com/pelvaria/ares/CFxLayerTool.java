/*
 * A toolbar tool with no action of its own. Activating it posts a command that shows the layer
 * list flyout, and deactivating it posts one that hides it. m_bVisible makes repeated calls do
 * nothing, so the base class is only told on a real change of state.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.view.animation.Animation;

public class CFxLayerTool extends CFxTool
{
	private boolean	m_bVisible = false;

	public CFxLayerTool ( Context context )
    {
		super(context, context.getResources().getString(R.string.sheet), R.drawable.sm_layer, null);
    }

	public void DoAction()
	{
		/* The layer tool does not do an action. */
	}

	public void Activate(final Animation anim)
	{
		// Already shown, so neither the command nor super.Activate runs again.
		if(m_bVisible)
			return;

		/* Show the layer list flyout. */
		CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue ();
		// The command is queued for the message loop, not run here, so the flyout appears after
		// this method returns.
		msgQueue.PostMessage(msgQueue.new CFxRunCommand("'_FLYOUT\n_LAYERLIST\n_SHOW\n"));
		m_bVisible = true;
		super.Activate(anim);
	}

	public void Deactivate(final Animation anim)
	{
		if(!m_bVisible)
			return;

		/* Hide the layer list flyout. */
		CFxMessageQueue msgQueue = CFxApplication.GetApplication().GetMessageQueue ();
		msgQueue.PostMessage(msgQueue.new CFxRunCommand("'_FLYOUT\n_LAYERLIST\n_HIDE\n"));
		m_bVisible = false;
		super.Deactivate(anim);
	}

}
