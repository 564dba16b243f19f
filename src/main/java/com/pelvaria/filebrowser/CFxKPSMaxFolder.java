/*
 * Represents one KPS.MAX entry in the file browser list: the root entry, a back entry, an
 * integration folder, or a folder whose JSON data carries addresses, a planned or due date and a
 * status. SetData fills the shared row view and GetDisplayName builds the row title from that
 * data. OnClick pushes or pops the folder on the KPS.MAX connection, then rebuilds the list from a
 * content provider for m_Path. GetMenu builds the context menu and OnMenuAction dispatches it
 * using the cache flag that GetMenu stored. Order actions are sent as text commands and address
 * actions open a map search, while removing the local copy runs on an AsyncTask that may ask for
 * confirmation first.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.CFxRunCommandTool;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.simple.JSONObject;

public class CFxKPSMaxFolder extends CFxFileBrowserItem
{
    /**
     * When true the row is a back entry: clicking pops the connection's folder stack and the
     * preview shows the back icon.
     */
    boolean m_bReturnToParent;
	/**
	 * Folder model behind the row; its name, id, data JSON, icon and cache/cloud flags drive the
	 * display and menu decisions here. Only GetDisplayName checks it for null, and only for a back
	 * row.
	 */
	CFxKudoItem m_Path;
	/**
	 * Read by OnShowMenuItem to grey out menu entry 0 when no network is available.
	 */
	boolean m_bMenuHasDelete;
    /**
     * Set by GetMenu when the folder is cached, which adds a fifth entry; OnMenuAction checks it
     * so index 4 is honoured only when that entry was built.
     */
    boolean m_bMenuHasRemoveFromDevice;
	
    /**
     * Row view last bound in SetData.
     */
    View m_View;

    /**
     * Root entry with an empty name and the connection's root folder; SetData and GetDisplayName
     * test for an empty GetFileName() to give it the logo and the fixed title, and
     * m_bReturnToParent keeps its default false.
     */
    public CFxKPSMaxFolder()
	{
		super("");
		m_Path = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection().GetRootFolder();		
	}
	
	public CFxKPSMaxFolder(CFxKudoItem path)
	{
		super(path.name);
		m_Path = path;
        m_bReturnToParent = false;
	}	
	
	/**
	 * With returnToParent true the row becomes a back entry; path still supplies its title and the
	 * provider built in OnClick.
	 */
	public CFxKPSMaxFolder(CFxKudoItem path, boolean returnToParent)
    {
        super(path.name);
        m_Path = path;
        m_bReturnToParent = returnToParent;
    }

    //------------------------------------------------------------------------------
	@Override
	public void OnClick()
	{
		// A back row pops one level off the connection's folder stack; any other row pushes its
		// own path.
		CFxKPSMaxConnection connection = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection(); 
		if (m_bReturnToParent)
		    connection.PopFolder();
		else
		    connection.PushFolder(m_Path);
		
		// Both branches rebuild the list from a provider for m_Path, so for a back row the path it
		// was built with is the folder that gets listed.
		CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetContentAdapter();
		list.SetProvider(new CFxKPSMaxContentProvider(m_Path));
		list.Rebuild();
	}

	//--------------------------------------------------------------------------
	@Override
	public void SetData(View view)
	{
        // The row view is kept and given this item as its click listener, which is how a tap
        // reaches OnClick.
        m_View = view;
		view.setOnClickListener(this);
		
		// Every part of the row holder is reset first, because a reused holder may still show
		// another item's state; properties stay hidden for integrations.
		m_ViewHolder.m_Filename.setVisibility(View.VISIBLE);
		m_ViewHolder.m_Preview.setVisibility(View.VISIBLE);
		m_ViewHolder.m_FileProperties.setVisibility(View.GONE);
		m_ViewHolder.m_Progressor.setVisibility(View.GONE);
		m_ViewHolder.m_arrow.setVisibility(View.VISIBLE);
		
		// Non-integration folders show two text lines: the address goes into m_Owner and the
		// person's name into m_LastUpdated. Each falls back to 'Not specified' when data or both
		// address objects are missing.
		if (!m_Path.isIntegration)
		{
			m_ViewHolder.m_FileProperties.setVisibility(View.VISIBLE);
			m_ViewHolder.m_Size.setVisibility(View.GONE);
			m_ViewHolder.m_Owner.setVisibility(View.VISIBLE);

            String OwnerName = "Not specified";
            String sessionAddress = "Not specified";
            if (m_Path.data != null)
            {
                JSONObject ownerAddress = (JSONObject) m_Path.data.get("customerAddress");
                JSONObject sessionMeasurementAddress = (JSONObject) m_Path.data.get("siteMeasurementAddress");
                // The measurement-site address wins over the customer address. With street S,
                // number N, postCode P and city C the text is 'S N,P C'.
                if (sessionMeasurementAddress != null)
                {
                    sessionAddress = sessionMeasurementAddress.get("street").toString() + " "
                            + sessionMeasurementAddress.get("number").toString();
                    sessionAddress += "," + sessionMeasurementAddress.get("postCode").toString();
                    sessionAddress += " " + sessionMeasurementAddress.get("city").toString();
                }
                else if (ownerAddress != null)
                {
                    sessionAddress = ownerAddress.get("street").toString() + " "
                            + ownerAddress.get("number").toString();
                    sessionAddress += "," + ownerAddress.get("postCode").toString();
                    sessionAddress += " " + ownerAddress.get("city").toString();
                }

                // The name follows the same preference and is formatted as 'surname, forename'.
                if (sessionMeasurementAddress != null)
                {
                    OwnerName = sessionMeasurementAddress.get("surname").toString() + ", "
                            + sessionMeasurementAddress.get("forename").toString();
                }
                else if (ownerAddress != null)
                {
                    OwnerName = ownerAddress.get("surname").toString() + ", "
                            + ownerAddress.get("forename").toString();
                }
            }
            m_ViewHolder.m_Owner.setText(sessionAddress);
            m_ViewHolder.m_LastUpdated.setText(OwnerName);
        }

        // CENTER is reset on every bind because only an integration's icon bitmap switches the
        // view to FIT_CENTER.
        m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.CENTER);
        // Icon order: back arrow, then the logo for the root entry, then an integration's own
        // bitmap or the open-folder image, and the open-folder image for all other rows.
        if (m_bReturnToParent)
        {
            m_ViewHolder.m_Preview.setImageResource(R.drawable.back);

        }
        else if(GetFileName().isEmpty())
        {
            m_ViewHolder.m_Preview.setImageResource(R.drawable.kpsmax_logo);
        }
		else if(m_Path.isIntegration)
        {
            if (m_Path.icon != null)
            {
                m_ViewHolder.m_Preview.setImageBitmap(m_Path.icon);
                m_ViewHolder.m_Preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else
                m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
        }
		else
        {
            m_ViewHolder.m_Preview.setImageResource(R.drawable.open);
        }
		SetDot(m_ViewHolder.m_ivDotFolder);
	}

	//--------------------------------------------------------------------------
	@Override
	public String GetDisplayName()
	{
        // Title order mirrors SetData: back row, then root, then a data-driven title for folders
        // with JSON data, else the plain folder name.
        if (m_bReturnToParent)
        {
            // A back row without a path falls back to the start-page string resource.
            if (m_Path == null)
            {
                final Resources res = CFxApplication.GetApplication().getResources();
                return res.getString(R.string.start_page);
            }
            else
            {
                return m_Path.name;
            }
        }
        else if (GetFileName().isEmpty())
        {
            return "KPS.MAX";
        }
        else
        {
            // For data folders the title is 'date (STATUS)', with the date formatted as dd.MM.yyyy
            // in the default locale.
            if (m_Path.data != null)
            {
                String sessionDate = "";
                String sessionStatus = "";
                JSONObject d = m_Path.data;
                // The planned measurement date is preferred. Without it the
                // 'measurementNeededUntil' deadline is used, and if that is absent too the date
                // part stays empty.
                Object Date = d.get("measurementPlannedDate");
                if (Date != null)
                {

                    // SimpleDateFormat.format accepts a Date or a Number of milliseconds; any
                    // other value type makes it throw IllegalArgumentException.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    sessionDate = sdf.format(Date);
                    if (m_Path.data.get("status") != null)
                        sessionStatus = (String) m_Path.data.get("status");
                    // A 'PROCESSING' status in any letter case is shown as 'PLANNED'.
                    if (sessionStatus.compareToIgnoreCase("PROCESSING") == 0)
                    {
                        sessionStatus = "PLANNED";
                    }

                }
                else
                {
                    Date = d.get("measurementNeededUntil");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    if (Date != null)
                        sessionDate = sdf.format(Date);
                    if (m_Path.data.get("status") != null)
                        sessionStatus = (String) m_Path.data.get("status");
                    if (sessionStatus.compareToIgnoreCase("PROCESSING") == 0)
                    {
                        sessionStatus = "PLANNED";
                    }
                }
                // Example: status 'finished' gives 'date (FINISHED)'. A missing status stays an
                // empty string, so the title ends in ' ()'.
                return sessionDate + " (" + NormalizeStatus(sessionStatus) + ")";
            }
            else
            {
                return m_Path.name;
            }
        }
	}

    /**
     * Upper-cases the four known statuses whatever their input case, so 'New' gives 'NEW'; any
     * other text, including an empty string, is returned unchanged.
     */
    private String NormalizeStatus(String str)
    {
        if (str.compareToIgnoreCase("NEW") == 0)
            return "NEW";
        else if (str.compareToIgnoreCase("CANCELLED") == 0)
            return "CANCELLED";
        else if (str.compareToIgnoreCase("PLANNED") == 0)
            return "PLANNED";
        else if (str.compareToIgnoreCase("FINISHED") == 0)
            return "FINISHED";
        else
            return str;
    }

	/**
	 * Always reported as a folder, with size and modification time of 0.
	 */
	@Override
	public boolean IsFolder()
	{
		return true;
	}

	@Override
	public long GetLastModified()
	{
		return 0;
	}

	@Override
	public long GetSize()
	{
		return 0;
	}
	
	//--------------------------------------------------------------------------
	@Override
	public String GetFullPathName()
	{
		// The result is cache dir + current virtual folder + separator + display name. Because the
		// display name is used, a data folder's path ends in its 'date (STATUS)' title, not its
		// raw name.
		CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		String path = CFxAresKudoConnection.GetCacheDirForUser();
		String folder = browser.GetAresKudo().GetCurrentFolderVirtualPath();
		String name = GetDisplayName();
		path += folder + File.separator + name;
		return path;
	}
	
	//--------------------------------------------------------------------------
	@Override
	boolean HasMenu()
	{
		// A menu is offered only for folders that are neither integrations nor the connection's
		// root. The root check compares references, so it matches only that exact root object.
		CFxKPSMaxConnection connection = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
		boolean bres=true;
		if (m_Path.isIntegration)
	        bres = false;
		
		if (m_Path == connection.GetRootFolder())
            bres = false;

		return bres;
	}
	
	//--------------------------------------------------------------------------
	@Override
	public String[] GetMenu()
	{
		// Returns null when HasMenu is false.
		if (HasMenu())
		{
			CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			Resources res = browser.getResources();
			// The cache state is stored now so OnMenuAction maps indices against the same menu the
			// user saw.
			m_bMenuHasRemoveFromDevice = IsAvailableInCache();
            // There are four fixed entries, plus a fifth when the folder is cached: 0 order data,
            // 1 update order, 2 customer address, 3 surveying address, 4 remove from device.
            int len = 4;
            if (m_bMenuHasRemoveFromDevice)
                len++;
			String[] entries = new String[len];
			entries[0]="Order data";
			entries[1]="Update order";
            entries[2]="Go to customer address";
            entries[3]="Go to surveying address";


            if (m_bMenuHasRemoveFromDevice)
				entries[4]=res.getString(R.string.browsermenu_remove_from_device);

			return entries;
		}
		else
			return null;
	}
	
	//--------------------------------------------------------------------------
	@Override
	public void OnShowMenuItem(View view, int index)
	{
		// While the progress indicator is visible, every entry is dimmed to 30% and made
		// unclickable.
		if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE)
		{
			view.setAlpha(0.3f);
			view.setOnClickListener(null);
		}
		else if ((!LicensingAndroidUtils.isNetworkAvailable()) && (index == 0) && m_bMenuHasDelete )
		{
			// Otherwise entry 0 is disabled the same way when the device is offline and
			// m_bMenuHasDelete is set.
			view.setAlpha(0.3f);
			view.setOnClickListener(null);
		}
	}
	
	//--------------------------------------------------------------------------
	@Override
	public void OnMenuAction(int which)
	{
        // Indices follow GetMenu's order; index 4 runs only if the last built menu included the
        // remove entry.
        if (which == 0)
        {
            OrderData();
        }
        if (which == 1)
        {
            UpdateOrder();
        }

        if (which == 2)
        {
            GoToCustomerAddress();
        }
        if (which == 3)
        {
            GoToSurveyingAddress();
        }

		else if (which == 4 && m_bMenuHasRemoveFromDevice)
            RemoveFromDevice();
	}

	//--------------------------------------------------------------------------
	private void Delete()
	{
		// Returns at once while the progress indicator is visible, so a second delete cannot start
		// over a running one.
		if (m_ViewHolder.m_Progressor.getVisibility() == View.VISIBLE)
		{
			return;
		}
		
		final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
		// Deletion starts only after the user confirms. The progress indicator is shown before the
		// task runs and hidden again in the task's result handler.
		CFxFileBrowserUtils.AskForDelete(m_Path.name, true, new CFxFileEditDialog.CFxOnDeleteDialogResult()
		{
			@Override
			public void doAction()
			{
				m_ViewHolder.m_Progressor.setVisibility(View.VISIBLE);
				new DeleteFolderTask().execute(CFxKPSMaxFolder.this);
			}
		});
	}
	
	/**
	 * Static task that receives its folder through the execute parameters; the delete request runs
	 * in the background and its result is handled on the UI thread.
	 */
	private static class DeleteFolderTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
			CFxAresKudoConnection connection = browser.GetAresKudo();
			final CFxAresKudoFolder thisFolder = (CFxAresKudoFolder)params[0];

			CFxCloudStorage.OnDeleteFolderListener listener = new CFxCloudStorage.OnDeleteFolderListener()
			{
				@Override
				public void onResult(final boolean result)
				{
					// View and list updates from the result are posted to the UI thread.
					browser.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							thisFolder.m_ViewHolder.m_Progressor.setVisibility(View.GONE);
							// On success the stored file attributes are dropped and the folder is
							// marked as gone from the cloud. A cached copy is then removed from
							// the device; otherwise the row itself is removed.
							if(result)
							{
								CFxFileAttributes.getInstance().delete(thisFolder.GetFullPathName());
								thisFolder.m_Path.isAvailableInCloud = false;
                                if (thisFolder.m_Path.isAvailableInCache)
									thisFolder.RemoveFromDevice();
								else
									CFxApplication.GetApplication().GetBrowser().RemoveEntry(thisFolder); // list will be rebuild
							}
							else
							{
								// On failure an alert with an OK button is shown and the row
								// stays.
								AlertDialog.Builder builder = new AlertDialog.Builder(browser);
								builder.setTitle(R.string.could_not_delete_folder);
								builder.setPositiveButton(R.string.ok, null);
								builder.show();
							}
						}
					});
				}
			};

            connection.requestDeleteFolder(thisFolder.m_Path, listener);
			return null;
		}
	}

	/**
	 * The local copy is removed on a RemoveTreeTask, which also updates or removes the row when
	 * done.
	 */
	void	RemoveFromDevice()
	{
		new RemoveTreeTask().execute();
	}
    /**
     * The command text is the command name, the quoted session ID and this folder's quoted id,
     * each followed by a newline.
     */
    void OrderData()
    {
        String kudoSessionID = CFxKPSMaxStorage.getInstance().getKudoSessionID();
        CFxRunCommandTool.ExecuteCommand("_KPSORDERDATA\n" + "\"" + kudoSessionID + "\"\n" + "\"" + m_Path.id + "\"\n");
    }

    /**
     * Uses the same argument layout as OrderData, with the update-order command.
     */
    void UpdateOrder()
    {
        String kudoSessionID = CFxKPSMaxStorage.getInstance().getKudoSessionID();
        CFxRunCommandTool.ExecuteCommand("_KPSUPDATEORDER\n" + "\"" + kudoSessionID + "\"\n" + "\"" + m_Path.id + "\"\n");
    }

    /**
     * Opens a map search for the customer address; nothing happens when data, the address object
     * or the browser is missing.
     */
    void GoToCustomerAddress()
    {

        if (m_Path.data != null)
        {
            JSONObject add = (JSONObject) m_Path.data.get("customerAddress");
            if (add != null)
            {

                // The query is 'street+number,postCode+city'. URLEncoder then turns '+' into %2B,
                // ',' into %2C and any spaces into '+'.
                String address = add.get("street").toString() + "+" + add.get("number").toString();
                address += "," + add.get("postCode").toString();
                address += "+" + add.get("city").toString();
                String encodedAdress=URLEncoder.encode(address);
                // The encoded query is appended to a map search URL and handed to an ACTION_VIEW
                // intent.
                Uri loc = Uri.parse("https://www.google.de/maps/search/?api=1&query="+ encodedAdress);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, loc);

                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                if (browser != null)
                    browser.startActivity(mapIntent);
            }
        }
    }

    /**
     * Works like GoToCustomerAddress but uses the measurement-site address, and does nothing when
     * that address is absent instead of falling back to the customer address.
     */
    void GoToSurveyingAddress()
    {

        if (m_Path.data != null)
        {
            JSONObject sessionMeasurementAddress = (JSONObject) m_Path.data.get("siteMeasurementAddress");
            if (sessionMeasurementAddress != null)
            {

                String address = sessionMeasurementAddress.get("street").toString() + "+"
                        + sessionMeasurementAddress.get("number").toString();
                address += "," + sessionMeasurementAddress.get("postCode").toString();
                address += "+" + sessionMeasurementAddress.get("city").toString();
                String encodedAdress=URLEncoder.encode(address);
                Uri loc = Uri.parse("https://www.google.de/maps/search/?api=1&query="+ encodedAdress);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, loc);
                CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
                if (browser != null)
                    browser.startActivity(mapIntent);
            }
        }
    }

    /**
     * Inner task, so it reads m_Path and removes this row directly.
     */
    private class RemoveTreeTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Deletes depth-first and keeps going after a failure. Returns false if any file,
         * subfolder or the folder itself could not be deleted.
         */
        boolean deleteDir(File dir)
        {
            File[] children = dir.listFiles();
            boolean result = true;
            for (File child : children)
            {
                boolean childResult;
                if(child.isDirectory())
                    childResult = deleteDir(child);
                else
                    childResult = child.delete();
                if(!childResult)
                    result = false;
            }
            if(!dir.delete())
                result = false;
            return result;
        }

        /**
         * Returns true once any file in the tree has the 'offlineModified' attribute set to
         * 'true'. The break stops the scan at the first hit, so a later child cannot reset the
         * result.
         */
        boolean hasLocalChanges(File dir)
        {
            boolean res = false;
            File[] children = dir.listFiles();
            CFxFileAttributes attributes = CFxFileAttributes.getInstance();
            for (File child : children)
            {
                if(child.isDirectory())
                    res = hasLocalChanges(child);
                else
                {
                    String value = attributes.getxattr(child.getAbsolutePath(), "offlineModified");
                    if ("true".equals(value))
                        res = true;
                }
                if (res)
                    break;
            }
            return res;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            CFxKPSMaxConnection connection = browser.GetKPSMaxConnection();
            // The local copy lives at user cache dir + current KPS.MAX virtual folder + separator
            // + folder name.
            String Path = CFxKPSMaxConnection.GetCacheDirForUser() + connection.GetCurrentFolderVirtualPath() + File.separator + m_Path.name;
            final File dir = new File(Path);
            // With offline changes, the confirmation dialog is shown on the UI thread and the
            // deletion runs in its callback. Without changes the tree is deleted here, on the
            // background thread.
            if (hasLocalChanges(dir))
            {
                browser.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CFxFileBrowserUtils.AskForDelete(dir.getName(), true, new CFxFileEditDialog.CFxOnDeleteDialogResult() {
                            @Override
                            public void doAction() {
                                // The attribute record is removed only when the whole tree was
                                // deleted.
                                if (deleteDir(dir))
                                {
                                    CFxFileAttributes.getInstance().delete(dir.getPath());
                                }

                                // If the network is up and the folder still exists in the cloud,
                                // the row stays and is redrawn as not cached; otherwise the row is
                                // removed from the list.
                                if (LicensingAndroidUtils.isNetworkAvailable() && m_Path.isAvailableInCloud) {
                                    m_Path.isAvailableInCache = false;
                                    browser.NotifyDataSetChanged();
                                }
                                else
                                {
                                    browser.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            browser.RemoveEntry(CFxKPSMaxFolder.this);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                //no dialog necessary
                if (deleteDir(dir))
                {
                    CFxFileAttributes.getInstance().delete(dir.getPath());
                }

                // Uses the same outcome rules as the confirmed path above.
                if (LicensingAndroidUtils.isNetworkAvailable() && m_Path.isAvailableInCloud) {
                    m_Path.isAvailableInCache = false;
                    browser.NotifyDataSetChanged();
                }
                else
                {
                    browser.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            browser.RemoveEntry(CFxKPSMaxFolder.this);
                        }
                    });
                }
            }
			return null;
		}
	}

    /**
     * Both availability flags are read from m_Path, which the delete and remove tasks update.
     */
    @Override
    public boolean IsAvailableInCache()
    {
        return m_Path.isAvailableInCache;
    }

    @Override
    public boolean IsAvailableInCloud()
    {
        return m_Path.isAvailableInCloud;
    }

    /**
     * Saving locally does nothing for this item.
     */
    @Override
    public void SaveLocal(){}
}
