/*
 * Base for value prompts: subclasses build the dialog and fill m_sResult, which GetResult returns.
 * Cancelling clears the result, dismisses the dialog and resumes the message loop.
 */
package com.pelvaria.ares;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/*package */abstract class CFxGetValueDialog extends DialogFragment
{
	protected String m_sPrompt;
	protected String m_sResult;	

	@Override 
	public void onCancel(DialogInterface dialog)
	{
		m_sResult = "";
		dismiss();
		CFxApplication.GetApplication().GetMessageLoop().Resume();
	}

	public abstract Dialog onCreateDialog(Bundle savedInstanceState);
	
	public String GetResult()
	{
		return m_sResult;
	}
	
}
