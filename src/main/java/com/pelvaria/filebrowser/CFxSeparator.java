/*
 * A file-browser list row that shows as a section header: a bold title, an optional icon and a
 * filter switch with its label. The icon comes from a bitmap or a resource id. SetData sets up the
 * inherited row views for this role. It hides the size, progress, menu and arrow. It places the
 * filter controls according to screen size. The other overrides return empty values or do nothing,
 * so the row has no path, menu, date, size or click action.
 */
package com.pelvaria.filebrowser;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

public class CFxSeparator extends CFxFileBrowserItem
{
	/**
	 * A resource id of 0 means no resource icon; when m_iconBitmap is non-null, SetData uses it
	 * and ignores this id.
	 */
	int m_icon = 0;
	Bitmap m_iconBitmap = null;

	public CFxSeparator(String value)
	{
		super(value);
	}

	public CFxSeparator(String value, int iconID)
	{
		super(value);
		m_icon = iconID;
		m_iconBitmap = null;
	}

	public CFxSeparator(String value, Bitmap ico)
	{
		super(value);
		m_icon = 0;
		m_iconBitmap = ico;
	}

	public void SetData(View view)
	{
		Resources resources = CFxApplication.GetApplication().getResources();
		int cWhite = resources.getColor(R.color.rey);
		view.setBackgroundColor(cWhite);

		m_Filename.setVisibility(View.VISIBLE);
		m_FileProperties.setVisibility(View.GONE);
		m_Progressor.setVisibility(View.GONE);
		m_Menu.setVisibility(View.GONE);
		m_arrow.setVisibility(View.GONE);

		// Converts dp to pixels for the current density; at density 2.0, 10dp gives 20 px and 30dp
		// gives 60 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics());
		int preview = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, resources.getDisplayMetrics());

		// When there is no icon at all, the preview is hidden and the title gets a 30dp left
		// margin instead.
		if(m_iconBitmap != null)
		{
			m_rlPreviewContainer.setVisibility(View.VISIBLE);
			m_Preview.setVisibility(View.VISIBLE);
			m_Preview.setImageBitmap(m_iconBitmap);
			m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
			if(m_icon == 0)
			{
				m_rlPreviewContainer.setVisibility(View.GONE);
				m_Preview.setVisibility(View.GONE);
				LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) m_Filename.getLayoutParams();
				llp.setMargins(preview,0,0,0);
			}
			else
			{
				m_rlPreviewContainer.setVisibility(View.VISIBLE);
				m_Preview.setVisibility(View.VISIBLE);
				m_Preview.setImageResource(m_icon);
				m_Preview.setScaleType(ImageView.ScaleType.CENTER);
			}

		m_Filename.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams lppSwFilter = (RelativeLayout.LayoutParams)m_swFilter.getLayoutParams();
		RelativeLayout.LayoutParams lppTvFilter = (RelativeLayout.LayoutParams)m_tvFilter.getLayoutParams();
		// The mask keeps only the size bits, so large and xlarge both pass the >= LARGE test and
		// get the centered layout.
		int screenLayout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			//Large and xLarge screen sizes
			lppSwFilter.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			lppTvFilter.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			lppTvFilter.addRule(RelativeLayout.LEFT_OF,R.id.swFilter);
		} else {
			//Small and normal screen sizes
			lppSwFilter.addRule(RelativeLayout.BELOW,R.id.ll_filename_and_props);
			lppTvFilter.addRule(RelativeLayout.ALIGN_TOP,R.id.swFilter);
			lppTvFilter.addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
		}
		lppTvFilter.setMargins(preview, 0, padding, padding);
		m_swFilter.setLayoutParams(lppSwFilter);
		m_tvFilter.setLayoutParams(lppTvFilter);

		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();

		// For the root folder of this provider, the method returns before the filter block, so the
		// filter controls' visibility is not changed here.
		if ((browser.GetFileList().GetProvider() instanceof CFxAresKudoContentProvider)&&
				(browser.GetAresKudo().GetCurrentFolder() == browser.GetAresKudo().GetRootFolder()))
			return;

		boolean visible = browser.findViewById(R.id.btn_back).getVisibility()==View.VISIBLE;

		// The filter controls are shown only while the browser's back button is visible.
		if(visible)
		{
			m_tvFilter.setVisibility(View.VISIBLE);
			m_swFilter.setVisibility(View.VISIBLE);
			boolean filterFlag = browser.GetFileList().m_filtered;
			m_swFilter.setChecked(filterFlag);

			// Filtering is reapplied only when the flag is on, so the list matches the switch.
			if(filterFlag)
				browser.GetFileList().FilterItems(filterFlag);
		}

	}

	@Override
	public void SaveLocal()
	{
	}

	public String GetFullPathName()
	{
		// A separator has no file behind it, so it has no path.
		return null;
	}

	public String GetDisplayName()
	{
		return GetFileUri();
	}

	@Override
	boolean HasMenu()
	{
		return false;
	}

	@Override
	public String GetLastModified()
	{
		return "";
	}

	@Override
	public void OnClick()
	{
	}

	@Override
	public long GetSize()
	{
		return 0;
	}
}
