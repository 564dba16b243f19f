/*
 * Asks the user for one line of text, hands the answer to the application's user IO object and
 * then resumes the application's message loop. Caption, default text and cursor position come from
 * the three-argument constructor. onSaveInstanceState stores them, and onCreateDialog reads them
 * back when the system recreates the fragment through the empty constructor. Done stores the text
 * with result code 5100. Cancel and a cancelled dialog store an empty string with -5002. Each path
 * then hides the soft keyboard, dismisses the dialog and calls Resume last, so the waiting loop
 * continues only once the result is in place.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CFxGetStringDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Used by the system on recreation; the fields stay null and zero until onCreateDialog
	 * restores them from the saved bundle.
	 */
	public CFxGetStringDialog()
	{
	}

	public CFxGetStringDialog(String sCaption, String sDefaultValue, int curPos)
	{
		m_sCaption = sCaption;
		m_sDefault = sDefaultValue;
		m_iCursorPos = curPos;
	}

	String m_sDefault;
	String m_sCaption;
	int m_iCursorPos;

	@Override public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			m_sCaption = savedInstanceState.getString("caption");
			m_sDefault = savedInstanceState.getString("default");
			m_iCursorPos = savedInstanceState.getInt("curpos");
		}
	
		CFxApplication ctx = CFxApplication.GetApplication();

		CFxDocumentActivity a = ctx.GetActiveDocument();

		AlertDialog.Builder builder = new AlertDialog.Builder(a);

		LayoutInflater inflater = a.getLayoutInflater();

		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(m_sCaption);
		
		View v = inflater.inflate(R.layout.inputstring, null);
		
		dialog.setView(v);
		
		// Add action buttons
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dlgdone), this);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dlgcancel), this);

		EditText editText = (EditText) v.findViewById(R.id.idInputStringControl);
		if(editText != null)
		{
			editText.setText(m_sDefault);
			// Selects from the start up to m_iCursorPos, so that value must lie between 0 and the
			// length of the default text; with 0 nothing is selected and the cursor sits at the
			// start.
			editText.setSelection(0, m_iCursorPos);
		}
		return dialog;
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("caption", m_sCaption);
		outState.putString("default", m_sDefault);
		outState.putInt("curpos", m_iCursorPos);
	}

	@Override public void onClick(DialogInterface dialog, int which)
	{
		CFxUserIO io = CFxApplication.GetApplication().GetUserIO();

		Dialog d = (Dialog) dialog;
		// The edit field is looked up again through the dialog because the fragment keeps no
		// reference to it; its window token is needed to hide the keyboard.
		EditText editText = (EditText) d.findViewById(R.id.idInputStringControl);

		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			io.SetResult(5100);
			io.SetRawUserInput(editText.getText().toString());
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			io.SetRawUserInput("");
			io.SetResult(-5002);
		}

		InputMethodManager imm = (InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		dismiss();

		CFxApplication.GetApplication().GetMessageLoop().Resume();
	}

	@Override public void onCancel(DialogInterface dialog)
	{
		CFxUserIO io = CFxApplication.GetApplication().GetUserIO();

		Dialog d = (Dialog) dialog;
		EditText editText = (EditText) d.findViewById(R.id.idInputStringControl);

		io.SetRawUserInput("");
		io.SetResult(-5002);

		InputMethodManager imm = (InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		dismiss();

		CFxApplication.GetApplication().GetMessageLoop().Resume();

		super.onCancel(dialog);
	}
}
