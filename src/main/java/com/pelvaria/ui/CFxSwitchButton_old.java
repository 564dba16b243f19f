/*
 * Shows a switch built on the checkbox widget, with light grey text. It keeps its own address and
 * registers itself as the checked-change listener in each constructor.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;

public class CFxSwitchButton_old	extends CFxCheckBox
{
	private long					m_iAddress;

	@Override
	public void SetThis(long address)
	{
		m_iAddress = address;
	}

	@Override
	public long GetThis()
	{
		return m_iAddress;
	}

	public CFxSwitchButton_old(Context context)
	{
		super(context);
		setOnCheckedChangeListener(this);
		setTextColor(Color.rgb( 190,190,190 ));
	}
	
	public CFxSwitchButton_old(Context context, AttributeSet attrset)
	{
		super(context, attrset);
		setOnCheckedChangeListener(this);
		setTextColor(Color.rgb( 190,190,190 ));
	}
	public CFxSwitchButton_old(Context context, AttributeSet attrset, int defstyle)
	{
		super(context, attrset, defstyle);
		setOnCheckedChangeListener(this);
		setTextColor(Color.rgb( 190,190,190 ));
	}
	
	/**
	 * Works on a CFxSwitchButton: it returns early when the cached state already matches.
	 * Otherwise it updates the cache and sets the widget on the active document's UI thread, so
	 * the button's listener sees a change with signals unblocked.
	 */
	static void SetChecked(final CFxSwitchButton checkBox, final boolean bChecked)
	{
		CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
		if(checkBox.m_bChecked.get() == bChecked)
			return;

		checkBox.m_bChecked.set(bChecked);
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				checkBox.setChecked(bChecked);
			}
		});
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked)
	{
		// Keeps the inherited checked cache in step with the widget on every change.
		m_bChecked.set(bIsChecked);

		CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
		MessageQueue.PostMessage(MessageQueue.new CFxRunnableEvent(new Runnable()
		{
			public void run()
			{
			}
		}));
	}

}
