/*
 * Links commands waiting for user input with the active document's UI. GL window touches go to the
 * active ribbon tool, a double-tap detector that queues a mouse event, or the gesture recognizer,
 * depending on whether a loop or Java dialog is active. MessageLoop, GetString and the voice note
 * methods set the inside-loop flag, post prompts or dialogs with runOnUiThread, then call Suspend
 * on the application's message loop and read results set through SetResult and SetRawUserInput
 * only after it returns. SetDocument must run first, since it creates the recognizer, detector and
 * snap chooser.
 */
package com.pelvaria.ares;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CFxUserIO implements View.OnTouchListener
{
	private String[] m_Keywords;
	private String[] m_Abbriviations;
	private String m_Caption;
	private String m_CmdName;
	private boolean m_bInsideMessageLoop;
	private boolean m_2DMode;
	private CFxGestureRecognizer m_GestureRecognizer;
	private GestureDetector m_GestureDetector;
	String m_sRawUserInput;
	private int m_iResult;
	CFxDocumentActivity m_Document;
	private CFxEsnapChooser m_EsnapChooser;
	/**
	 * Created once and installed as the GL window's drag listener in SetDocument.
	 */
	private final CFxDragListener m_DragListener = new CFxDragListener();

	public CFxDragListener GetDragListener()
	{
		return m_DragListener;
	}

	void SetDocument(CFxDocumentActivity doc) 
	{
		m_Document = doc;
		m_bInsideMessageLoop = false;
		m_GestureRecognizer = new CFxGestureRecognizer();
		// Routes every touch on the GL window through onTouch below.
		m_Document.GetOverallWindowGL().setOnTouchListener(this);
		m_Document.GetOverallWindowGL().setOnDragListener(m_DragListener);
		m_GestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() 
		{
			public boolean onDoubleTap(MotionEvent e) 
			{
                m_GestureRecognizer.SetIgnoreTap();
				CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
				// 4: double click mouse event
				mq.AddMessage(mq.new CFxMouseEvent(4, (int) e.getX(), (int) e.getY(), CFxGestureRecognizer.eLeftButton, CFxGestureRecognizer.eNoModifier, 0, 0, 0.0));
				return true;
			}

		});

		m_EsnapChooser = new CFxEsnapChooser(m_Document);
		m_2DMode = true;
	}

	/**
	 * Only prompt state is saved, not m_iResult or the touch mode; keys must match those
	 * RestoreState reads.
	 */
	void SaveState(Bundle instate)
	{
		instate.putBoolean("inside_loop", m_bInsideMessageLoop);
		instate.putString("caption", m_Caption);
		instate.putString("cmd_name", m_CmdName);
		instate.putStringArray("keywords", m_Keywords);
		instate.putStringArray("abbriviations", m_Abbriviations);
		instate.putString("raw_input", m_sRawUserInput);
	}

	/**
	 * Needs SetDocument first for m_Document; it touches views directly instead of through
	 * runOnUiThread, and reshows prompt and keywords only if the saved state was inside a loop.
	 */
	void RestoreState(Bundle savedState)
	{
		m_bInsideMessageLoop = savedState.getBoolean("inside_loop");
		m_Caption = savedState.getString("caption");
		m_CmdName = savedState.getString("cmd_name");
		m_Keywords = savedState.getStringArray("keywords");
		m_Abbriviations = savedState.getStringArray("abbriviations");
		m_sRawUserInput = savedState.getString("raw_input");

		if (m_bInsideMessageLoop)
		{
			if (m_Caption != null && !m_Caption.isEmpty())
			{
				m_Document.GetCommandBar().SetVisible(true);
				m_Document.GetCommandBar().SetPrompt(m_Caption);
			}
			if (m_Keywords != null && m_Keywords.length > 0)
			{
				HorizontalScrollView scrollview = (HorizontalScrollView) m_Document.findViewById(R.id.keywords_panel);
				CFxKeywordLayout keywordslayout = (CFxKeywordLayout) m_Document.findViewById(R.id.keywordsPad);
				scrollview.setVisibility(View.VISIBLE);
				keywordslayout.setKeywords(m_Keywords, m_Abbriviations);
			}
		}
	}

	public void SetResult(int iRet)
	{
		m_iResult = iRet;
	}

	/**
	 * Removes any earlier fragment with this tag before showing, and reads the dialog result only
	 * after Suspend returns.
	 */
	private String showGetValueDialog(final CFxGetValueDialog dialog, final String tag) {
		SetInsideMessageLoop(true);
		m_Document.runOnUiThread(new Runnable() {
            public void run() {
                FragmentTransaction ft = m_Document.getFragmentManager().beginTransaction();
                Fragment prev = m_Document.getFragmentManager().findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack(null);

                dialog.show(ft, tag);
            }
        });
		CFxMessageLoop mainloop = CFxApplication.GetApplication().GetMessageLoop();
		mainloop.Suspend();
		String s = dialog.GetResult();
		SetInsideMessageLoop(false);
		return s;
	}

	public String MessageLoop(final boolean bAcceptTouch, final String caption, String strCommandName,
			final String[] arrKeywords, final String[] arrAbbriviations, final int[] iRet, double[] pos)
	{
        SetInsideMessageLoop(true);
		// 5000 marks a result nothing set during the loop; see the touch check below.
		m_iResult = 5000;

		// With the new input mode enabled, caption, keywords and command bar are not set up and
		// the raw input is not cleared.
		if (!CFxCommandBar.IsNewUserInputEnabled()) {
			m_sRawUserInput = "";
			// Markup is stripped and entities decoded before Html.fromHtml. Because "&amp;" is
			// replaced twice, "&amp;amp;" becomes "&", and "&amp;lt;" becomes "&lt;" and then "<".
			m_Caption = Html.fromHtml(caption.replace("<br>", "").replace("\n", "").replace("<b>", "").replace("</b>", "").replace("&raquo;", "")
					.replace("&amp;", "&").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")).toString();
			m_CmdName = strCommandName;
			m_Keywords = arrKeywords;
			m_Abbriviations = arrAbbriviations;
			m_EsnapChooser.SetVisible(bAcceptTouch);
			if (!caption.isEmpty()) {
				m_Document.GetCommandBar().SetVisible(true);
				m_Document.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_Document.GetCommandBar().SetPrompt(m_Caption);
						if (!bAcceptTouch) {
							// Without touch input the bar enters string mode, passing true when
							// there are no keywords; arrKeywords must be non-null.
							m_Document.GetCommandBar().EnterStringMode(arrKeywords.length == 0);
						}
					}
				});
				m_Document.runOnUiThread(new Runnable() {
					@Override
			        public void run()
					{
						if (arrKeywords.length > 0)
						{
							HorizontalScrollView scrollview = (HorizontalScrollView) m_Document.findViewById(R.id.keywords_panel);
							CFxKeywordLayout keywordslayout = (CFxKeywordLayout) m_Document.findViewById(R.id.keywordsPad);
							scrollview.setVisibility(View.VISIBLE);
							keywordslayout.setKeywords(arrKeywords, arrAbbriviations);
						}
					}
				});
		    }
	    }
		m_Document.OnMessageLoopStarted(caption);

		CFxMessageLoop mainloop = CFxApplication.GetApplication().GetMessageLoop();
		// RequestFinalPoint must precede Start so the picked point is recorded; the calling thread
		// then waits in the main loop's Suspend.
		CFxMessageLoop loop = new CFxMessageLoop();
		if (bAcceptTouch)
			loop.RequestFinalPoint();
		loop.Start();
		mainloop.Suspend();
		m_Document.OnMessageLoopEnded();
		// Resetting keeps gesture state from one prompt out of the next.
		m_GestureRecognizer.ResetState();
		
		// with touch input accepted, the result becomes the final point picked
		if ((m_iResult == 5000 || m_iResult == 5009 ) && bAcceptTouch)
		{
			// A result left at 5000 with touch accepted becomes 5009 and pos gets x, y and z;
			// other codes leave pos alone, and pos needs three slots.
			m_iResult = 5009;
			double[] finalPoint = loop.GetFinalPoint();
			pos[0] = finalPoint[0];
			pos[1] = finalPoint[1];
			pos[2] = finalPoint[2];
		}
		iRet[0] = m_iResult;
		// Same condition as the setup, so bar and keyword panel are hidden only if they were
		// shown.
		if (!CFxCommandBar.IsNewUserInputEnabled() && !caption.isEmpty()) {
			m_Document.GetCommandBar().SetVisible(false);
			m_Document.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						HorizontalScrollView scrollview = (HorizontalScrollView) m_Document.findViewById(R.id.keywords_panel);
						scrollview.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Clearing the prompt fields stops a later SaveState from restoring this prompt; keywords
		// become an empty array, not null.
		m_Caption = "";
		m_CmdName = "";
		m_Keywords = new String[0];
		SetInsideMessageLoop(false);
		return m_sRawUserInput;
	}
	 
	/**
	 * An active ribbon tool outside any loop or dialog gets the touch as a click, returning false;
	 * otherwise, with no dialog, the double-tap detector may consume it; a dialog that disables
	 * view operations blocks it; the rest goes to the recognizer.
	 */
	public boolean onTouch(View v, MotionEvent motionEvent)
	{
        if (m_Document.GetRibbonBar().getActiveTool() != null && !m_bInsideMessageLoop && !CFxJavaDialog.IsDialogActive())
        {
            m_Document.GetRibbonBar().getActiveTool().performClick();
            return false;
        }
		if (!CFxJavaDialog.IsDialogActive() && m_GestureDetector.onTouchEvent(motionEvent))
			return true;
		if (CFxJavaDialog.IsDialogActive() && !CFxJavaDialog.GetActiveDialog().IsViewOperationEnabled())
			return false;
		return m_GestureRecognizer.onTouch(motionEvent);
	}

	public String GetString(final String caption, String defaultValue, final int[] iRet, final int cursorPos)
	{
		SetInsideMessageLoop(true);
		final CFxGetStringDialog dialog = new CFxGetStringDialog(caption, defaultValue, cursorPos);

		// -5002 reaches iRet if nothing sets a result before Suspend returns.
		m_iResult = -5002;
		m_Document.runOnUiThread(new Runnable() {
            public void run() 
            {
            	// Fragments come from the application's active document, not m_Document.
            	CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
            	FragmentManager fm = doc.getFragmentManager(); 
            	FragmentTransaction ft = fm.beginTransaction();
            	
            	Fragment prev = fm.findFragmentByTag("getstring");
            	if (prev != null)
            	{
            	  ft.remove(prev);
            	}
            	ft.addToBackStack(null);

            	dialog.show(ft, "getstring");
            }
        });

		CFxApplication.GetApplication().GetMessageLoop().Suspend();

		iRet[0] = m_iResult;
		SetInsideMessageLoop(false);
		return GetRawUserInput();
	}
	
    /**
     * Shows the dialog preloaded with the given audio and text and waits for it; nothing is
     * returned.
     */
    public void SetVoicenote(final byte[] voicenote, String voicenoteText)
	{
		SetInsideMessageLoop(true);
		
		final CFxVoiceNoteDialog dialog = new CFxVoiceNoteDialog();
		dialog.setByteVoicedata(voicenote);
		dialog.setVoicenoteText(voicenoteText);

		m_Document.runOnUiThread(new Runnable() 
		{
            public void run() 
            {
            	CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
            	FragmentManager fm = doc.getFragmentManager(); 
            	FragmentTransaction ft = fm.beginTransaction();
            	
            	Fragment prev = fm.findFragmentByTag("getvoicenote");
            	if (prev != null)
            	{
            	  ft.remove(prev);
            	}
            	ft.addToBackStack(null);

            	dialog.show(ft, "getvoicenote");
            }
        });

		CFxApplication.GetApplication().GetMessageLoop().Suspend();

		SetInsideMessageLoop(false);
	}

	public byte[] GetVoicenote(final int[] iRet, String[] info)
	{
		SetInsideMessageLoop(true);
		final CFxVoiceNoteDialog dialog = new CFxVoiceNoteDialog();

		m_Document.runOnUiThread(new Runnable() 
		{
            public void run() 
            {
            	CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
            	FragmentManager fm = doc.getFragmentManager(); 
            	FragmentTransaction ft = fm.beginTransaction();
            	
            	Fragment prev = fm.findFragmentByTag("getvoicenote");
            	if (prev != null)
            	{
            	  ft.remove(prev);
            	}
            	ft.addToBackStack(null);

            	dialog.show(ft, "getvoicenote");
            }
        });

		CFxApplication.GetApplication().GetMessageLoop().Suspend();

		byte[] ret = dialog.getByteVoicedata();
		
		SetInsideMessageLoop(false);
		// m_iResult is not reset here, so iRet gets the value last stored by SetResult or an
		// earlier call.
		iRet[0] = m_iResult;
		info[0] = dialog.getVoicenoteText();
		return ret;
	}

	public void SetRawUserInput(String str)
	{
		m_sRawUserInput = str;
	}
	
	public String GetRawUserInput()
	{
		return m_sRawUserInput;
	}
	
	public boolean IsInsideMessageLoop()
	{
		return m_bInsideMessageLoop;
	}

	/**
	 * Leaving a loop also hides the keyboard, so m_Document must be set.
	 */
	public void SetInsideMessageLoop(boolean bInsideMessageLoop)
	{
		this.m_bInsideMessageLoop = bInsideMessageLoop;
		if (!bInsideMessageLoop) {
			m_Document.GetCommandBar().HideKeyboard();
		}
	}

	/**
	 * Returns the gesture recognizer, not the double-tap GestureDetector.
	 */
	public CFxGestureRecognizer GetGetsureDetector()
	{
		return m_GestureRecognizer;
	}

	/**
	 * Stored locally and passed to native code; GetTouchMode reads native code, not m_2DMode.
	 */
	public void SetTouchMode(boolean bMode2D)
	{
		m_2DMode = bMode2D;
		CFxJNIEntryPoint.SetTouchMode(bMode2D);
	}

	public boolean GetTouchMode()
	{
		return CFxJNIEntryPoint.GetTouchMode();
	}

}
