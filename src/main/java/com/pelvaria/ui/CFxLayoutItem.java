/*
 * Defines the contract each node in the layout tree follows: preferable and calculated sizes,
 * weight, visibility, parent links, children, and a valid flag that Invalidate clears.
 */
package com.pelvaria.ui;

import java.util.Vector;

public interface CFxLayoutItem {
	
	void SetPreferableSize(int w, int h);
	int GetPreferableWidth();
	int GetPreferableHeight();
	int GetCalculatedWidth();
	int GetCalculatedHeight();
	void Validate();
	void SetWeight (float weight);
	float GetWeight ();
	void SetVisible (boolean bVisible);
	void SetParent (CFxLayoutItem parent);
	CFxLayoutItem GetParent ();
	boolean IsValid ();
	void Invalidate ();
	Vector<CFxLayoutItem> GetChildren ();
	boolean IsHeightExpanding ();
	boolean IsWidthExpanding ();
	boolean IsVisible ();
}
