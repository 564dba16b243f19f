/*
 * Base class for one row of the file browser list: subclasses supply the display name, path, size,
 * modification time, row data and click action, and this class fills a recycled listrow view with
 * them. CreateView inflates the row layout and Bind attaches this item to a holder. Bind resets
 * the optional views, fills in the name, size, relative date and alternating background, then
 * passes the row's root view to the subclass's SetData. Bind stores the holder in m_ViewHolder,
 * which SetDot reads, so SetDot only works after Bind has run. The row's menu button opens a file
 * edit dialog through the browser's fragment manager.
 */
package com.pelvaria.filebrowser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;

import java.util.Calendar;

public abstract class CFxFileBrowserItem implements View.OnClickListener
{
    private String				m_sFileName;
    protected boolean           m_AskForOverwrite;
    protected Bitmap			m_Preview;
	protected int               m_Position;
    /**
     * Holder of the row this item was last bound to; Bind sets it, and SetDot and the subclasses
     * read it.
     */
    ViewHolder                  m_ViewHolder;
    /**
     * Underlined bold label built by ShowAddStorage from the add_storage string resource.
     */
    private CharSequence		m_sAddStorageText;
    /**
     * Compared against the requested value in ShowAddStorage so that a refresh happens only on a
     * change.
     */
    private boolean             m_bShowAddStorage;
    private boolean             m_bAddStorageInNextRow;

    /**
     * Keeps the row's root view so that callers can reach it without casting.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        View            m_View;

        View            GetView()
        {
            return m_View;
        }

        public BaseViewHolder(View v)
        {
            super(v);
            m_View = v;
        }
    }

    /**
     * Looks up each child view of the listrow layout once per inflated row, so that rebinding a
     * recycled row needs no new findViewById calls.
     */
    public static class ViewHolder extends BaseViewHolder
	{
        protected TextView      m_Filename;
        protected ImageView     m_Preview;
        protected ImageView     m_ivDot;
        protected ImageView     m_ivDotFolder;
        protected TextView      m_LastUpdated;
        protected TextView      m_Size;
        protected TextView      m_ViewOnly;
        protected TextView      m_Owner;
        protected TextView      m_tvInfo;
        protected TextView      m_tvFilter;
        protected Switch        m_swFilter;
        protected RelativeLayout m_rlPreviewContainer;
        protected ProgressBar   m_Progressor;
        protected ImageButton   m_Menu;
        protected ImageView     m_arrow;

        protected FlexboxLayout	m_FileProperties;

        protected View          m_View;
        protected LinearLayout  m_addStorage;
        protected LinearLayout  m_addStorage2;

        public  ViewHolder(View v)
        {
            super(v);
            m_View = v;
            m_Filename = (TextView) m_View.findViewById(R.id.filename);
            m_Preview = (ImageView) m_View.findViewById(R.id.cb_icon);
            m_ivDot = (ImageView) m_View.findViewById(R.id.ivDot);
            m_ivDotFolder = (ImageView) m_View.findViewById(R.id.ivDotFolder);
            m_LastUpdated = (TextView) m_View.findViewById(R.id.lastUpdated);
            m_Size = (TextView) m_View.findViewById(R.id.fileSize);
            m_Progressor = (ProgressBar) m_View.findViewById(R.id.file_list_progress);
            m_Menu = (ImageButton) m_View.findViewById(R.id.btnDbxUpload);
            m_arrow = (ImageView) m_View.findViewById(R.id.iv_arrow);
            m_FileProperties = (FlexboxLayout) m_View.findViewById(R.id.fileProperties);
            m_ViewOnly = (TextView) m_View.findViewById(R.id.viewOnly);
            m_Owner = (TextView) m_View.findViewById(R.id.owner);
            m_tvInfo = (TextView) m_View.findViewById(R.id.tvInfo);
            m_tvFilter = (TextView) m_View.findViewById(R.id.tvFilter);
            m_swFilter = (Switch) m_View.findViewById(R.id.swFilter);
            m_rlPreviewContainer = (RelativeLayout) m_View.findViewById(R.id.iconContainer);
        }
	}
	
	/**
	 * The file name is kept as given, and overwrite asking starts out enabled.
	 */
	public CFxFileBrowserItem(String sFileName)
	{
		m_sFileName = sFileName;
        m_AskForOverwrite = true;
    }
	
	/**
	 * Resolves the type through the browser's content provider, using the full path rather than
	 * the bare file name.
	 */
	protected CFxFileBrowserContentProvider.CFxFileType GetFileType()
	{
        return CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider().GetFileType(GetFullPathName());
	}
	
	public String GetFileName()
	{
		return m_sFileName;
	}

    public void SetFileName(String sFileName)
    {
        m_sFileName = sFileName;
    }
	
	public abstract String GetDisplayName();
    public abstract String GetFullPathName();
    public abstract long GetSize();
    public abstract long GetLastModified();
    public abstract void SetData(View v);
    public abstract void SaveLocal();
    public abstract void OnClick();

    /**
     * Returns the layout id, which also serves as the view type.
     */
    public int GetViewType()
    {
        return R.layout.listrow;
    }

    /**
     * Bind registers this item as the row's click listener, so a tap on the row reaches the
     * subclass's OnClick.
     */
    @Override
    public void onClick(View view)
    {
        OnClick();
    }

    /**
     * The defaults here and below describe a plain cloud file: no menu entries, no notification
     * index, not a folder, not cached, present in the cloud and not modified offline.
     */
    public String[] GetMenu()
    {
        return null;
    }

    public int GetEmailNotificationIndex()
    {
        return -1;
    }

    public boolean IsFolder()
    {
        return false;
    }

    public void OnMenuAction(int item)
    {
    }

    public boolean IsAvailableInCache()
    {
        return false;
    }

    public boolean IsAvailableInCloud()
    {
        return true;
    }

    public boolean IsOfflineFileModified()
    {
        return false;
    }

    /**
     * Does nothing unless the file is cached. Otherwise it shows a red "missing" or blue "offline
     * ready" label and picks one of four dot drawables from two flags. For example, a file that is
     * cached, absent from the cloud and modified gets offline_not_available_mod. The cloud flag is
     * also written as a file attribute on the full path.
     */
    void SetDot(final ImageView ivDot)
    {
        if(!IsAvailableInCache())
            return;

        Resources resources = CFxApplication.GetApplication().getResources();

        if(!IsAvailableInCloud())
        {
            m_ViewHolder.m_tvInfo.setText(R.string.missing);
            m_ViewHolder.m_tvInfo.setTextColor(resources.getColor(R.color.red));
        }
        else
        {
            m_ViewHolder.m_tvInfo.setText(R.string.offline_ready);
            m_ViewHolder.m_tvInfo.setTextColor(resources.getColor(R.color.blue));
        }
        m_ViewHolder.m_tvInfo.setVisibility(View.VISIBLE);

        boolean bFileModified = IsOfflineFileModified();
        if(!IsAvailableInCloud())
            if(bFileModified)
                ivDot.setBackgroundResource(R.drawable.offline_not_available_mod);
            else
                ivDot.setBackgroundResource(R.drawable.offline_not_available);
        else
            if(bFileModified)
                ivDot.setBackgroundResource(R.drawable.offline_available_mod);
            else
                ivDot.setBackgroundResource(R.drawable.offline_available);
        CFxFileAttributes.getInstance().setxattr(GetFullPathName(), "availableInCloud", String.valueOf(IsAvailableInCloud()));
        ivDot.setVisibility(View.VISIBLE);
    }

    /**
     * Recycled holders keep whatever the previous item showed, so every optional view is hidden
     * first and the subclass's SetData runs last to turn on what it needs.
     */
    public void Bind(BaseViewHolder holder, int position)
	{
        // The cast requires the holder to be a ViewHolder.
        m_ViewHolder = (ViewHolder)holder;
        m_Position = position;

        m_ViewHolder.m_View.setOnClickListener(this);

        m_ViewHolder.m_tvInfo.setVisibility(View.GONE);
        m_ViewHolder.m_ivDot.setVisibility(View.GONE);
        m_ViewHolder.m_ivDotFolder.setVisibility(View.GONE);
        m_ViewHolder.m_tvFilter.setVisibility(View.GONE);
        m_ViewHolder.m_rlPreviewContainer.setVisibility(View.VISIBLE);
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // The button's listener is cleared when there is no menu, so a recycled row cannot open
        // the previous item's dialog.
        m_ViewHolder.m_Menu.setVisibility(HasMenu() ? View.VISIBLE : View.GONE);
        if(HasMenu())
            m_ViewHolder.m_Menu.setOnClickListener(CreateShowMenuHandler());
        else
            m_ViewHolder.m_Menu.setOnClickListener(null);

        //Set filename in the listitem
        m_ViewHolder.m_Filename.setText(GetDisplayName());

        long fileSize = GetSize();
        String sFileSize = "";
        // A size of -1 leaves the size field empty.
        if (fileSize != -1)
        {
            sFileSize = GetFileSize(fileSize);
        }
        m_ViewHolder.m_Size.setText(sFileSize);

        // Set the last updated field
        Calendar c = Calendar.getInstance();
        // The date is shown relative to the current time, and a minimum resolution of 0 allows
        // spans down to seconds.
        String sLastUpdated = (String) DateUtils.getRelativeTimeSpanString(GetLastModified(), c.getTimeInMillis(), 0L);

        if (sLastUpdated != null)
        {
            // If there is no last updated string, then don't set anything
            if (sLastUpdated.length() != 0)
            {
                String tempString = CFxApplication.GetApplication().getResources().getString(R.string.last_modified);
                tempString += ": ";
                tempString += sLastUpdated;
                sLastUpdated = tempString;
            }
        }
        else
            sLastUpdated = "";
        m_ViewHolder.m_LastUpdated.setText(sLastUpdated);

        // Even positions get the shaded colour, so for example rows 0 and 2 are shaded and rows 1
        // and 3 are white.
        boolean bShaded = ((m_Position & 1) == 0);
        m_ViewHolder.GetView().setBackgroundColor(CFxApplication.GetApplication().getResources().getColor(
                bShaded ? R.color.shaded_white : R.color.white));

        // Truncating in the middle keeps both the start of a long name and its extension visible.
        m_ViewHolder.m_Filename.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        m_ViewHolder.m_Filename.setTypeface(null, Typeface.NORMAL);
        m_ViewHolder.m_Filename.setSingleLine();
        m_ViewHolder.m_ViewOnly.setVisibility(View.GONE);
        m_ViewHolder.m_Owner.setVisibility(View.GONE);
        int orientation = CFxApplication.GetApplication().getResources().getConfiguration().orientation;
        SetData(m_ViewHolder.GetView());
    }

    /**
     * Inflates the row, then runs the Initalize hook with the view type.
     */
    public View CreateView(ViewGroup parent, int viewType)
    {
        View view = InflateView(parent);
        Initalize(view, viewType);
        return view;
    }

    View InflateView(ViewGroup parent)
    {
        CFxApplication application = CFxApplication.GetApplication();
        LayoutInflater inflater = (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is passed only for layout parameters and the view is not attached, because the
        // RecyclerView attaches it itself.
        return inflater.inflate(R.layout.listrow, parent, false);
    }

    public void Initalize(View view, int viewType)
    {

        boolean bShaded = ((viewType & 1) == 0);
    }

    boolean HasMenu()
    {
        return true;
    }

    /**
     * Builds the menu button's listener, which shows the edit dialog for this item.
     */
    View.OnClickListener CreateShowMenuHandler()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Show the file edit dialog
                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                CFxFileEditDialog dialog = CFxFileEditDialog.newInstance(CFxFileBrowserItem.this);
                // When newInstance returns null, no dialog is shown.
                if(null == dialog)
                    return;

                FragmentTransaction ft = browser.getFragmentManager().beginTransaction();

                // Any dialog already shown under the same tag is removed in the same transaction,
                // so only one edit dialog is on screen.
                Fragment prev = browser.getFragmentManager().findFragmentByTag("fileEditDialog");

                if (prev != null)
                {
                    ft.remove(prev);
                }

                // Adding to the back stack lets the back button dismiss the dialog.
                ft.addToBackStack(null);

                // Showing the dialog may throw IllegalStateException; it is only logged
                try {
                    dialog.show(ft, "fileEditDialog");
                }
                catch (IllegalStateException ex){
                    Log.e("CFxFileBrowserItem", "Exception", ex);
                }
            }
        };
    }

    /**
     * Values above one binary megabyte are shown in MB and everything else in KB, with one decimal
     * place. For example, 1572864 gives "1.5 MB", exactly 1048576 is not above the limit and gives
     * "1024.0 KB", and 512 gives "0.5 KB".
     */
    public static String GetFileSize(float fileSize)
    {
        String sFileSize;
        String unit;
        if (fileSize > 1024 * 1024)
        {
            fileSize = fileSize / (1024 * 1024);
            unit = "MB";
        }
        else
        {
            fileSize = fileSize / 1024;
            unit = "KB";
        }

        // Formats with the default locale, so the decimal separator can differ by device.
        sFileSize = String.format("%.1f", fileSize);
        sFileSize += " " + unit;
        return sFileSize;
    }

    public void OnShowMenuItem(View v, int notification)
    {
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it rebuilds the label and asks the
     * browser to refresh the whole list, so the rows pick up the new state on rebind.
     */
    public void ShowAddStorage(boolean bShow)
    {
        if(m_bShowAddStorage != bShow)
        {
            m_sAddStorageText = CFxApplication.GetApplication().getResources().getString(R.string.add_storage);
            m_sAddStorageText = Html.fromHtml("<u><b>" + m_sAddStorageText + "</b></u>");
            m_bShowAddStorage = bShow;
            CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            browser.NotifyDataSetChanged();
        }
    }
}
