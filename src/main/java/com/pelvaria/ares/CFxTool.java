/*
 * A LinearLayout that acts as a ribbon tool button. It inflates a captioned or an icon-only layout
 * into itself, shows an icon from a drawable resource or an image file, and sends taps on itself
 * or its inner ImageButton through onClick to the subclass's DoAction. Activate and Deactivate
 * switch the selected state and the parent's background shape, and they show or hide the view
 * returned by GetChildView when there is one.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public abstract class CFxTool extends LinearLayout implements View.OnClickListener {
    protected String m_Command;
    protected String m_Caption;
    protected ViewGroup m_View;
    protected OnClickListener m_Listener;
    protected Animation m_ShowAnimation;
    protected Animation m_HideAnimation;
    protected int m_IconId = 0;

    public CFxTool(Context context, String caption, int icon, String fileName) {
        super(context);
        // Every tool gets the captioned layout except a CFxButtonTool whose caption is null or
        // empty, which gets the icon-only one. Init has to run first because it creates m_Button
        // and m_Text, which are used below.
        Init(context, !(this instanceof CFxButtonTool) || caption != null && caption.length() > 0);
        // Parsing Diesel if needed
        if (caption != null && caption.contains("$")) {
            caption = CFxJNIEntryPoint.ParseDIESEL(caption);
            boolean isGrayed = false;
            if (caption.length() != 0) {
                if (caption.startsWith("~")) {
                    isGrayed = true;
                    caption = caption.substring(1);
                } else if (caption.startsWith("!.")) {
                    caption = caption.substring(2);
                }
            }
            if (isGrayed) {
                setEnabled(false);
                // The override only dims the view. This base call is what makes isEnabled() false,
                // so onClick ignores taps on a grayed caption.
                super.setEnabled(false);
            }
        }
        m_Text.setText(caption);
        // An icon id of 0 means: look up a drawable named fileName in the resource package.
        // getIdentifier returns 0 when there is no such drawable, and the fileName is then treated
        // as a file path.
        if (icon == 0) {
            icon = (context.getResources().getIdentifier(fileName, "drawable", CFxApplication.GetApplication().GetResourcePackageName()));
        }
        if (icon > 0) {
            setIcon(icon);
        } else {
            setIcon(fileName);
        }
        m_View = null;
    }

    public CFxTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, false);
    }

    public CFxTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context, false);
    }

    public void OnAdded() {
    }

    private void Init(Context context, boolean showText) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts are inflated into this view, and each must provide the ribbon_button_button
        // and ribbon_button_text ids looked up next.
        inflater.inflate(showText ? R.layout.ribbon_button : R.layout.tool_button, this);
        m_Button = findViewById(R.id.ribbon_button_button);
        m_Text = findViewById(R.id.ribbon_button_text);
        m_Button.setOnClickListener(this);
        setOnClickListener(this);
        if (!showText) {
            m_Button.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setIcon(int id) {
        if (id > 0) {
            m_IconId = id;
            m_Button.setVisibility(VISIBLE);
            m_Button.setImageResource(id);
        } else {
            m_Button.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        m_Text.setText(text);
    }

    /**
     * Loads the image from a file and bounds it to the ribbon button size. A missing file hides
     * the button and leaves m_IconId unchanged, so getIcon still returns the last resource id, or
     * 0.
     */
    public void setIcon(String path) {
        File iconFile = new File(path);
        if (iconFile.exists()) {
            BitmapDrawable icon = new BitmapDrawable(getResources(), path);
            icon.setGravity(Gravity.FILL);
            icon.setTargetDensity(this.getResources().getDisplayMetrics());
            icon.setBounds(0, 0, CFxRibbon.BUTTON_WIDTH, CFxRibbon.BUTTON_HEIGHT);
            m_Button.setVisibility(VISIBLE);
            m_Button.setImageDrawable(icon);
        } else {
            m_Button.setVisibility(GONE);
        }
    }

    public int getIcon() {
        return m_IconId;
    }

    public abstract void DoAction();

    public void onClick(View view) {
        if (!isEnabled() || !CFxApplication.GetApplication().IsDocumentOpened())
            return;
        CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveTool(this);
        DoAction();
    }

    public View GetChildView() {
        return m_View;
    }

    public void setCommand(String cmd) {
        m_Command = cmd;
    }

    public String getCommand() {
        return m_Command;
    }

    public void setCaption(String caption) {
        m_Caption = caption;
        m_Text.setText(caption);
    }

    public void Deactivate(Animation anim) {
        View childView = GetChildView();
        if (childView != null) {
            childView.startAnimation(anim);
            childView.setVisibility(View.GONE);
        }
        m_Button.setSelected(false);
        ((View) m_Button.getParent()).setBackgroundResource(R.drawable.ribbon_inactive_shape);
    }

    public void Activate(Animation anim) {
        m_Button.setSelected(true);
        ((View) m_Button.getParent()).setBackgroundResource(R.drawable.ribbon_active_shape);
        View childView = GetChildView();
        if (childView != null) {
            childView.startAnimation(anim);
            childView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the alpha changes: 0.5 when disabled, 1.0 when enabled. super.setEnabled is not
        // called, so isEnabled() keeps its previous value and a dimmed unavailable command still
        // takes the tap that asks for the full version.
        final float disabledAlpha = 0.5f;
        final float enabledAlpha = 1.0f;
        float alpha = enabled ? enabledAlpha : disabledAlpha;
        m_Button.setAlpha(alpha);
        m_Text.setAlpha(alpha);
    }

    private ImageButton m_Button;
    private TextView m_Text;
}
