/*
 * Implements a combo box widget whose items, current index, text and size are driven by a native
 * peer, identified by the address stored with SetThis. Calls from the peer, such as AddItem,
 * SetCurrentIndex and SetEditText, are run on the UI thread through RunOnUIThread. User actions
 * flow the other way. Touches open a PopupWindow list backed by an ArrayAdapter of text/bitmap
 * pairs. Selections, text edits, focus changes and draws are queued on the application's message
 * queue and passed to native methods along with the stored address, and a zero address suppresses
 * them. The widget also acts as a CFxLayoutItem, reporting its sizes, weight, visibility and
 * validity to a layout parent.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CFxComboBox extends LinearLayout implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, CFxLayoutItem
{
	/**
	 * Pixel sizes shared by every instance. Only the no-argument constructor fills them,
	 * converting from dp the first time it finds a value still zero, so later instances reuse that
	 * first conversion.
	 */
	static int s_WidthM;
	static int s_ItemHeight;
	static int s_Height;
	static int s_horizontalPadding;
	static int s_chevronWidth;

	ImageView m_Icon;
	EditText m_LineEdit;
	ImageButton m_ExpandButton;
	LinearLayout m_llHorizontal;

	/**
	 * True from showAsDropDown until two UI-thread passes after dismissal. Both touch listeners
	 * check it so they do not show the list a second time.
	 */
	boolean m_PopUpVisible;
	/**
	 * Whether any item has non-empty text or an icon. getView uses these flags to show or hide the
	 * text and icon views in every row, and setMinWidthAndPadding uses them to pick the minimum
	 * width.
	 */
	boolean m_bHasTexts;
	boolean m_bHasIcons;
	/**
	 * Decides whether touching the line edit focuses it for typing or opens the list, and whether
	 * GetText reads the typed text or the current item.
	 */
	boolean m_bEditable;
	
	private ArrayAdapter<Pair<String,Bitmap>> m_Adapter;
	private ListView m_PopupListView;
	private PopupWindow m_PopupList;
	
	/**
	 * Set when SetFocus runs while the item is invalid. Validate consumes it and retries the focus
	 * request, while Invalidate drops it.
	 */
	AtomicBoolean m_postponeSetFocus = new AtomicBoolean(false);
	
	private int m_iFocusPolicy = CFxTextEdit.STRONG_FOCUS;
	/**
	 * A counter rather than a flag, so nested blocks keep afterTextChanged silent until the
	 * outermost one ends. While it is non-zero, text changes are not reported to the native side.
	 */
	private AtomicInteger m_bBlockSignals = new AtomicInteger(0);
	/**
	 * -1 means no selection. SetCurrentIndex may store a value outside the adapter range, and
	 * GetText and GetItem tolerate that.
	 */
	private int m_iCurrentIndex = -1;
	/**
	 * Icon size in pixels once SetIconSize has run, and -1 until then. While it is -1, bitmaps are
	 * not scaled and setMinWidthAndPadding falls back to the chevron width.
	 */
	int mIconWidth = -1;
	int mIconHeight = -1;
	
	float m_Weight = 0.f;
	/**
	 * Visibility as reported to the layout system, kept apart from the View's own visibility.
	 */
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
    	
	/**
	 * Uses the application as the context for the view itself. The child views, adapter and popup
	 * are created later by Init on the UI thread, with CFxJavaDialog.GetParent() as their context.
	 * Any method that touches m_Adapter or the child views therefore depends on Init having run
	 * first.
	 */
	public CFxComboBox()
	{
		super (CFxApplication.GetApplication());
		
		//Convert dimensions from dp to pixels.
		final DisplayMetrics displayMetrics = CFxApplication.GetApplication().getResources().getDisplayMetrics();
		if (s_WidthM == 0)
			s_WidthM = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 158, displayMetrics);
		if (s_ItemHeight == 0)
			s_ItemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
		if (s_Height == 0)
			s_Height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
		if (s_chevronWidth == 0)
			s_chevronWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, displayMetrics);
		if (s_horizontalPadding == 0)
			s_horizontalPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, displayMetrics);
		
		// m_iAddress has no initializer, so each constructor must create it before SetThis or any
		// queued callback reads it.
		m_iAddress = new AtomicLong();
		
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				Init(CFxJavaDialog.GetParent());
			}
		});
		
		// setMinWidthAndPadding and the CFxLayoutItem size getters all read this handler.
		m_PreferableSize = new CFxPreferableSizeHandler();
	}
	
	private AtomicLong m_iAddress;
	
	public CFxComboBox(Context context, AttributeSet set)
	{
		super(context, set);
		m_iAddress = new AtomicLong();
		Init(context);
	}

	/**
	 * Callbacks read the address when they run, not when they are queued. Setting 0 therefore also
	 * silences callbacks that are already waiting in the queue.
	 */
	public void SetThis (long iAddress)
	{
		m_iAddress.set(iAddress);
	}
	
	public long GetThis()
	{
		return m_iAddress.get();
	}

	/**
	 * Inflates the combobox layout into this view, finds the child views, and wires their
	 * listeners, the list adapter and the popup. In the layout editor it stops right after
	 * inflation, so the preview shows only the static layout.
	 */
	void Init(Context context)
	{
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.combobox, this) ;
		
		if (isInEditMode())
			return;
		
		m_bBlockSignals.set(0);
		
		m_PopUpVisible = false;
		
		m_Icon = (ImageView) findViewById(R.id.cb_icon);
		m_LineEdit = (EditText) findViewById(R.id.cb_lineedit);
		m_ExpandButton = (ImageButton) findViewById(R.id.cb_expand);
		m_llHorizontal = (LinearLayout) findViewById(R.id.ll_horizontal);
		
		setFocusable(true);
		
		m_LineEdit.setOnFocusChangeListener(this);
		
		// Expand button click
		final CFxComboBox me = this;
		
		// On a finger down, sizes the popup to at most 10 rows with a 1px divider each, and makes
		// it as wide as the whole combo box. For example, 15 items give 10 rows and 3 items give
		// 3. Returning false lets the button go on handling the touch.
		m_ExpandButton.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
					event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
				{
					int iCnt = m_Adapter.getCount();
					int iHeight = iCnt>10?10:iCnt;
					iHeight *= s_ItemHeight + 1;
					m_PopupList.setHeight(iHeight);
					m_PopupList.setWidth(me.getWidth());
					// show the popup menu
					if (!m_PopUpVisible)
					{
						// Registers the popup with the active document, or with the file browser
						// when no document is active. The dismiss listener undoes the same
						// registration.
						m_PopupList.showAsDropDown(me);
						m_PopUpVisible = true;
						
						CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
						
						if (doc != null)
						{
							doc.RegisterOpenPopupWindow(m_PopupList);
						}
						else
						{
							CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
							
							if (browser != null)
								browser.RegisterOpenPopupWindow(m_PopupList);
						}
					}
					
				}
				return false;
			}
		});
		

		// Editable lineedit
		m_LineEdit.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
					event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
				{
					// A non-editable box behaves like a button, so touching the text opens the
					// list. An editable one instead becomes focusable and takes focus for typing.
					if (!m_bEditable)
					{
						int wantedHeight = (s_ItemHeight + 1)*10;
						
						// Each row adds 1px for the divider. With 4 items and 36px rows it is
						// 148px, capped at 370px from 10 rows up.
						int iHeight = m_Adapter.getCount() < 10 ? m_Adapter.getCount()*(s_ItemHeight + 1) : wantedHeight;
						m_PopupList.setHeight(iHeight);
						m_PopupList.setWidth(me.getWidth());
						// show the popup menu
						if (!m_PopUpVisible)
						{
							m_PopupList.showAsDropDown(me);
							m_PopUpVisible = true;
							CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
							
							if (doc != null)
							{
								doc.RegisterOpenPopupWindow(m_PopupList);
							}
							else
							{
								CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
								
								if (browser != null)
									browser.RegisterOpenPopupWindow(m_PopupList);
							}
						}
					}
					else
					{
						m_LineEdit.setFocusable(true);
						m_LineEdit.requestFocus();
					}
				}
				return false;
			}
		});
		// Popup list
		m_bHasTexts = m_bHasIcons = false;
		
		//
	    // List item template
		//
	    m_Adapter = new ArrayAdapter<Pair<String,Bitmap>>(context, R.layout.cb_list, R.id.cb_list_name)
		{	
			// Inflates a fresh row on every call and ignores convertView, so no state carries over
			// between positions. The text and icon views are shown or hidden by the box-wide
			// flags, not per item, so a row with no bitmap still has a visible icon view when any
			// item has an icon.
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Pair<String,Bitmap> item = getItem(position);
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.cb_list, parent, false);
				
				TextView tv = (TextView)view.findViewById(R.id.cb_list_name);
				ImageView iv = (ImageView)view.findViewById(R.id.cb_list_icon);
				
				tv.setText(item.first);
				tv.setTextSize(13.f);
				tv.setLines(1);
				tv.setSingleLine(true);
				iv.setImageBitmap(item.second);
				tv.setPadding(s_horizontalPadding, 0, s_horizontalPadding, 0);
				iv.setPadding(s_horizontalPadding, 0, 0, 0);
				view.setPadding(s_horizontalPadding, 0, 0, 0);
				if (m_bHasTexts)
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.GONE);
				
				if(m_bHasIcons)
					iv.setVisibility(View.VISIBLE);
				else
					iv.setVisibility(View.GONE);
				
				return view;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
			    // Drop-down rows are built exactly like regular rows.
			    return getView(position, convertView, parent);
			}
		};
	
		//Popup list
	    //
	    m_PopupListView = new ListView(context);
	    m_PopupListView.setAdapter(m_Adapter);
	    m_PopupListView.setDivider(new ColorDrawable(getResources().getColor(R.color.vader)));
	    m_PopupListView.setBackgroundColor(getResources().getColor(R.color.vader));
		// Must follow setDivider, which resets the divider height from the drawable's intrinsic
		// height. The 1px here matches the +1 per row used when the popup height is computed.
		m_PopupListView.setDividerHeight(1);
	    m_PopupListView.setOnItemClickListener(this);
	    
	    m_PopupList = new PopupWindow (m_PopupListView);
	    // Touches outside the popup dismiss it, which fires the dismiss listener below.
	    m_PopupList.setOutsideTouchable(true);
	    
	    m_PopupList.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.vader)));
	    
	    m_PopupList.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			
			@Override
			public void onDismiss()
			{
				// Looks up the active document or the browser again at dismissal time to undo the
				// registration made when the list was opened.
				CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
				
				if (doc != null)
				{
					doc.UnregisterOpenPopupWindow(m_PopupList);
				}
				else
				{
					CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
					
					if (browser != null)
						browser.UnregisterOpenPopupWindow(m_PopupList);
				}
				
				
				//Reset the flag only after two further posts to the UI thread
				post(new Runnable()
				{
					
					@Override
					public void run()
					{
						// Until this inner runnable runs, the touch listeners still treat the
						// popup as visible and skip showAsDropDown. A touch handled while the
						// dismissal is still in progress therefore does not reopen the list.
						post(new Runnable()
						{							
							@Override
							public void run()
							{
								m_PopUpVisible = false;							
							}
						});						
					}
				});
			}
		});
	    
	    m_LineEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Changes made by SetCurrentIndex and SetEditText are dropped here because they
				// raise m_bBlockSignals. ItemSelected does not raise it, so the text it sets is
				// reported as well.
				if (m_bBlockSignals.get() != 0)
					return;
				
				StringBuilder b = new StringBuilder(s.length());
				b.append(s);
				
				// The Editable is copied into an immutable String before queueing, because it can
				// change again before the queued action runs.
				final String result = b.toString();
				CharSequence oText = m_LineEdit.getText();
				StringBuilder oRes = new StringBuilder(oText.length());
				oRes.append(result);
						
				CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
				q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_iAddress.get()==0L)
							return;
						
						editTextChanged(m_iAddress.get(), result);						
					}
				}));
			}
		});
	    
	    // With DONE as the IME action and a single line, the enter key produces the editor action
	    // handled below instead of inserting a newline.
	    m_LineEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    m_LineEdit.setMaxLines(1);
	    m_LineEdit.setSingleLine(true);
		
	    // When edited stop editing
		m_LineEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_DONE)
				{
					// SEARCH and DONE both hide the keyboard and report editingFinished, but only
					// DONE also closes the list. Returning true consumes the action, and any other
					// action falls through to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE)
						m_PopupList.dismiss();
					

					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
					
					q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_iAddress.get() == 0L)
								return;
							
							editingFinished(m_iAddress.get());
						}
					}));
					
					return true;
				}
				return false;
			}
		});
		
		// LinearLayout skips onDraw by default. Clearing this flag makes onDraw run, so each draw
		// is forwarded to the native paint callback.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 		
	}
	
	/**
	 * Empties the list but leaves m_iCurrentIndex, the line edit text and the icon unchanged.
	 * Afterwards, GetText on a non-editable box returns an empty string because the index is out
	 * of range.
	 */
	void Clear()
	{
		// The flags reset together with the list, when the UI thread runs the posted clear.
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_bHasIcons = false;
				m_bHasTexts = false;
				m_Adapter.clear();
			}
		});
	}
	
	
	/**
	 * Appends a text-only item. An empty name still adds a row but does not mark the box as having
	 * texts, so setMinWidthAndPadding can still treat it as icon-only.
	 */
	void AddItem(String sItemName)
	{
		final String copyForThread = sItemName;
		
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Pair<String, Bitmap> item = new Pair<String, Bitmap>(copyForThread, null);
				
				m_Adapter.add(item);
				
				if (!copyForThread.isEmpty())
				{
					m_bHasTexts = true;
					m_LineEdit.setVisibility(VISIBLE);
				}
				setMinWidthAndPadding();
			}
		});	
	}
	
	/**
	 * Works like AddItem but inserts at iIndex, shifting later items. An index past the count
	 * throws when the runnable runs. m_iCurrentIndex is not adjusted, so afterwards it refers to
	 * whatever item now sits at that position.
	 */
	void InsertItem(String sItemName, int iIndex)
	{
		final String copyForThread = sItemName;
		final int copyForThreadIndex = iIndex;
		
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Pair<String, Bitmap> item = new Pair<String, Bitmap>(copyForThread, null);
				
				m_Adapter.insert(item, copyForThreadIndex);
				
				if (!copyForThread.isEmpty())
				{
					m_bHasTexts = true;
					m_LineEdit.setVisibility(VISIBLE);
				}
				setMinWidthAndPadding();
			}
		});		
	}

	/**
	 * Inserts an item with an optional icon. The icon is built from argb, read as w*h ARGB_8888
	 * pixels row by row, and a w or h of zero or less means no icon.
	 */
	void InsertItem(final int w, final int h, final int[] argb, final String text, final int iIndex)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (!text.isEmpty())
				{
					m_bHasTexts = true;
				}
				
				if (w > 0 && h > 0)
				{
					m_bHasIcons = true;
					m_Icon.setVisibility(VISIBLE);
				}
				
				Bitmap b = null;
				
				if (w > 0 && h > 0)
					b = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
				
				// Scaling happens only once SetIconSize has set both sizes, uses the
				// propertypanel_icon_scale_factor resource, and does no filtering. For example, a
				// 32dp size at 2x density is 64px, and with a factor of 0.75 that gives a 48x48
				// bitmap.
				if (b != null && mIconWidth >= 0 && mIconHeight >= 0)
				{
					
					TypedValue value = new TypedValue();
					CFxApplication.GetApplication().getResources().getValue(R.dimen.propertypanel_icon_scale_factor, value, true);
					float scale_factor = value.getFloat();
					
					b = Bitmap.createScaledBitmap(b, (int) (mIconWidth * scale_factor), (int) (mIconHeight * scale_factor), false);
				}
				
				
				Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, b);
				m_Adapter.insert(item, iIndex);
				setMinWidthAndPadding();
			}
		});
		
	}
	
	/**
	 * Removes the item found at index. The text flag is recomputed from the remaining items, but
	 * the icon flag and m_iCurrentIndex are left unchanged.
	 */
	void RemoveItem(final int index)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				Pair<String, Bitmap> item = m_Adapter.getItem(index);
				
				m_Adapter.remove(item);
				
				m_bHasTexts = false;
				for (int i = 0; i < m_Adapter.getCount(); i++)
					if (!m_Adapter.getItem(i).first.isEmpty())
						m_bHasTexts = true;
				
				setMinWidthAndPadding();
			}
		});		
		
	}

	/**
	 * Appends an item with an optional icon, building and scaling the bitmap as the inserting
	 * overload does. A non-empty text or a real icon also makes the matching view visible.
	 */
	void AddItem(final int w, final int h, final int[] argb, final String text)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				if (!text.isEmpty())
				{
					m_bHasTexts = true;
					m_LineEdit.setVisibility(VISIBLE);
				}
				
				if (w > 0 && h > 0)
				{
					m_bHasIcons = true;
					m_Icon.setVisibility(VISIBLE);
				}
				
				Bitmap b = null;
				
				if (w > 0 && h > 0)
					b = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
				
				
				if (b != null && mIconWidth >= 0 && mIconHeight >= 0)
				{
					
					TypedValue value = new TypedValue();
					CFxApplication.GetApplication().getResources().getValue(R.dimen.propertypanel_icon_scale_factor, value, true);
					float scale_factor = value.getFloat();
					
					b = Bitmap.createScaledBitmap(b, (int) (mIconWidth * scale_factor), (int) (mIconHeight * scale_factor), false);
				}
				
				
				Pair<String, Bitmap> item = new Pair<String, Bitmap>(text, b);
				
				m_Adapter.add(item);
				setMinWidthAndPadding();
			}
		});
		
	}
	
	/**
	 * Selects an item for the native side without reporting back: no onCurrentIndexChanged is
	 * queued, and the text change is hidden from afterTextChanged. The index is stored before the
	 * range check, so an out-of-range value such as -1 is kept while the shown text and icon stay
	 * as they were.
	 */
	public void SetCurrentIndex(final int index)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{	
				m_iCurrentIndex = index;
				
				if (index < 0 || index >= m_Adapter.getCount())
					return;
				
				Pair<String,Bitmap> item = m_Adapter.getItem(index);
				
				String sItemText = item.first;
				Bitmap bitmap = item.second;
				
				// A null bitmap leaves the previous icon in place, whereas ItemSelected always
				// sets the item's bitmap.
				if (bitmap != null)
				{
					m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					m_Icon.setImageBitmap(bitmap);
					m_Icon.setVisibility(View.VISIBLE);
				}
				
				CharSequence oText = m_LineEdit.getText();
				StringBuilder oRes = new StringBuilder(oText.length());
				oRes.append(oText);
				String sCurrentText = oRes.toString();
				
				int bDiffer = sCurrentText.compareTo(sItemText);
				
				// The block is raised only when the text actually differs. compareTo compares
				// character by character, so a difference in case alone still counts.
				if (bDiffer != 0)
				{
					m_bBlockSignals.incrementAndGet();
					m_LineEdit.setText(sItemText);
					m_bBlockSignals.decrementAndGet();				
				}
			}
		});
	}

	/**
	 * Replaces the shown text without triggering editTextChanged. The current index is left as it
	 * is.
	 */
	public void SetEditText(final String text)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{	
				m_bBlockSignals.incrementAndGet();
				m_LineEdit.setText(text);
				m_bBlockSignals.decrementAndGet();
			}
		});
	}

	public void SetEditable(final boolean bEditable)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The touch listener reads m_bEditable to choose between opening the list and
				// focusing the line edit, and onFocusChange reports focus only while it is true.
				m_bEditable = bEditable;				
				m_LineEdit.setFocusableInTouchMode(bEditable);
				m_LineEdit.setFocusable(bEditable);
			}
		});
	}	
	
	/**
	 * Focuses the line edit, or postpones it until the item is valid again
	 */
	public void SetFocus()
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!IsValid())
				{
					m_postponeSetFocus.set(true);
					return;
				}
				
				m_LineEdit.requestFocus();
				
				// The keyboard is shown only if m_iFocusPolicy, set through SetFocusPolicy, has
				// the KEYBOARD_ON_SETFOCUS bit.
				if ((m_iFocusPolicy & CFxTextEdit.KEYBOARD_ON_SETFOCUS) != 0)
				{
					InputMethodManager imgr = (InputMethodManager)m_LineEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imgr != null)
						imgr.showSoftInput(m_LineEdit, 0);
				}
			}
		});
	}
	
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
	 * Takes sizes in dp and stores them as pixels. It makes the box exactly as tall as the icon
	 * and the icon view exactly as wide, but changes each only when that view already has layout
	 * params. Items added earlier keep their bitmaps as they were, because scaling happens only
	 * when an item is added.
	 */
	void SetIconSize(final int width, final int height)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				mIconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
				mIconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
				
				LinearLayout.LayoutParams c = (LinearLayout.LayoutParams) getLayoutParams();
				
				if (c != null)
				{
					c.height = mIconHeight;
					setLayoutParams(c);
				}
				
				//icon ImageView
				LinearLayout.LayoutParams cb = (LinearLayout.LayoutParams) m_Icon.getLayoutParams();
				
				if (cb != null)
				{
					cb.width = mIconWidth;
					m_Icon.setLayoutParams(cb);
				}
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		ItemSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Click item in the popup list
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View selectedView, int index, long id)
	{
		ItemSelected(index);
	}

	/**
	 * Handles a pick from the list. bSendCommand is computed before m_iCurrentIndex is
	 * overwritten, so picking the current item again, for example index 2 while 2 is selected,
	 * closes the list but queues no onCurrentIndexChanged.
	 */
	public void ItemSelected(int index)
	{
		boolean bSendCommand = index != m_iCurrentIndex;
			
		m_iCurrentIndex = index;	
		
		Pair<String,Bitmap> item = m_Adapter.getItem(index);
		
		final String sItemText = item.first;
		Bitmap bitmap = item.second;
		
		m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Sets the bitmap even when it is null, so choosing a text-only item clears the icon.
		m_Icon.setImageBitmap(bitmap);
		
		CharSequence oText = m_LineEdit.getText();
		StringBuilder oRes = new StringBuilder(oText.length());
		oRes.append(oText);
		String sCurrentText = oRes.toString();
		
		int bDiffer = sCurrentText.compareTo(sItemText);
		
		// This setText is not blocked, so afterTextChanged queues editTextChanged with the new
		// text before onCurrentIndexChanged is queued below.
		if (bDiffer != 0)
			m_LineEdit.setText(sItemText);
	
		m_PopupList.dismiss();
		// If the line edit held focus, clearing it triggers onFocusChange, which for an editable
		// box hides the keyboard and reports the loss.
		m_LineEdit.clearFocus();
		
		if (!bSendCommand)
			return;
		
		final int iSelectedIndex = index;
		CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
		q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_iAddress.get() == 0L)
					return;
				
				onCurrentIndexChanged(m_iAddress.get(), iSelectedIndex, sItemText);
			}
		}));
		
	}

	/**
	 * Returns the typed text for an editable box. Otherwise it returns the current item's text, or
	 * an empty string when the index is -1 or past the end, as after Clear.
	 */
	public String GetText()
	{
		CharSequence oText;
		
		if (m_bEditable)
			oText = m_LineEdit.getText();
		else
			oText = m_iCurrentIndex >= 0 && m_Adapter.getCount() > m_iCurrentIndex ? m_Adapter.getItem(m_iCurrentIndex).first : "";
		
		StringBuilder builder = new StringBuilder(oText.length());
		builder.append(oText);
		
		String text = builder.toString();
		
		return builder.toString();
	}

	public int GetCurrentIndex()
	{
		return m_iCurrentIndex;
	}

	public int GetCount()
	{
		return m_Adapter.getCount();
	}

	/**
	 * Never returns null. An out-of-range index yields a fresh ("", null) pair, which looks the
	 * same as an item that has empty text and no icon.
	 */
	public Pair<String, Bitmap> GetItem(int index)
	{
		Pair<String,Bitmap> item =  new Pair<String,Bitmap>("", null);
			
		if (index >=0 && m_Adapter.getCount() > index)
			item = m_Adapter.getItem(index);
		
		return item;
	}
	
	void setMinWidthAndPadding()
	{
		// Once a preferable width has been set, it takes precedence over the automatic width.
		if (m_PreferableSize.IsWidthSet())
			return;
		
		if (!m_bEditable && !m_bHasTexts && m_bHasIcons)
		{
			// icon-only combo box: width of the icon plus the chevron
			int iIconWidth = s_chevronWidth;
			
			if (mIconWidth >= 0)
				iIconWidth = mIconWidth;
			
			// With SetIconSize(24, 24) at 2x density, the icon is 48px and the chevron 72px, so
			// the minimum is 120px. Without an icon size, the minimum is two chevron widths.
			int niceWidth = iIconWidth + s_chevronWidth;
			
			m_llHorizontal.setMinimumWidth(niceWidth);
			setMinimumWidth(niceWidth);
			m_llHorizontal.setPadding(0, 0, 0, 0);
		}
		else
		{
			// Any box that has text or is editable gets the fixed 158dp minimum.
			setMinimumWidth(s_WidthM);
		}
	}
	
	/**
	 * Applies the enabled state to each child, recolours the text and the border, and only then
	 * applies it to this view, all on the UI thread. The border cast requires the current state of
	 * the row's background to be a GradientDrawable, and the stroke is 2px wide.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_Icon.setEnabled(enabled);
				m_ExpandButton.setEnabled(enabled);
				m_ExpandButton.setClickable(enabled);
				m_LineEdit.setEnabled(enabled);
				m_LineEdit.setClickable(enabled);	
				
				int textColorId = enabled ? R.color.light : R.color.clone;
				m_LineEdit.setTextColor(getResources().getColor(textColorId, null));
				
				int borderColorId = enabled ? R.color.dark : R.color.clone;
				((GradientDrawable) m_llHorizontal.getBackground().getCurrent()).setStroke(2, getResources().getColor(borderColorId, null));
				
				CFxComboBox.super.setEnabled(enabled);
			}
		});
	}
	
	@Override
	public void onFocusChange(final View v, final boolean hasFocus)
	{
		// Only the line edit of an editable box reports focus. On loss of focus, the keyboard is
		// hidden before the change is queued for the native side.
		if (v != m_LineEdit || !m_bEditable)
			return;
		
		if (!hasFocus)
		{
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}				

		CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
		q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_iAddress.get()==0L)
					return;
				
				onFocusChanged(m_iAddress.get(), hasFocus);							
			}
		}));				
	}
	
	private native void editTextChanged(long iAddress, String text);
	private native void editingFinished(long iAddress);
	private native void onFocusChanged(long iAddress, boolean hasFocus);
	private native void onCurrentIndexChanged(long iAddress, int iIndex, String sText);
	
	native public void OnPaintEvent(long iAddress, int iWidth, int iHeight);
	
    /**
     * Each draw queues a native paint with the canvas size. The address is checked both before
     * queueing and when the action runs, because the peer can be detached in between.
     */
    @Override
	protected void onDraw(final Canvas canvas)
	{	
    	super.onDraw(canvas);
    	
		if (m_iAddress.get() == 0L)
			return;
    	
		//Let the native side paint with the canvas size
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		
		CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
		q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_iAddress.get() == 0L)
					return;

				OnPaintEvent(m_iAddress.get(), w, h);
			}
		}));			
	}
    
    private CFxPreferableSizeHandler m_PreferableSize;
    
    /**
     * Records the size in dp on the calling thread, then applies the converted pixel values as
     * minimums on the UI thread. A pixel value of -1 leaves that dimension's minimum as it was.
     */
    @Override
    public void SetPreferableSize(int width, int height)
    {
    	m_PreferableSize.SetDipWidth(width);
		m_PreferableSize.SetDipHeight(height);
		
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_PreferableSize.GetPixelWidth() != -1)
					setMinimumWidth(m_PreferableSize.GetPixelWidth());
				if (m_PreferableSize.GetPixelHeight() != -1)
					setMinimumHeight(m_PreferableSize.GetPixelHeight());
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

	/**
	 * Returns the preferable width if one is set, otherwise the 158dp default. The automatic
	 * icon-only width is not reflected here.
	 */
	@Override
	public int GetCalculatedWidth()
	{
		if (m_PreferableSize.IsWidthSet() == true)
			return m_PreferableSize.GetPixelWidth();
		else
			return s_WidthM;		
	}

	/**
	 * An icon size takes priority over a preferable height, matching SetIconSize, which sets the
	 * layout height to the icon height.
	 */
	@Override
	public int GetCalculatedHeight()
	{
		if (mIconHeight != -1)
			return mIconHeight;
		
		if (m_PreferableSize.IsHeightSet() == true)
			return m_PreferableSize.GetPixelHeight();
		else
			return s_Height;
	}

	/**
	 * A leaf in the layout tree, signalled by null rather than an empty vector.
	 */
	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		return null;
	}

	/**
	 * The pending flag is cleared before the replay, so a SetFocus that arrived while the item was
	 * invalid is replayed only once.
	 */
	@Override
	public void Validate()
	{
		m_Valid.set(true);
		
		if (m_postponeSetFocus.get())
		{
			m_postponeSetFocus.set(false);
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

	/**
	 * Only records the flag for the layout; the view's own visibility is not changed here.
	 */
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

	/**
	 * Also drops any pending focus request, so a SetFocus made before invalidation is not replayed
	 * by the next Validate.
	 */
	@Override
	public void Invalidate()
	{
		m_Valid.set(false);		
		m_postponeSetFocus.set(false);
	}	
}
