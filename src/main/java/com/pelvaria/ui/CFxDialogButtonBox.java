/*
 * A LinearLayout with no behaviour of its own; both constructors only pass their arguments to
 * LinearLayout, so it can be inflated from XML.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CFxDialogButtonBox extends LinearLayout {

	public CFxDialogButtonBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CFxDialogButtonBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
