/*
 * Hosts an ExpandableListView of named groups, each holding child widgets with icons, and drives
 * it through static methods that take the target view. Every static method posts its work to the
 * active document's UI thread, changes the shared group map and key list, then hands both to the
 * adapter and notifies it. Clear records which groups were open by name and FinishUpdate reopens
 * them, so a rebuild is expected to run Clear, then AddGroup and AddViewToGroup, then
 * FinishUpdate. A child click either toggles a combo box's inline item rows or selects one of
 * those rows.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CFxExpandableListView extends LinearLayout
{
    /**
     * Opaque value stored by SetThis and returned unchanged by GetThis; nothing else in this class
     * reads it.
     */
    private long m_iAddress;
    ExpandableListView expandableListView;
    CFxExpandableListViewAdapter m_adapter;
    /**
     * Insertion-ordered, so iterating its keys gives groups in the order they were added, and
     * group index i in the list view is the i-th key.
     */
    LinkedHashMap<String, List<CFxExpandableListViewChild>> m_groupsHashMap;
    /**
     * Ordered snapshot of the map's keys; the adapter resolves group positions through it, so it
     * is rebuilt whenever a group is added or removed.
     */
    List<String> m_groupsHashMapKeys;
    /**
     * Names of the groups that were expanded when Clear last ran; FinishUpdate reads them.
     */
    List<String> m_expandedGroups;
    /**
     * Target icon size set by SetIconSize; -1 means icons keep the size they were created with.
     */
    int mIconWidth = -1;
    int mIconHeight = -1;


    /**
     * Uses the active document activity as context, so an active document must exist when this
     * constructor runs.
     */
    public CFxExpandableListView() 
    {
        super(CFxApplication.GetApplication().GetActiveDocument());
        Init(CFxApplication.GetApplication().GetActiveDocument());
    }

    public CFxExpandableListView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        Init(context);
    }

    public void SetThis(long iAddress)
    {
        m_iAddress = iAddress;
    }

    public long GetThis()
    {
        return m_iAddress;
    }

    private void Init(Context context) 
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this layout itself, so the expandableList view becomes a child and the
        // findViewById call below can find it.
        layoutInflater.inflate(R.layout.expandablelist, this);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableList);
        m_groupsHashMap = new LinkedHashMap<String, List<CFxExpandableListViewChild>>();
        // Starts empty; the adapter receives this same map and list.
        m_groupsHashMapKeys = new ArrayList<String>(m_groupsHashMap.keySet());
        m_expandedGroups = new ArrayList<String>();
        m_adapter = new CFxExpandableListViewAdapter(getContext(), m_groupsHashMap, m_groupsHashMapKeys);
        expandableListView .setAdapter(m_adapter);
        // FOCUS_AFTER_DESCENDANTS lets editable widgets inside rows take focus before the list
        // itself does.
        expandableListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int groupPosition) 
            {
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int groupPosition) 
            {
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) 
            {
                CFxExpandableListViewChild child = (CFxExpandableListViewChild)m_adapter.getChild(groupPosition, childPosition);

                // A row with a non-negative head is an item row inserted under an expanded combo
                // box; any other row is an ordinary property row.
                if(child.getComboBoxHead() >= 0)
                {
                    // When the license check reports expiry, item selection is blocked and only a
                    // toast is shown.
                    if(LicensingAndroidUtils.getInstance().isExpired())
                    {
                        Toast.makeText(CFxApplication.GetApplication(), R.string.feature_not_availabe, Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                        CFxExpandableListViewChild childhead = (CFxExpandableListViewChild)m_adapter.getChild(groupPosition, child.getComboBoxHead());
                        View childWidget = childhead.getWidget();
                        if(childWidget instanceof CFxComboBox)
                        {
                            CFxComboBox cb = (CFxComboBox)childWidget;
                            // Converts the row position to a combo item index: with the head at 2,
                            // a click at 5 selects item 5 - 2 - 1 = 2.
                            cb.ItemSelected(childPosition - child.getComboBoxHead() -1);
                        }
                    }
                }
                else
                {
                    // For an enabled combo box row this inserts or removes its item rows; the
                    // adapter ignores other widgets.
                    m_adapter.expandCombobox(groupPosition, childPosition);
                }
                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
    }

    public ExpandableListView getExpandableListView() 
    {
        return expandableListView;
    }

    /**
     * Adds an empty group named sGroup; reusing a name keeps that group's place in the order but
     * replaces its children with an empty list.
     */
    static void AddGroup(final CFxExpandableListView el, final String sGroup) 
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                List<CFxExpandableListViewChild> newGroupItem = new ArrayList<CFxExpandableListViewChild>();
                el.m_groupsHashMap.put(sGroup, newGroupItem);
                // A new key list is built rather than edited, so it again matches the map's order.
                el.m_groupsHashMapKeys = new ArrayList<String>(el.m_groupsHashMap.keySet());
                el.m_adapter.update(el.m_groupsHashMap, el.m_groupsHashMapKeys);
                el.m_adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removing an unknown name leaves the map unchanged but still refreshes the adapter.
     */
    static void RemoveGroup(final CFxExpandableListView el, final String sGroup) 
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                el.m_groupsHashMap.remove(sGroup);
                el.m_groupsHashMapKeys = new ArrayList<String>(el.m_groupsHashMap.keySet());
                el.m_adapter.update(el.m_groupsHashMap, el.m_groupsHashMapKeys);
                el.m_adapter.notifyDataSetChanged();
            }
        });
    }

    static void Clear(final CFxExpandableListView el)
    {   
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // Expansion state is recorded by group name, because group positions change once
                // the groups are rebuilt.
                el.m_expandedGroups.clear();
                int i = 0;
                for (String sGroup : el.m_groupsHashMapKeys) 
                {
                    if(el.expandableListView.isGroupExpanded(i)) 
                    {
                        el.m_expandedGroups.add(sGroup);
                    }
                    i++;
                }
                el.m_groupsHashMap.clear();
                // This is the list the adapter currently holds, so the map and the key list both
                // end with zero entries.
                el.m_groupsHashMapKeys.clear();
                el.m_adapter.update(el.m_groupsHashMap, el.m_groupsHashMapKeys);
                el.m_adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reopens each current group whose name was recorded by the last Clear; expandGroup takes the
     * name's index in the key list, so if "B" was open and the keys are now [A, B], group 1 is
     * expanded.
     */
    static void FinishUpdate(final CFxExpandableListView el)
    {   
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                int i = 0;
                for (String sGroup : el.m_groupsHashMapKeys) 
                {
                    if(el.m_expandedGroups.contains(sGroup)) 
                    {
                        el.expandableListView.expandGroup(i);
                    }
                    i++;
                }
            }
        });
    }

    /**
     * Enables or disables the source widget of every child; if no document is active, the call
     * does nothing. The adapter reads isEnabled when it builds rows, so the change shows on the
     * next redraw.
     */
    static void SetEnabled(final CFxExpandableListView el, final boolean on)
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if (document != null)
        {
            document.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (String sGroup : el.m_groupsHashMapKeys) 
                    {
                        List<CFxExpandableListViewChild> groupChildren = el.m_groupsHashMap.get(sGroup);
                        for(CFxExpandableListViewChild child : groupChildren)
                        {
                            View v = child.getWidget();
                            v.setEnabled(on);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Only icons added by later AddViewToGroup calls are scaled; existing icons keep their size.
     */
    static void SetIconSize(final CFxExpandableListView el, final int w, final int h)
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
               el.mIconWidth = w;
               el.mIconHeight = h;
            }
        });
    }

    /**
     * Appends a child row holding view and an icon built from data as a w-by-h ARGB_8888 pixel
     * array, so data needs at least w*h entries. Group names not already added through AddGroup
     * are ignored.
     */
    static void AddViewToGroup(final CFxExpandableListView el, final String sGroup, final View view, final int w, final int h, final int[] data)
    {
        CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(el.m_groupsHashMap.containsKey(sGroup))
                {
                    List<CFxExpandableListViewChild> groupChildren = el.m_groupsHashMap.get(sGroup);
                    CFxExpandableListViewChild child = new CFxExpandableListViewChild();
                    child.setWidget(view);

                    Bitmap icon = Bitmap.createBitmap(data, w, h, Bitmap.Config.ARGB_8888);
                    if(el.mIconWidth >= 0 && el.mIconHeight >= 0)
                    {
                        // Scales without filtering, and only once SetIconSize has set both sizes
                        // to 0 or more.
                        icon = Bitmap.createScaledBitmap(icon, el.mIconWidth, el.mIconHeight, false);
                    }
                    child.setBitmap(icon);

                    groupChildren.add(child);
                    el.m_groupsHashMap.put(sGroup, groupChildren);
                    // Only the map is passed because no group was added, so the key list is still
                    // valid.
                    el.m_adapter.update(el.m_groupsHashMap);
                    el.m_adapter.notifyDataSetChanged();

                    // Tells text edits and combo boxes which panel they are placed in.
                    if(view instanceof CFxTextEdit)
                    {
                        CFxTextEdit te = (CFxTextEdit)view;
                        te.setInPropertyWindow(el);
                    }
                    else if(view instanceof CFxComboBox)
                    {
                        CFxComboBox cb = (CFxComboBox)view;
                        cb.setInPropertyWindow(el);
                    }
                }
            }
        });
    }
}
