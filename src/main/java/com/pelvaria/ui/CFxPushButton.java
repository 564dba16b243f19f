package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class CFxPushButton extends LinearLayout implements View.OnClickListener, CFxLayoutItem, View.OnTouchListener
{
	TextView m_Text;
	ImageButton m_Button;
	CFxPreferableSizeHandler m_PreferableSize;
	int m_Width, m_Height;
	int m_BorderColor = CFxApplication.GetApplication().getResources().getColor(R.color.dark);
	int m_BackgroundColor = 0;
	int m_TextColor = Color.WHITE;
	int m_DisabledBorderColor = CFxApplication.GetApplication().getResources().getColor(R.color.clone);
	int m_DisabledBackgroundColor = CFxApplication.GetApplication().getResources().getColor(R.color.jango);
	int m_BorderWidth = 1;
	
	static int	s_Dim = 0;  // 36dp
	static int	s_Dip1 = 0; // 1dp
	static int	s_Dip1p4 = 0; // 1.4dp
	static int	s_ImagePadding = 0; // 5dp
	
	private long	m_iAddress; // Address of the C++ object
	View	m_View;
	float m_Weight = 0;
	private AtomicBoolean m_bVisibility =  new AtomicBoolean(true);
	CFxLayoutItem  m_Parent = null;
	AtomicBoolean m_Valid = new AtomicBoolean(true);
	
	static final int ELIDE_NONE = 0;
	static final int ELIDE_RIGHT = 1;
	
	OnCFxTouchListener  m_onCFxTouchListener;

	public static class OnCFxTouchListener
	{
		public void	onTouch(MotionEvent event)
		{
		}
	}
	
	public CFxPushButton()
	{
		super(CFxApplication.GetApplication());
		init(CFxApplication.GetApplication());
	}
	public CFxPushButton(final Context context)
	{
		super(context);
		init(context);
	}

	public CFxPushButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CFxPushButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	void	SetThis(final long iAddress)
	{
		m_iAddress = iAddress;
	}
	
	long	GetThis()
	{
		return m_iAddress;
	}

	void init(final Context context)
	{
		m_PreferableSize = new CFxPreferableSizeHandler();
		setOrientation(LinearLayout.HORIZONTAL);
		final CFxApplication app = CFxApplication.GetApplication();
		
		if (CFxPushButton.s_Dim == 0)
		{
			CFxPushButton.s_Dim = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	                36,
	                app.getResources().getDisplayMetrics());
		}
		
		if (CFxPushButton.s_Dip1 == 0)
		{
			CFxPushButton.s_Dip1 = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	                1,
	                app.getResources().getDisplayMetrics());
		}
		
		if (CFxPushButton.s_Dip1p4 == 0)
		{
			CFxPushButton.s_Dip1p4 = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	                1.4f,
	                app.getResources().getDisplayMetrics());
		}
		
		if (CFxPushButton.s_ImagePadding == 0)
		{
			CFxPushButton.s_ImagePadding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
	                5,
	                app.getResources().getDisplayMetrics());
		}
		m_Width = m_Height = CFxPushButton.s_Dim;
	    
	    app.RunOnUIThread(new Runnable() 
	    {
	        public void run()
	        {
	        	Context	actualContext = context;
	        	CFxDocumentActivity activeDocument = app.GetActiveDocument();
	        	if (activeDocument != null)
	        	{
	        		actualContext = activeDocument;
	        	}
	    		
	    		m_View = LayoutInflater.from(actualContext).inflate(R.layout.push_button, null);
	    		m_Text = (TextView)m_View.findViewById(R.id.pushbutton_text);
	    		m_Button = (ImageButton)m_View.findViewById(R.id.pushbutton_button);
				m_Button.setPadding(s_ImagePadding, s_ImagePadding, s_ImagePadding, s_ImagePadding);
	    		m_Button.setOnClickListener(CFxPushButton.this);
	    		m_View.setOnClickListener(CFxPushButton.this);
				m_Button.setOnTouchListener(CFxPushButton.this);
				m_View.setOnTouchListener(CFxPushButton.this);
	    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    		params.setMargins(CFxPushButton.s_Dip1, CFxPushButton.s_Dip1, CFxPushButton.s_Dip1, CFxPushButton.s_Dip1);
	    		SetColors();
	    		addView(m_View, 0, params);
				setMinimumWidth(m_Width);
				m_View.setMinimumWidth(m_Width);
				m_Text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        };
	    });
	}
	
	@Override
	public void	setEnabled(final boolean enabled)
	{
		final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	CFxPushButton.super.setEnabled(enabled);
            	m_View.setEnabled(enabled);
            	m_Button.setEnabled(enabled);
            	m_Button.setClickable(enabled);
            	m_Button.setAlpha(enabled ? 1.0f : 0.3f);
            	SetColors();
            };
        });
	}
	
	public void	SetResourceIcon(final String iconName)
	{
		final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	int id = app.getResources().getIdentifier(iconName, "drawable",
            			app.GetPackageName());
    			m_Button.setVisibility(View.VISIBLE);
    			m_Button.invalidate();
    			m_Button.setImageResource(id);
    			m_Button.setScaleType(ImageView.ScaleType.CENTER);
    			
    			if(id != 0)
    			{
    				m_Text.setGravity(Gravity.CENTER_VERTICAL);
    			}
    			
    			if(m_Text.getVisibility() == View.VISIBLE)
    			{
    				ViewGroup.LayoutParams lpl = m_Button.getLayoutParams();
    				if(lpl instanceof LinearLayout.LayoutParams)
    				{
    					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lpl;
    					int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
    							21.0f,
    			                app.getResources().getDisplayMetrics());
    			        int padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
    			        		7.0f,
    			                app.getResources().getDisplayMetrics());
    					lp.width = width;
    					m_Button.setPadding(padding, padding, 0, padding);
    				}
    			}
            };
        });
	}
	
	public void SetIcon(final int w, final int h, final int data[])
	{
		final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	Bitmap bitmap = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
    			m_Button.setVisibility(View.VISIBLE);
    			m_Button.invalidate();
    			m_Button.setImageBitmap(bitmap);
    			m_Button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			
    			if(bitmap != null)
    			{
    				m_Text.setGravity(Gravity.CENTER_VERTICAL);
    			}
    			
    			if(m_Text.getVisibility() == View.VISIBLE)
    			{
    				ViewGroup.LayoutParams lpl = m_Button.getLayoutParams();
    				if(lpl instanceof LinearLayout.LayoutParams)
    				{
    					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lpl;
    					int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
    							21.0f,
    			                app.getResources().getDisplayMetrics());
    			        int padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
    			        		7.0f,
    			                app.getResources().getDisplayMetrics());
    					lp.width = width;
    					m_Button.setPadding(padding, padding, 0, padding);
    				}
    			}
            };
        });
	}

	private void	SetColors()
	{
        final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	int bc = CFxPushButton.this.isEnabled() ? m_BackgroundColor : m_DisabledBackgroundColor;
            	int bcc = CFxPushButton.this.isEnabled() ? m_BorderColor : m_DisabledBorderColor;
            	int tc = CFxPushButton.this.isEnabled() ? m_TextColor : m_DisabledBorderColor;

    			if (m_BorderWidth > 0)
    			{
    				GradientDrawable gradientDrawable = new GradientDrawable();
    				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    				gradientDrawable.setColor(bc);
    				gradientDrawable.setStroke(m_BorderWidth * CFxPushButton.s_Dip1p4, bcc);
    				setBackground(gradientDrawable);
    			} else
    			{
    				setBackground(new ColorDrawable(bc));
    			}
    			m_Button.setBackgroundColor(bc);
    			m_Text.setTextColor(tc);
            };
        });
	}

	public void	SetBackgroundColor(final int backgroundColor)
	{
		m_BackgroundColor = backgroundColor;
		SetColors();
	}
	
	public void	SetTextColor(final int textColor)
	{
		m_TextColor = textColor;
		SetColors();
	}
	
	public void	SetBorderColor(final int r, final int g, final int b)
	{
		m_BorderColor = Color.rgb(r, g, b);
		SetColors();
	}
	
	public void	SetBorderWidth(final int borderWith)
	{
		m_BorderWidth = borderWith;
		SetColors();
	}
	
	public void	SetText(final String text, final int mode)
	{
        final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable() 
        {
            public void run()
            {
            	if (text == null || text.isEmpty())
            	{
            		m_Text.setVisibility(View.GONE);
            		m_Text.setText("");
            		return;
            	}
            	else
            	{
            		m_Text.setVisibility(View.VISIBLE);
            	}
    	    	
    	    	String strText = text.replace("&&", "\u0001").replace("&amp;&amp;", "\u0001").replace("&amp;", "").replace("&", "").replace("\u0001", "&");
        		m_Text.setText(strText);

        		switch(mode)
            	{
	        		case ELIDE_NONE:
	        		{
	    				m_Text.setEllipsize(null);
	    				m_Text.setSingleLine(false);
	        		}
	        		break;
	        		
	        		case ELIDE_RIGHT:
	        		{
	        			m_Text.setEllipsize(TextUtils.TruncateAt.END);
	        			m_Text.setSingleLine();
	        		}
	        		break;
            	}
    			
    			ViewGroup.LayoutParams lpl = m_Button.getLayoutParams();
    			if(lpl instanceof LinearLayout.LayoutParams)
    			{
    				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)lpl;
    				lp.weight = 0;
            		if (m_Button.getVisibility() == View.VISIBLE)
            		{
            			int width = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
            					21.0f,
            	                app.getResources().getDisplayMetrics());
            	        int padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
            	        		7.0f,
            	                app.getResources().getDisplayMetrics());
            			lp.width = width;
            			m_Button.setPadding(padding, padding, 0, padding);
            		} 
    			}    			
    			if (m_bVisibility.get())
    			{
    				m_Text.setVisibility(View.VISIBLE);
    			}
            };
        });
	}

    public void SetTextAlignment(final int alignment)
    {
        final CFxApplication app = CFxApplication.GetApplication();
        app.RunOnUIThread(new Runnable()
        {
            public void run()
            {
                if(alignment == 1)
                {
                    m_Text.setGravity(Gravity.CENTER_VERTICAL);
                }
                else
                {
                    m_Text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            };
        });
    }

	@Override
	public void onClick(final View arg0)
	{
		CFxJavaDialog activeDialog = CFxJavaDialog.GetActiveDialog();
		if (activeDialog != null)
		{
			activeDialog.ClearFocus();
		}
		requestFocus();
		final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
		queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable()
        {
            public void run()
            {
            	CFxPushButton.this.onClicked(CFxPushButton.this.m_iAddress);
            }
        }));
	}
	
	private native void		onClicked(long iThis);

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
		else
		{
			if(m_Text != null && m_Text.getVisibility() == View.VISIBLE)
			{
				return LinearLayout.LayoutParams.MATCH_PARENT;
			}
		}
		return m_Width;
	}

	@Override
	public int	GetCalculatedHeight()
	{
		if (m_PreferableSize.IsHeightSet())
		{
			return m_PreferableSize.GetPixelHeight();
		}
		return m_Height;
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

	public void SetFocusPolicy(int focusPolicy) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(m_onCFxTouchListener != null)
			m_onCFxTouchListener.onTouch(event);

		return false;
	}

	public void setOnCFxTouchListener(OnCFxTouchListener m_onCFxTouchListener) {
		this.m_onCFxTouchListener = m_onCFxTouchListener;
	}
}
