/*
 * Shows a Switch that keeps a cached copy of its checked state, so other threads can read it, and
 * reports user toggles and clicks to native code through the app message queue with the stored
 * address. SetChecked from code updates the cache first, then sets the widget on the UI thread
 * with signals blocked, so only user changes reach onToggled. While the switch is not checkable, a
 * user toggle is undone by toggling back. It also fills the layout-item role, with a default
 * height of 46dp.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxSwitchButton	extends Switch
							implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, CFxLayoutItem
{
	private long					m_iAddress;

	public void SetThis(long address)
	{
		m_iAddress = address;
	}

	public long GetThis()
	{
		return m_iAddress;
	}

	/**
	 * Nonzero while SetChecked applies a value on the UI thread; onCheckedChanged still updates
	 * the cache then, but posts no onToggled.
	 */
	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);

	public CFxSwitchButton()
	{
		super(CFxApplication.GetApplication());
		init();
	}

	public CFxSwitchButton(Context context)
	{
		super(context);
		init();
	}

	public CFxSwitchButton(Context context, AttributeSet attrset)
	{
		super(context, attrset);
		init();
	}

	public CFxSwitchButton(Context context, AttributeSet attrset, int defstyle)
	{
		super(context, attrset, defstyle);
		init();
	}

	/**
	 * Every constructor runs this setup. Empty on/off labels leave only the track and thumb, and a
	 * minimum width of 0 lets the track drawable set the width. s_Height is static, so each new
	 * instance resets it and GetCalculatedHeight works it out again.
	 */
	void init()
	{
		m_PreferableSize = new CFxPreferableSizeHandler();
		setOnCheckedChangeListener(this);
		setOnClickListener(this);
		
		m_bChecked.set(false);
		m_bCheckable.set(true);
		setTrackResource(R.drawable.switch_track);
		setThumbResource(R.drawable.switch_thumb);
		setTextOff("");
		setTextOn("");
		setTextColor(Color.WHITE);
		setTextSize(13.f);
		setSwitchMinWidth(0);
		m_iBlockSignals.set(0);
		s_Height = 0;
	}

	public boolean IsChecked()
	{
		return m_bChecked.get();
	}

	public void onCheckedChanged(CompoundButton buttonView, final boolean bIsChecked)
	{
		final CFxApplication app = CFxApplication.GetApplication();
		
		if(!m_bCheckable.get())
		{
			// The toggle fires this listener again with the cached value, which then matches, so
			// it returns without a loop. Example: cache false, user flips to true, toggle sends
			// false, no mismatch.
			if(bIsChecked != m_bChecked.get())
				app.RunOnUIThread(new Runnable()
					{
						public void run()
						{
							toggle();
						}
					});
			return;
		}
		
		// Updated even when signals are blocked, so IsChecked always follows the widget.
		m_bChecked.set(bIsChecked);

		if(m_iBlockSignals.get() != 0)
			return;

		CFxMessageQueue MessageQueue = app.GetMessageQueue();
		CFxSwitchButton rThis = this;
		MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(new Runnable()
		{
			public void run()
			{
				// bIsChecked is captured, so native code gets the value from this change even if
				// the state moves on before the queue runs.
				rThis.onToggled(rThis.m_iAddress, bIsChecked);
			}
		}));
	}

	AtomicBoolean m_bChecked = new AtomicBoolean(false);
	AtomicBoolean m_bCheckable = new AtomicBoolean(true);

	void SetChecked(final boolean bChecked)
	{
		// Compared with the cache, not the widget; the cache is set before the UI runnable, so
		// IsChecked returns the new value at once.
		if(m_bChecked.get() == bChecked)
			return;

		m_bChecked.set(bChecked);
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// setChecked calls onCheckedChanged synchronously; since the cache already holds
				// bChecked, the non-checkable branch sees no mismatch and does not revert it.
				m_iBlockSignals.incrementAndGet();
				setChecked(bChecked);
				m_iBlockSignals.decrementAndGet();
			}
		});
	}

	void SetCheckable(final boolean bCheckable)
	{
		// Affects only later user toggles; the current state is left as it is.
		m_bCheckable.set(bCheckable);
	}

	private native void onToggled(long iAddress, boolean bChecked);

	void SetText(final String s)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				setText(s);
				// dip10 is static, computed on the first SetText and shared by all instances; 10dp
				// at density 3.0 gives 30 px, used as spacing only when the text is not empty.
				if(dip10 == 0)
				{
					dip10 = (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
									CFxApplication.GetApplication().getResources()
											.getDisplayMetrics());
				}
				setSwitchPadding(s.length() > 0 ? dip10 : 0);
			}
		});
	}
	
	public void SetTextSize(final float fSize)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// The plain float overload of setTextSize takes scaled pixels (sp).
				setTextSize(fSize);
			}
		});
	}

	public void SetTextColor(int iColor)
	{
		// Runs on the calling thread, unlike SetTextSize, so callers must already be on the UI
		// thread.
		setTextColor(iColor);
	}

	public void SetButtonColor(final int iColor)
	{
		// Expects the thumb to be a StateListDrawable whose second state is a GradientDrawable;
		// only that state is recoloured, and with fewer than two states nothing changes.
		StateListDrawable d = (StateListDrawable) getThumbDrawable();
		if(1 < d.getStateCount())
		{
			GradientDrawable v = (GradientDrawable) d.getStateDrawable(1);
			v.setColor(iColor);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabled switches are drawn at 30% opacity.
		setAlpha(enabled ? 1.0f : 0.3f);
	}
	
	@Override
	public void onClick(View v)
	{
		CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
		CFxSwitchButton button = this; 
		// Every click is also reported on its own through onClicked, apart from the onToggled sent
		// by the checked-change listener.
		MessageQueue.PostMessage(
				MessageQueue.new CFxWorkingThreadUIAction(
								() -> button.onClicked(button.m_iAddress))
				);
	}
	
	private native void onClicked(long iAddress);

	static int dip10 = 0;
	
	@Override
	public int getCompoundPaddingLeft() {
	    int padding = super.getCompoundPaddingLeft();
	    // Before API level 17, a fixed left padding of 50 px replaces the value from the
	    // superclass.
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? 50 : padding;
	}
	
	CFxPreferableSizeHandler		m_PreferableSize;

	public void SetPreferableSize(int DipWidth, int DipHeight)
	{
		m_PreferableSize.SetDipWidth(DipWidth);
		m_PreferableSize.SetDipHeight(DipHeight);
	}

	public int GetPreferableWidth()
	{
		return m_PreferableSize.GetPixelWidth();
	}

	public int GetPreferableHeight()
	{
		return m_PreferableSize.GetPixelHeight();
	}

	public int GetCalculatedWidth()
	{
		if(m_PreferableSize.IsWidthSet())
			return m_PreferableSize.GetPixelWidth();

		return LayoutParams.MATCH_PARENT;
	}
	
	/**
	 * Shared pixel height for 46dp, worked out lazily; 0 means not yet computed. At density 2.0 it
	 * is 92 px.
	 */
	static int s_Height;
	
	public int GetCalculatedHeight()
	{
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();
		
		if (0 == s_Height)
		{
			s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					46,
					CFxApplication.GetApplication().getResources().getDisplayMetrics());
		}
		return s_Height;
	}

	public void Validate()
	{
		// A switch has no children, so validating only marks it valid.
		m_Valid.set(true);
	}

	public Vector<CFxLayoutItem> GetChildren()
	{
		// Returns null rather than an empty vector, so callers must check for null.
		return null;
	}

	public boolean IsWidthExpanding()
	{
		return false;
	}

	public boolean IsHeightExpanding()
	{
		return false;
	}

	//---------------------------------------------------------------------
	public float GetWeight()
	{
		return m_Weight;
	}

	public void SetWeight(float weight)
	{
		m_Weight = weight;
	}

	float				m_Weight;

	//---------------------------------------------------------------------
	public void SetVisible(boolean visible)
	{
		m_bVisibility.set(visible);
	}

	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	
	//---------------------------------------------------------------------
	public void SetParent(CFxLayoutItem iItem)
	{
		m_Parent = iItem;
	}

	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	CFxLayoutItem m_Parent = null;
	//---------------------------------------------------------------------
	public boolean IsValid()
	{
		return m_Valid.get();
	}

	public void Invalidate()
	{
		m_Valid.set(false);
	}

	AtomicBoolean m_Valid = new AtomicBoolean(true);
	
}
