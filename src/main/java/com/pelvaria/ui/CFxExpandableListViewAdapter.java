/*
 * Supplies the rows for the property list, reading group names from a key list and their children
 * from a map keyed by the same names. Group positions index the key list and child positions index
 * that group's child list, so the map and list given to update must hold the same names. Each row
 * is rebuilt on every call: the stored widget is not shown itself but is read for its text,
 * enabled state and current item, and fresh views mirror it. A combo box child can be expanded in
 * place, which inserts one item row per combo item directly after the combo row.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

import java.util.HashMap;
import java.util.List;

public class CFxExpandableListViewAdapter extends BaseExpandableListAdapter
{
    private Context context;
    /**
     * Ordered group names; group position i refers to groupList.get(i).
     */
    private List<String> groupList;
    private HashMap<String, List<CFxExpandableListViewChild>> groupsHashMap;

    public CFxExpandableListViewAdapter(Context context, HashMap<String, List<CFxExpandableListViewChild>> hashMap, List<String> list) 
    {
        this.groupsHashMap = hashMap;
        this.context = context;
        this.groupsHashMap = hashMap;
        this.groupList = list;
    }

    /**
     * Callers pass both whenever groups change, because getGroupCount counts the map while
     * getGroup reads the list.
     */
    public void update(HashMap<String, List<CFxExpandableListViewChild>> hashMap, List<String> list) {
        groupsHashMap = hashMap;
        groupList = list;
    }

    /**
     * Used when only children changed; the key list is kept as it is.
     */
    public void update(HashMap<String, List<CFxExpandableListViewChild>> hashMap) {
        groupsHashMap = hashMap;
    }

    @Override
    public int getGroupCount() 
    {
        return groupsHashMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) 
    {
        return groupsHashMap.get(groupList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) 
    {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
        return groupsHashMap.get(groupList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) 
    {
        // Ids are plain positions and hasStableIds reports false, so rows are not tracked across
        // the insertion of combo item rows.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) 
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() 
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {
        String groupTitle = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if(isExpanded)
            view = inflater.inflate(R.layout.parent_layout_expanded, parent, false);
        else
            view = inflater.inflate(R.layout.parent_layout, parent, false);

        TextView parentTextView = (TextView) view.findViewById(R.id.textViewParent);
        parentTextView.setText(groupTitle);
        // Tags the title with the group name, which is the same as its displayed text.
        parentTextView.setTag(groupList.get(groupPosition));

        ImageView imgExpandCollapse = (ImageView) view.findViewById(R.id.ivIndicator);
        if (isExpanded)
            imgExpandCollapse.setImageResource(R.drawable.angle_double_up);
        else
            imgExpandCollapse.setImageResource(R.drawable.angle_double_down);

        view.setBackgroundDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.propertygroupitem));
        
        return view;
    }
    
    /**
     * Builds a horizontal row of left border, icon (plus a label for combo item rows), a copy of
     * the widget and right border, wrapped in a vertical layout; the last child of a group also
     * gets a bottom border strip. convertView is never reused.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
    {
        CFxExpandableListViewChild child = (CFxExpandableListViewChild) getChild(groupPosition, childPosition);
        View childWidget = child.getWidget();

        CFxImageView childIcon = new CFxImageView(context);
        childIcon.setImageBitmap(child.getBitmap());

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        childIcon.setLayoutParams(lparams);
        // Fixed pixel padding: 20 left and right, 10 top and bottom.
        childIcon.setPadding(20, 10, 20, 10);
        childIcon.setFocusable(false);

        LinearLayout verticallayout = new LinearLayout(context);
        verticallayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layout = new LinearLayout(context);

        LinearLayout.LayoutParams lpBorder = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
        View borderLeft = new View(context);
        borderLeft.setLayoutParams(lpBorder);
        borderLeft.setBackgroundResource(R.color.property_panel_group_border);
        View borderRight = new View(context);
        borderRight.setLayoutParams(lpBorder);
        borderRight.setBackgroundResource(R.color.property_panel_group_border);

        layout.addView(borderLeft);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // An item row under an expanded combo box shows the item's icon and text on a light gray
        // strip instead of an editor.
        if(child.getComboBoxHead() >= 0)
        {
            TextView tv = (TextView)childWidget;
            TextView newTv = new TextView(context);
            newTv.setLayoutParams(lp);
            newTv.setText(tv.getText());
            newTv.setEnabled(childWidget.isEnabled());
            newTv.setPadding(20, 20, 20, 20);
            if(childWidget.isEnabled())
            {
                // The shifted parts sum to 0xFF000000, opaque black, for enabled text; the
                // disabled branch below sums to 0xFF696969, a gray.
                newTv.setTextColor((0xFF << 24)+(0x00 << 16) + (0x00 << 8) + 0x00);
            }
            else
            {
                newTv.setTextColor((0xFF << 24)+(0x69 << 16) + (0x69 << 8) + 0x69);
            }

            LinearLayout ll = new LinearLayout(context);
            ll.setLayoutParams(lp);
            ll.setBackgroundColor(0xFFD4D4D4);

            ll.addView(childIcon);
            ll.addView(newTv);

            layout.addView(ll);
        }
        else
        {
            childIcon.setBackgroundDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.propertyicon));
            layout.addView(childIcon);
        }

        // Tags the source widget with "group,position", for example "Style,3" for the fourth child
        // of group Style; the position shifts when combo item rows are inserted above it.
        childWidget.setTag(groupList.get(groupPosition) +"," + String.valueOf(childPosition));

        if(childWidget instanceof CFxTextEdit)
        {
            CFxTextEdit te = (CFxTextEdit)childWidget;
            // A new editor is built on every bind and shows the source's text and enabled state.
            CFxTextEdit newTE = new CFxTextEdit(context);

            newTE.setText(te.getText());
            newTE.setLayoutParams(lp);
            newTE.setBackgroundDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.propertyitem));
            newTE.setEnabled(childWidget.isEnabled());

            // When the license check reports expiry, the copy cannot take focus and a tap only
            // shows the feature_not_availabe toast.
            if (LicensingAndroidUtils.getInstance().isExpired())
            {
                newTE.setFocusable(false);                
                newTE.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Toast.makeText(CFxApplication.GetApplication(), R.string.feature_not_availabe, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Links the source editor to the copy now on screen, so this link is replaced on every
            // bind.
            te.setSyncrTE(newTE);

            layout.addView(newTE);
        }
        else if(childWidget instanceof CFxComboBox)
        {
            CFxComboBox cb = (CFxComboBox)childWidget;

            TextView tv = new TextView(context);
            tv.setText(cb.GetText());
            tv.setLayoutParams(lp);
            tv.setPadding(20, 20, 20, 20);
            tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tv.setEnabled(childWidget.isEnabled());

            // Icon of the currently selected item; when it is null the icon view is left out
            // below.
            Bitmap bitmap = cb.GetItem(cb.GetCurrentIndex()).second;
            CFxImageView cbIcon = new CFxImageView(context);
            cbIcon.setImageBitmap(bitmap);
            cbIcon.setLayoutParams(lparams);
            cbIcon.setPadding(20, 10, 0, 10);

            CFxImageView indicator = new CFxImageView(context);
            indicator.setImageResource(R.drawable.angle_double_right);
            indicator.setLayoutParams(lparams);
            indicator.setPadding(20, 10, 20, 10);
            indicator.setEnabled(childWidget.isEnabled());
            // A disabled combo row shows its arrow at half opacity.
            if(!childWidget.isEnabled())
            {
                indicator.setAlpha(0.5f);
            }

            LinearLayout ll = new LinearLayout(context);
            ll.setLayoutParams(lp);

            // An expanded combo row uses the expanded background and a left-pointing arrow; a
            // collapsed one uses the plain item background and keeps the right-pointing arrow.
            if(child.isExpanded())
            {
                if(childWidget.isEnabled())
                {
                    tv.setTextColor((0xFF << 24)+(0x00 << 16) + (0x00 << 8) + 0x00);
                    childIcon.setBackgroundColor(0xFFFFFFFF);
                    // When expanded and enabled, the row icon gets a white background and one
                    // pixel less right padding.
                    childIcon.setPadding(childIcon.getPaddingLeft(), childIcon.getPaddingTop(), childIcon.getPaddingRight()-1, childIcon.getPaddingBottom());
                }
                else
                {
                    tv.setTextColor((0xFF << 24)+(0x69 << 16) + (0x69 << 8) + 0x69);
                }

                ll.setBackgroundDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.propertycbexpanded));
                indicator.setImageResource(R.drawable.angle_double_left);
            }
            else
            {
                ll.setBackgroundDrawable(CFxApplication.GetApplication().getResources().getDrawable(R.drawable.propertyitem));
            }

            if(bitmap != null)
                ll.addView(cbIcon);
            ll.addView(tv);
            ll.addView(indicator);

            layout.addView(ll);
        }

        layout.addView(borderRight);

        verticallayout.addView(layout);

        // The bottom strip closes the border frame drawn around the group.
        if(isLastChild)
        {
            LinearLayout.LayoutParams lpBorderBottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
            View borderBottom = new View(context);
            borderBottom.setLayoutParams(lpBorderBottom);
            borderBottom.setBackgroundResource(R.color.property_panel_group_border);
            verticallayout.addView(borderBottom);
        }

        return verticallayout;
    }

    /**
     * A row is selectable only while its source widget is enabled.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
        CFxExpandableListViewChild child = (CFxExpandableListViewChild) getChild(groupPosition, childPosition);
        View childWidget = child.getWidget();

        return childWidget.isEnabled();
    }

    /**
     * Toggles the expanded flag of an enabled combo box row, then inserts or removes its item
     * rows. Expanding a combo with 3 items at position 2 inserts rows at 3, 4 and 5, each with
     * head 2. Collapsing checks position+1 once per item and removes it when it is an item row.
     * Other widgets and disabled combo boxes are ignored.
     */
    void expandCombobox(int groupPosition, int childPosition)
    {
        CFxExpandableListViewChild child = (CFxExpandableListViewChild) getChild(groupPosition, childPosition);
        View childWidget = child.getWidget();
        if(childWidget instanceof CFxComboBox && childWidget.isEnabled())
        {
            child.setExpanded(!child.isExpanded());

            String sGroup = (String)getGroup(groupPosition);
            List<CFxExpandableListViewChild> groupChildren = groupsHashMap.get(sGroup);

            CFxComboBox cb = (CFxComboBox)childWidget;
            for(int i=0; i<cb.GetCount();i++)
            {
                if(child.isExpanded())
                {
                    CFxExpandableListViewChild cbChild = new CFxExpandableListViewChild();
                    cbChild.setComboBoxHead(childPosition);
                    TextView tv = new TextView(cb.getContext());
                    Pair<String, Bitmap> item = cb.GetItem(i);
                    tv.setText(item.first);
                    cbChild.setWidget(tv);
                    cbChild.setBitmap(item.second);
                    // Inserting at childPosition+1+i keeps the items in combo order directly after
                    // the head row.
                    groupChildren.add(childPosition+1+i, cbChild);
                }
                else
                {
                    // Each removal shifts the next item row into position+1, so the same index is
                    // read on every pass.
                    CFxExpandableListViewChild cbChild = groupChildren.get(childPosition+1);
                    if(cbChild.getComboBoxHead() >= 0)
                    {
                        groupChildren.remove(cbChild);
                    }
                }
            }

            // The list was changed in place; put stores the same instance again.
            groupsHashMap.put(sGroup, groupChildren);

            notifyDataSetChanged();
        }  
    }
}
