/*
 * A vertical LinearLayout container that mirrors a layout tree kept in CFxLayoutData. AddView,
 * InsertView and RemoveView record children there, and Validate applies those pending changes to
 * the real view hierarchy. The visual setters for background, border, padding and spacing store
 * their values and then apply them on the UI thread through RunOnUIThread. Size changes are posted
 * to native code through resizeEvent once SetThis has stored a nonzero address. Measured height
 * comes from GetCalculatedHeight unless a child expands vertically, and the busy state overlays a
 * spinner centred on this box inside the top activity's container.
 */
package com.pelvaria.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;
import com.pelvaria.pdf.CFxPdfDocument;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxVerticalGroupBox extends LinearLayout implements CFxLayoutItem
{
	private long m_iAddress;
	/**
	 * Fill colour read by the UI-thread runnables of the constructor, SetBorderColor and
	 * SetBackgroundColor.
	 */
	private int m_BackgroundColor = this.getResources().getColor(R.color.jango);
	private int m_BorderColor = 0;
	/**
	 * Stays 0 until SetBorderColor sets it; SetBackgroundColor reapplies border width and colour
	 * so that a fill change keeps the border.
	 */
	private int m_iBorderWidth = 0;
	private CFxSpinner m_Spinner = null;
	private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener = null; 
	float m_Weight = 0;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	/**
	 * Shared by all instances and computed by the first constructor: 5 dp in pixels, so a density
	 * of 2.0 gives 10 px. It serves as the divider width and the default spacing.
	 */
	static int s_Dip5 = 0;
	private CFxPreferableSizeHandler m_PreferrableSize;
	private CFxLayoutData m_LayoutData;
	private float m_fLeftMargin, m_fTopMargin, m_fRightMargin, m_fBottomMargin;
	/**
	 * Spacing in pixels. It is atomic because it is set on the calling thread and read on the UI
	 * thread and in GetCalculatedHeight.
	 */
	AtomicInteger m_Spacing;
	GradientDrawable m_Spacer;
	
	public CFxVerticalGroupBox()
	{
		super(CFxApplication.GetApplication());
		this.setBackgroundColor(this.getResources().getColor(R.color.jango));
		this.setWillNotDraw(false);
		m_PreferrableSize = new CFxPreferableSizeHandler();
		m_LayoutData = new CFxLayoutData();
		if (s_Dip5 == 0)
			s_Dip5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		m_fLeftMargin = 0;
		m_fTopMargin = 0;
		m_fRightMargin = 0;
		m_fBottomMargin = 0;
	   	m_Spacing = new AtomicInteger(s_Dip5);
	   	// This replaces the plain colour set above with a GradientDrawable. SetBorderColor and
	   	// SetBackgroundColor cast getBackground() to GradientDrawable, so they rely on this
	   	// runnable having run first.
	   	CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{
	   			GradientDrawable backgroundShape = new GradientDrawable();
	   			backgroundShape.setColor(m_BackgroundColor);
	   			CFxVerticalGroupBox.this.setBackground(backgroundShape);	   			
	   			

	   			setOrientation(LinearLayout.VERTICAL);
	   			// All margins are still zero here, so padding starts at 0 until SetContentsMargins
	   			// runs.
	   			setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);
	   			m_Spacer = new GradientDrawable();
	   			m_Spacer.setShape( GradientDrawable.RECTANGLE );
	   			m_Spacer.setColor( Color.TRANSPARENT );
	   			// The transparent divider's height is the spacing, and SHOW_DIVIDER_MIDDLE puts
	   			// gaps only between children. This matches the (count-1) spacing term in
	   			// GetCalculatedHeight.
	   			m_Spacer.setSize( s_Dip5, m_Spacing.get() );
	   			
	   			setDividerDrawable( m_Spacer );
	   			setShowDividers( LinearLayout.SHOW_DIVIDER_MIDDLE );
	   		}
	   	});
	}
	
	/**
	 * A zero address also drops any shown spinner, and onSizeChanged stops posting resize events
	 * while the address is zero.
	 */
	void SetThis(long iAddress)
	{
		if (iAddress == 0 && m_Spinner != null)
			SetBusyState(false);
		m_iAddress = iAddress;
	}
	
	long GetThis()
	{
		return m_iAddress;
	}

	public void SetBorderColor(final int r, final int g, final int b)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{
	   			GradientDrawable backgroundShape = (GradientDrawable)CFxVerticalGroupBox.this.getBackground();
	   			backgroundShape.setColor(m_BackgroundColor);
	   			m_BorderColor = Color.rgb(r, g, b);
	   			// The border width is a fixed 2 px, not converted from dp.
	   			m_iBorderWidth = 2;
	   			backgroundShape.setStroke(m_iBorderWidth, m_BorderColor);
   				CFxVerticalGroupBox.this.setBackground(backgroundShape);	   			
	   		}
	   	});
	}
	
	public void SetBackgroundColor(final int iColor)
	{
		// Stored before posting so that a later SetBorderColor repaints with this fill.
		m_BackgroundColor = iColor;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{
				GradientDrawable backgroundShape = (GradientDrawable)CFxVerticalGroupBox.this.getBackground();
				backgroundShape.setColor(iColor);
				backgroundShape.setStroke(m_iBorderWidth, m_BorderColor);
				CFxVerticalGroupBox.this.setBackground(backgroundShape);	   			
	   		}
	   	});
	}
	
	public void AddView(View v, float fWeight)
	{
		// v must implement CFxLayoutItem. The view is only attached to this layout when Validate
		// processes the added list.
		CFxLayoutItem item = (CFxLayoutItem) v;
		item.SetParent(this);
		CFxLayoutData.InvalidateBranch(item);
		m_LayoutData.AddItem(item, fWeight);		
	}
	
	public void InsertView(View v, int iIndex, float fWeight)
	{
		CFxLayoutItem item = (CFxLayoutItem) v;
		item.SetParent(this);
		CFxLayoutData.InvalidateBranch(item);
		m_LayoutData.InsertItem(item, fWeight, iIndex);		
	}
	
	public void RemoveView(View v)
	{
		CFxLayoutItem item = (CFxLayoutItem) v;
		item.SetParent(null);
		// Invalidates this box rather than the removed item, because the item's parent has just
		// been cleared.
		CFxLayoutData.InvalidateBranch(this);
		m_LayoutData.RemoveItem(item);	
	}
	
	public void SetContentsMargins(int l, int t, int r, int b)
	{
        // Converts dp to pixels; at density 2, l=8 gives 16.0. The values are truncated when
        // applied as padding and added as floats in GetCalculatedHeight.
        m_fLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fRightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_fBottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b, CFxApplication.GetApplication().getResources().getDisplayMetrics());
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{
	   			setPadding((int)m_fLeftMargin, (int)m_fTopMargin, (int)m_fRightMargin, (int)m_fBottomMargin);	   			
	   		}
	   	});
	}
	
	public void SetSpacing(final int spacing)
	{
	   	// Stored before posting so that GetCalculatedHeight sees the new gap at once.
	   	m_Spacing.set( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, CFxApplication.GetApplication().getResources().getDisplayMetrics()) );
	   	
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{
	   			int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, CFxApplication.GetApplication().getResources().getDisplayMetrics());
	   			// A new spacer drawable replaces the old one; its height comes from m_Spacing.
	   			m_Spacer = new GradientDrawable();
	   			m_Spacer.setShape( GradientDrawable.RECTANGLE );
	   			m_Spacer.setColor( Color.TRANSPARENT );
	   			m_Spacer.setSize( s_Dip5, m_Spacing.get() );
	   			
	   			setDividerDrawable( m_Spacer );
	   			setShowDividers( LinearLayout.SHOW_DIVIDER_MIDDLE );
	   		}
	   	});
	}
	
	public void SetBusyState(final boolean bBusy)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
	   	{
	   		@Override
	   		public void run()
	   		{			
	   	        Activity a = CFxApplication.GetApplication().GetTopActivity();
	   			ViewGroup container; 
	   			// PDF document activities host the spinner in R.id.container, and other activities
	   			// use R.id.docview. It overlays this box rather than being a child of it.
	   			if (a instanceof CFxPdfDocument)
	   				container = (ViewGroup)a.findViewById(R.id.container);
	   			else
	   				container = (ViewGroup)a.findViewById(R.id.docview);
	   			// The spinner is created only on the first busy call, so repeated true calls do
	   			// nothing. A false call removes both the spinner and its layout listener.
	   			if (m_Spinner == null && bBusy)
	   			{
	   	   			m_Spinner = new CFxSpinner();
	   	   			// Kept invisible until the layout listener has positioned it.
	   	   			m_Spinner.setVisibility(View.INVISIBLE);
					LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		   			container.addView(m_Spinner,p);
		   			m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
				    	{
				        	@Override
				            public void onGlobalLayout()
				        	{
				        	    if (m_Spinner != null)
				        	    {
				        	    	Rect r = new Rect();
				        	    	boolean b = CFxVerticalGroupBox.this.getGlobalVisibleRect(r);
				        	    	if (b)
				        	    	{
				        	    		// Centres the spinner on this box in screen coordinates.
				        	    		// With box left 100, width 400 and spinner width 40, iX =
				        	    		// 100 + 180 = 280.
				        	    		int iX = r.left + (r.width() - m_Spinner.getWidth()) / 2;
				        	    		int iY = r.top + (r.height() - m_Spinner.getHeight()) / 2;
					        	    	
				        	    		b = container.getGlobalVisibleRect(r);
				            	    	if (b)
				            	    	{
				            	    		// Converts to container-relative coordinates; with a
				            	    		// container left of 20 and iX of 280, setX is 260.
				            	    		m_Spinner.setX( (float) (iX - r.left) );				        	    		
					        	    		m_Spinner.setY( (float) (iY - r.top) );
					        	    		m_Spinner.setVisibility(View.VISIBLE);
					        	    		return;
				            	    	}				        	    		
				        	    	}
				        	    	// The spinner is hidden whenever this box or the container has
				        	    	// no visible area on screen.
				        	    	m_Spinner.setVisibility(View.GONE);
				        	    }
				       }
			       };
			       CFxVerticalGroupBox.this.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
	   	   			
	   			}
	   			else if (m_Spinner != null && !bBusy)
	   			{
	   				container.removeView(m_Spinner);
	   				CFxVerticalGroupBox.this.getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
	   				m_Spinner = null;	   				
	   			}
	   		}
	   	});
	}	
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width  = getMeasuredWidth();
		int height = getMeasuredHeight();
		
        // Unless some child expands vertically, the parent's measurement is ignored and the
        // content height from GetCalculatedHeight is used.
        height = IsHeightExpanding()?height:GetCalculatedHeight();
        setMeasuredDimension(width, height);
	}
	
	private int px2dp(int px)
	{
		float dpi = getResources().getDisplayMetrics().density;
		// Rounds up; at density 2, 301 px gives 150.5, reported as 151 dp.
		return (int) Math.ceil(px/dpi);
	}
	
	private native void resizeEvent(long iAddress, int newDip_w, int newDip_h, int oldDip_w, int oldDip_h);
	
	@Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    	//nothing to do if address is not set yet ---
        if (m_iAddress == 0) return;
    	//---
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        // Queued as a CFxWorkingThreadUIAction, so resizeEvent runs later than this callback and
        // reads m_iAddress at that time.
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
        {
            @Override
            public void run()
            {
            	resizeEvent(m_iAddress, px2dp(w), px2dp(h), px2dp(oldw), px2dp(oldh));
            }
        }));
    }
	
	public void SetPreferableSize(int iDipWidth, int iDipHeight)
	{
		m_PreferrableSize.SetDipWidth(iDipWidth);
		m_PreferrableSize.SetDipHeight(iDipHeight);
	}
	
	public int GetPreferableWidth()
	{
		return m_PreferrableSize.GetPixelWidth();
	}
	
	public int GetPreferableHeight()
	{
		return m_PreferrableSize.GetPixelHeight();
	}
	
	public boolean IsWidthExpanding()
	{
		return false;
	}
	
	public int GetCalculatedWidth()
	{
		// A value of -1 means no preferred width. Otherwise the width is that of the widest
		// visible child.
		if (m_PreferrableSize.GetPixelWidth() != -1)
			return m_PreferrableSize.GetPixelWidth();
		
		int result = 0;
		for (int i=0; i<m_LayoutData.GetChildren().size();i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.IsVisible())
			{
				int iChild = item.GetCalculatedWidth();
				if (iChild > result)
					result = iChild;
			}
		}		
		return result;
	}
	
	public int GetCalculatedHeight()
	{
		if (m_PreferrableSize.GetPixelHeight() != -1)
			return m_PreferrableSize.GetPixelHeight();

		// Sums the positive heights of visible children, adds the gaps between them and the
		// vertical margins. Children 40, 0 and 60 with spacing 10 and margins 8+8 give 100 + 20 +
		// 16 = 136.
		int result = 0, count = 0;
		for (int i=0; i<m_LayoutData.GetChildren().size();i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.IsVisible())
			{
				// A visible child of height 0 still counts, so a gap is reserved for it.
				count++;
				int iChild = item.GetCalculatedHeight();
				if (iChild > 0)
					result += iChild;
			}
		}
		if (count > 0)
			result += ((count-1)*m_Spacing.get()+m_fTopMargin+m_fBottomMargin);
		int iSpinner = 0;
		if (m_Spinner != null)
			iSpinner = m_Spinner.GetCalculatedHeight();
		// The result is never smaller than the spinner while a spinner is shown.
		result = result<iSpinner?iSpinner:result;

		return result;
	}

	public boolean IsHeightExpanding()
	{
		// Invisible children are also checked, so a hidden expanding child still makes this box
		// expand.
		for (int i=0; i<m_LayoutData.GetChildren().size();i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.IsHeightExpanding())
					return true;
		}		
		return false;
	}
	
	@Override
	public void Validate()
	{	
		// Visibility is applied on every call, even when the layout is already valid.
		setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);
		if (IsValid())
			return;
			
		
	    	// Removals are applied first, then additions, then invalid children are validated
	    	// recursively.
	    	Vector v = m_LayoutData.GetRemoved();
		for (int i=0; i<v.size();i++)
			this.removeView((View) v.get(i));
		m_LayoutData.GetRemoved().clear();
		
	    	Vector<CFxLayoutItem> v2 = m_LayoutData.GetAdded();
		for (int i=0; i<v2.size();i++)
		{
			CFxLayoutItem item = v2.get(i);
			LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			int iHeight = item.GetPreferableHeight();
			// Height is the preferred height, else the calculated height; an expanding child's
			// MATCH_PARENT below overrides both.
			if (iHeight != -1)
				lp.height = iHeight;
			else 
				lp.height = item.GetCalculatedHeight();
			int iWidth = item.GetPreferableWidth();
			if (iWidth != -1)
				lp.width = iWidth;
			lp.gravity = Gravity.TOP;
			if (item.IsHeightExpanding())
				lp.height = LayoutParams.MATCH_PARENT;
			// Weight is applied only to a CFxLabel that uses weighted height, which is the same
			// test as in HasWeightedChild.
			if (item.GetWeight() > 0)
			{
				if (item instanceof CFxLabel && ((CFxLabel)item).useWeightedHeight())
					lp.weight = item.GetWeight();
			}
			
			try
			{
				// The index from the layout data can exceed the current child count; in that case
				// the view is appended at the end.
				this.addView((View)item, m_LayoutData.GetLayoutIndex(item), lp);
			}
			catch(IndexOutOfBoundsException ex)
			{
				this.addView((View)item, lp);
			}
		}
		m_LayoutData.GetAdded().clear();
				
		
	    	Vector<CFxLayoutItem> v3 = m_LayoutData.GetChildren();
		for (int i=0; i<v3.size();i++)
		{
			CFxLayoutItem item = v3.get(i);
			if (!item.IsValid())
				item.Validate();
		}
		
		// Marked valid only after every child has been validated.
		m_Valid.set(true);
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
	public Vector<CFxLayoutItem> GetChildren()
	{
		return m_LayoutData.GetChildren();
	}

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
	
	public boolean HasWeightedChild()
	{
		// Invisible children count too.
		for (int i=0; i<m_LayoutData.GetChildren().size();i++)
		{
			CFxLayoutItem item = m_LayoutData.GetChildren().get(i);
			if (item.GetWeight() > 0)
			{
				if (item instanceof CFxLabel && ((CFxLabel)item).useWeightedHeight())
					return true;
			}
		}
		
		return false;
	}
}
