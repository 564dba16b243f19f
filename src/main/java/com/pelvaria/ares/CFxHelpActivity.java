/*
 * Shows the help pages in a WebView placed inside the layout's flipper. The help id passed in the
 * intent is looked up in the help header asset to get a section name. That name is looked up in
 * the topic mapping XML asset to get a page link, which is appended to the application's help
 * path. A quick tour request, or an id with no match, loads an index page instead. The flipper and
 * OK button start invisible, and CFxHelpWebViewClient shows them once a page has finished loading.
 * Both buttons call finish, which hides the soft keyboard first.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvaria.ui.CFxWebViewAvailableChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CFxHelpActivity extends CFxActivity
{
	private ViewFlipper m_FlipperHelp;	
	
	
	/**
	 * Set on the help WebView so that geolocation requests from the help pages are answered
	 * through a dialog of this activity.
	 */
	public class CFxHelpWebChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Asks the user; the answer applies to this request only and is not retained.
			new AlertDialog.Builder(CFxHelpActivity.this)
					.setMessage(origin + " wants to use your location.")
					.setPositiveButton(android.R.string.ok, (dialog, which) -> callback.invoke(origin, true, false))
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.invoke(origin, false, false))
					.setOnCancelListener(dialog -> callback.invoke(origin, false, false))
					.show();
		}
	}	
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_with_bar);

		m_FlipperHelp = (ViewFlipper) findViewById(R.id.flipper);
		findViewById(R.id.showOnStart).setVisibility(View.GONE);
		
		String helpPath = CFxApplication.GetApplication().getHelpPath();
		
		boolean bUseWebView = false;
		InputStream Istream = null;
		InputStream fileh = null;
		try
		{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();			

			
			String HelpLookUpSection = "";		
			
			// Both assets stay open until the finally block, because the mapping stream is parsed
			// only after the header scan.
			Istream = getAssets().open("help" + File.separator + "topicmapping.ali");
			fileh = getAssets().open("help" + File.separator + "FxHelpId.h");
			
			int id = -1;
			boolean bQuickTour = false;
			Bundle extras = getIntent().getExtras();
			if(extras!=null)
			{
				id = extras.getInt("HelpId");
				bQuickTour = extras.getBoolean("QuickTour",false);
			}
			else
			{
				bUseWebView = false;
			}
					
		TextView txtLogo = (TextView)findViewById(R.id.tv_logo);
		if (bQuickTour)
			txtLogo.setText(getResources().getString(R.string.quick_help));
		else
			txtLogo.setText(getResources().getString(R.string.help));

		if (fileh != null && !bQuickTour)// load is possible
		{
			//find label to help id from FxHelpId.h
			InputStreamReader ins = new InputStreamReader(fileh);
			BufferedReader reader = new BufferedReader(ins);

			try
			{

			while (true)
			{
				//split in one line
				String line = reader.readLine();

				if (line == null)
					break;

				// A line such as "#define<tab>NAME<tab><tab>42" becomes "#define NAME 42" once
				// tabs turn into spaces and double spaces collapse, and it then splits into three
				// parts; the name is kept in HelpLookUpSection for the alias lookup.
				if (line.contains("#define"))
				{	
					line = line.replace("\t", " ");

					while (line.contains("  "))
						line = line.replace("  ", " ");

					String[] sDefine = line.split(" ");

					if (sDefine.length  >= 3)
					{
						if (sDefine[0].equals("#define"))
						{
							HelpLookUpSection = sDefine[1];
							String sid = sDefine[2];
							// A non-numeric value throws here, and the catch below ends the whole
							// scan, so later defines are not checked and the index page is used.
							int Helpid = Integer.parseInt(sid);

							if (Helpid == id)
							{
								bUseWebView = true;
								break;
							}
						}
					}
				}
			}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
			// Only a matched id reaches this branch. The first alias whose name attribute equals
			// the section name supplies the link, with backslashes turned into slashes; if none
			// matches, helpPath is loaded as it is.
			if (bUseWebView)//-- open document in webview
			{
				// start document to show help matter

					Document doc = dbFactory.newDocumentBuilder().parse(Istream);

					doc.getDocumentElement().normalize();					
					
					NodeList nlist = doc.getElementsByTagName("alias");
					
					for(int t = 0;t < nlist.getLength(); t++)
					{
					   Element element = (Element)nlist.item(t);
					    
					   String sName = element.getAttribute("name");

						if (sName.equals(HelpLookUpSection))
						{
							helpPath += element.getAttribute("link").replace("\\", "/");
							break;
						}
					}					  	
				
			}
			else if(bQuickTour)
			{
				helpPath = CFxApplication.GetApplication().getQuicktourPath();				
				helpPath += "index.htm";
				bUseWebView = true;
			}
			else
			{
				// An id not found in the header, or missing extras, opens the index page.
				helpPath += "index.htm";
				bUseWebView = true;
			}
		}
		catch (ParserConfigurationException e)
		{
		} 
		catch (SAXException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		finally
		{
			closeQuietly(Istream);
			closeQuietly(fileh);
		}
			
		   // When an asset failed to open, bUseWebView is still false, so no WebView is added and
		   // the OK button stays visible to close the screen.
		   Button btnOk = (Button)findViewById(R.id.btnOk);			
		   if (bUseWebView)
		   {
			    WebView wvHelp = CFxWebViewAvailableChecker.getWebView(this);
			    if(wvHelp == null)
				{
					// User have disabled web view/disabled package
					// Show restore dialog
					CFxWebViewAvailableChecker.showErrorMessage(this, new CFxWebViewAvailableChecker.OnErrorMessageClosedListener() {
						@Override
						public void onErrorMessageClosed()
						{
							finish();
						}
					});
					// Returns before the buttons get listeners; the activity ends when the error
					// message is closed.
					return;
				}

				wvHelp.getSettings().setBuiltInZoomControls(false);
				wvHelp.getSettings().setJavaScriptEnabled(true);
				wvHelp.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
				wvHelp.getSettings().setDomStorageEnabled(true);
				wvHelp.setWebChromeClient(new CFxHelpWebChromeClient());
				wvHelp.setWebViewClient(new CFxHelpWebViewClient());
				wvHelp.loadUrl(helpPath);			
			
				ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				m_FlipperHelp.addView(wvHelp,llp);
				
				// Hidden until CFxHelpWebViewClient reports a finished page and makes the flipper
				// and its button row visible again.
				m_FlipperHelp.setVisibility(View.INVISIBLE);
				btnOk.setVisibility(View.INVISIBLE);
			}
			
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v)
			{
				finish();				
			}
		});

		Button backButton =  (Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v)
			{
				finish();				
			}
		});
	}
	
	@Override public void finish() {
		InputMethodManager imm =
				(InputMethodManager) CFxApplication.GetApplication().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// No view may have focus, or the focused view may lack a window token, so both are checked
		// before the keyboard is hidden.
		if (imm != null && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		super.finish();
	}

	private static void closeQuietly(InputStream s) {
		if (s == null)
			return;
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Suppresses the transition animation when the activity is paused.
		overridePendingTransition(0, 0);
	}
}
