/*
 * Holds one list row's data: the source widget, its icon, whether a combo box row is expanded,
 * and, for inserted combo item rows, the position of their head row.
 */
package com.pelvaria.ui;

import android.graphics.Bitmap;
import android.view.View;

public class CFxExpandableListViewChild 
{
    private boolean expanded = false;
    /**
     * -1 marks an ordinary row; an item row stores the position of its combo box row.
     */
    private int comboboxHeadPos = -1;
    private View view;
    private Bitmap bitmap;

    public CFxExpandableListViewChild(){}

    public void setComboBoxHead(int iPos)
    {
        comboboxHeadPos = iPos;
    }

    public int getComboBoxHead()
    {
        return comboboxHeadPos;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public View getWidget() {
        return view;
    }

    public void setWidget(View view) {
        this.view = view;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
