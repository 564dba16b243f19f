/*
 * Stacks pages on top of one another in a TabHost whose tab strip is hidden, so only one page
 * shows at a time, chosen by index. AddPage records each page at once on the calling thread. It
 * then goes to the UI thread, where the first call builds the tab host and each call adds a spec
 * tagged with the page's index; the content factory turns that tag back into the stored page.
 * SetCurrentIndex switches pages from code with listener signals blocked. A tab change that
 * happens while signals are not blocked is sent through the message queue to the native
 * onPageActivated with the stored address. When no preferable height is set, the height is a fixed
 * 56dp allowance plus the current page's height; Validate applies it and validates the current
 * page.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxStackedWidget	extends LinearLayout
							implements TabHost.OnTabChangeListener, CFxLayoutItem
{
	/**
	 * Address set through SetThis and passed unchanged to the native onPageActivated callback.
	 */
	private long					m_iAddress;

	public void SetThis(long address)
	{
		m_iAddress = address;
	}

	public long GetThis()
	{
		return m_iAddress;
	}

	public boolean IsHeightExpanding(){return false;}
	public boolean IsWidthExpanding(){return false;}

	/**
	 * Counter that is nonzero while SetCurrentIndex switches tabs; onTabChanged ignores callbacks
	 * during that time, so native code is not told about switches it asked for.
	 */
	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);
	private TabHost m_TabWidget;
	private Vector<CFxLayoutItem> m_Tabs;
	private ArrayList<TabHost.TabSpec> m_TabSpecs;
	/**
	 * Pixel size of 56dp, added to the page height in GetCalculatedHeight; it stays 0 in edit mode
	 * and after the XML constructor.
	 */
	private int s_TabsHeight = 0;
	/**
	 * Set once the tab host has been inflated and set up; it is read and written only inside
	 * UI-thread runnables in AddPage and InitTab.
	 */
	boolean m_bInitialized;
	
	public CFxStackedWidget()
	{
		super(CFxApplication.GetApplication());
		m_PreferableSize = new CFxPreferableSizeHandler();
		if(isInEditMode())
			return;
		m_Tabs = new Vector<CFxLayoutItem>();
		m_TabSpecs = new ArrayList<TabHost.TabSpec>();
		m_bInitialized = false;
		m_iBlockSignals.set(0);
		// Example: at display density 2.0, 56dp becomes 112 px; the cast drops any fraction.
		s_TabsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				56,
				CFxApplication.GetApplication().getResources().getDisplayMetrics());
	}

	public CFxStackedWidget(Context context, AttributeSet attrset)
	{
		super(context, attrset);
		if (isInEditMode())
			return;
		m_bInitialized = false;
	}

	void InitTab(String Caption, String iconCaption)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				if(!m_bInitialized)
				{
					m_bInitialized = true;
				}
			}
		});
		
	}

	public void AddPage(View view)
	{
		// Taken before the add, so the spec built later on the UI thread gets a tag that matches
		// this page's slot: the third page gets 2, tagged "2".
		final int index = m_Tabs.size();

		CFxLayoutItem item;
		// Every page must implement CFxLayoutItem, or this cast throws ClassCastException.
		item = (CFxLayoutItem)view;
		item.SetParent(this);
		
		// Added at once so GetChildren and the size and index checks see the page before its tab
		// exists.
		m_Tabs.add(item);

		final Activity parent = CFxJavaDialog.GetParent();

		parent.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(!m_bInitialized)
				{
					View inflated = LayoutInflater.from(parent).inflate(R.layout.tabwidget, null);

					m_TabWidget = (TabHost)inflated.findViewById(R.id.tabhost);

					CFxStackedWidget.this.addView(inflated, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					m_TabWidget.setOnTabChangedListener(CFxStackedWidget.this);

					try
					{
						// setup() must come before addTab on a TabHost found with findViewById;
						// hiding the tab strip leaves only the content area, so the host acts as a
						// page stack.
						m_TabWidget.setup();
						m_TabWidget.getTabWidget().setVisibility(View.GONE);
					}
					catch(java.lang.RuntimeException e)
					{
					}
					m_bInitialized = true;
				}

				String Caption = String.valueOf(index);
				TabHost.TabSpec ts = m_TabWidget.newTabSpec(Caption);
				ts.setContent(m_contentFactory);
				ts.setIndicator("");

				m_TabSpecs.add(ts);
				m_TabWidget.addTab(ts);
			}
		});
	}

	private TabHost.TabContentFactory m_contentFactory = new TabHost.TabContentFactory()
	{
		public View createTabContent(String TabIndexStr)
		{
		  // Reverses the tag made in AddPage and returns the stored page view as the tab content.
		  int index = Integer.parseInt(TabIndexStr);
		  if ((index >= 0) && (index <= m_TabSpecs.size()))
		    return (View) m_Tabs.get(index);
		  else
		    return null;
		}
		};	
		
	private native void onPageActivated(long iAddress, int index);
	
	public void SetCurrentIndex(final int index)
	{
		// Stored at once so GetCalculatedHeight and Validate use the new page before the UI thread
		// switches.
		m_CurrentIndex.set(index);
		CFxLayoutData.InvalidateBranch(m_Tabs.get(index));
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// TabHost calls onTabChanged from inside setCurrentTab, so the counter must be
				// raised around that call for the early return there to take effect.
				m_iBlockSignals.incrementAndGet();
				m_TabWidget.setCurrentTab(index);
				m_iBlockSignals.decrementAndGet();
				// Queued behind the current UI work, so the new page's branch is invalidated again
				// after the switch has been applied.
				post(new Runnable()
				{
					public void run()
					{
						CFxLayoutData.InvalidateBranch(m_Tabs.get(index));
					}
				});
			}
		});
	}

	/**
	 * Written from the caller of SetCurrentIndex and from the UI thread, hence atomic.
	 */
	AtomicInteger m_CurrentIndex = new AtomicInteger(0);
	
	public void onTabChanged(String tabId)
	{
		if (m_iBlockSignals.get() != 0)
			return;

		final int iCurrentIndex = m_TabWidget.getCurrentTab();
		m_CurrentIndex.set(iCurrentIndex);

		CFxMessageQueue MessageQueue = CFxApplication.GetApplication().GetMessageQueue();
		CFxStackedWidget widget = this;
		// The index is captured as final, so the queued callback reports this change even if the
		// current tab changes again before it runs.
		MessageQueue.PostMessage(MessageQueue.new CFxWorkingThreadUIAction(new Runnable()
		{
			public void run()
			{
				CFxLayoutData.InvalidateBranch(m_Tabs.get(iCurrentIndex));
				widget.onPageActivated(widget.m_iAddress, iCurrentIndex);
			}
		}));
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

	public int GetCalculatedHeight()
	{
		if(m_PreferableSize.IsHeightSet())
			return m_PreferableSize.GetPixelHeight();

		// Example: at density 2.0 with a current page of 200 px, the result is 112 + 200 = 312;
		// with no pages the index is out of range and WRAP_CONTENT is returned.
		int index = m_CurrentIndex.get();

		if(0 <= index && index < m_Tabs.size())
		{
			CFxLayoutItem tab = m_Tabs.get(index);
			return s_TabsHeight + tab.GetCalculatedHeight();
		}

		return LayoutParams.WRAP_CONTENT;
	}

	public void Validate()
	{
		// Does nothing until the first AddPage has created the tab host.
		if(m_TabWidget == null)
			return;

		// Visibility is applied on every call; the layout work below runs only when the widget has
		// been invalidated.
		setVisibility(m_bVisibility.get() ? VISIBLE : GONE);

		if(m_Valid.get())
			return;

		// The cast requires the parent to be a LinearLayout.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)getLayoutParams();
		p.height = GetCalculatedHeight();
		setLayoutParams(p);
		int index = m_CurrentIndex.get();

		if(0 <= index && index < m_Tabs.size())
		{
			CFxLayoutItem item = m_Tabs.get(index);
			// Only the page on show is validated; hidden pages keep their state until they are
			// selected.
			item.Validate();
		}

		m_Valid.set(true);
	}

	public Vector<CFxLayoutItem> GetChildren()
	{
		// Returns the live vector in the order pages were added, not a copy.
		return m_Tabs;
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

	CFxLayoutItem m_Parent;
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
