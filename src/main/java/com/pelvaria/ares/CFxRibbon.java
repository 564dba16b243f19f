/*
 * Ribbon bar view that shows the tools for the current context. Selection and grip contexts get
 * tools for the selected object class. Other contexts get tools for the deepest entry of a menu
 * breadcrumb kept in the application's shared menu item list and adapter. Tool lists arrive
 * through CFxToolSet result handlers, which replace the container's children, and at most one tool
 * is active at a time. InitRibbon must run before the other methods, because it sets the
 * containers, control panel and tool set they use.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CFxRibbon extends LinearLayout implements View.OnClickListener
{
	private String m_ClassName;

	/**
	 * Stack of scroll offsets: pushAndResetScrollPosition pushes one each time a new tool list is
	 * shown, and popScrollPositions removes them when the user goes back up the breadcrumb.
	 */
	private List<Integer> m_ScrollPositions = new LinkedList<Integer>();

    private ViewGroup m_ChildContainer;
    private LinearLayout m_Container;

	private ListView m_ControlPanel;

	private CFxToolSet m_ToolSet;

	private CFxTool m_ActiveTool;
    /**
     * Current tool set context. It is -1 until a context is set, so the first SetActiveToolSet
     * call is never skipped as unchanged.
     */
    private int m_iContext;
	
	/**
	 * Static, and overwritten by each constructor, so every ribbon shares the size computed last.
	 */
	public static int BUTTON_WIDTH = 50;
	public static int BUTTON_HEIGHT = 40; 

	Animation m_ShowAnimation;
	Animation m_HideAnimation;


	public CFxRibbon(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// In the layout editor, skip inflation and resource lookups.
		if (isInEditMode()) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ribbon_bar, this);
        // Converts 40 dp to pixels; for example, 40 dp becomes 120 px at a display density of 3.0.
        BUTTON_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        BUTTON_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());

		m_iContext = -1;
	}

    public void InitRibbon(CFxDocumentActivity activity, ViewGroup childContainer)
	{
        m_ChildContainer = childContainer;
        m_Container = (LinearLayout) activity.findViewById(R.id.ribbonbar);
        m_Container.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        
        m_ControlPanel = (ListView)findViewById(R.id.ribbon_control_list);
        m_ControlPanel.setAdapter(CFxApplication.GetApplication().GetMenuAdapter());
        m_ControlPanel.setDivider(new ColorDrawable(Color.BLACK));

		m_ToolSet = new CFxToolSet(activity);

		m_ShowAnimation = AnimationUtils.loadAnimation(activity, R.anim.menupad_show);
		m_HideAnimation = AnimationUtils.loadAnimation(activity, R.anim.menupad_hide);
		
		
		m_ChildContainer.addView(m_ToolSet.GetPluginTool().GetChildView());
		m_ToolSet.GetPluginTool().GetChildView().setVisibility(View.GONE);
		
		m_ClassName = null;
        // setZ exists only from Lollipop on. Together with bringToFront it keeps the child
        // container above its siblings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			m_ChildContainer.setZ(20f);

		m_ChildContainer.bringToFront();
	}
	
	public void setCommandName(String commandName)
	{
	}


	public void SetActiveToolSet(int iContext)
	{
        SetActiveToolSet(iContext, false);
    }

    /**
     * Skips the call when the context is unchanged, unless reset is true, which RestoreState uses
     * to force a rebuild. The active tool is closed before the new tools load.
     */
    public void SetActiveToolSet(int iContext, boolean reset)
    {	
		if (m_iContext == iContext && !reset) return;
        
		SetActiveTool(null);
        int oldContext = m_iContext;
        
        CFxToolSet.ResultHandler handler = new CFxToolSet.ResultHandler()
		{
			@Override
			public void onReady(List<CFxTool> tools)
			{
				SetTools(tools);
				pushAndResetScrollPosition();
			}
		};
		m_iContext = iContext;
		if (iContext == CFxToolSet.eSelection || iContext == CFxToolSet.eGrip)
		{
			m_ControlPanel.setVisibility(View.GONE);
			m_ToolSet.GetToolSet(m_iContext, GetObjectContextClassName(),
					handler);
		}
		else
		{
			ArrayList<CFxMenuItemInfo> items = CFxApplication.GetApplication().GetMenuItems();
			
			if (items != null && !items.isEmpty())
			{
				m_ControlPanel.setVisibility(View.VISIBLE);
				
				// The last item in the breadcrumb is the submenu currently shown.
				CFxMenuItemInfo menuItemInfo = items.get(items.size() - 1);
				
				m_ToolSet.PopulateRibbonTools(menuItemInfo, handler);
			}
			else 
			{
				m_ControlPanel.setVisibility(View.GONE);
				m_ToolSet.PopulateRibbonTools(null, handler);
			}
		}
	}


    public int GetActiveToolSet()
	{
		return m_iContext;
	}

	private void SetTools(List<CFxTool> tools)
	{
		m_Container.removeAllViews();
		for (CFxTool tool : tools)
		{
			AddTool(tool);
		}
	}

	/**
	 * Pushes the menu tool's definition as a new breadcrumb level in both the item list and the
	 * adapter. It then shows that level's tools and saves the current scroll offset.
	 */
	public void SetActiveToolSet(final CFxMenuTool menuTool)
	{
		ArrayAdapter<CFxMenuItemInfo> adapter = CFxApplication.GetApplication().GetMenuAdapter();
		ArrayList<CFxMenuItemInfo> items = CFxApplication.GetApplication().GetMenuItems();

		SetActiveTool(null);
		items.add(menuTool.m_Definition);
		adapter.add(menuTool.m_Definition);
		m_ControlPanel.setVisibility(View.VISIBLE);
		m_ToolSet.PopulateRibbonTools(menuTool.m_Definition, "",
				new CFxToolSet.ResultHandler()
		{
			@Override
			public void onReady(List<CFxTool> tools)
			{
				SetTools(tools);
				pushAndResetScrollPosition();
			}
		});
	}

	public void AddTool(CFxTool tool)
	{
		m_Container.addView(tool); 
		tool.OnAdded();
	}

	/**
	 * Saves the current offset before jumping to the top, so popScrollPositions can return to it
	 * later.
	 */
	private void pushAndResetScrollPosition()
	{
		ScrollView container = (ScrollView) findViewById(R.id.cp_container);
        this.m_ScrollPositions.add(container.getScrollY());
        container.scrollTo(0, 0);
    }
	
	/**
	 * i is the number of levels being left; zero, negative or larger-than-stack values leave the
	 * stack untouched. Example: with saved [10, 250, 40] and i = 2, it restores 250 and removes
	 * the last two entries, leaving [10].
	 */
	private void popScrollPositions(int i)
	{
		final ScrollView scrollContainer = (ScrollView) findViewById(R.id.cp_container);
       	// drop the saved scroll positions of the levels being left, so going back on nested menu items restores the scroll position of each submenu
       	int size = m_ScrollPositions.size();
		if (size < i || i <= 0) return;
		
       	final int restorePosition = m_ScrollPositions.get(size - i);

       	while (--i >= 0) {
       	    m_ScrollPositions.remove(size - 1);
       	    size--;
       	}
		
        post(new Runnable()
        {
            @Override 
            public void run()
            {
                // we have to post this so it has to run after the layout pass has been scheduled or executed
                // restore scroll position to the correct value
                scrollContainer.scrollTo(0, restorePosition);
            }
        });
    }
	
	public void setVisibe(boolean bVisible)
	{
		// Nothing to do when the current visibility already matches the request. Hiding also
		// closes the active tool.
		if (getVisibility() == View.VISIBLE == bVisible) return;
		
		if (bVisible) setVisibility(View.VISIBLE);
		else
		{	
			if (m_ActiveTool != null) SetActiveTool(null);
			setVisibility(View.GONE);
		}
	}
	
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	public final CFxTool getActiveTool()
	{
		return m_ActiveTool;
	}

	/**
	 * Selecting the tool that is already active toggles it off. Otherwise the previous tool is
	 * hidden with the hide animation before the new one is shown.
	 */
	public void SetActiveTool(CFxTool tool)
	{
        if (m_ActiveTool == tool && m_ActiveTool != null) {
            m_ActiveTool.Deactivate(m_HideAnimation);
            m_ActiveTool = null;
            return;
        }

		if (m_ActiveTool != null) m_ActiveTool.Deactivate(m_HideAnimation);
		
		m_ActiveTool = tool;
		
		if (tool != null)
		{
			tool.Activate(m_ShowAnimation);
		}
	}

	public CFxToolSet GetTools()
	{
		return m_ToolSet;
	}

	/**
	 * Tools reload only in the selection context and only when the name differs. The class name is
	 * compared by reference, not by content.
	 */
	public void SetObjectContextClassName(String class1)
	{
		if (m_iContext == CFxToolSet.eSelection && class1 != m_ClassName)
		{
			m_ClassName = class1;
		
			m_ToolSet.GetToolSet(m_iContext, class1,
				new CFxToolSet.ResultHandler()
			{
				@Override
				public void onReady(List<CFxTool> tools)
				{
					SetTools(tools);
				}
			});
		}
		else
		{
			m_ClassName = class1;
		}
	}

	/**
	 * Returns null outside the selection context, whatever name was stored.
	 */
	public String GetObjectContextClassName()
	{
		if (m_iContext != CFxToolSet.eSelection) return null;
		return m_ClassName;
	}

	/**
	 * Handles taps on a breadcrumb entry whose view tag is its level. Level 0 clears the whole
	 * breadcrumb and loads the main tool set. Level n keeps the first n items and reloads tools
	 * for item n-1. Example: with 4 items and level 2, two items are removed, item index 1 is
	 * shown, and two saved scroll positions are popped.
	 */
	@Override
	public void onClick(View v)
	{
		ArrayAdapter<CFxMenuItemInfo> adapter = CFxApplication.GetApplication().GetMenuAdapter();
		ArrayList<CFxMenuItemInfo> items = CFxApplication.GetApplication().GetMenuItems();
		
		int iLevel = (Integer) v.getTag();
		int scrollPositionsToPop;
		if (iLevel == 0)
		{
            scrollPositionsToPop = adapter.getCount();
			adapter.clear();
			items.clear();
			
			GetTools().GetToolSet(
					CFxToolSet.eMain,
					"",
					new CFxToolSet.ResultHandler()
			{
				@Override
				public void onReady(List<CFxTool> tools)
				{
					m_ControlPanel.setVisibility(View.GONE);
					SetTools(tools);
				}
			});
		}
		else
		{
			final int count = adapter.getCount();
			scrollPositionsToPop = count - iLevel;
			
			for (int i = count - 1; i>= iLevel; i--)
			{
				items.remove(items.size() - 1);
				adapter.remove(adapter.getItem(adapter.getCount() - 1));
			}
			
			CFxMenuItemInfo menuItemInfo = items.get(iLevel - 1);
			
			GetTools().PopulateRibbonTools(menuItemInfo, "",
					new CFxToolSet.ResultHandler()
			{
				@Override
				public void onReady(List<CFxTool> tools)
				{
					SetTools(tools);
				}
			});
		}

		// Closes any open tool directly, without the toggle logic in SetActiveTool.
		if (m_ActiveTool != null)
		{
			m_ActiveTool.Deactivate(m_HideAnimation);
			m_ActiveTool = null;
		}

        popScrollPositions(scrollPositionsToPop);
	}

	/**
	 * Requires InitRibbon to have run first. Forcing reset rebuilds the tools even though
	 * m_iContext was just set to the saved value.
	 */
	public void RestoreState(Bundle savedInstanceState)
	{
		m_iContext = savedInstanceState.getInt("ribbon_context");
		SetActiveToolSet(m_iContext, true);
	}
	public void SaveState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("ribbon_context", m_iContext);
	}

	/**
	 * Skipped in the selection context. It rebuilds the menu tools for the deepest breadcrumb
	 * level, or for the top level when the list is empty.
	 */
	public void Reload()
	{
		if (m_iContext == CFxToolSet.eSelection) return;
		ArrayList<CFxMenuItemInfo> items = CFxApplication.GetApplication().GetMenuItems();
		int iLevel = items.size();
		CFxMenuItemInfo info = (iLevel > 0) ? items.get(iLevel - 1) : null;
		m_ToolSet.PopulateRibbonTools(info, "", 
			new CFxToolSet.ResultHandler()
		{
			@Override
			public void onReady(List<CFxTool> tools)
			{
				SetTools(tools);
			}
		});
	}
	

}
