/*
 * An EditText that native code drives through a stored peer address. The public setters hop onto
 * the UI thread with RunOnUIThread to change text, HTML, hint, focus and focusability. User edits,
 * focus changes and done/search actions go back to the native textChanged, focusChanged and
 * editingFinished through the message queue, and each call is skipped while the address is 0.
 * m_bBlockSignal is raised around text changes made in code, so the TextWatcher does not echo them
 * back. Height comes from line count and padding unless a preferable size overrides it, and the
 * validity flag holds SetFocus back until Validate.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxTextView extends EditText implements CFxLayoutItem
{
	/**
	 * Stores the native peer address that every queued callback passes to a native method; 0 means
	 * no peer, and callbacks then do nothing.
	 */
	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}
	public long GetThis()
	{
		return m_iAddress; 
	}
	private long m_iAddress;

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setTextColor(getResources().getColor(enabled ? R.color.light : R.color.clone));
	}

	public void SetText(final String str)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The flag must be raised before setText and lowered after it, because setText
				// runs the TextWatcher inside the call; without it, text set from native code
				// would be reported back through textChanged.
				m_bBlockSignal.set(true);
				setText(str);
				// Dropping focus after each update in code can fire the focus listener, which then
				// posts focusChanged.
				clearFocus();
				m_bBlockSignal.set(false);
			}
		});
	}

	public void AddText(final String str)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_bBlockSignal.set(true);
				// Same flag pattern as SetText, but the string is appended to the existing text.
				append(str);
				clearFocus();
				m_bBlockSignal.set(false);
			}
		});
	}

	/**
	 * Accumulated markup from SetHtmlText and AddHtmlText, written on the calling thread before
	 * the runnable is queued.
	 */
	String m_Html = "";

	public void SetHtmlText(final String str)
	{
		// The runnable renders str, while m_Html keeps the markup for later AddHtmlText calls.
		m_Html = str;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_bBlockSignal.set(true);
				// The flags overload of fromHtml exists from API 24; older devices fall back to
				// the single-argument form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
				} else
				{
					setText(Html.fromHtml(str));
				}
				clearFocus();
				m_bBlockSignal.set(false);
			}
		});
	}

	public void AddHtmlText(final String str)
	{
		// The stored markup grows by concatenation, for example "<b>a</b>" then "<i>b</i>", but
		// only the new fragment is parsed and appended, so each fragment is rendered on its own.
		m_Html = m_Html + str;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_bBlockSignal.set(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					append(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
				} else
				{
					append(Html.fromHtml(str));
				}
				clearFocus();
				m_bBlockSignal.set(false);
			}
		});
	}

	public void SetPlaceholder(final String strPlaceholder)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				setHint(strPlaceholder);
				setHintTextColor(getResources().getColor(R.color.jango));
			}
		});
	}

	public void SetFocus()
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// While the item is invalid, the request is remembered and Validate replays
				// SetFocus later.
				if(!IsValid())
				{
					m_postponeSetFocus = true;
					return;
				}
				requestFocus();
				// show the soft keyboard only when the focus policy has this bit set
				if((m_iFocusPolicy & CFxTextEdit.KEYBOARD_ON_SETFOCUS) != 0)
				{
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(CFxTextView.this, 0);
				}
			}
		});
	}
	/**
	 * Pending focus request; set by SetFocus while invalid, cleared by Validate and Invalidate.
	 */
	boolean m_postponeSetFocus = false;

	/**
	 * Bitmask of focus behaviour, written on the UI thread by SetFocusPolicy and tested in
	 * SetFocus against KEYBOARD_ON_SETFOCUS.
	 */
	private int m_iFocusPolicy = CFxTextEdit.STRONG_FOCUS;
	public void SetFocusPolicy(final int newFocusPolicy)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_iFocusPolicy = newFocusPolicy;
			}
		});
	}

    /**
     * Uses the application as context; Init afterwards replaces the background with the text_edit
     * drawable and sets padding, gravity and input options.
     */
    public CFxTextView() {
        super(CFxApplication.GetApplication());
		m_PreferableSize = new CFxPreferableSizeHandler();
        setTextSize(13);
        setTextColor(Color.WHITE);
        setMovementMethod(new ScrollingMovementMethod());
        setBackgroundColor(getResources().getColor(R.color.snoke));
		// Created before Init, which installs the TextWatcher that reads it.
		m_bBlockSignal = new AtomicBoolean(false);
		Init();
    }

    public CFxTextView(Context context) {
        super(context);
		m_PreferableSize = new CFxPreferableSizeHandler();
		m_bBlockSignal = new AtomicBoolean(false);
		Init();
    }

    private void Init() {
		// Layout editor previews skip the resource and listener setup.
		if (isInEditMode())
			return;
		Drawable dBackground = CFxApplication.GetApplication().getResources().getDrawable(R.drawable.text_edit);
		setBackground(dBackground);

		// Scale is horizontal dpi over 160, so xdpi 320 gives 2: side padding round(8×0.9×2)=14px,
		// top and bottom round(8.2×2)=16px.
		float fScale = getResources().getDisplayMetrics().xdpi/(float)DisplayMetrics.DENSITY_DEFAULT;
		setPadding((int)Math.round(8f*0.9*fScale), (int)Math.round(8.2*fScale), (int)Math.round(8f*0.9*fScale), (int)Math.round(8.2*fScale));

		setTextSize(13);
		setTextColor(Color.WHITE);
		setGravity( Gravity.START | Gravity.TOP);
		setSelectAllOnFocus(true);
		// The editor action listener handles only DONE and SEARCH, so the NEXT action returns
		// false and gets default handling.
		setImeOptions(EditorInfo.IME_ACTION_NEXT);
		setInputType(InputType.TYPE_CLASS_TEXT);
		SetMultiline(true);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Changes made while SetText, AddText or the HTML setters run are not reported.
				if(m_bBlockSignal.get())
				{
					return;
				}
				final String result;
				// The text is copied into an immutable String, so the queued runnable sees the
				// text as of this change, not the live Editable.
				StringBuilder s=new StringBuilder(charSequence.length());
				s.append(charSequence);
				result=s.toString();
				CFxMessageQueue mMessageQueue = CFxApplication.GetApplication().GetMessageQueue();
				// The runnable checks m_iAddress when it runs, so a peer cleared in the meantime
				// gets no call.
				mMessageQueue.PostMessage(mMessageQueue.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						if(m_iAddress != 0)
							textChanged(m_iAddress, result);
					}
				}));
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, final boolean bHasFocus) {
				if (view != CFxTextView.this)
					return;
                // Losing focus hides the keyboard; gaining focus does not show it here, because
                // SetFocus does that under the focus policy.
                if (!bHasFocus) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
				CFxMessageQueue mMessageQueue = CFxApplication.GetApplication().GetMessageQueue();
				mMessageQueue.PostMessage(mMessageQueue.new CFxWorkingThreadUIAction(new Runnable() {
					@Override
					public void run() {
						if(m_iAddress != 0)
							focusChanged(m_iAddress, bHasFocus);
					}
				}));
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// Soft keyboards pass a null event; Shift+Enter from a hardware keyboard is
					// not treated as finishing and returns false.
					if(event == null || !event.isShiftPressed())
					{   // the user is done typing.
						InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						CFxMessageQueue mMessageQueue = CFxApplication.GetApplication().GetMessageQueue();
						mMessageQueue.PostMessage(mMessageQueue.new CFxWorkingThreadUIAction(new Runnable() {
							@Override
							public void run() {
								if(m_iAddress != 0)
									editingFinished(m_iAddress);
							}
						}));
						// Returning true consumes the action so the view does no default handling.
						return true;
					}
				}
				return false;
			}
		});
	}

	public void SetMultiline(boolean bMultiline)
	{
		setSingleLine(!bMultiline);
		setMaxLines(bMultiline ? Integer.MAX_VALUE : 1);
	}

	public void SetReadOnly(final boolean readOnly)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Read-only is enforced only through focusability; setters can still change the
				// text.
				setFocusable(!readOnly);
				setFocusableInTouchMode(!readOnly);
			}
		});
	}

	@Override
	protected void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		super.onTextChanged(charSequence, i, i1, i2);
		// Every text change, including those made in code, recomputes the height.
		InvalidateHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(getText().length()==0)
			setMinimumWidth(s_Width);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is recomputed after super.onMeasure, since getLineCount depends on the layout
		// built during measuring; the measured width is kept and the height replaced.
		InvalidateHeight();
		setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight());
	}

	private void InvalidateHeight()
	{
				// For example, 3 lines of 20px with 16px padding top and bottom gives 92px.
				// s_Height follows the content height, but never goes below 36dp.
				int iActualHeight = getLineCount()*getLineHeight()+getPaddingBottom()+getPaddingTop();
				if(iActualHeight >= s_Height)
					s_Height = iActualHeight;
				else
					s_Height = Math.max(iActualHeight, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,36,CFxApplication.GetApplication().getResources().getDisplayMetrics()));

				android.view.ViewParent parent = getParent();
				if (parent != null)
				{
					ViewGroup.LayoutParams params = getLayoutParams();
					// Only fixed heights are rewritten (MATCH_PARENT and WRAP_CONTENT are
					// negative), and only when they differ, which avoids repeated layout passes;
					// the content height is used, not the 36dp floor.
					if(params.height >= 0 && params.height != iActualHeight)
					{
						params.height = iActualHeight;
						((android.view.ViewGroup) parent).updateViewLayout(CFxTextView.this, params);
					}
				}
	}

	private int s_Width = 0;
	private int s_Height = 0;

	CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * Values are in dip; the getters return pixels converted by the handler.
	 */
	public void SetPreferableSize(int iWidth, int iHeight)
	{
		m_PreferableSize.SetDipWidth(iWidth);
		m_PreferableSize.SetDipHeight(iHeight);
	}
	public int GetPreferableWidth()
	{ return m_PreferableSize.GetPixelWidth(); }
	public int GetPreferableHeight()
	{ return m_PreferableSize.GetPixelHeight(); }
	public int GetCalculatedWidth()
	{
		if(m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();
		// With no preferable width the item asks to fill its parent.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}
	public int GetCalculatedHeight()
	{
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		// Before any InvalidateHeight the height falls back to 36dp, for example 72px at density
		// 2.
		if(s_Height == 0)
			s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,36,CFxApplication.GetApplication().getResources().getDisplayMetrics());
		return s_Height;
	}
	AtomicBoolean m_bBlockSignal;

	float m_Weight = 0.0f;

	@Override
	public void Validate()
	{
		m_Valid.set(true);
		if(m_postponeSetFocus)
		{
			m_postponeSetFocus = false;
			// Replays a focus request made while the item was invalid.
			SetFocus();
		}
	}

	@Override
	public void SetWeight(float weight)
	{
		m_Weight = weight;
	}

	@Override
	public float GetWeight()
	{
		return m_Weight;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		// A leaf item with no layout children.
		return null;
	}

	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}

	@Override
	public boolean IsWidthExpanding()
	{
		return false;
	}

	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

	@Override
	public void SetVisible(boolean bVisible)
	{
		// Only records the flag; the view's own visibility is not changed here.
		m_bVisibility.set(bVisible);
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	CFxLayoutItem m_Parent = null;
	@Override
	public void SetParent(CFxLayoutItem item)
	{
		m_Parent = item;
	}

	@Override
	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	AtomicBoolean m_Valid = new AtomicBoolean(true);
	@Override
	public boolean IsValid()
	{
		return m_Valid.get();
	}
	@Override
	public void Invalidate()
	{
		m_Valid.set(false);
		// A pending focus request is discarded, so only a SetFocus call after this replays on
		// Validate.
		m_postponeSetFocus = false;
	}


	/**
	 * Native callbacks receive the peer address stored by SetThis.
	 */
	public native void editingFinished(long iAddress);
	public native void focusChanged(long iAddress, boolean bHasFocus);
	public native void textChanged(long iAddress, String strText);
}
