/*
 * A toolbar button that wraps an inflated push_button layout (an ImageButton beside or above a
 * TextView) in a LinearLayout and lets callers on any thread set its icon, text, colors, style and
 * enabled state. Each setter posts its view work to the UI thread through the application's
 * RunOnUIThread. Setters that touch m_Text or m_Button assume the Runnable queued by init has
 * already run. A tap posts a native onClicked call, keyed by the stored address, to the
 * application message queue. The CFxLayoutItem methods give a layout engine the preferred and
 * computed sizes, weight, visibility flag and validity flag.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CFxToolButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener, CFxLayoutItem
{
	/**
	 * Address handed back to onClicked; while it is zero, onClick still takes focus but posts
	 * nothing.
	 */
	private long m_iAddress;

	Resources res;
	/**
	 * The assignment inside this initializer fills res, and m_DisabledBorderColor and
	 * m_DisabledBackgroundColor read it, so this field must stay declared before them.
	 */
	int m_BorderColor = ((res = CFxApplication.GetApplication().getResources()).getColor(R.color.dark));
	int m_BackgroundColor = 0;
	/**
	 * Replaced in init by the inflated TextView's own color, so white holds only until that
	 * Runnable runs.
	 */
	int m_TextColor = Color.WHITE;// text color used while enabled

	int m_DisabledBorderColor = res.getColor(R.color.clone);
	int m_DisabledBackgroundColor = res.getColor(R.color.jango);
	/**
	 * SetColors multiplies this by s_Dip2 to get the stroke width; zero or less drops the border
	 * and fills the background instead.
	 */
	int m_BorderWidth = 1;
	/**
	 * Set by ApplyLayoutDirection and returned by GetCalculatedWidth and GetCalculatedHeight when
	 * no preferable size is set.
	 */
	int m_Width;
	int m_Height;

	TextView m_Text;
	ImageButton m_Button;
	/**
	 * Atomic because SetStyle writes it on the calling thread while the icon Runnables read it on
	 * the UI thread.
	 */
	AtomicInteger m_Style = new AtomicInteger(0);
	float m_Weight = 0;

	/**
	 * Used only through SetVisible and IsVisible; it never changes the Android view's own
	 * visibility.
	 */
	private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
	CFxPreferableSizeHandler m_PreferableSize;
	CFxLayoutItem m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);

	private	static final int	eIconOnly = 0;
	private	static final int	eTextOnly = 1;
	private	static final int	eTextBesideIcon = 2;
	private	static final int	eTextUnderIcon = 3;
	/**
	 * SetStyle has no case for this value, so it is only stored in m_Style and leaves visibility
	 * and layout unchanged.
	 */
	private	static final int	eFollowStyle = 4;

	View m_View;

	// If m_Text doesn't need to show, we should make space for icon image.
	static int s_Dim = 0;
	/**
	 * Pixel sizes shared by every instance, computed in init from 1, 2, 10 and 36 dp; zero means
	 * not yet computed.
	 */
	static int s_Dip1 = 0;
	static int s_Dip2 = 0;
	static int s_ImagePadding = 0;

	public CFxToolButton()
	{
		super( CFxApplication.GetApplication() );
		init( CFxApplication.GetApplication() );
	}

	public CFxToolButton(Context context)
	{
		super(context);

		init(context);
	}

	public CFxToolButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	public CFxToolButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}

	void SetThis(long iAddress)
	{
		m_iAddress = iAddress;
	}

	long GetThis()
	{
		return m_iAddress;
	}

	void init(final Context context)
	{
		m_PreferableSize = new CFxPreferableSizeHandler();

		setOrientation(HORIZONTAL);

		final CFxApplication app = CFxApplication.GetApplication();

		// At density 2.0 these give s_Dim 72, s_Dip1 2, s_Dip2 4 and s_ImagePadding 20 pixels. A
		// size that truncates to 0 is recomputed on each init.
		if(s_Dim == 0)
			s_Dim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, app.getResources().getDisplayMetrics());
		if(s_Dip1 == 0)
			s_Dip1 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, app.getResources().getDisplayMetrics());
		if(s_Dip2 == 0)
			s_Dip2 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, app.getResources().getDisplayMetrics());
		if(s_ImagePadding == 0)
			s_ImagePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, app.getResources().getDisplayMetrics());

		// Until this runs, m_View, m_Text and m_Button are null.
		app.RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				Context realContext = context;
				// Inflates with the active document activity when there is one, so the layout uses
				// that activity's theme; otherwise it uses the constructor context.
				CFxDocumentActivity activity = app.GetActiveDocument();
				if (activity != null)
					realContext = activity;

				LayoutInflater li = LayoutInflater.from(realContext);

				m_View = li.inflate(R.layout.push_button, null);

				m_Text = ((TextView) m_View.findViewById(R.id.pushbutton_text));
				m_Button = ((ImageButton) m_View.findViewById(R.id.pushbutton_button));
				m_TextColor = m_Text.getCurrentTextColor();

				m_Button.setPadding( 0, 0, 0, 0 );
				m_Text.setSingleLine( true );
				m_Text.setMaxLines( 1 );

				// Both the icon and its container route to this object, so a tap on either the
				// icon or the text area reaches onClick and onTouch.
				m_Button.setOnClickListener(CFxToolButton.this);
				m_View.setOnClickListener(CFxToolButton.this);

				m_Button.setOnTouchListener(CFxToolButton.this);
				m_View.setOnTouchListener(CFxToolButton.this);

				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.setMargins(s_Dip1, s_Dip1, s_Dip1, s_Dip1);

				// SetColors queues its own Runnable, which runs after this one once the child
				// views exist.
				SetColors(m_BorderColor, m_BackgroundColor);

				addView(m_View, 0, params);

				ApplyLayoutDirection(LinearLayout.HORIZONTAL);
			}
		});
	}

	/**
	 * Computes m_Width and m_Height from what is visible. Horizontal with 50px of text and s_Dim
	 * 72 gives width 122 and height 72, or width 50 with no icon. Vertical gives height 72 plus
	 * the line height, and width 50 + 2×20 = 90. It reads view state, so it is only called from
	 * UI-thread Runnables.
	 */
	private void ApplyLayoutDirection(final int orientation)
	{
		((LinearLayout)m_View).setOrientation(orientation);

		if( m_Text.getVisibility() == GONE )
			m_Height = m_Width = s_Dim;
		else
		{
			int textWidth = (int)m_Text.getPaint().measureText(m_Text.getText().toString());
			if( orientation == LinearLayout.HORIZONTAL )
			{
				m_Height = s_Dim;
				m_Width = (m_Button.getVisibility()==GONE) ? (textWidth) : (textWidth+s_Dim);
			}
			else
			{
				m_Height = (m_Button.getVisibility() == GONE) ? s_Dim : (s_Dim+m_Text.getLineHeight());
				m_Width = textWidth + s_ImagePadding*2; // for a padding
			}
		}

		setMinimumWidth( m_Width );
		m_View.setMinimumWidth( m_Width );
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// The state is set on the calling thread so that the Runnable queued by SetColors sees the
		// new isEnabled value and picks the disabled colors.
		super.setEnabled(enabled);

		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_View.setEnabled(enabled);
				m_Button.setEnabled(enabled);
				m_Button.setClickable(enabled);
				// Only the icon is dimmed; disabled text gets its color from SetColors instead.
				final float alpha = enabled ? 1.0f : 0.3f;

				m_Button.setAlpha( alpha );
			}
		});
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	public void SetResourceIcon(final String iconName)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Looks up a drawable by name in the application package; the icon is made visible
				// unless the style is text only.
				int id = CFxApplication.GetApplication().getResources().getIdentifier(iconName, "drawable", CFxApplication.GetApplication().GetPackageName());

				if (m_Style.get() != eTextOnly)
					m_Button.setVisibility(VISIBLE);

				m_Button.invalidate();
				m_Button.setImageResource(id);
				// CENTER draws the drawable at its own size without scaling.
				m_Button.setScaleType(ImageView.ScaleType.CENTER);
			}
		});
	}

	public void SetIcon(final int w, final int h, final int[] data)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				// data holds w×h ARGB pixels in row order; FIT_CENTER below scales the bitmap to
				// fit the button.
				Bitmap bmp = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);

				if (m_Style.get() != eTextOnly)
					m_Button.setVisibility(VISIBLE);

				m_Button.invalidate();
				m_Button.setImageBitmap(bmp);
				m_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		});
	}

	private void SetColors(final int browderColor, final int backgroundColor)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// Each color is chosen at run time, so disabled colors win even over a custom
				// background. Disabled text reuses the disabled border color.
				int background_color = isEnabled() ? backgroundColor : m_DisabledBackgroundColor;
				int border_color = isEnabled() ? browderColor : m_DisabledBorderColor;
				final int text_color = ( isEnabled() ) ? m_TextColor : m_DisabledBorderColor;

				// With a border, this layout's background is only a stroked rectangle, and the
				// fill color goes to the icon and the text. Example: border width 1 and s_Dip2 4
				// give a 4px stroke.
				if (m_BorderWidth > 0)
				{
					ShapeDrawable drawable = new ShapeDrawable(new RectShape());

					Paint paint = drawable.getPaint();
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(m_BorderWidth * s_Dip2);
					paint.setColor(border_color);

					CFxToolButton.this.setBackground(drawable);
				}
				else
					CFxToolButton.this.setBackground(new ColorDrawable( background_color ));

				m_Button.setBackgroundColor(background_color);
				m_Text.setBackgroundColor(background_color);
				m_Text.setTextColor( text_color );
			}
		});
	}

	public void SetBackgroundColor(final int nBackgroundColor)
	{
		m_BackgroundColor = nBackgroundColor;
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	public void SetBorderColor(final int r, final int g, final int b)
	{
		// The color is stored so that later repaints, such as one from setEnabled, keep it.
		m_BorderColor = Color.rgb(r, g, b);
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	public void SetBorderWidth(final int nBorderWidth)
	{
		m_BorderWidth = nBorderWidth;
		SetColors(m_BorderColor, m_BackgroundColor);
	}

	public void SetText(final String text)
	{
		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				// Null or empty text is ignored, so any earlier text and its visibility stay.
				if (text != null && !text.isEmpty())
				{
					m_Text.setVisibility(VISIBLE);
					// "A &amp; B" becomes "A amp; B", then "A  B" after the second replace. The
					// stored width is not remeasured here; that happens only in SetStyle.
					String s	= text.replace("&", ""); // under android text button need only same text without special symbols
						   s	= s.replace("amp;", "");

					m_Text.setText(s.trim());
				}
			}
		});
	}

	public void	SetFocusPolicy( int focusPolicy )
	{
	}

	void SetStyle(final int style)
	{
		// Stored before posting, so icon setters queued afterward already see the new style.
		m_Style.set(style);

		CFxApplication.GetApplication().RunOnUIThread(new Runnable()
		{
			public void run()
			{
				switch (style)
				{
					case eIconOnly :
						m_Button.setVisibility(VISIBLE);
						m_Text.setVisibility(GONE);

						ApplyLayoutDirection(LinearLayout.HORIZONTAL);

						break;

					case eTextOnly :
						m_Button.setVisibility(GONE);
						m_Text.setVisibility(VISIBLE);

						ApplyLayoutDirection(LinearLayout.HORIZONTAL);

						break;

					case eTextBesideIcon :
						m_Button.setVisibility(VISIBLE);
						m_Text.setVisibility(VISIBLE);

						ApplyLayoutDirection(LinearLayout.HORIZONTAL);

						break;

					case eTextUnderIcon :
						m_Button.setVisibility(VISIBLE);
						m_Text.setVisibility(VISIBLE);

						ApplyLayoutDirection(LinearLayout.VERTICAL);

						break;
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// The active dialog's focus is cleared and this button takes focus even when no native
		// address is set.
		CFxJavaDialog dlg = CFxJavaDialog.GetActiveDialog();
		if(dlg != null)
			dlg.ClearFocus();

		requestFocus();

		if (m_iAddress == 0)
			return;

		final CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
		// The native call is posted to the message queue as a working-thread action and is not run
		// on the UI thread.
		mq.PostMessage(mq.new CFxWorkingThreadUIAction(new Runnable()
		{
			@Override
			public void run()
			{
				CFxToolButton.this.onClicked(m_iAddress);
			}
		}));
	}

	private native void onClicked(long iAddress);

	/**
	 * Hook for raw touch events; its onTouch does nothing, so a caller subclasses it and registers
	 * it with setOnCFxTouchListener.
	 */
	public static	class OnCFxTouchListener
	{
		public void onTouch(MotionEvent event)
		{
		}
	}

	///////////////////////////////////
	// CFxLayoutItem
	@Override
	public void SetPreferableSize( int nWidth, int nHeight )
	{
		// Once set, these values take priority in GetCalculatedWidth and GetCalculatedHeight.
		m_PreferableSize.SetDipWidth( nWidth );
		m_PreferableSize.SetDipHeight( nHeight );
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
	public int GetCalculatedWidth()
	{
		// Priority order: an explicit width, then MATCH_PARENT whenever text is showing, then
		// m_Width measured for an icon only.
		if ( m_PreferableSize.IsWidthSet() )
			return m_PreferableSize.GetPixelWidth();
		if( m_Text != null && m_Text.getVisibility() == VISIBLE )
			return LayoutParams.MATCH_PARENT;
		return m_Width;
	}

	@Override
	public int GetCalculatedHeight()
	{
		if( m_PreferableSize.IsHeightSet() )
			return m_PreferableSize.GetPixelHeight();
		return m_Height;
	}

	@Override
	public Vector<CFxLayoutItem> GetChildren()
	{
		// A leaf item with no child layout items.
		return null;
	}

	@Override
	public void Validate()
	{
		m_Valid.set( true );
	}

	@Override
	public void SetWeight( float fWeight )
	{
		m_Weight = fWeight;
	}

	@Override
	public float GetWeight()
	{
		return m_Weight;
	}

	@Override
	public void SetVisible( boolean bVisible )
	{
		m_bVisibility.set( bVisible );
	}

	@Override
	public boolean IsVisible()
	{
		return m_bVisibility.get();
	}

	@Override
	public void SetParent( CFxLayoutItem widget )
	{
		m_Parent = widget;
	}

	@Override
	public CFxLayoutItem GetParent()
	{
		return m_Parent;
	}

	@Override
	public boolean IsWidthExpanding()
	{
		// Never asks the layout to expand in either direction.
		return false;
	}

	@Override
	public boolean IsHeightExpanding()
	{
		return false;
	}

	@Override
	public boolean IsValid()
	{
		return m_Valid.get();
	}

	@Override
	public void Invalidate()
	{
		m_Valid.set( false );
	}

	OnCFxTouchListener	m_onCFxTouchListener;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(m_onCFxTouchListener!=null)
			m_onCFxTouchListener.onTouch(event);

		// Returning false leaves the event unconsumed, so onClick still fires for the same tap.
		return false;
	}

	public void	setOnCFxTouchListener(OnCFxTouchListener listener)
	{
		m_onCFxTouchListener=listener;
	}
}
