/*
 * A list view of text rows, each with a checked flag, that reports check changes to a native
 * method through a stored long handle. Rows live in m_items as text and flag pairs, and the
 * adapter reads that list directly; the public mutators make their change on the UI thread and
 * then notify the adapter. Clicking a row's text toggles its checkbox, whose listener rewrites the
 * pair and posts the index and state through the application's message queue to
 * onSelectionChanged. In single-selection mode the checkbox is hidden, rows are shorter and a
 * background colour marks the selected row. Height is row height times item count, capped at ten
 * rows, unless a weight lets the list fill space below a sibling.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxListBox extends ListView implements CFxLayoutItem {

	/**
	 * Pixel height of one row, converted from 41 dip in init or from 21 or 41 dip by
	 * SetSingleSelectionMode; both measuring and each row's text view use it.
	 */
	int s_DipRowHeight = 0;
	int m_Height = 0;
	/**
	 * Shared with the adapter as its backing list; Pair is immutable, so a change of text or flag
	 * replaces the whole entry.
	 */
	List<Pair<String, Boolean>> m_items = new ArrayList<Pair<String, Boolean>>();
	boolean m_bSingleSelection = false;
	float m_Weight = 0;
	
	private ArrayAdapter<Pair<String,Boolean>> m_Adapter;
	private CFxPreferableSizeHandler m_PreferrableSize;
	/**
	 * Handle passed back as the first argument of onSelectionChanged; SetThis sets it.
	 */
	private long m_iAddress;
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

	public CFxListBox() {
		super(CFxApplication.GetApplication());
		init( CFxApplication.GetApplication() );
	}

	public CFxListBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CFxListBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CFxListBox(Context context) {
		super(context);
		init(context);
	}
	void SetThis(long lThis)
	{
		m_iAddress = lThis;
	}
	long GetThis()
	{
		return m_iAddress;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Runs first so getMeasuredWidth holds a value for the setMeasuredDimension call at the
		// end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if ( m_Weight > 0 )
		{
			// with a weight inside a vertical group box (itself in a horizontal group box)
			// the list fills the space remaining below the top item of the vertical group
			// this only works with exactly two elements:
			// the first is the top item whose height is subtracted
			// the second is this listbox, which takes the remaining height
			if ( m_Parent instanceof CFxVerticalGroupBox && m_Parent.GetParent() != null && m_Parent.GetParent() instanceof CFxHorizontalGroupBox)
			{
				Vector<CFxLayoutItem> vVerticalChildren = m_Parent.GetChildren();
				if ( vVerticalChildren.size() == 2 && vVerticalChildren.get(1) instanceof CFxListBox )
				{
					// fill remaining parent space
					int iTopCalculated = ((View)m_Parent).getMeasuredHeight() - vVerticalChildren.get(0).GetCalculatedHeight();
					m_Height  = iTopCalculated;
					return;
				}
			}
		}
		
		// otherwise size to the item count, capped at ten rows
		int iItemSize = m_items.size();
		// Example: at density 2 a row is 82 px, so 4 items give 328 px, 15 items give 820 px (ten
		// rows) and an empty list gives 0.
		m_Height = s_DipRowHeight * iItemSize;
		if ( iItemSize >= 10  )
		{
			m_Height = s_DipRowHeight * 10;
		}
		
		setMeasuredDimension(getMeasuredWidth(), m_Height);
	}
	void init( Context context )
	{
		m_PreferrableSize = new CFxPreferableSizeHandler();

		m_Adapter = new ArrayAdapter<Pair<String,Boolean>>(context,R.layout.list_box_item,R.id.list_box_item_text,m_items) {
			public View getView(int position, View convertView, ViewGroup parent) {

				final CheckBox check;
				final TextView textView;
				final Pair<String,Boolean> item = m_items.get(position);
				View rowView = convertView;
				// A recycled row is reused as is; a new one is inflated only when there is none.
				if (rowView == null) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if ( inflater != null )
					{
						rowView = inflater.inflate(R.layout.list_box_item, parent, false);
					}
				}
				check = (CheckBox) rowView.findViewById(R.id.list_box_item_checkbox);
				textView = (TextView) rowView.findViewById(R.id.list_box_item_text);
				// A fresh listener is set on each bind so it captures this binding's checkbox and
				// position.
				textView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// In single selection, clicking the selected row does nothing, so a click
						// cannot clear the selection.
						if ( m_bSingleSelection && check.isChecked() )
							return;
						// Toggling fires the checked-change listener below, which stores the change
						// and posts it to native code.
						check.toggle();
						// The loop sets every pair directly, without firing checkbox listeners, so
						// rows cleared here are not reported through onSelectionChanged.
						if ( check.isChecked() && m_bSingleSelection )
						{
							for ( int i = 0 ; i < m_items.size() ; ++i ) {
								
									replaceAdapterItem(i,i == position);
							}
							notifyDataSetChanged();
						}
					}
				});
				textView.setText(item.first);
				ViewGroup.LayoutParams params = textView.getLayoutParams();
				params.height = s_DipRowHeight;
				textView.setLayoutParams(params);
				
				// The tag holds the position of the current binding, which the checked-change
				// listener reads back when a recycled row has been rebound.
				check.setTag(position);
				// Removing the listener first keeps setChecked during binding from storing a
				// change and posting it as a user selection.
				check.setOnCheckedChangeListener(null);
				check.setChecked(item.second.booleanValue());
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						Integer position = (Integer) buttonView.getTag();
						replaceAdapterItem(position, isChecked);
						OnIndexSelectionChanged(position, isChecked);
					}
				});
				// Single selection shows state as a background colour, hides the checkbox and pads
				// the text 10 dip instead.
				if ( m_bSingleSelection )
				{
					if ( item.second )
					{
						rowView.setBackgroundResource(R.color.obi);
					}
					else
					{
						rowView.setBackgroundResource(R.color.vader);
					}
					int padding_in_dp = 10;
					int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) padding_in_dp, getResources().getDisplayMetrics());
					textView.setPadding(padding_in_px, 0, 0, 0);
					check.setVisibility(GONE);
				}
				return rowView;
			};
			@Override
			public int getCount() {
				return m_items.size();
			}
			@Override
			public Pair<String,Boolean> getItem(int index) {
				return m_items.get(index);
			}
		};
		this.setAdapter(m_Adapter);
		// setNestedScrollingEnabled exists on ListView only from API 21.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) this.setNestedScrollingEnabled (true);
		setVerticalScrollBarEnabled(false);
		// The field starts at 0 on each instance, so this always sets the 41 dip default during
		// construction.
		if ( s_DipRowHeight == 0 )
		{
			s_DipRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 41, getResources().getDisplayMetrics());
		}
	}

	public void SetBorderColor(int r, int g, int b) {
	}
	
	public void SetBackgroundColor(int iColor)
	{
		setBackground(new ColorDrawable(iColor));
	}

	/**
	 * Each mutator posts its work to the UI thread, where the adapter reads m_items; a new item
	 * starts unchecked.
	 */
	public void AddItem(String sText) {
		final String sTextFinal = sText;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run() {
				m_items.add( new Pair<String,Boolean> (sTextFinal,false) );
				m_Adapter.notifyDataSetChanged();
			}
		});
		
	}

	public void Clear() {
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run() {
				m_items.clear();
				m_Adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Selection set here bypasses the checkbox listener, so nothing is posted to
	 * onSelectionChanged; in single selection the other rows are cleared and the list scrolls to
	 * the index.
	 */
	public void SetItemSelected(int iIndex, boolean bSelected) {
		final int iIndexFinal = iIndex;
		final boolean bFinalState = bSelected;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run() {
				replaceAdapterItem(iIndexFinal,bFinalState);
				if ( bFinalState && m_bSingleSelection )
				{
					for ( int i = 0 ; i < m_items.size() ; ++i ) {
						if ( i != iIndexFinal )
							replaceAdapterItem(i,false);
					}
				}
				m_Adapter.notifyDataSetChanged();
				if ( bFinalState && m_bSingleSelection )
					smoothScrollToPosition(iIndexFinal);
			}
		});
	}

	public void SetItemText(int iIndex, String sText) {
		final String sFinalText = sText;
		final int iIndexFinal = iIndex;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run() {
				// An out-of-range index makes get throw inside the runnable; the null check covers
				// only a null entry.
				Pair<String,Boolean> item = m_items.get(iIndexFinal);
				if ( item != null )
				{
					Pair<String,Boolean> pairNew = new Pair<String,Boolean>(sFinalText,item.second);
					m_items.set(iIndexFinal,pairNew);
					m_Adapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Keeps the text and replaces the flag; it does not notify the adapter, so each caller does
	 * that.
	 */
	void replaceAdapterItem(int iIndex, boolean bCheck)
	{
		Pair<String,Boolean> item = m_items.get(iIndex);
		if ( item != null )
		{
			Pair<String,Boolean> pairNew = new Pair<String,Boolean>(item.first,bCheck);
			m_items.set(iIndex,pairNew);
		}		
	}
	/**
	 * Nothing is redrawn or remeasured here; the new row height, e.g. 21 dip as 31 px at density
	 * 1.5, applies at the next bind and measure.
	 */
	public void SetSingleSelectionMode(boolean bSingleSelection) {
		m_bSingleSelection = bSingleSelection;
		s_DipRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bSingleSelection ? (float) 21 : (float) 41, getResources().getDisplayMetrics());
	}
	/**
	 * The native call runs later, when the queue executes the posted action, and reads m_iAddress
	 * at that time.
	 */
	void OnIndexSelectionChanged(int index, boolean bChecked)
	{
    	final int final_index = index;
    	final boolean final_checked = bChecked;

    	CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
    	queue.PostMessage( queue.new CFxWorkingThreadUIAction(new Runnable() {
			@Override
			public void run() {
				onSelectionChanged(m_iAddress, final_index, final_checked);					
			}
    	}));
	}
	private native void onSelectionChanged(long lThis, int index, boolean bChecked);
	@Override
	public void SetPreferableSize(int dipWidth, int dipHeight) {
		m_PreferrableSize.SetDipWidth(dipWidth);
		m_PreferrableSize.SetDipHeight(dipHeight);
	}
	@Override
	public int GetPreferableWidth() {
		return m_PreferrableSize.GetPixelWidth();
	}
	@Override
	public int GetPreferableHeight() {
		return m_PreferrableSize.GetPixelHeight();
	}
	@Override
	public int GetCalculatedWidth() {
		// A width of -1 is reported in place of a computed width.
		return -1;
	}
	@Override
	public int GetCalculatedHeight() {
		// Same rule as the fallback in onMeasure; it also overwrites m_Height.
		int iItemSize = m_items.size();
		m_Height = s_DipRowHeight * iItemSize;
		if ( iItemSize >= 10  )
		{
			m_Height = s_DipRowHeight * 10;
		}
		return m_Height;
	}
	@Override
	public boolean IsWidthExpanding() {
		return false;
	}
	@Override
	public boolean IsHeightExpanding() {
		return m_Weight > 0;
	}
	@Override
	public void Validate() {
		// SetVisible only records the flag; it reaches the view here, along with marking the item
		// valid.
		setVisibility(m_bVisibility.get() ? View.VISIBLE : View.GONE);
		m_Valid.set(true);
	}
	@Override
	public Vector<CFxLayoutItem> GetChildren() {
		// The list is a leaf in the layout tree and has no child items.
		return null;
	}
	@Override
	public void SetWeight(float fWeight) {
		m_Weight = fWeight;
	}
	@Override
	public float GetWeight() {
		return m_Weight;
	}
	@Override
	public void SetVisible(boolean bVisible) {
		m_bVisibility.set(bVisible);
	}
	CFxLayoutItem m_Parent = null;
	@Override
	public void SetParent(CFxLayoutItem parent) {
		m_Parent = parent;
	}
	@Override
	public CFxLayoutItem GetParent() {
		return m_Parent;
	}
	@Override
	public boolean IsVisible() {
		return m_bVisibility.get();
	}
	/**
	 * Cleared by Invalidate and set again by Validate.
	 */
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	
	@Override
	public boolean IsValid() {
		return m_Valid.get();
	}
	@Override
	public void Invalidate() {
		m_Valid.set(false);
	}
}
