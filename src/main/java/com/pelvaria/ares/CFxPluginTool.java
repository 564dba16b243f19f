/*
 * A ribbon tool whose pop-up is a list of installed plugins. Each row shows the plugin name, a
 * Load/Unload button and an Uninstall button, and each button runs a text command through
 * CFxRunCommandTool. Activate rebuilds the list from the application's plugin set and opens the
 * pop-up only when at least one plugin exists; otherwise it clears the ribbon's active tool. Each
 * row reads its loaded flag from shared preferences when it is bound. For that reason
 * OnItemChanged rebinds the affected visible row after a state change, and OnPluginUninstalled
 * rebuilds the whole list and closes the tool once it is empty.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

public class CFxPluginTool extends CFxTool
{
    /**
     * Binds one plugin name per row. The loaded state comes from the "com.pelvaria.ares.PLUGINS"
     * preferences, keyed by plugin name.
     */
    public class CFxPluginListAdapter extends ArrayAdapter<String>
    {
        /**
         * Converts a 40 dp row height to pixels using the active document's display metrics; at
         * density 2.0 this gives 80 px. The value is computed for each adapter, so an active
         * document must exist whenever an adapter is built.
         */
        private int m_iRowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().GetActiveDocument().getResources().getDisplayMetrics());

        /**
         * Holds booleans keyed by plugin name; a name with no entry reads as not loaded.
         */
        SharedPreferences m_PluginPreferences;

        public CFxPluginListAdapter(Context context, CFxPluginTool tool, String[] objects)
        {
            // The tool argument is not stored. getView inflates the row layout itself instead of
            // relying on ArrayAdapter's default row.
            super(context, R.layout.layersmenurow, objects);

            m_PluginPreferences = CFxApplication.GetApplication().getSharedPreferences("com.pelvaria.ares.PLUGINS", Context.MODE_PRIVATE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
             String plugin_name = getItem(position);
             CFxButtonTool load_plugin_tool;
             CFxButtonTool uninstall_plugin_tool;

             LinearLayout ll;

             // A recycled row already has the two buttons at child indices 1 and 2, inserted below
             // when the row was first built. The inflated layout must therefore have at least one
             // child of its own so that index 1 is valid.
             if(convertView != null)
             {
                ll = (LinearLayout)convertView;
                load_plugin_tool = (CFxButtonTool)ll.getChildAt(1);
                uninstall_plugin_tool = (CFxButtonTool)ll.getChildAt(2);
             }
             else
             {
                 // Both buttons share this one params object, so the RIGHT gravity set before each
                 // addView applies to both.
                 LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.WRAP_CONTENT, m_iRowHeight);
                 LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                 ll = (LinearLayout) inflater.inflate(R.layout.layersmenurow, parent, false);

                 load_plugin_tool = new CFxButtonTool(parent.getContext())
                 {
                     @Override
                     public void onClick(View v)
                     {
                         // m_Command holds the command set during binding below, so a recycled
                         // button always runs the command for the plugin its row currently shows.
                         CFxRunCommandTool.ExecuteCommand(m_Command);
                     }

                     public void Activate(Animation anim)
                     {
                        super.Activate(anim);
                     }

                     public void Deactivate(Animation anim)
                     {
                        super.Deactivate(anim);
                     }
                 };
                 pars.gravity = Gravity.RIGHT;
                 ll.addView(load_plugin_tool, 1, pars);

                 uninstall_plugin_tool = new CFxButtonTool(parent.getContext())
                 {
                     @Override
                     public void onClick(View v)
                     {
                         CFxRunCommandTool.ExecuteCommand(m_Command);
                     }

                     public void Activate(Animation anim)
                     {
                        super.Activate(anim);
                     }

                     public void Deactivate(Animation anim)
                     {
                        super.Deactivate(anim);
                     }
                 };
                 pars.gravity = Gravity.RIGHT;
                 ll.addView(uninstall_plugin_tool, 2, pars);
             }

             TextView text = (TextView)ll.findViewById(R.id.label);
             text.setText(plugin_name);

             // For a plugin named X with a true flag, the first button reads Unload and sends
             // "_UNLOADPLUGIN\nX\n". With a false or missing flag it reads Load and sends
             // "_LOADPLUGIN\nX\n".
             boolean is_loaded = m_PluginPreferences.getBoolean(plugin_name, false);
             String command = "";
             if (is_loaded)
             {
                load_plugin_tool.setText("Unload");
                command = "_UNLOADPLUGIN\n" + plugin_name + "\n";
                load_plugin_tool.setCommand(command);
            }
             else
             {
                load_plugin_tool.setText("Load");
                command = "_LOADPLUGIN\n" + plugin_name + "\n";
                load_plugin_tool.setCommand(command);
             }

            // The Uninstall command is set again on every bind because a recycled row may have
            // belonged to a different plugin.
            uninstall_plugin_tool.setText("Uninstall");
            command = "_UNINSTALLPLUGIN\n" + plugin_name + "\n";
            uninstall_plugin_tool.setCommand(command);

            return ll;
        }
    }

    public CFxPluginTool(Context context, final String tag, final int id, final String text)
    {
        super(context, tag, id, text);

        ListView v = new ListView(context);
        v.setDivider( new ColorDrawable(Color.BLACK));
        v.setDividerHeight(1);

        // The list starts with an empty adapter; Activate replaces it with the real list each
        // time.
        String plugin_list[] = new String[0];
        CFxPluginListAdapter adapter = new CFxPluginListAdapter(context, this, plugin_list);
        v.setAdapter(adapter);

        // The pop-up stays hidden until activation. It is laid out full width and centred in its
        // parent.
        m_View = v;
        m_View.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        m_View.setLayoutParams(lp);
        m_View.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_tool_background));
    }

    public CFxPluginTool(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CFxPluginTool(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing; opening the tool is handled in Activate.
     */
    @Override
    public void DoAction()
    {
    }

    public void Activate(Animation animation)
    {
        FillPluginList();

        CFxPluginListAdapter adapter = (CFxPluginListAdapter) ((ListView)m_View).getAdapter();

        // With no plugins the pop-up is never shown and the ribbon's active tool is cleared
        // instead. FillPluginList has already shown the empty-list toast.
        if (adapter.getCount() != 0)
        {
            super.Activate(animation);
        }
        else
        {
            (CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar()).SetActiveTool(null);
        }
    }

    public void Deactivate(Animation animation)
    {
        // Skips the base deactivation when the pop-up is not showing, for example after Activate
        // found no plugins.
        if (m_View.getVisibility() != VISIBLE)
            return;

        super.Deactivate(animation);
    }

    void OnItemChanged(String plugin_name, boolean loaded)
    {
        ListView l = (ListView)m_View;
        CFxPluginListAdapter adapter = (CFxPluginListAdapter) l.getAdapter();
        // getPosition returns -1 for a name that is not in the current list, so changes to such a
        // plugin are ignored.
        int position = adapter.getPosition(plugin_name);

        if (position != -1)
        {
            // Rebind the visible row in place
            int child = position - l.getFirstVisiblePosition();
            // The child index is counted from the first visible row: position 7 with first visible
            // 5 gives child 2. For an off-screen row getChildAt returns null, so getView builds a
            // new row that nothing uses.
            adapter.getView(position, l.getChildAt(child), l);
        }
    }

    void OnPluginUninstalled(String plugin_name)
    {
        // Rebuilds from the application's current plugin set so that the removed plugin drops out,
        // then closes the tool if no plugins remain.
        FillPluginList();

        ListView l = (ListView)m_View;
        CFxPluginListAdapter adapter = (CFxPluginListAdapter) l.getAdapter();

        if (adapter.getCount() == 0)
        {
            (CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar()).SetActiveTool(null);
        }
    }

    private void FillPluginList()
    {
        CFxDocumentActivity document_activity = CFxApplication.GetApplication().GetActiveDocument();

        Set<String> plugin_names_set = CFxApplication.GetApplication().GetPluginList();

        // Copies the set into an array in the set's iteration order, which becomes the row order.
        // Every call installs a new adapter rather than updating the old one.
        String[] plugin_names = new String[plugin_names_set.size()];
        int index = 0;
        Iterator<String> iterator = plugin_names_set.iterator();
        while (iterator.hasNext())
        {
            plugin_names[index] = iterator.next();
            index++;
        }

        CFxPluginListAdapter adapter = new CFxPluginListAdapter(document_activity, this, plugin_names);

        ((ListView)m_View).setAdapter(adapter);

        // Because the toast is raised here, both Activate and OnPluginUninstalled tell the user
        // when the list is empty.
        if (adapter.getCount() == 0)
        {
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.no_loaded_plugins), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

    }
}
