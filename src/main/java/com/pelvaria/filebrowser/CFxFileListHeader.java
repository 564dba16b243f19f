/*
 * Shows a header row for the file list with a title, an optional bitmap icon and three filter
 * controls: a sort-mode spinner, a drawings-only switch and an order checkbox. It also writes
 * those controls' state back as the file list's current filter. Bind ties this header to a
 * recycled ViewHolder and fills the controls from the list's current filter. Any change to a
 * control then goes through UpdateFilter, which reads all three controls from that same holder. So
 * Bind must have run before any listener fires.
 */
package com.pelvaria.filebrowser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

public class CFxFileListHeader extends CFxFileBrowserItem
		implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener
{

	int m_icon;
	Bitmap m_iconBitmap;
	ViewHolder m_ViewHolder;
	boolean m_bStartup;

	public CFxFileListHeader(String a_type)
	{
		super(a_type);
		m_icon = 0;
		m_bStartup = false;
		m_iconBitmap = null;
	}

	public CFxFileListHeader(String a_type, int a_icon)
	{
		super(a_type);
		m_icon = a_icon;
		m_iconBitmap = null;
		m_ViewHolder = null;
		m_bStartup = false;
	}

	public CFxFileListHeader(String a_type, Bitmap a_icon)
	{
		super(a_type);
		m_icon = 0;
		m_iconBitmap = a_icon;
		m_ViewHolder = null;
		m_bStartup = false;
	}

	public CFxFileListHeader(String a_type, boolean a_bStartup)
	{
		super(a_type);
		m_icon = 0;
		m_iconBitmap = null;
		m_ViewHolder = null;
		m_bStartup = a_bStartup;
	}

	/**
	 * The returned layout id also serves as the view type, chosen by a boolean resource. Both
	 * layouts must hold every view id that ViewHolder looks up.
	 */
	public int GetViewType()
	{
		Resources l_Res = CFxApplication.GetApplication().getResources();

		if ( l_Res.getBoolean(R.bool.file_list_filter_layout_two_lines) )
			return R.layout.file_list_filter_two_lines;
		else
			return R.layout.file_list_filter_one_line;
	}

	/**
	 * The spinner's entries come from the sorting_mode array. A spinner position is therefore an
	 * index into that array, and it is stored as is in Filter._type.
	 */
	public static class ViewHolder extends BaseViewHolder
	{
		public TextView m_Title;
		public ImageView m_Icon;
		public ImageView m_Spacer;
		public Switch m_DWGOnly;
		public CheckBox m_Order;
		public Spinner m_SortingType;

		public ViewHolder(View itemView)
		{
			super(itemView);
			m_Title = (TextView)itemView.findViewById(R.id.file_list_filter_title);
			m_Icon = (ImageView)itemView.findViewById(R.id.file_list_filter_icon);
			m_Spacer = (ImageView)itemView.findViewById(R.id.file_list_filter_spacer);
			m_DWGOnly = (Switch)itemView.findViewById(R.id.file_list_filter_drawings);
			m_Order = (CheckBox)itemView.findViewById(R.id.file_list_filter_order);
			m_SortingType = (Spinner)itemView.findViewById(R.id.file_list_filter_mode);

			ArrayAdapter<CharSequence> l_Adapter = ArrayAdapter.createFromResource(
					CFxApplication.GetApplication(),
					R.array.sorting_mode, R.layout.file_list_filter_spinner);

			l_Adapter.setDropDownViewResource(R.layout.file_list_filter_spinner_dropdown);
			m_SortingType.setAdapter(l_Adapter);
		}
	}

	/**
	 * Listeners are taken off the previous holder, which may now serve another row. They are
	 * attached to the new one only after its controls are filled, so setting the switch and
	 * checkbox from the filter does not reach UpdateFilter.
	 */
	public void Bind(BaseViewHolder defaultHolder, int position)
	{
		if (m_ViewHolder != null)
		{
			m_ViewHolder.m_SortingType.setOnItemSelectedListener(null);
			m_ViewHolder.m_DWGOnly.setOnCheckedChangeListener(null);
			m_ViewHolder.m_Order.setOnCheckedChangeListener(null);
		}

		m_ViewHolder = (ViewHolder)defaultHolder;

		m_ViewHolder.m_Title.setText(GetFileName());

		// Only a bitmap icon is drawn here. A header built from the String, int or boolean
		// constructors has a null bitmap, so it gets the spacer in place of the icon.
		if (m_iconBitmap != null)
		{
			m_ViewHolder.m_Icon.setVisibility(View.VISIBLE);
			m_ViewHolder.m_Spacer.setVisibility(View.GONE);
			m_ViewHolder.m_Icon.setImageBitmap(m_iconBitmap);
			m_ViewHolder.m_Icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
			m_ViewHolder.m_Icon.setVisibility(View.GONE);
			m_ViewHolder.m_Spacer.setVisibility(View.VISIBLE);
		}

		// The three filter controls are hidden while the list's provider is a
		// CFxKPSMaxContentProvider, or when this header was built with a_bStartup set to true.
		boolean l_bHideControlsForMaxContent =
				CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider()
						instanceof CFxKPSMaxContentProvider;

		m_ViewHolder.m_SortingType.setVisibility((l_bHideControlsForMaxContent || m_bStartup) ? View.GONE :
				View.VISIBLE);

		m_ViewHolder.m_DWGOnly.setVisibility((l_bHideControlsForMaxContent || m_bStartup) ? View.GONE :
				View.VISIBLE);

		m_ViewHolder.m_Order.setVisibility((l_bHideControlsForMaxContent || m_bStartup) ? View.GONE :
				View.VISIBLE);

		CFxFileList.Filter l_Filter = CFxApplication.GetApplication().GetBrowser().GetFileList().GetCurrentFilter();

		// The controls show the list's stored filter rather than any state of their own, so every
		// rebind shows the same settings.
		m_ViewHolder.m_SortingType.setSelection(l_Filter._type);
		m_ViewHolder.m_DWGOnly.setChecked(l_Filter._drawingsOnly);
		m_ViewHolder.m_Order.setChecked(l_Filter._ascending);

		m_ViewHolder.m_SortingType.setOnItemSelectedListener(this);
		m_ViewHolder.m_DWGOnly.setOnCheckedChangeListener(this);
		m_ViewHolder.m_Order.setOnCheckedChangeListener(this);
	}

	public void SetData(View view)
	{
	}

	public String GetFullPathName()
	{
		return null;
	}

	public long GetLastModified()
	{
		return 0;
	}

	public long GetSize()
	{
		return 0;
	}

	public String GetDisplayName()
	{
		return GetFileName();
	}

	public void SaveLocal()
	{
		// no need
	}

	public void OnClick()
	{
		// no need
	}

	boolean HasMenu()
	{
		return false;
	}

	/**
	 * Builds a fresh Filter from the current state of all three controls instead of changing only
	 * the one that fired. This needs m_ViewHolder to be set by Bind.
	 */
	private void UpdateFilter()
	{
		CFxFileList l_FileList = CFxApplication.GetApplication().GetBrowser().GetFileList();

		// Filter is an inner class of CFxFileList, so it must be created through an instance of
		// the list.
		CFxFileList.Filter l_Filter = l_FileList.new Filter();

		l_Filter._type = m_ViewHolder.m_SortingType.getSelectedItemPosition();
		l_Filter._drawingsOnly = m_ViewHolder.m_DWGOnly.isChecked();
		l_Filter._ascending = m_ViewHolder.m_Order.isChecked();

		l_FileList.SetFilter(l_Filter);
	}

//	AdapterView.OnItemSelectedListener

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		UpdateFilter();
	}

	/**
	 * With nothing selected, getSelectedItemPosition gives AdapterView.INVALID_POSITION (-1), and
	 * UpdateFilter stores that -1 as the type.
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
		UpdateFilter();
	}

//	CompoundButton.OnCheckedChangeListener

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		UpdateFilter();
	}
}
