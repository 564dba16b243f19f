/*
 * Drives the command bar's snap-mode spinner: the list shows localized mode names, and choosing
 * one sends the matching modifier string to CFxRunCommandTool. The closed spinner shows a fixed
 * caption until a mode is chosen, and SetVisible resets it to that caption. The first selection
 * callback after setup is ignored, so attaching the adapter runs no command.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CFxEsnapChooser implements AdapterView.OnItemSelectedListener
{
    /**
     * Labels and m_Modifiers are parallel: index i of one matches index i of the other, so both
     * must keep the same order and length of 15.
     */
    private String[] m_EsnapModes = {CFxApplication.GetApplication().getResources().getString(R.string.endpoint),
            CFxApplication.GetApplication().getResources().getString(R.string.midpoint),
            CFxApplication.GetApplication().getResources().getString(R.string.from),
            CFxApplication.GetApplication().getResources().getString(R.string.center),
            CFxApplication.GetApplication().getResources().getString(R.string.quadrant),
            CFxApplication.GetApplication().getResources().getString(R.string.inference),
            CFxApplication.GetApplication().getResources().getString(R.string.intersection),
            CFxApplication.GetApplication().getResources().getString(R.string.extension),
            CFxApplication.GetApplication().getResources().getString(R.string.tangent),
            CFxApplication.GetApplication().getResources().getString(R.string.insert),
            CFxApplication.GetApplication().getResources().getString(R.string.node),
            CFxApplication.GetApplication().getResources().getString(R.string.parallel),
            CFxApplication.GetApplication().getResources().getString(R.string.perpendicular),
            CFxApplication.GetApplication().getResources().getString(R.string.nearest),
            CFxApplication.GetApplication().getResources().getString(R.string.none)};

    /**
     * Each modifier ends with a newline and is passed unchanged to ExecuteCommand; position 1
     * sends _MID followed by a newline.
     */
    private String[] m_Modifiers = {"_ENDP\n", "_MID\n", "_FROM\n", "_CEN\n", "_QUA\n", "_TT\n", "_INT\n", "_EXT\n", "_TAN\n", "_INS\n", "_NOD\n", "_PAR\n", "_PER\n", "_NEA\n", "_NON\n"};
    private Spinner m_Spinner;
    private ArrayAdapter<String> m_Adapter;
    private int m_iHeight;
    /**
     * False while the caption is shown; set by a real selection, cleared by SetVisible.
     */
    private boolean m_bChoosen;
    /**
     * Guards against the selection callback the spinner fires for its initial item.
     */
    private boolean m_bInitialized;
    private Activity m_Context;


    public CFxEsnapChooser(CFxDocumentActivity context)
    {
        m_Context = context;
        // 40dp in pixels, used as each drop-down row height; at density 2.0 this is 80.
        m_iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        m_bChoosen = false;

        m_Spinner = context.findViewById(R.id.command_bar_esnap);

        m_Adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, m_EsnapModes)
        {


            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v;

                // Until a mode is chosen the closed spinner shows the osnap_modes caption; passing
                // null makes super inflate a new view rather than reuse convertView.
                if (m_bChoosen == false)
                {
                    v = super.getView(position, null, parent);
                    ((TextView)v).setText(CFxApplication.GetApplication().getResources().getString(R.string.osnap_modes));
                }
                else
                    v = super.getView(position, convertView, parent);


                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getDropDownView(position, convertView, parent);
                view.setTag(position);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Every drop-down row gets the fixed m_iHeight, and its text is white.
                params.height = m_iHeight;
                view.setLayoutParams(params);

                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.WHITE);

                return view;
            }
        };



        m_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        m_Spinner.setAdapter(m_Adapter);
        m_Spinner.setOnItemSelectedListener(this);

        m_bInitialized = false;
    }

    public void SetVisible(final boolean bVisible)
    {
        // Posted to the UI thread, so it can be called from other threads.
        m_Context.runOnUiThread(new Runnable() {
            public void run()
            {
                m_Spinner.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
                m_bChoosen = false;
                // Refreshing the adapter redraws the closed spinner, which shows the caption again
                // now that m_bChoosen is false.
                m_Adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The first callback only sets the flag; later ones run commands.
        if (m_bInitialized == false)
        {
            m_bInitialized = true;
            return;
        }

        // An invisible spinner runs no command.
        if (m_Spinner.getVisibility() == View.VISIBLE)
        {
            m_bChoosen = true;
            CFxRunCommandTool.ExecuteCommand(m_Modifiers[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
