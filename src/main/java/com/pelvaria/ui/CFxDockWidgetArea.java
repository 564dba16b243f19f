/*
 * A docked panel that shows CFxDockWidgetFrame views as tabs, one visible at a time. Init inflates
 * the layout and builds an inner CFxTabHost, which keeps a descriptor per frame (frame, indicator
 * button, label), switches visibility on activation and tells a listener that copies the active
 * label into the title. The close button removes the active tab and hides the area once none
 * remain. onMeasure resizes the area when the window's visible height changes, and Enlarge steps
 * it among three heights. Tab backgrounds and dp sizes are static, so all instances share them
 * once the first has computed them.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxDockWidgetArea extends LinearLayout implements View.OnTouchListener{

    private static final String LOG_TAG = "CFxDockWidgetArea";

	/**
	 * The first indicator creates these; each indicator then gets its own copy through the
	 * constant state.
	 */
	private static Drawable s_IndicatorBackground;
	private static Drawable s_ActiveIndicatorBackground;
	private static int sDividerH;
	private static int sDividerW;
	/**
	 * Tab indicator height of 40dp in pixels, computed on the first addTab.
	 */
	private static int sHeight;
	private ImageButton m_CloseButton;

	private AtomicInteger m_iBlockSignals = new AtomicInteger(0);
	private Rect m_VisibleDisplayFrame = new Rect();
	/**
	 * 0 means unset, and onMeasure leaves it at 0 because it only records the height in its
	 * non-zero branch; resizing on visible-height changes therefore starts only after
	 * InvalidateHeight sets it to -1.
	 */
	private int m_PreviousVisibleDisplayFrameHeight = 0;
	private TextView m_Title;
	/*package*/ CFxTabHost m_TabHost;
	/*package*/ boolean m_bInitialized;

	/**
	 * Height steps for Enlarge; a heights[0] of 0 means the base height has not been captured yet.
	 */
	int heights[]= new int[]{0, 0, 0};
	int currentHeightIndex = 0;
	boolean isHeightAtMinimum = true;
	boolean isHeightAtMaximum = false;

	public CFxDockWidgetArea()
	{
		super(CFxApplication.GetApplication());
		Init();
	}

	public CFxDockWidgetArea(Context context)
	{
		super(context);
		Init();
	}
	
	public CFxDockWidgetArea(Context context, AttributeSet attrs) {
        super(context, attrs);
		Init();
    }

    public List<String> GetTabs()
	{
		List<String> tabs = new ArrayList<String>();
		for(CFxTabHost.CFxTabDescriptor descriptor: m_TabHost.m_Tabs)
		{
			tabs.add(descriptor._name);
		}
		return tabs;
	}

    public void ValidateCommonUIChanges()
    {
        if (m_TabHost.getActiveTab() != null) {
            m_TabHost.getActiveTab()._widget.Validate();
        }
    }
	
	void Init() {
		// In a layout editor preview nothing is inflated and m_TabHost stays null.
		if (isInEditMode()) {
			return;
		}
		
		LayoutInflater pInflater =
			 (LayoutInflater)CFxApplication.GetApplication().
			 getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pInflater.inflate(R.layout.dockwidgetarea, this);
		m_Title = (TextView)findViewById(R.id.id_dockwidget_label);
		m_CloseButton = (ImageButton)findViewById(R.id.id_dockwidget_close);
		m_CloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// removeTab makes the first remaining tab active and fires the title listener
				// before OnClosed runs below.
				CFxTabHost.CFxTabDescriptor descriptor = m_TabHost.getActiveTab();
				if (descriptor == null) {
					return;
				}
				m_TabHost.removeTab(descriptor._widget);

				descriptor._widget.OnClosed();
				if (m_TabHost.getTabsCount() == 0 ) {
					setVisibility(View.GONE);
				}
			}
		});

		ImageButton	minButton = (ImageButton)findViewById(R.id.id_dockwidget_toggle_dock);
		minButton.setVisibility(View.GONE);

		LinearLayout m_ContentContainer = (LinearLayout)findViewById(R.id.id_dockwidget_container);
		LinearLayout m_TabsControl = (LinearLayout)findViewById(R.id.id_dockwidget_tabs);
		HorizontalScrollView m_TabsScrollView = (HorizontalScrollView)findViewById(R.id.id_dockwidget_tabs_scroll);

		// setup must run before any other tab call because it creates the tab list.
		m_TabHost = new CFxTabHost();
		m_TabHost.setup(m_ContentContainer,m_TabsScrollView,m_TabsControl);

		m_TabHost.setOnTabChangeListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabName) {
				m_Title.setText(tabName);
			}
		});

		// onTouch returns true, so touches that no child handles end here instead of reaching
		// views behind the area.
		setOnTouchListener(this);
		m_bInitialized = false;
		m_iBlockSignals.set(0);
	}
	
    /**
     * A frame that is already a tab is ignored, and adding a tab does not change the active tab.
     */
    public void AddTab(CFxDockWidgetFrame pFrame, String sTabText)
    {
        m_TabHost.addTab(pFrame, sTabText);
    }
    
    public void RemoveTab(CFxDockWidgetFrame pFrame)
    {
        m_TabHost.removeTab(pFrame);
    }
    
    /**
     * setActiveTab does not notify the listener, so the title is set here; the frame must already
     * be a tab, or getActiveTab returns null and reading _name throws.
     */
    public void SetCurrentIndex(View pFrame)
	{
		m_iBlockSignals.incrementAndGet();
        CFxDockWidgetFrame frame = (CFxDockWidgetFrame)pFrame;
        m_TabHost.setActiveTab(frame);
        m_Title.setText(m_TabHost.getActiveTab()._name);
		m_iBlockSignals.decrementAndGet();
	}
	
	public void InvalidateHeight()
	{
		m_TabHost.InvalidateHeight();
	}

	public void SetTabText(final int index, final String strText)
	{
		// The change is posted to the UI thread, and an index outside 0 to size-1 is dropped
		// without effect.
		CFxApplication.GetApplication().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(index >= 0 && index < m_TabHost.m_Tabs.size())
				{
					m_TabHost.m_Tabs.get(index)._name = strText;
					m_TabHost.m_Tabs.get(index)._indicator.setText(strText);
				}
			}
		});
	}

	private class CFxTabIndicator extends Button
	{
		public CFxTabIndicator(Context context)
		{
			super(context);
			setTextColor(context.getResources().getColor(R.color.light));
			// Removes the button's text transformation, such as all-caps, so the label shows as
			// given.
			setTransformationMethod(null);

			if (s_IndicatorBackground == null) {
				// The normal background has all insets 0, so only the fill color shows.
				s_IndicatorBackground = getBorders(context.getResources().getColor(R.color.snoke), context.getResources().getColor(R.color.obi),0,0,0,0);
			}

			if (s_ActiveIndicatorBackground == null) {
				DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
				float padding = 3.0f;
				padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, displayMetrics);
				s_ActiveIndicatorBackground = getBorders(context.getResources().getColor(R.color.snoke), context.getResources().getColor(R.color.obi),0,0,0,(int)padding);
			}

			// newDrawable gives each button its own drawable, so a change on one button does not
			// reach the shared template.
			setBackground(s_IndicatorBackground.getConstantState().newDrawable());
		}

		public void setActive(boolean b)
		{
			if (b) {
				setBackground(s_ActiveIndicatorBackground.getConstantState().newDrawable());
			} else {
				setBackground(s_IndicatorBackground.getConstantState().newDrawable());
			}
		}

		/**
		 * Layer 1 is drawn over layer 0 and inset by the stroke widths, so layer 0 shows only in
		 * those margins. With all insets 0 the button shows fillColor alone. The active
		 * background leaves a 3dp strip of borderColor at the bottom, which is 6px at density 2.0.
		 */
		protected LayerDrawable getBorders(int fillColor,int borderColor, int strokeLeft, int strokeTop, int strokeRight, int strokeBottom) {
			Drawable[] layers = new Drawable[2];

			// Rect which will serve as the strokes of the border
			layers[0] = new ColorDrawable(borderColor);
			// Solid colored background
			layers[1] = new ColorDrawable(fillColor);

			LayerDrawable layerDrawable = new LayerDrawable(layers);
			layerDrawable.setLayerInset(1, strokeLeft, strokeTop, strokeRight, strokeBottom);

			return layerDrawable;
		}
	}

	private class CFxTabHost {
		private LinearLayout m_Container;
		private LinearLayout m_TabsControl;
		private HorizontalScrollView m_TabsScrollView;
		private CFxTabDescriptor m_ActiveTab;
		private List<CFxTabDescriptor> m_Tabs;
		private OnTabChangeListener m_Listener;

		public void setup(LinearLayout container, HorizontalScrollView tabScroll, LinearLayout tabs)
		{
			m_Container = container;
			m_TabsScrollView = tabScroll;
			m_TabsControl = tabs;

			if (sDividerH == 0) {
				DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
				sDividerH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, displayMetrics);
			}

			if (sDividerW == 0) {
				DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
				sDividerW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, displayMetrics);
			}

			// A transparent 2dp square placed only between indicators, leaving a gap with no
			// visible line.
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.RECTANGLE);
			d.setColor(Color.TRANSPARENT);
			d.setSize(sDividerW,sDividerW);
			m_TabsControl.setDividerDrawable(d);
			m_TabsControl.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

			// Every other tab host method uses this list, so they all need setup to have run
			// first.
			m_Tabs = new ArrayList<CFxTabDescriptor>();
		}

		public void setOnTabChangeListener (OnTabChangeListener l)
		{
			m_Listener = l;
		}

		public void cleanup()
		{
			// Each widget is hidden before OnClosed; the listener is not called, so the title
			// keeps its last text.
			for (CFxTabDescriptor desc : m_Tabs)
			{
				if (desc._widget != null)
				{
					// First hide the widget, and then
					// the widget can clean up if it needs to
					desc._widget.setVisibility(GONE);
					desc._widget.OnClosed();
				}
			}
			// The InLayout variants remove views without requesting a new layout pass.
			m_TabsControl.removeAllViewsInLayout();
			m_Container.removeAllViewsInLayout();
			m_Tabs.clear();
			m_ActiveTab = null;
		}

		public void addTab(CFxDockWidgetFrame child, final String label)
		{
			{
				if (sHeight == 0) {
					DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
					sHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, displayMetrics);
				}
				if (getDescriptorForFrame(child) != null)
				{
					return;
				}
				CFxTabDescriptor descriptor = new CFxTabDescriptor();
				CFxTabIndicator indicator = new CFxTabIndicator(child.getContext());
				indicator.setText(label);
				descriptor._widget = child;
				descriptor._name = label;
				descriptor._indicator = indicator;

				// A view can have only one parent, and addView throws if the child is still
				// attached elsewhere.
				if (child.getParent() != null)
				{
					// remove from parent,
					ViewGroup parent = (ViewGroup) child.getParent();
					parent.removeView(child);
				}

				m_Tabs.add(descriptor);

				m_Container.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

				// Each indicator is sHeight tall with weight 1, so the indicators share any spare
				// width in the strip.
				m_TabsControl.addView(indicator,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,sHeight,1.0f));

				// The tab strip appears only from the second tab on; removeTab hides it again when
				// one tab is left.
				if (m_Tabs.size() > 1) {
					m_TabsScrollView.setVisibility(View.VISIBLE);
				}

				descriptor._indicator.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						onTabClicked(descriptor);
					}
				});
			}
		}

		public void removeTab(CFxDockWidgetFrame child)
		{
			CFxTabDescriptor descriptor = getDescriptorForFrame(child);
			if (descriptor == null)
				return;

			m_Tabs.remove(descriptor);


			// Example: with tabs A, B and C and B active, removing B leaves A and C, makes A
			// active and sends A's name to the listener.
			if (m_Tabs.size() <= 1)
			{
				//the last tab remains, disable the scrollview
				m_TabsScrollView.setVisibility(View.GONE);
			}
			m_Container.removeView(descriptor._widget);
			descriptor._widget.setVisibility(GONE);
			m_TabsControl.removeView(descriptor._indicator);

			if (!m_Tabs.isEmpty())
			{
				if (m_ActiveTab == descriptor)
				{
					// The widget is being removed
					// change the active tab to something else
					m_ActiveTab = m_Tabs.get(0);
					activate(m_ActiveTab);
					if (m_Listener != null) {
						m_Listener.onTabChanged(m_ActiveTab._name);
					}
				}
			}
			else {
				m_ActiveTab = null;
			}
		}

		public int getTabsCount() {
			return m_Tabs.size();
		}

		CFxTabDescriptor getActiveTab() {
			return m_ActiveTab;
		}

		CFxTabDescriptor getDescriptorForFrame(CFxDockWidgetFrame frame) {
			for (CFxTabDescriptor descriptor : m_Tabs) {
				// Compares by identity, scanning the tabs in order.
				if (descriptor._widget == frame) {
					return descriptor;
				}
			}
			return null;
		}

		void onTabClicked(CFxTabDescriptor descriptor)
		{
			// Clicking the active indicator does nothing and sends no event.
			if (m_ActiveTab == descriptor)
			{
				// already on top
				return;
			}
			m_ActiveTab = descriptor;
			activate(m_ActiveTab);
			if (m_Listener != null) {
				m_Listener.onTabChanged(m_ActiveTab._name);
			}
		}

		public void setActiveTab(CFxDockWidgetFrame child)
		{
			// An unknown frame gives null, and activate(null) then hides every tab.
			CFxTabDescriptor tab = getDescriptorForFrame(child);

			if (m_ActiveTab == tab)
				return;
			m_ActiveTab = tab;
			activate(tab);
		}

		void activate(CFxTabDescriptor descriptor)
		{
			// Only the matching tab is shown and marked active; every other tab is hidden.
			for (CFxTabDescriptor tab: m_Tabs)
			{
				if (tab != descriptor)
				{
					tab._widget.setVisibility(GONE);
					tab._indicator.setActive(false);
				}
				else {
					tab._widget.setVisibility(VISIBLE);
					tab._indicator.setActive(true);
				}
			}
		}

		public void InvalidateHeight()
		{
			// Forces the next onMeasure that runs with an open document to treat the visible
			// height as changed.
			m_PreviousVisibleDisplayFrameHeight = -1;
		}

		private class CFxTabDescriptor
		{
			public CFxDockWidgetFrame _widget;
			public CFxTabIndicator _indicator;
			public String _name;
		}
	}

	public void OnDockWidgetShown(View child)
	{
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	public void OnDockWidgetHidden(View child)
	{
		// The area is hidden only when no tab is left, so hiding one frame while tabs remain keeps
		// the area shown.
		if (m_TabHost.getTabsCount() == 0) {
			setVisibility(View.GONE);
		}
	}

	public void OnDocumentClosed() {
		m_TabHost.cleanup();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// use the keyboard hack only if a document is opened
		if (CFxApplication.GetApplication().GetActiveDocument() != null) {

			getWindowVisibleDisplayFrame(m_VisibleDisplayFrame);
			if (m_PreviousVisibleDisplayFrameHeight != m_VisibleDisplayFrame.height()) {
				// The layout has changed. This might be because the
				// screen of the keyboard has been showed or removed
				getY();
				if (m_PreviousVisibleDisplayFrameHeight == 0) { // Size is not initialized, will keep the default height in this case
					//First measure are for initialization
				} else {
					ViewGroup.LayoutParams p =  getLayoutParams();

					// subtract the action bar height from the visible area
					int actionBarSize = 0;
					ActionBar actionBar = CFxApplication.GetApplication().GetActiveDocument().getSupportActionBar();
					if (actionBar == null) {
						Log.e(LOG_TAG,"unavailable action bar");
					} else {
						actionBarSize = actionBar.getHeight();
					}
					int tabSize = m_TabHost.m_TabsScrollView.getHeight();

					int visible = m_VisibleDisplayFrame.height();
					int oldHeight = getHeight();
					// Example: a visible height of 1200, action bar 112 and tab strip 80 give a
					// layout height of 1168.
					p.height = visible - actionBarSize + tabSize;

					// setLayoutParams requests another layout that measures with the new height;
					// super.onMeasure below still uses the specs passed in.
					setLayoutParams(p);
					// p.width is passed as both the new and the old width, so the width delta is
					// 0. The old height is the area's current laid-out height.
					CFxTabHost.CFxTabDescriptor activeTab = m_TabHost.getActiveTab();
					if (activeTab != null) {
						InvalidateLayoutItemAndChildren(activeTab._widget.m_Widget, p.width, p.height, p.width, oldHeight);
					}
					// Recorded only after resizing, so a later pass with the same visible height
					// skips this block.
					m_PreviousVisibleDisplayFrameHeight = m_VisibleDisplayFrame.height();
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static void InvalidateLayoutItemAndChildren(View contentView, int paramWidth, int paramHeight, int oldWidth, int oldHeight)
	{
		// [[ adjust components of the docked widget
		if (contentView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)contentView;
			for (int viewIndex = 0; viewIndex < viewGroup.getChildCount(); ++viewIndex) {
				InvalidateLayoutItemAndChildren(viewGroup.getChildAt(viewIndex), paramWidth, paramHeight, oldWidth, oldHeight);
			}
		}
		if (contentView instanceof CFxLayoutItem) {
			CFxLayoutItem layoutItem = (CFxLayoutItem)contentView;
			layoutItem.Invalidate();
		}
		if (contentView instanceof CFxScrollView) {
			CFxScrollView scrollView = (CFxScrollView)contentView;
			int scrollWidth = scrollView.getWidth();
			int scrollHeight = scrollView.getHeight();
			// Only weighted scroll views are resized, each shifted by the area's change. Example:
			// a scroll view 500px tall, with the area at 1000 before and 1168 after, gets height
			// 668.
			if (scrollView.GetWeight() != 0) {
				scrollView.onSizeChanged(paramWidth + scrollWidth - oldWidth, paramHeight + scrollHeight - oldHeight, scrollWidth, scrollHeight);
			}
		}
		// ]]
	}
	
	public void Enlarge(int delta){
		// delta =  +1 - one row below expanded
		// delta =  -1 - one row above expanded

		if (heights[0]==0){
			// Before a base height is captured, a zero delta returns without touching the layout.
			if (delta==0)
				return;
			heights[0] = getHeight();
		}

		// The document and its action bar must exist; the steps are recomputed on every call while
		// the base stays fixed.
		CFxDocumentActivity pDocument = CFxApplication.GetApplication().GetActiveDocument();
		int actionBarHeight=0;
		actionBarHeight = pDocument.getSupportActionBar().getHeight();

		Display display = pDocument.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example: a display height of 2000, base 400 and action bar 100 leave 1500 spare pixels,
		// giving steps of 400, 775 and 1150.
		int windowHeight = size.y - heights[0]- actionBarHeight;
		heights[1]=heights[0] + windowHeight/4;
		heights[2]=heights[0] + windowHeight/2;
		// heights array have increasing values 0<1<2
		// each next index adds a quarter of the remaining screen height to the prev one

		int newHeightIdx = currentHeightIndex+delta;
		// A step past either end is ignored, leaving the index, flags and height unchanged.
		if (newHeightIdx>=0 && newHeightIdx<heights.length){
			isHeightAtMinimum=newHeightIdx<=0;
			isHeightAtMaximum=newHeightIdx+1>=heights.length;
			currentHeightIndex = newHeightIdx;
			ViewGroup.LayoutParams p =  getLayoutParams();
			p.height = heights[newHeightIdx];
			setLayoutParams(p);
			Log.w(LOG_TAG, "Height set to "+p.height);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}

	public interface OnTabChangeListener
	{
		void  onTabChanged (String tabName);
	}

}
