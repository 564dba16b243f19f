/*
 * Shows a single-choice ListView under a centered header and refills it on each Activate according
 * to the view tag, matched case-insensitively: "layers" lists the active document's layers and
 * "layout" lists sheets from the layout manager. Each row is a CFxMenuItemInfo whose command
 * strings run through CFxRunCommandTool when its buttons or label are tapped. setMenuItems
 * installs a fresh CFxListAdapter and checks the row flagged m_active. OnSheetChanged later moves
 * that check and the on/off icon to the newly active sheet. Layer rows carry a second command, so
 * the adapter gives them a freeze button.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CFxListTool extends CFxTool
{
    public CFxListTool(Context context, String resid, int iconcount, String commandIdentifier)
    {
        super(context, resid, iconcount, commandIdentifier);

        ListView view = new ListView(context);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Density comes from the physical horizontal dpi rather than DisplayMetrics.density, so
        // xdpi 320 gives 2.0 and a header round(60 × 2.0) = 120 pixels tall.
        float density = dm.xdpi / 160.0f;

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(60.0f * density));

        header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setGravity(Gravity.CENTER);
        header.setLayoutParams(lp);

        // A non-selectable header row shifts every adapter item down by getHeaderViewsCount();
        // setCheckedItem and the label click handler add that offset.
        view.addHeaderView(header, 0, false);

        // Single choice lets getCheckedItemPosition report the one active row, which setMenuItems
        // scrolls to and OnSheetChanged reads.
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        m_View = view;

        m_View.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        m_View.setLayoutParams(lp2);
        m_View.setBackgroundColor(getResources().getColor(R.color.vader200));
    }
    /**
     * These inflation constructors create neither the ListView nor the header, so Activate,
     * setMenuItems and OnSheetChanged depend on the four-argument constructor.
     */
    public CFxListTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CFxListTool(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Content is rebuilt before the superclass runs; getTag must be non-null, and any other tag
     * leaves header and adapter unchanged.
     */
    public void Activate(Animation anim)
    {
        // set content
        String tag = getTag().toString();

        if (tag.compareToIgnoreCase("layers") == 0)
        {
            header.setText(R.string.layerlist);
            setMenuItems(CFxListTool.GetLayersMenuContent());
        }
        else if (tag.compareToIgnoreCase("layout") == 0)
        {
            header.setText(R.string.sheetmanager);
            setMenuItems(CFxListTool.GetLayoutMenuContent());
        }

        super.Activate(anim);
    }

    /**
     * The adapter must be set before setCheckedItem, because check state refers to positions in
     * the current adapter.
     */
    public void setMenuItems(CFxMenuItemInfo[] items)
    {
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();

        ListView view = (ListView)m_View;

        view.setAdapter(new CFxListAdapter(doc, items));

        setCheckedItem(items);

        view.smoothScrollToPosition(view.getCheckedItemPosition());
    }

    /**
     * Assumes layout content: the previously checked row gets the off icon, a fresh layout query
     * is used only to find the active sheet's index, and the row now checked in the adapter's
     * existing items gets the on icon.
     */
    public void OnSheetChanged()
    {
        if (m_View.getVisibility() != View.VISIBLE)
        {
            return;
        }
        
        ListView view = (ListView)m_View;

        // set inactive
        CFxMenuItemInfo item = (CFxMenuItemInfo)view.getItemAtPosition(view.getCheckedItemPosition());
        item.m_active = false;
        item.m_IconId = R.drawable.layout_off;

        // check active
        setCheckedItem(GetLayoutMenuContent());

        // set active
        item = (CFxMenuItemInfo)view.getItemAtPosition(view.getCheckedItemPosition());
        item.m_active = true;
        item.m_IconId = R.drawable.layout_on;
    }

    /**
     * Checks only the first non-null active item; with one header and the active item at index 2,
     * list position 3 is checked. Null slots are skipped, and if nothing is active the current
     * check stays.
     */
    private void setCheckedItem(CFxMenuItemInfo[] items)
    {
        ListView view = (ListView)m_View;

        // find active item and set check state
        for (int i = 0; i < items.length; i++)
        {
            CFxMenuItemInfo item = items[i];

            if (item != null && item.m_active == true)
            {
                view.setItemChecked(view.getHeaderViewsCount() + i, true);
                break;
            }
        }
    }

    public void DoAction()
    {
        //dummy
    }

    /**
     * One row per layer in the manager's index order; the array has exactly GetCount entries.
     */
    static public CFxMenuItemInfo[] GetLayersMenuContent()
    {
        int count;
        String cmd;
        String active;
        boolean bStateOn;
        boolean bFreezeOn;
        CFxLayerManagerJni layerManager;
        CFxDocumentActivity activeDoc;

        activeDoc = CFxApplication.GetApplication().GetActiveDocument();

        layerManager = activeDoc.GetLayerManager();
        count = layerManager.GetCount();
        active = layerManager.GetActiveName();
        ArrayList<CFxMenuItemInfo> menuItems = new ArrayList<CFxMenuItemInfo>();
        
        for (int i=0; i<count; i++)
        {
            String layername = layerManager.GetName(i);
            bStateOn = layerManager.GetState(i);
            bFreezeOn = layerManager.GetFreezeState(i);

            String _s = "'_-LAYER\n" +
                    ((bStateOn) == true ? "_OFF\n" : "_ON\n") + //true means on and the function allows to change it so you have to pass false so that the layer is on
                    '"' + layername + '"' +
                    "\n\n";

            // The command switches the layer to the opposite of its state while the icon shows the
            // current state, so a visible layer gets "_OFF" with layer_on.
            CFxMenuItemInfo item = new CFxMenuItemInfo(_s, ((bStateOn) == true ? R.drawable.layer_on : R.drawable.layer_off), layername);


            _s = "'_-LAYER\n" +
                    ((bFreezeOn) == true ? "_THAW\n" : "_FREEZE\n") + //true means frozen and the function allows to change it so you have to pass false so that the layer thaw
                    '"' + layername + '"' +
                    "\n\n";

            // A non-empty m_Command2 is what makes the adapter give this row a second button.
            item.m_Command2 = _s;
            item.m_IconId2 = ((bFreezeOn == true) ? R.drawable.layer_freeze : R.drawable.layer_unfrozen);

            if ( layername.equals(active) )
                item.m_active = true;

            menuItems.add(item);
        }

        return menuItems.toArray(new CFxMenuItemInfo[count]);
    }

    /**
     * Sheets are placed by tab order rather than enumeration index, so the array follows tab
     * order.
     */
    static public CFxMenuItemInfo[] GetLayoutMenuContent()
    {
        String active;
        int iconId;
        String layoutname;
        int tabOrder;
        boolean bActive;
        int layoutCount;

        layoutCount = CFxLayoutManagerJni.getCount();
        active = CFxLayoutManagerJni.getActive();

        CFxMenuItemInfo[] menuItems = new CFxMenuItemInfo[layoutCount];
        CFxMenuItemInfo item;

        for (int i=0; i<layoutCount; i++)
        {
            layoutname = CFxLayoutManagerJni.getName(i);
            tabOrder = CFxLayoutManagerJni.getTabOrder(layoutname);

            if(layoutname.contentEquals(active) == true)
            {
                iconId = R.drawable.layout_on;
                bActive = true;
            }
            else
            {
                iconId = R.drawable.layout_off;
                bActive = false;
            }

            // the first tab is always activated as "Model"
            String _s = "_SHEET_CONTROL\n" + "_ACTIVATE\n" + (tabOrder == 0 ? "Model" : layoutname) + "\n";

            item = new CFxMenuItemInfo(_s, iconId, layoutname);
            item.m_active = bActive;

            // Out-of-range tab orders are dropped and a shared tab order keeps only the later
            // sheet; three sheets at tab orders 0, 1 and 5 leave menuItems[2] null.
            if (tabOrder >= 0 && tabOrder < layoutCount)
                menuItems[tabOrder] = item;
        }

        return menuItems;
    }

    private TextView header;

    public class CFxListAdapter extends ArrayAdapter<CFxMenuItemInfo>
    {
        private int m_iWidth;

        public CFxListAdapter(Context context, CFxMenuItemInfo[] menuItems)
        {
            super(context, R.layout.layersmenurow,menuItems);

            // 40 dp in pixels from the active document's metrics, 80 px at density 2.0, used for
            // button width and height.
            m_iWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, CFxApplication.GetApplication().GetActiveDocument().getResources().getDisplayMetrics() );
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            final CFxMenuItemInfo item = getItem(position);
            LayoutInflater inflater;
            LinearLayout row;

            // isEmpty is called on m_Command2, so every item needs a non-null m_Command2.
            final boolean bLayerTool = (item.m_Command2.isEmpty() == false);

            CFxButtonTool menuToolVisualStateTool = null;
            CFxButtonTool menuToolFreezeAll = null;

            // A new row gets the visibility button at child index 0 and, for layer rows, the
            // freeze button at index 1; the recycled branch reads them back by those indexes, so
            // the insertion order must not change.
            if (null == convertView)
            {
                // create a new view of my layout and inflate it in the row
                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.layersmenurow, parent, false);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(m_iWidth, m_iWidth);

                //insert the CFxButtonTool as a child dynamically
                menuToolVisualStateTool = new CFxButtonTool(parent.getContext()) {

                    @Override
                    public void onClick(View view) {
                        // Reads the button's m_Command at click time rather than a captured item,
                        // so a recycled button runs what it holds when tapped.
                        CFxRunCommandTool.ExecuteCommand(m_Command);
                    }
                };

                ((LinearLayout) convertView).addView(menuToolVisualStateTool, 0, lp);

                if(bLayerTool == true)
                {
                    menuToolFreezeAll = new CFxButtonTool(parent.getContext()) {

                        @Override
                        public void onClick(View view) {
                            CFxRunCommandTool.ExecuteCommand(m_Command);
                        }
                    };

                    ((LinearLayout) convertView).addView(menuToolFreezeAll, 1, lp);
                }
            }
            else
            {
                menuToolVisualStateTool = (CFxButtonTool)((LinearLayout) convertView).getChildAt(0);

                if(bLayerTool == true)
                    menuToolFreezeAll = (CFxButtonTool)((LinearLayout) convertView).getChildAt(1);
            }

            // get text view
            final TextView label = (TextView) convertView.findViewById(R.id.label);

            // set text attribute
            label.setText(item.m_Label);

            // A new listener is set on every bind so it captures the current item and position.
            // Layer labels set CLAYER to the quoted name and check the tapped row, adding the
            // header offset; layout labels run the item's sheet activation command.
            label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    if(bLayerTool == true) {
                        CFxRunCommandTool.ExecuteCommand("_SETVARIABLE\n" + "CLAYER" + "\n" + '"' + item.m_Label + '"' + "\n");

                        ((ListView) parent).setItemChecked(((ListView) parent).getHeaderViewsCount() + position, true);
                    }
                    else
                        CFxRunCommandTool.ExecuteCommand(item.m_Command);
                }
            });


            // set command
            menuToolVisualStateTool.setCommand(item.m_Command);

            // set icon
            menuToolVisualStateTool.setIcon(item.m_IconId);

            menuToolVisualStateTool.setVisibility(View.VISIBLE);

            if(bLayerTool == true)
            {
                menuToolFreezeAll.setCommand(item.m_Command2);
                // set icon
                menuToolFreezeAll.setIcon(item.m_IconId2);

                menuToolFreezeAll.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
