/*
 * A radio button that reports user clicks and check changes to a native object, and that also acts
 * as a layout item with preferred or default sizes. Native code stores the object's address
 * through SetThis. SetChecked changes the checked state on the UI thread and raises a shared flag
 * meanwhile, so the listeners drop the change instead of reporting it back. Clicks and user-driven
 * check changes are posted to the application message queue, whose runnables pass the stored
 * address to the native methods. The layout methods give a parent layout the item's size, weight,
 * visibility and validity.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxRadioButton extends RadioButton implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, CFxLayoutItem
{
	boolean m_bEnabled = true;
	boolean m_bChecked = false;
	/**
	 * While true, onCheckedChanged and onClick return early. SetChecked sets it around its own
	 * state change so that a change coming from native code is not sent back there.
	 */
	private AtomicBoolean m_bBlockSignal =  new AtomicBoolean(false);
	
	CFxPreferableSizeHandler m_PreferableSize;
	/**
	 * Pixel height of 36dp, cached across instances and computed on first use by
	 * GetCalculatedHeight; zero means not yet computed.
	 */
	static int	s_Height = 0;  // 36dp
	
	private long	m_iAddress; // Address of the C++ object
	float m_Weight = 0;
	private AtomicBoolean m_bVisibility =  new AtomicBoolean(true);
	CFxLayoutItem  m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	
	public CFxRadioButton()
	{
		super(CFxApplication.GetApplication());
		init();
	}
	public CFxRadioButton(final Context context)
	{
		super(context);
		init();
	}

	public CFxRadioButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CFxRadioButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public	void	SetThis(final long iAddress)
	{
		m_iAddress = iAddress;
	}
	
	public	long	GetThis()
	{
		return m_iAddress;
	}
	
	@Override
	public void	setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		m_bEnabled = enabled;
		int c = getResources().getColor(enabled?R.color.light:R.color.clone);
		setTextColor(c);
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		 super.onAttachedToWindow();
		 ViewGroup.LayoutParams layoutParams = getLayoutParams();
		 layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		 setLayoutParams(layoutParams);
	}

	
	void init()
	{
		m_PreferableSize = new CFxPreferableSizeHandler();
		setOnClickListener(this);
		setOnCheckedChangeListener(this);
		m_bBlockSignal.set(false);
		setTextColor(getResources().getColor(R.color.light));
		setTextSize(13);
        // Only the left padding is set, 10dp converted to pixels; at a density of 2.0 that gives
        // 20 px.
        setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, 0, 0);
        setButtonDrawable(R.drawable.radio_button);
	}

	public void SetText(final String strText)
	{
        final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	setText(strText);
            };
        });
	}
	
	public void	SetChecked(final boolean bValue)
	{
		// The value is stored even when the view has no parent yet, but then no UI change is
		// scheduled.
		m_bChecked = bValue;
		if (getParent() == null)
			return;
		final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	// If the state already matches, nothing runs, so neither setChecked nor clearCheck
            	// fires the listener.
            	if (isChecked() == bValue)
            		return;
            	m_bBlockSignal.set(true);
            	setChecked(bValue);
            	if (bValue)
            	{
            		CFxRadioButton.this.requestFocus();
            	}
            	else
            	{
	            	// Inside a RadioGroup, unchecking clears the whole group's selection.
	            	// Otherwise only the setChecked call above applies, and a warning is logged.
	            	if (getParent() instanceof RadioGroup)
	            	{
	            		((RadioGroup)getParent()).clearCheck();
	            	}
	            	else
	            	{
	            		Log.w("CFxRadioButton","Cannot clear check in RadioGroup");
	            	}
            	}
            	// CompoundButton calls the checked-change listener synchronously inside
            	// setChecked, so the flag is still set while those callbacks run and they are
            	// ignored.
            	m_bBlockSignal.set(false);
            };
        });
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean bValue) 
	{
		if (m_bBlockSignal.get())
			return;
		// Kept in step with the state the user chose before the native notification is queued.
		m_bChecked = bValue;
    	final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
    	final CFxRadioButton  rThis = this;
    	// The native call runs later from the message queue; bValue is captured so the
    	// notification carries the state at the time of the change.
    	queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
            	rThis.onToggled(m_iAddress, bValue);
            }
        }));
	}

	@Override
	public void onClick(View arg0) 
	{
		if (m_bBlockSignal.get())
			return;

    	final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
    	final CFxRadioButton  rThis = this;
		queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
            	rThis.onClicked(m_iAddress);
            }
        }));
	}

	@Override
	public int getCompoundPaddingLeft()
	{
		final int padding = super.getCompoundPaddingLeft();
		// Below API 17, a fixed 50 px is returned instead of the platform's left compound padding.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return 50;
		}
		return padding;
	}
	
	private native void	onClicked(long objectAddress);
	private native void	onToggled(long objectAddress, boolean checked);

	////////////////////////////////////////////
	/*
	 *  CFxLayoutItem interface
	 */
	////////////////////////////////////////////
	
	@Override
	public void	SetPreferableSize(final int width, final int height)
	{
		m_PreferableSize.SetDipWidth(width);
		m_PreferableSize.SetDipHeight(height);
	}
	
	@Override
	public int	GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}

	@Override
	public int	GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}

	@Override
	public int	GetCalculatedWidth()
	{
		if (m_PreferableSize.IsWidthSet())
		{
			return m_PreferableSize.GetPixelWidth();
		}
		// With no preferred width, the item asks to fill its parent's width.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public int	GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
		{
			return m_PreferableSize.GetPixelHeight();
		}
		// Without a preferred height, each radio button reports the shared 36dp height.
		if (s_Height == 0)
		{
			s_Height = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	                36,
	                CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		return s_Height;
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

	@Override
	public void Validate()
	{
		m_Valid.set(true);
	}

	@Override
	public void SetWeight(final float fWeight)
	{
		m_Weight = fWeight;
	}

	@Override
	public float GetWeight()
	{
		return m_Weight;
	}

	@Override
	public void SetVisible(final boolean bVisible)
	{
		m_bVisibility.set(bVisible);
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		// The item is a leaf, so it reports null rather than an empty vector.
		return null;
	}

	@Override
	public void SetParent(final CFxLayoutItem parent)
	{
		m_Parent = parent;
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

	@Override
	public void Invalidate()
	{
		m_Valid.set(false);
	}
}
