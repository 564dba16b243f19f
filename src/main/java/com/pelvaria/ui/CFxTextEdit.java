/*
 * A single-line text field that forwards user activity to native code and also takes part in a
 * custom layout system. Text changes, focus changes and Done/Search editor actions are each
 * wrapped in a Runnable and posted to the application's CFxMessageQueue. They reach the native
 * methods only when the value from SetThis is nonzero. Most public setters hop onto the UI thread
 * through RunOnUIThread. The CFxLayoutItem side reports default or preferred pixel sizes, and
 * defers SetFocus calls until Validate runs.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxTextEdit extends EditText implements CFxLayoutItem
{
	CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * Value passed to every native callback. Zero means SetThis has not supplied one yet, and
	 * posted callbacks then do nothing.
	 */
	private long m_iAddress;
	private int m_iFocusPolicy = STRONG_FOCUS;
	/**
	 * Set when SetFocus runs while the item is invalid, so that Validate can replay the focus
	 * request once.
	 */
	boolean m_postponeSetFocus = false;
	/**
	 * While true, the text watcher skips both the clear-button refresh and the native textChanged
	 * callback. SetText raises it around its own setText.
	 */
	private AtomicBoolean m_bBlockSignal = new AtomicBoolean(false);
	float m_Weight = 0;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	private Drawable m_CancelDrawable;
	private boolean m_bEnableClearButton;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	/**
	 * Lazily cached pixel sizes shared by all instances: the default width (158 dip), the default
	 * height (36 dip) and the clear-button hit zone (40 dip). A value of 0 means not computed yet.
	 */
	static int s_WidthM;
	static int s_Height;
	static int s_Dip40;
	public static final int ECHOMODE_NORMAL_ = 0;
	public static final int ECHOMODE_PASSWORD = 1;
	public static final int NO_FOCUS = 0;
    public static final int TAB_FOCUS = 0x1;
    public static final int CLICK_FOCUS = 0x2;
    public static final int WHEEL_FOCUS = 0x7;
    public static final int STRONG_FOCUS = 0xb;
    public static final int KEYBOARD_ON_SETFOCUS = 0x10;	
	
	/**
	 * Uses the application context and fills the default-width cache eagerly. The other
	 * constructors leave that to GetCalculatedWidth.
	 */
	public CFxTextEdit()
	{
		super(CFxApplication.GetApplication());
		Init();
		if (s_WidthM == 0) {
			s_WidthM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
	}
	
	public CFxTextEdit(Context context)
	{
		super(context);
		Init();
	}

	public CFxTextEdit(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Init();
	}

	public CFxTextEdit(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		Init();
	}	
	
	public void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}
	
	public long GetThis()
	{
		return m_iAddress;
	}	
	
	/**
	 * Besides the usual enabling, swaps the text colour between the light and clone colour
	 * resources.
	 */
	@Override 
	public void setEnabled(boolean bEnabled)
	{
		super.setEnabled(bEnabled);
		int iResID;
		if (bEnabled)
		{
			iResID = R.color.light;
		}
		else
		{
			iResID = R.color.clone;
		}
		int iColor = getResources().getColor(iResID);
		
		setTextColor(iColor);
	}	
	
	private void Init()
	{
		// The layout editor preview stops here, so m_PreferableSize stays null in that mode.
		if (isInEditMode())
		{
			return;
		}		
		
		m_PreferableSize = new CFxPreferableSizeHandler();		
				
		setBackground(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.text_edit));
		// The scale comes from horizontal dpi, not the logical density. For example, xdpi 320
		// gives scale 2, so the padding is round(14.4)=14 px left/right and round(16.4)=16 px
		// top/bottom.
		float scale = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
		setPadding( (int) Math.round(7.2*scale), (int) Math.round(8.2*scale), (int) Math.round(7.2*scale), (int) Math.round(8.2*scale));
		setTextSize(13);
		setTextColor(getResources().getColor(R.color.light));
		setSelectAllOnFocus(true);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		{
			setInputType(InputType.TYPE_CLASS_TEXT);
		}
		m_bBlockSignal.set(false);
		
		setSingleLine(true);
		setMaxLines(1);
	    addTextChangedListener(new TextWatcher(){
	        public void afterTextChanged(Editable s) {}
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) 
	        {
	        	if (m_bBlockSignal.get())
	        	{	
	        		return;
	        	}
	        	
	        	final CharSequence s = arg0;
	        	// Copies the live editable into an immutable String now, because the posted
	        	// runnable runs later and must see the text as it was at this change.
	        	final String result = new StringBuilder(s.length()).append(s).toString();
	        	// Emptying the field, including via the clear button's setText(""), comes back
	        	// through here and hides the button.
	        	showClearButton(result.length() != 0);
	        	
	        	final CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
				MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(
					new Runnable()
					{
						@Override
						public void run() 
						{
				        	if (m_iAddress != 0)
				        	{
				        		textChanged(m_iAddress,result);
				        	}
						}
					}
				));
	        }
	    });	

		setFocusable(true);
		setFocusableInTouchMode(true);
		
		setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, final boolean hasFocus) {
				if (v != CFxTextEdit.this)
				{
					return;
				}
				
				// Gaining focus re-checks whether the clear button should show. Losing focus hides
				// the soft keyboard. Both cases still post focusChanged.
				if(hasFocus)
				{
					CharSequence s = getText();
		        	showClearButton(s.length() != 0);
				}
				if(!hasFocus)
				{
			    	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				final CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
				MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(
					new Runnable()
					{
						@Override
						public void run() 
						{
				        	if (m_iAddress != 0)
				        	{
				        		focusChanged(m_iAddress,hasFocus);
				        	}
						}
					}
				));
			}
		});	

		
		setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
				if (  actionId == EditorInfo.IME_ACTION_SEARCH ||
					  actionId == EditorInfo.IME_ACTION_DONE)
				{
					// A key event with Shift held returns false, leaving the default handling in
					// place and skipping the native calls.
					if(event != null)
					{
						if(event.isShiftPressed())
						{
							return false;
						}						
					}
			    	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			    	imm.hideSoftInputFromWindow(CFxTextEdit.this.getWindowToken(), 0);
					final CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
					MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(
						new Runnable()
						{
							@Override
							public void run() 
							{
					        	if (m_iAddress != 0)
					        	{
					        		// editingFinished is called before keyPressed, inside the same
					        		// posted runnable, so the native side sees the two in this
					        		// order.
					        		editingFinished(m_iAddress);
					            	int iKey = 0x01000004;
					            	keyPressed( m_iAddress, iKey  );
					        	}
							}
						}
					));
					// Returning true consumes the action, so no further default Done/Search
					// handling follows.
					return true;

				}  
				return false;
			}  
		});  		
		m_CancelDrawable = getResources().getDrawable(R.drawable.dialog_cancel);
		m_bEnableClearButton = false;
	}
	
	/**
	 * When the clear button is disabled, any compound drawable and touch listener are removed
	 * whatever the value of show.
	 */
	public void showClearButton(boolean show)
	{
		if (!m_bEnableClearButton)
		{
			setCompoundDrawables(null, null, null, null);
			setOnTouchListener(null);
			return;
		}
		m_CancelDrawable.setBounds(0, 0, m_CancelDrawable.getIntrinsicWidth(), m_CancelDrawable.getIntrinsicHeight());
		if (show)
		{
			setCompoundDrawables(null, null, m_CancelDrawable, null);
			if (s_Dip40 == 0) {
				s_Dip40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
			}
			// Shrinks the right padding to half the 40 dip zone minus the icon width. For example,
			// with s_Dip40 = 80 px and a 24 px icon, the padding is 16 px.
			setPadding(getPaddingLeft(), getPaddingTop(), (s_Dip40/2) - m_CancelDrawable.getIntrinsicWidth(), getPaddingBottom());
			setOnTouchListener(new OnTouchListener() {
	            static final int s_DeltaX = 0;
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {

                    if( getCompoundDrawables()[2] == null ) {
                        return false;
                    }
	                // Only a finger lift counts, and the handler always returns false, so the
	                // EditText still processes the touch normally.
	                if( event.getAction() != MotionEvent.ACTION_UP ) {
	                    return false;
	                }
	                // A lift inside the rightmost s_Dip40 pixels clears the text. On an 800 px
	                // wide field with s_Dip40 = 80, that means x > 720.
	                if( event.getX() > getWidth() - s_Dip40 + s_DeltaX ) {
	                    setText("");
	                }
	                return false;
	            }
	        });
		}
		else
		{
			setCompoundDrawables(null, null, null, null);
			setPadding(getPaddingLeft(), getPaddingTop(), 0, getPaddingBottom());
			setOnTouchListener(null);
		}
	}
	
	/**
	 * Native callbacks, invoked only from posted queue runnables and only with a nonzero address.
	 */
	public native void textChanged(long iAddress, String str);
	public native void focusChanged(long iAddress, boolean hasFocus);
	public native void editingFinished(long iThis);	
	public native void keyPressed(long iThis, int iKey);

	/**
	 * Stores the flag on the UI thread, then refreshes the button against the current text.
	 */
	public void EnableClearButton(final boolean bEnable)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				m_bEnableClearButton = bEnable;
				CharSequence s = getText();
	        	showClearButton(s.length() != 0);
			}
		});
	}	

	/**
	 * mutate() gives this view its own drawable state before the stroke is changed. The stroke is
	 * 2 px wide and applies to the drawable of the current state only.
	 */
	public void SetBorderColor(int iRed,int iGreen,int iBlue)
	{
		StateListDrawable stateListDrawable = (StateListDrawable) getBackground().mutate();
	    GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();		
		gradientDrawable.setStroke(2, Color.rgb(iRed,iGreen,iBlue));
	}

	/**
	 * Same cast path as SetBorderColor, filling the current state's GradientDrawable with bColor.
	 */
	public void SetBackgroundColor(int bColor)
	{
		StateListDrawable stateListDrawable = (StateListDrawable) getBackground().mutate();
	    GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();		
		gradientDrawable.setColor(bColor);
	}	
	
	/**
	 * Reads the text on the caller's thread and returns a String copy, not the live editable.
	 */
	public String GetText()
	{
		CharSequence s = getText();
		return new StringBuilder(s.length()).append(s).toString();
	}
	
	/**
	 * The blocked watcher produces no native textChanged for this programmatic change. clearFocus
	 * is not blocked, though, so losing focus still posts focusChanged.
	 */
	public void SetText(final String strText)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				m_bBlockSignal.set(true);
				setText(strText);
				clearFocus();
				m_bBlockSignal.set(false);
	        	showClearButton(strText.length() != 0);
			}
		});
	}	

	public void SetPlaceholder(final String strText)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				setHint(strText);
				setHintTextColor(getResources().getColor(R.color.jango));
			}
		});
	}	
	
	public void SelectAll()
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				selectAll();
			}
		});
	}		
	
	/**
	 * The keyboard is shown only when the policy includes the KEYBOARD_ON_SETFOCUS bit. The
	 * default STRONG_FOCUS does not include it.
	 */
	public void SetFocus()
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				if (!IsValid())
				{
					m_postponeSetFocus = true;
					return;
				}
				requestFocus();
				if ((m_iFocusPolicy & KEYBOARD_ON_SETFOCUS) != 0) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(CFxTextEdit.this, 0);
				}
			}
		});
	}		
	
	public void SetFocusPolicy(final int newFocusPolicy)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				m_iFocusPolicy = newFocusPolicy;
			}
		});
	}	
	
	public void SetInputType(final int iInputMode)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// Mode 1 selects signed decimal numeric input. Any other value falls back to plain
				// text.
				if(iInputMode != 1)
				{
					setInputType(InputType.TYPE_CLASS_TEXT);
				}
				else
				{
					setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}				
			}
		});
	}		
			
	

	/**
	 * Runs on the caller's thread, unlike most setters. The selection range captured first is
	 * restored after the input type and transformation are switched.
	 */
	public void SetEchoMode(int iCoreEchoMode)
	{
		final int iStart = getSelectionStart();
		final int iEnd = getSelectionEnd();
		if(iCoreEchoMode == ECHOMODE_PASSWORD)
		{
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			setTransformationMethod(PasswordTransformationMethod.getInstance());
		}		
		else
		{
			setInputType(InputType.TYPE_CLASS_TEXT);
			setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		setSelection(iStart, iEnd);
	}

	/**
	 * The dip values go into the size handler straight away on the caller's thread, while the view
	 * constraints are applied later on the UI thread.
	 */
	@Override
	public void SetPreferableSize(final int width,final int height)
	{
		m_PreferableSize.SetDipWidth(width);
		m_PreferableSize.SetDipHeight(height);
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// -1 leaves a dimension untouched. A width is pinned by setting the minimum and
				// maximum to the same pixel value.
				if(width != -1)
				{
					int iWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, CFxApplication.GetApplication().getResources().getDisplayMetrics());
					setMinimumWidth(iWidthPx);
					setMaxWidth(iWidthPx);
				}
				if(height != -1)
				{
					int iHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, CFxApplication.GetApplication().getResources().getDisplayMetrics());
					setMinimumHeight(iHeightPx);
				}
				
			}
		});		
	}
	
	@Override
	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}	
	
	@Override
	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}	
	
	@Override
	public boolean IsWidthExpanding()
	{
		return false;
	}

	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}
	
	/**
	 * A preferred width wins. Otherwise 158 dip is used, for example 316 px at a density of 2.0.
	 */
	@Override
	public int GetCalculatedWidth()
	{
		if (m_PreferableSize.IsWidthSet())
		{
			return m_PreferableSize.GetPixelWidth();
		}
		if (s_WidthM == 0) {
			s_WidthM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		
		return s_WidthM;
	}
	
	/**
	 * Falls back to 36 dip, for example 72 px at a density of 2.0, when no preferred height is
	 * set.
	 */
	@Override
	public int GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
		{
			return m_PreferableSize.GetPixelHeight();
		}
		if (s_Height == 0) {
			s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		return s_Height;
	}
	
	/**
	 * Marks the item valid and replays one deferred SetFocus, clearing the flag first so it does
	 * not repeat.
	 */
	@Override
	public void Validate()
	{
		m_Valid.set(true);
		if (m_postponeSetFocus)
		{
			m_postponeSetFocus=false;
			SetFocus();
		}		
	}
	
	@Override
	public void SetWeight(float fWeight)
	{
		m_Weight = fWeight;
	}
	
	@Override
	public float GetWeight()
	{
		return m_Weight;
	}
	
	@Override
	public void SetVisible(boolean bVisible)
	{
		m_bVisibility.set(bVisible);
	}
	
	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}		
	
	@Override
	public void SetParent(CFxLayoutItem parent)
	{
		m_Parent=parent;
	}	
	
	@Override
	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}	
	
	@Override
	public boolean IsValid()
	{
		return m_Valid.get();
	}	
	
	/**
	 * Marks the item invalid and drops any deferred focus request, so a later Validate will not
	 * steal focus.
	 */
	@Override
	public void Invalidate()
	{
		m_Valid.set(false);
		m_postponeSetFocus = false;
	}

	/**
	 * A leaf item: it returns null rather than an empty vector.
	 */
	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		return null;
	}		
}
