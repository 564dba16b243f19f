/*
 * Loads help links itself and shows the flipper holding the WebView, together with its button row,
 * once a page finishes loading. iFinished counts finished loads against a threshold that depends
 * on the Android version. The static iCalls lets only the first instance created in the process
 * start with one load already counted.
 */
package com.pelvaria.ares;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public class CFxHelpWebViewClient extends WebViewClient 
{
	
	private boolean loaded = false;
	private int iFinished = 0;
	private String lastUrl ="";
	private static int iCalls = 0;

	public CFxHelpWebViewClient()
	{
		iCalls++;
		if(iCalls == 1)
			iFinished = 1;
	}
	
	private String getHtm(String url)
	{
		// Example: for "a%2Fb.htm#top" the name starts after "%2F" and ends after ".htm", giving
		// "b.htm"; without ".htm" after the start, or for the table of contents page, the rest of
		// the string is returned.
		int indBeg = url.lastIndexOf("%2F");
		if(indBeg < 0)
			indBeg = url.lastIndexOf("/") + 1;
		else
			indBeg = indBeg + 3;
		int indHtm = url.lastIndexOf(".htm");
		if (url.contains("table_of_contents.htm") || indHtm < indBeg)
			return url.substring(indBeg);
		else
			return url.substring(indBeg,indHtm + 4);
	}
	
	@Override public boolean shouldOverrideUrlLoading (WebView view, String url)		
	{
		boolean bLog = true;
		if(bLog)
		{
			String currUrl = view.getUrl();
			String lastUrl = getHtm(url);
			String finUrl = getHtm(currUrl);
			
			if(lastUrl.compareTo(finUrl) == 0)
				if(loaded)
					return false;
				else
					loaded = true;			
			else
			{
				loaded = false;
				if (url.contains("command_reference_chart.htm") || url.contains("command_reference_menus.htm"))
				{
					setVisibility(view, View.INVISIBLE);
					iFinished = -1;
				}


			}
			view.loadUrl(url);
		}
		return true;
	}

    @Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if (url.contains("quicktour"))
			setVisibility(view, View.VISIBLE);
		 else
			 if (CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_custom_help) == 1)
				 setVisibility(view, View.VISIBLE);
		else if (url.contains("%2F"))
		{
			// Example: after a command reference link sets iFinished to -1, Lollipop and later
			// show the view on the second finished page whose URL contains "%2F", and older
			// versions on the third.
			int finishLimit = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? 0 : 1;

			if(iFinished >= finishLimit)	
				setVisibility(view, View.VISIBLE);
						
				iFinished++;
			}
		}

	private void setVisibility(WebView view, int visibility) {
		ViewFlipper vf = ((ViewFlipper)view.getParent());
		if (vf == null)
			return;
		vf.setVisibility(visibility);

			LinearLayout main =  (LinearLayout)vf.getParent();
			LinearLayout buttons_layout = ((LinearLayout)main.getChildAt(2)); // 2 is index of layout with buttons
			// Children already GONE are skipped, so they stay hidden when the row is shown.
			for (int i = 0, c = buttons_layout.getChildCount(); i<c;i++)
				if (buttons_layout.getChildAt(i).getVisibility() != View.GONE)
					buttons_layout.getChildAt(i).setVisibility(visibility);
	}
}
