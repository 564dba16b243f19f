/*
 * Shows a dialog of object snap modes as rows of paired checkboxes over one bit mask. It reads the
 * mask from the engine when the dialog is created and lets each checkbox flip its bit. Select-all
 * and clear-all buttons replace the whole mask. The edited mask is written back as an OSMODE
 * set-variable command only when OK is pressed. The adapter and the dialog share the working mask
 * field, and the adapter rebuilds every checkbox from it after each change.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

public class CFxSnapsDialog extends CFxGetValueDialog {

    /**
     * This value is the OR of every nonzero item value below: 0x007F from the first array plus
     * 0x3B80 from the second. It sets all listed modes and leaves bit 0x0400, which no item uses,
     * clear.
     */
    private static int SELECT_ALL = 0x3BFF;
    private static int CLEAR_ALL = 0x0;

    /**
     * `Title` is the checkbox label and `Value` is the single mask bit the checkbox controls.
     */
    protected final class CFxOsnapDialogItem
    {
        protected String Title;
        protected int Value;
        protected boolean State;
        protected CFxOsnapDialogItem(String title, int value, boolean state) {
            Title = title;
            Value = value;
            State = state;
        }
    }

    /**
     * This is the working mask. It is loaded from `getOSMODE` when the dialog is created, changed
     * by the checkboxes and buttons, and sent to the engine only on OK.
     */
    private int m_iCurrentOsnapMode;
    CFxOsnapDialogItem [] m_arrOsnapGeom;
    CFxOsnapDialogItem [] m_arrOsnapObject;

    /**
     * Row i shows `object_items[i]` and `geom_items[i]` side by side, so both arrays must be at
     * least as long as `getCount`.
     */
    private class OsnapAdapter extends ArrayAdapter<CFxOsnapDialogItem> {

        CFxOsnapDialogItem[] object_items;
        CFxOsnapDialogItem[] geom_items;

        public OsnapAdapter(Context context, int res, CFxOsnapDialogItem[] object_items, CFxOsnapDialogItem[] geom_items) {
            // No list is passed to the base class. The overridden `getCount` and `getView` read
            // the two arrays instead.
            super(context, res);
            this.object_items = object_items;
            this.geom_items = geom_items;
        }

        @Override
        public int getCount() {
            // The row count comes from the object array alone. The geometry array is padded to the
            // same length of seven.
            return object_items.length;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.osnap_row, parent, false);
            }

            CheckBox object = (CheckBox) view.findViewById(R.id.osnap_object);
            CheckBox geom = (CheckBox) view.findViewById(R.id.osnap_geom);
            // Listeners are removed before `setChecked`. Without this, rebinding a recycled row
            // would fire the previous listener and flip a bit in the mask.
            object.setOnCheckedChangeListener(null);
            geom.setOnCheckedChangeListener(null);

            object.setText(object_items[position].Title);
            // The row position is stored as the tag, and the listeners read it back to find their
            // item.
            object.setTag(position);

            geom.setText(geom_items[position].Title);
            geom.setTag(position);

            boolean bChecked;

            // Example: with a mask of 0x0005, Endpoint (0x0001) and Center (0x0004) are checked
            // and the others are not.
            bChecked = ((m_iCurrentOsnapMode & object_items[position].Value) != 0);
            object.setChecked(bChecked);

            bChecked = ((m_iCurrentOsnapMode & geom_items[position].Value) != 0);
            geom.setChecked(bChecked);

            // The padding entry has an empty title and is hidden. Its value of 0 also keeps it
            // unchecked.
            if (geom_items[position].Title.isEmpty())
                geom.setVisibility(View.GONE);
            else
                geom.setVisibility(View.VISIBLE);

            object.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer index = (Integer) buttonView.getTag();

                    // XOR flips only this item's bit, for example 0x0005 ^ 0x0002 = 0x0007. This
                    // matches the checkbox because the box was checked from that same bit.
                    m_iCurrentOsnapMode ^= object_items[index].Value;
                }
            });

            geom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Integer index = (Integer) buttonView.getTag();

                    m_iCurrentOsnapMode ^= geom_items[index].Value;
                }
            });

            return view;
        }
    }

    private OsnapAdapter m_Adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calls `super.onCreate`, not `super.onCreateDialog`, and then builds a fresh
        // `AlertDialog`.
        super.onCreate(savedInstanceState);

        Resources res = CFxApplication.GetApplication().getResources();

        m_arrOsnapObject = new CFxOsnapDialogItem[]{
                new CFxOsnapDialogItem(res.getString(R.string.endpoint), 0x0001, false),
                new CFxOsnapDialogItem(res.getString(R.string.midpoint), 0x0002, false),
                new CFxOsnapDialogItem(res.getString(R.string.center), 0x0004, false),
                new CFxOsnapDialogItem(res.getString(R.string.node), 0x0008, false),
                new CFxOsnapDialogItem(res.getString(R.string.quadrant), 0x0010, false),
                new CFxOsnapDialogItem(res.getString(R.string.intersection), 0x0020, false),
                new CFxOsnapDialogItem(res.getString(R.string.insertion), 0x0040, false),
        };

        // The last entry pads this array to the seven rows of the object array.
        m_arrOsnapGeom = new CFxOsnapDialogItem[]{
                new CFxOsnapDialogItem( res.getString(R.string.perpendicular), 0x0080, false ),
                new CFxOsnapDialogItem( res.getString(R.string.tangent), 0x0100, false ),
                new CFxOsnapDialogItem( res.getString(R.string.nearest), 0x0200, false ),
                new CFxOsnapDialogItem( res.getString(R.string.appintersection), 0x0800, false ),
                new CFxOsnapDialogItem( res.getString(R.string.extension), 0x1000, false ),
                new CFxOsnapDialogItem( res.getString(R.string.parallel), 0x2000, false ),
                new CFxOsnapDialogItem(  "", 0, false ),
        };

        m_iCurrentOsnapMode = CFxAresJni.getOSMODE();

        Activity document = CFxApplication.GetApplication().GetActiveDocument();
        AlertDialog.Builder builder = new AlertDialog.Builder(document);
        builder.setTitle( R.string.osnap_modes );

        View dialogView = LayoutInflater.from(CFxApplication.GetApplication()
                .getApplicationContext()).inflate(R.layout.osnap, null);
        builder.setView(dialogView);

        ListView osnapList = (ListView) dialogView.findViewById(R.id.osnap_list);

        m_Adapter = new OsnapAdapter(dialogView.getContext(), R.layout.osnap_row, m_arrOsnapObject, m_arrOsnapGeom);
        osnapList.setAdapter(m_Adapter);

        Button btnSelectAll = (Button) dialogView.findViewById(R.id.btnSelectAll);
        btnSelectAll.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                m_iCurrentOsnapMode = SELECT_ALL;
                // Rebinding every row brings all checkboxes in line with the replaced mask.
                m_Adapter.notifyDataSetChanged();
            }
        });

        Button btnClrAll = (Button) dialogView.findViewById(R.id.btnClrAll);
        btnClrAll.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                m_iCurrentOsnapMode = CLEAR_ALL;
                m_Adapter.notifyDataSetChanged();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Example: a mask of 3 sends "'_SETVARIABLE\nOSMODE\n3\n" to the active document.
                String command = "'_SETVARIABLE\n" + "OSMODE\n" + m_iCurrentOsnapMode + "\n";
                CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(command);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel drops the working mask, so the engine's OSMODE stays as it was.
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }

    public static CFxSnapsDialog newInstance() {
        return new CFxSnapsDialog();
    }

}
