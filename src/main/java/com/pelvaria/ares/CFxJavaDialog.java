/*
 * Connects a native dialog object, known only by a long address, to one dialog panel (view id
 * native_dialog) inside whatever activity is on top. Exec runs a modal session: it hides the
 * dialog below it, pushes itself on a static stack, starts a new message loop, builds or shows the
 * UI, and after the main loop's Suspend call returns it hides, pops and re-shows the dialog below.
 * View changes are sent to the UI thread, while native callbacks (setupUI, showEvent, accepted,
 * rejected, helpPressed) are posted to the application's message queue. Static helpers apply
 * properties to any view, calling a custom setter through reflection when the view's class has
 * one.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvaria.ui.CFxDlgScrollView;
import com.pelvaria.ui.CFxDockWidgetFrame;
import com.pelvaria.ui.CFxLayoutData;
import com.pelvaria.ui.CFxLayoutItem;
import com.pelvaria.ui.CFxVerticalGroupBox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxJavaDialog
{
	private static final String LOG_TAG = "CFxJavaDialog";
	/**
	 * Maps a dialog URL to a pair, of which the String constructor reads only the first element,
	 * as the title; an unknown URL gives an empty title.
	 */
	private static Map<String, Pair<String, Integer>> s_DialogIds = new ArrayMap<String, Pair<String, Integer>>();
	/**
	 * Address of the native counterpart, set by SetThis and passed back to every native callback.
	 */
	private long m_iAddress;
	private String m_sTitle;
	private int m_iLayoutId;
	private boolean m_WasShown;
	private boolean m_bEnableViewOperation = false;
	/**
	 * Last requested button states; Show reapplies them each time because every dialog finds the
	 * same button views by id in the top activity.
	 */
	private boolean m_bOkEnabled = true, m_bCancelEnabled = true, m_bHelpEnabled = true;
	private boolean m_bOkVisible = true, m_bCancelVisible = true, m_bHelpVisible = true;
	/**
	 * True only while Exec is tearing the dialog down, from just before its Hide until the pop
	 * under the s_Dialogs lock.
	 */
	private boolean m_bIsAboutToHide = false;

	/**
	 * Set on the message-queue thread once native setupUI has run and read on the calling thread,
	 * so it is atomic; it decides between InitUI and Show.
	 */
	private AtomicBoolean m_UICreated = new AtomicBoolean(false);

	private native void hideEvent(long address);
	private native void showEvent(long address);
	private native void helpPressed(long address);
	private native void accepted(long address);
	private native void rejected(long address);
	private native void setupUI(long address,View dialogView);

	/**
	 * Content container made by InitUI and filled by native setupUI; Show attaches it to the
	 * scroll container and Hide detaches it again through removeAllViews.
	 */
	private CFxVerticalGroupBox m_DialogView;
	
	/**
	 * Modal dialogs in nesting order; the top is the active one that button clicks and Close act
	 * on.
	 */
	private static Stack<CFxJavaDialog> s_Dialogs = new Stack<CFxJavaDialog>();
	private static Stack<CFxJavaDialog> s_PropertyWindow = new Stack<CFxJavaDialog>();

	public CFxJavaDialog()
	{
		m_sTitle = "";
		m_iLayoutId = 0;
		m_WasShown = false;
	}
	
	public CFxJavaDialog(String dlgUrl)
	{
		Pair<String, Integer> entry = s_DialogIds.get(dlgUrl);
		m_sTitle = (entry != null) ? entry.first : "";
		m_iLayoutId = R.layout.dcl;
		m_WasShown = false;
	}

	public void SetThis(long iThis)
	{
		m_iAddress = iThis;
	}

	public long GetThis()
	{
		return m_iAddress;
	}
		
	
    /**
     * Returns as soon as the dialog exists; the touch listener is installed later on the UI
     * thread, and only if the top activity has a native_dialog view.
     */
    public static Object CreateDialog(long iThis, String dlgUrl)
    {
    	final CFxJavaDialog dlg = new CFxJavaDialog(dlgUrl);
    	dlg.SetThis(iThis);
    	CFxApplication.GetApplication().GetTopActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			LinearLayout root = (LinearLayout) GetParent().findViewById(R.id.native_dialog);
			if(root==null) return;
			// consume all touches on the dialog area
			root.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Returning true consumes every touch on the panel, so touches on empty dialog
					// space do not reach views lying beneath it.
					return true;
				}
			});}});
    	return dlg;
    }

	public static boolean IsDialogActive()
	{
		synchronized (s_Dialogs)
		{
			return !s_Dialogs.empty();
		}
	}

	public static CFxJavaDialog GetActiveDialog()
	{
		synchronized (s_Dialogs)
		{
			// lastElement is the most recently pushed dialog; null when no modal session is
			// running.
			return s_Dialogs.empty() ? null : s_Dialogs.lastElement();
		}
	}

	public static CFxJavaDialog GetPropertyWindow()
	{
		return s_PropertyWindow.empty() ? null : s_PropertyWindow.lastElement();
	}

	/**
	 * Clicks Cancel, or OK when Cancel is not visible, so Back goes through the same listeners as
	 * a tap; it touches views directly, so it belongs on the UI thread.
	 */
	public void OnBackPressed()
	{
		LinearLayout root = (LinearLayout) GetParent().findViewById(R.id.native_dialog);
		ImageButton imageButton = (ImageButton) root.findViewById(R.id.id_dlg_dtn_cancel);

		if (imageButton.getVisibility() != View.VISIBLE)
			imageButton = (ImageButton) root.findViewById(R.id.id_dlg_btn_ok);

		imageButton.performClick();
	}

	public void SetWindowTitle(final String sTitle)
	{
		// Stored before posting so a later Show, which sets the title again, uses the new one.
		m_sTitle = sTitle;
		final Activity parent = GetParent();
		parent.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				((TextView) ((LinearLayout) parent.findViewById(R.id.native_dialog)).findViewById(R.id.dlgName)).setText(m_sTitle);
			}
		});
	}

	/**
	 * Floating centres the panel and lets its height wrap its content; docked pins it to the right
	 * at full height. Hide switches a floating panel back to docked.
	 */
	public void SetFloating(final boolean toFloat)
	{
		final Activity parent = GetParent();

		parent.runOnUiThread(() -> {
			LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
			params.height = toFloat ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
			params.gravity = toFloat ? Gravity.CENTER : Gravity.RIGHT;

			root.setLayoutParams(params);
			setMaxHeight();
		});
	}

	public boolean isFloating()
	{
		LinearLayout root = (LinearLayout) GetParent().findViewById(R.id.native_dialog);

		// Floating is read from the layout params rather than a field: ConstraintLayout params
		// mean docked, and otherwise only CENTER gravity counts as floating.
		if (root.getLayoutParams() instanceof ConstraintLayout.LayoutParams) return false;

		return ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity == Gravity.CENTER;
	}

	public static void setMaxHeight()
	{
		LinearLayout root = (LinearLayout) GetParent().findViewById(R.id.native_dialog);
		CFxDlgScrollView scrollView = (CFxDlgScrollView) root.findViewById(R.id.cp_container);
		scrollView.setMaxHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		scrollView.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	//control features
	public static void SetText(final TextView view, final String sText)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setText(sText);
			}
		});
	}

	public static void SetEnabled(final View view, final boolean bEnable)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setEnabled(bEnable);
				// Clickable is switched with enabled so a disabled view also stops taking clicks.
				view.setClickable(bEnable);
			}
		});
	}

	public static void SetBorderColor(final View view, final int r, final int g, final int b)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// Looks for a public SetBorderColor(int, int, int) on the view's runtime
					// class; failures inside the call are only printed.
					Method m = view.getClass().getMethod("SetBorderColor", new Class[] { int.class, int.class, int.class });
					try
					{
						m.invoke(view, r, g, b);
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}

				}
				catch (NoSuchMethodException e)
				{
					// Without that method the background becomes a 2-pixel opaque outline, e.g.
					// r=255, g=0, b=0 gives a red frame, and any earlier background is replaced.
					ShapeDrawable bg = new ShapeDrawable(new RectShape());
					bg.getPaint().setARGB(0xff, r, g, b);
					bg.getPaint().setStyle(Paint.Style.STROKE);
					bg.getPaint().setStrokeWidth(2.0f);
					view.setBackground(bg);
				}
			}
		});

	}

	public static void SetBackgroundColor(final View view, final int color)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Method m = view.getClass().getMethod("SetBackgroundColor", new Class[] { int.class });
					try
					{
						m.invoke(view, color);
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}

				}
				catch (NoSuchMethodException e)
				{
					// Views lacking a custom setter get the standard background colour.
					view.setBackgroundColor(color);
				}
			}
		});

	}
	/**
	 * Unlike the border and background helpers there is no fallback: a view without
	 * SetTextColor(int) is left unchanged.
	 */
	public static void SetTextColor(final View view1, final int i){
		CFxApplication.GetApplication().RunOnUIThread(() -> {
			try {
				Method m = view1.getClass().getMethod("SetTextColor", new Class[] { int.class });
				try{
					m.invoke(view1, i);
				}catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}catch (NoSuchMethodException ignored){}
		});
	}
	public static void SetButtonColor(final View view1, final int i){
		CFxApplication.GetApplication().RunOnUIThread(() -> {
			try {
				Method m = view1.getClass().getMethod("SetButtonColor", new Class[] { int.class });
				try{
					m.invoke(view1, i);
				}catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}catch (NoSuchMethodException ignored){}
		});
	}

	/**
	 * No fallback either; views without SetBorderWidth(int) ignore the call.
	 */
	public static void SetBorderWidth(final View view, final int width)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Method m = view.getClass().getMethod("SetBorderWidth", new Class[] { int.class });
					try
					{
						m.invoke(view, width);
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}

				}
				catch (NoSuchMethodException e)
				{
				}
			}
		});

	}

	public static void SetCurrentIndex(final TabHost tab, final int iIndex)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				tab.setCurrentTab(iIndex);
			}
		});

	}

	public static void SetChecked(final CompoundButton view, final boolean bEnable)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setChecked(bEnable);
			}
		});
	}

	public static void SetFocus(final View view)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.requestFocus();
			}
		});
	}

	public static void SetVisible(final View view, final boolean bVisible)
	{
		// Layout bookkeeping runs at once on the caller's thread, and the branch is invalidated
		// only when visibility really changes, so repeated calls with the same value cost nothing.
		if(view instanceof CFxLayoutItem){
			CFxLayoutItem cfxView = (CFxLayoutItem) view;
			if(cfxView.IsVisible() != bVisible){
				CFxLayoutData.InvalidateBranch(cfxView);
			}
			cfxView.SetVisible(bVisible);
		}
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(view instanceof CFxDockWidgetFrame){
					CFxDockWidgetFrame frame = (CFxDockWidgetFrame) view;
					if(bVisible){
						frame.Show();
					}else{
						frame.Hide();
					}
				}
				// GONE rather than INVISIBLE, so a hidden view takes no space in its layout.
				view.setVisibility((bVisible) ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Reads the view directly from the calling thread; width and height are 0 until the panel has
	 * been laid out.
	 */
	public boolean IsVisible()
	{
		final Activity parent = GetParent();
		LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
		return root.getVisibility() == View.VISIBLE;
	}

	public int GetWidth()
	{
		final Activity parent = GetParent();
		LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
		return root.getWidth();

	}

	public int GetHeight()
	{
		final Activity parent = GetParent();
		LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
		return root.getHeight();
	}

	public static void AddView(View parent, View viewToAdd, float fWeight)
	{
		// Group boxes manage their own children; other parents are changed later on the UI thread.
		if(parent instanceof CFxVerticalGroupBox){
			CFxVerticalGroupBox groupBox = (CFxVerticalGroupBox) parent;
			groupBox.AddView(viewToAdd, fWeight);
			return;
		}
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();

		InternalAddView internalAddView = new InternalAddView(parent,viewToAdd,fWeight,doc);

		CFxApplication.GetApplication().RunOnUIThread(internalAddView);
	}
	/**
	 * Builds layout params for a child of a LinearLayout: full width and wrapped height by
	 * default; in a horizontal row the weight is fWeight, and weight 0 makes the width wrap.
	 * Height is the preferable height unless it is -1, else MATCH_PARENT for weight 1 in a
	 * vertical column, else the calculated height. Example: horizontal row, weight 0, preferable
	 * -1, calculated 48 gives wrapped width and height 48. Parents that are not LinearLayouts get
	 * nothing added.
	 */
	private static class InternalAddView implements Runnable{
		private View parent;
		private View viewToAdd;
		private float fWeight;
		private CFxDocumentActivity doc;

		public InternalAddView(View parent, View viewToAdd, float fWeight, CFxDocumentActivity doc) {
			this.parent = parent;
			this.viewToAdd = viewToAdd;
			this.fWeight = fWeight;
			this.doc = doc;
		}

		@Override
		public void run() {
			if(parent instanceof LinearLayout){
				LinearLayout ll = (LinearLayout) parent;

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if(ll.getOrientation()==LinearLayout.HORIZONTAL){

					if(fWeight==0){
						param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					param.weight = fWeight;
				}

				// The child must be a CFxLayoutItem; any other view fails this cast on the UI
				// thread.
				CFxLayoutItem layoutItem = (CFxLayoutItem) viewToAdd;
				int preferableHeight = layoutItem.GetPreferableHeight();
				// -1 means no preferable height is set
				if(preferableHeight != -1){
					param.height = preferableHeight;
				}else{
					int calculatedHeight = layoutItem.GetCalculatedHeight();
					if(ll.getOrientation()==LinearLayout.VERTICAL){

						if(fWeight==1){
							param.height = ViewGroup.LayoutParams.MATCH_PARENT;
						}else{
							param.height=calculatedHeight;
						}
					}else{
						param.height=calculatedHeight;

					}
				}

				ll.addView(viewToAdd, param);
				// Set after each add so all children of the row or column are centred vertically.
				ll.setVerticalGravity(Gravity.CENTER_VERTICAL);
			}
		}
	}

	/**
	 * Sizes the child exactly as AddView does, but inserts it at iPosition; per the ViewGroup
	 * contract -1 appends.
	 */
	public static void InsertView(View parent, View viewToAdd, int iPosition, float fWeight)
	{
		if(parent instanceof CFxVerticalGroupBox){
			CFxVerticalGroupBox groupBox = (CFxVerticalGroupBox) parent;
			groupBox.InsertView(viewToAdd, iPosition, fWeight);
			return;
		}
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		InternalAddView internalAddView = new InternalAddView(parent,viewToAdd,fWeight,doc){
			public void run(){
				if(parent instanceof LinearLayout){
					LinearLayout ll = (LinearLayout) parent;
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					if(ll.getOrientation()==LinearLayout.HORIZONTAL){

						if(fWeight==0){
							param.width=ViewGroup.LayoutParams.WRAP_CONTENT;
						}
						param.weight = fWeight;
					}
					CFxLayoutItem layoutItem = (CFxLayoutItem) viewToAdd;
					int preferableHeight = layoutItem.GetPreferableHeight();
					// -1 means no preferable height is set
					if(preferableHeight != -1){
						param.height = preferableHeight;
					}else{
						int calculatedHeight = layoutItem.GetCalculatedHeight();
						if(ll.getOrientation()==LinearLayout.VERTICAL){

							if(fWeight==1){
								param.height = ViewGroup.LayoutParams.MATCH_PARENT;
							}else{
								param.height=calculatedHeight;
							}
						}else{
							param.height=calculatedHeight;

						}
					}

					ll.addView(viewToAdd, iPosition, param);
					ll.setVerticalGravity(Gravity.CENTER_VERTICAL);
				}
			}
		};
		CFxApplication.GetApplication().RunOnUIThread(internalAddView);
	}

	/**
	 * Parents that are not ViewGroups are ignored.
	 */
	public static void RemoveView(final View parent, final View viewToRemove)
	{
		if(parent instanceof CFxVerticalGroupBox){
			CFxVerticalGroupBox addBox = (CFxVerticalGroupBox ) parent;
			addBox.RemoveView(viewToRemove);
			return;
		}
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(parent instanceof ViewGroup){
					ViewGroup ll = (ViewGroup)parent;
					ll.removeView(viewToRemove);
				}
			}
		});
	}

	public static void Invalidate(View view){
		CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		final View viewInternal = view;
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Layout items first refresh their own layout state, then every view is redrawn.
				if(viewInternal instanceof CFxLayoutItem){
					((CFxLayoutItem)viewInternal).Invalidate();
				}
				viewInternal.invalidate();
			}
		});
	}


	/**
	 * Modal run; the caller's thread stays here until the main loop's Suspend returns. Closing
	 * only posts accepted or rejected to native code; the return value is -1 on every path.
	 */
	public int Exec(boolean bEnableViewOperation)
	{
		m_bEnableViewOperation = bEnableViewOperation;
		CFxJavaDialog parent = GetActiveDialog();

		// Only one dialog shows at a time: the one below is hidden now and shown again at the end.
		if (parent != null)
			parent.Hide();

		synchronized(s_Dialogs)
		{
			s_Dialogs.push(this);
		}

		// inform that message loop of the main UI thread will be busy from now on
		Activity topActivity = CFxApplication.GetApplication().GetTopActivity();

		if (topActivity != null)
		{
			try
			{
				// Tells the top activity, if its class has OnMessageLoopStarted(String), that a
				// dialog loop is running; activities without it print a stack trace and go on.
				topActivity.getClass().getMethod("OnMessageLoopStarted", new Class[] { String.class }).invoke(topActivity, new Object [] { "DIALOG" });
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

		CFxMessageLoop mainLoop = CFxApplication.GetApplication().GetMessageLoop();
		CFxMessageLoop modalLoop = new CFxMessageLoop();
		modalLoop.Start();

		// The first run builds the UI, and InitUI ends by calling Show itself; later runs reuse
		// the built content and only show it.
		if (!m_UICreated.get())
			InitUI();
		else
			Show();

		// Everything after this line is teardown and runs only once Suspend returns.
		mainLoop.Suspend();

		if (topActivity != null)
		{
			try
			{
				topActivity.getClass().getMethod("OnMessageLoopEnded").invoke(topActivity);
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}


		// Set before Hide so code checking IsAboutToHide can tell teardown from other hides; it is
		// cleared together with the pop.
		m_bIsAboutToHide = true;
		Hide();

		synchronized(s_Dialogs)
		{
			if (!s_Dialogs.empty())
				s_Dialogs.pop();

			m_bIsAboutToHide = false;
		}

		// The dialog below re-attaches its own content, which Hide removed from the shared
		// container.
		if (parent != null)
			parent.Show();

		return -1;
	}

	/**
	 * Does not push onto s_Dialogs, so GetActiveDialog does not return it; OK and Cancel then fall
	 * back to the dialog whose InitUI installed their listeners.
	 */
	public void ShowNonModal()
	{
		if (!m_UICreated.get())
			InitUI();
		else
			Show();
	}

	public void HideNonModal()
	{
		Hide();
	}

	public void Stop()
	{
		CFxApplication.GetApplication().GetMessageLoop().Exit();
	}

	/**
	 * Two phases: on the UI thread the buttons are wired and a new content container is made; then
	 * finishInit is posted to the message queue, where native setupUI fills the container before
	 * Show runs.
	 */
	void InitUI()
	{
		final CFxMessageQueue messages = CFxApplication.GetApplication().GetMessageQueue();
		final Activity parent = GetParent();
		final CFxJavaDialog dialog = this;
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				final ImageButton btnOk = (ImageButton) root.findViewById(R.id.id_dlg_btn_ok);
				btnOk.setBackgroundColor(parent.getResources().getColor(R.color.obi));
				final ImageButton btnCancel = (ImageButton) root.findViewById(R.id.id_dlg_dtn_cancel);
				ImageButton btnHelp = (ImageButton) root.findViewById(R.id.id_dlg_btn_help);

				// The tag marks a listener as installed; since the button views are shared, the
				// first dialog's listener stays and resolves its target through GetActiveDialog at
				// click time.
				if (btnOk.getTag() == null)
				{
					final View.OnClickListener listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							CFxJavaDialog activeDialog = GetActiveDialog();
							(activeDialog != null ? activeDialog : CFxJavaDialog.this).Close(true);
						}
					};
					btnOk.setTag(listener);
					btnOk.setOnClickListener(listener);
				}

				btnOk.setVisibility(View.VISIBLE);
				btnOk.setEnabled(true);

				if (btnCancel.getTag() == null)
				{
					final View.OnClickListener listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							CFxJavaDialog activeDialog = GetActiveDialog();
							(activeDialog != null ? activeDialog : CFxJavaDialog.this).Close(false);
						}
					};
					btnCancel.setTag(listener);
					btnCancel.setOnClickListener(listener);
				}

				btnCancel.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(true);

				// The Help listener is replaced on every InitUI; the click is sent to the message
				// queue and ignored when no modal dialog is active.
				btnHelp.setOnClickListener(view -> {
					CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
					messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(() -> {
						CFxJavaDialog activeDialog = GetActiveDialog();
						if (activeDialog == null) return;
						activeDialog.helpPressed(activeDialog.m_iAddress);
					}));
				});

				LayoutInflater inflater = LayoutInflater.from(parent);
				m_DialogView = new CFxVerticalGroupBox();

				final Runnable finishInit = new Runnable() {
					@Override
					public void run() {
						// Native code fills m_DialogView on the message-queue thread, and the flag
						// is set before Show so the next Exec or ShowNonModal skips InitUI.
						dialog.setupUI(m_iAddress, m_DialogView);
						m_UICreated.set(true);
						Show();
					}
				};

				messages.PostMessage(messages.new CFxWorkingThreadUIAction(finishInit));
			}
		});
	}

	/**
	 * Hides the panel, detaches the content, switches a floating panel back to docked and shows
	 * the ribbon bar again.
	 */
	public void Hide()
	{
		final Activity parent = GetParent();

		parent.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				CFxDlgScrollView container = (CFxDlgScrollView) root.findViewById(R.id.cp_container);
				root.setVisibility(View.GONE);
				container.removeAllViews();

				if (isFloating())
				{
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					params.gravity = Gravity.RIGHT;

					root.setLayoutParams(params);

					container.removeMaxHeight();
					container.removeMaxWidth();

					ViewGroup.LayoutParams containerParams = container.getLayoutParams();
					containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

					container.setLayoutParams(containerParams);
				}

				if(parent instanceof CFxDocumentActivity){
					CFxDocumentActivity documentActivity=(CFxDocumentActivity) parent;
					documentActivity.GetRibbonBar().setVisibe(true);
				}
			}
		});
	}
	
	/**
	 * On the UI thread sets the title, hides the ribbon bar, attaches the content, sizes the
	 * panel, reveals it and posts showEvent to native code; the button states are then reapplied
	 * from the calling thread.
	 */
	public void Show()
	{
		final Activity parentActivity = GetParent();
		parentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parentActivity.findViewById(R.id.native_dialog);
				((TextView) root.findViewById(R.id.dlgName)).setText(m_sTitle);

				if(parentActivity instanceof CFxDocumentActivity){
					CFxDocumentActivity documentActivity=(CFxDocumentActivity) parentActivity;
					documentActivity.GetRibbonBar().setVisibe(false);
				}

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ScrollView view = (ScrollView) root.findViewById(R.id.cp_container);
				// The content must not already have a parent, so each Show needs the Hide before
				// it to have detached it.
				view.addView(m_DialogView, params);

				// Width choice: a single child with a preferable width above 0 sets it; otherwise
				// a floating panel wraps its content (WRAP_CONTENT, -2); otherwise the integer
				// resource is read as dp and rounded up to pixels, e.g. 400 at density 2.0 gives
				// 800.
				int dialogWidth = -1;

				Vector<CFxLayoutItem> children = m_DialogView.GetChildren();
				if (children.size() == 1)
					dialogWidth = children.get(0).GetPreferableWidth();

				if (dialogWidth > 0)
				{
				}
				else if (isFloating())
				{
					ViewGroup.LayoutParams scrollViewParams = view.getLayoutParams();
					scrollViewParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

					view.setLayoutParams(scrollViewParams);
					dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else
				{
					Resources res = CFxApplication.GetApplication().getResources();
					dialogWidth = (int) Math.ceil(TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 
							res.getInteger(R.integer.java_dialog_width_coeff), 
							res.getDisplayMetrics()));
				}

				Display display = parentActivity.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				// prevent too wide dialogs on small screens
				if (size.x < dialogWidth)
					dialogWidth = size.x;

				LinearLayout scrollViewParent = (LinearLayout) view.getParent();
				ViewGroup.LayoutParams parentParams = scrollViewParent.getLayoutParams();
				// The width goes on the scroll view's parent layout, not on the whole panel.
				parentParams.width = dialogWidth;

				scrollViewParent.setLayoutParams(parentParams);

				root.setVisibility(View.VISIBLE);

				CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
				Runnable showDialog = new Runnable() {
					@Override
					public void run() {

						showEvent(m_iAddress);
					}
				};
				CFxMessageQueue.CFxWorkingThreadUIAction showAction = messageQueue.new CFxWorkingThreadUIAction(showDialog);
				messageQueue.PostMessage(showAction);
			}
		});
		// Posted after Show's own block, or run straight after it on the UI thread, so they act on
		// the panel already shown.
		EnableOk(m_bOkEnabled);
		SetVisibleOk(m_bOkVisible);
		EnableCancel(m_bCancelEnabled);
		SetVisibleCancel(m_bCancelVisible);
		EnableHelp(m_bHelpEnabled);
		SetVisibleHelp(m_bHelpVisible);
	}
	
	/**
	 * Besides enabling, switches the OK background between two colour resources.
	 */
	public void EnableOk (final boolean bState)
	{
		final Activity parent = GetParent();
		m_bOkEnabled = bState;
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				ImageButton ibtnOk = (ImageButton) root.findViewById(R.id.id_dlg_btn_ok);
				if (bState) {
					ibtnOk.setBackgroundColor(parent.getResources().getColor(R.color.obi));
				} else {
					ibtnOk.setBackgroundColor(parent.getResources().getColor(R.color.vader));
				}
				ibtnOk.setEnabled(bState);
			}
		});
	}
	
	public void EnableCancel (final boolean bState)
	{
		
		m_bCancelEnabled = bState;
		final Activity parent = GetParent();
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				((ImageButton) root.findViewById(R.id.id_dlg_dtn_cancel)).setEnabled(bState);
			}
		});
	}

	public void EnableHelp (final boolean bState)
	{

		m_bHelpEnabled = bState;
		final Activity parent = GetParent();
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				((ImageButton) root.findViewById(R.id.id_dlg_btn_help)).setEnabled(bState);
			}
		});
	}
	
	public void SetVisibleOk (final boolean bState)
	{
		final Activity parent = GetParent();
		m_bOkVisible = bState;
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				((ImageButton) root.findViewById(R.id.id_dlg_btn_ok)).setVisibility((bState)?View.VISIBLE:View.GONE);
			}
		});
	}
	
	public void SetVisibleCancel (final boolean bState)
	{
		final Activity parent = GetParent();
		m_bCancelVisible = bState;
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				((ImageButton) root.findViewById(R.id.id_dlg_dtn_cancel)).setVisibility((bState)?View.VISIBLE:View.GONE);
			}
		});
	}
	
	public void SetVisibleHelp (final boolean bState)
	{
		final Activity parent = GetParent();
		m_bHelpVisible = bState;
		parent.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				LinearLayout root = (LinearLayout) parent.findViewById(R.id.native_dialog);
				((ImageButton) root.findViewById(R.id.id_dlg_btn_help)).setVisibility((bState)?View.VISIBLE:View.GONE);
			}
		});
	}

	/**
	 * The top activity at call time; all views are looked up in it, so calls made across an
	 * activity change reach different view trees.
	 */
	public static Activity GetParent() {
		return CFxApplication.GetApplication().GetTopActivity();
	}

	public void ClearFocus()
	{
        if(m_DialogView != null)
			m_DialogView.clearFocus();
	}

	/**
	 * Clears focus on the caller's thread, which needs InitUI to have made m_DialogView, then
	 * posts the result. The native callback goes to the active modal dialog, which may differ from
	 * this one; with no modal dialog active, no callback is made.
	 */
	public void Close(final boolean accepted)
    {
        CFxMessageQueue messageQueue = CFxApplication.GetApplication().GetMessageQueue();
		m_DialogView.clearFocus();

        messageQueue.PostMessage(messageQueue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                CFxJavaDialog activeDialog = GetActiveDialog();

                if(activeDialog != null) {
					if(accepted)
                    	activeDialog.accepted(activeDialog.m_iAddress);
					else
                    	activeDialog.rejected(activeDialog.m_iAddress);
                }
            }
        }));
    }

	private void updatePropertyIcon(boolean bVisible)
	{
		final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
		doc.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doc.updateBtnPropertyWindow(bVisible);
			}
		});
	}

	public boolean IsViewOperationEnabled()
	{
		return m_bEnableViewOperation;
	}

	public void ValidateCommonUIChanges(){
		// Validation runs only after native setupUI has filled the content.
		if(m_DialogView!=null&&m_UICreated.get()){
			m_DialogView.Validate();
		}
	}

	public boolean IsAboutToHide()
	{
		return m_bIsAboutToHide;
	}
}
