/*
 * The application object boots the native drawing engine, lets only one drawing document open at a
 * time, and forwards Qt activity callbacks by reflection. onCreate reads the product and version
 * type, sets up licensing, analytics and the application message loop, and publishes the static
 * instance that the rest of the code reaches through GetApplication. InitApplication then copies
 * asset folders to storage and posts native library loading to m_MessageQueue. It blocks until
 * that work signals, and after that loads the UI description and posts the drafting parameters.
 * Each OpenDocument variant builds a newline-separated command script for the engine and starts
 * CFxDocumentActivity, and OnDocumentOpened and OnDocumentClosed reset the shared opening and
 * opened flags.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;
import androidx.print.PrintHelper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvaria.av.CFxAudioInput;
import com.pelvaria.av.CFxAudioOutput;
import com.pelvaria.licensing.android.ApiService;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.host.HostIdEvent;
import com.pelvaria.licensing.utils.HostUtils;
import com.pelvaria.pdf.CFxPdfDocument;
import com.pelvaria.swig.CFxPreferences;
import com.pelvaria.symbiotic.CFxSymbiotic;
import com.pelvaria.ui.CFxDockWidgetArea;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.qtproject.qt5.android.QtActivityDelegate;

/**
 * Only one instance exists per process; onCreate stores it in s_Application so that static helpers
 * and other classes can reach it before any activity exists.
 */
public class CFxApplication extends MultiDexApplication
{
	/**
	 * Values compared against m_iVersionType; VERSION_DEVELOPER lets the UI description be loaded
	 * from the copied support folder instead of the packaged assets.
	 */
	public static final int VERSION_RADON		= 0;
    public static final int VERSION_DEVELOPER	= 1;
	public static final int VERSION_ENDUSER		= 2;

	/**
	 * Values compared against m_iProduct in the licensing switch in onCreate; a product id outside
	 * 0 to 5 falls to the default branch.
	 */
	public static final int PRODUCT_RADON			= 0;
	public static final int PRODUCT_ARES_DEVELOPER	= 1;
	public static final int PRODUCT_ARES_ENDUSER	= 2;
	public static final int PRODUCT_DST				= 3;
	public static final int PRODUCT_JDRAF			= 4;
    public static final int PRODUCT_COREL           = 5;

	/**
	 * Both values are read from integer resources in onCreate, so they are fixed per build.
	 */
	public int m_iVersionType;
	public int m_iProduct;

	private CFxCommandBar m_CommandBar;
	private CFxUserIO m_UserIO;

	/**
	 * Set by InitAresDirectory to the Documents folder under the path from GetAresPath.
	 */
	private String m_sDrawingPath;

	/**
	 * True once InitApplication has finished native start-up. It also serves as the wait condition
	 * for that method and is set back to false when external storage is missing.
	 */
	private boolean m_bInitialized;
	/**
	 * Computed on the message queue side during InitApplication; it is true only when both the
	 * external cache dir and the external files dir exist.
	 */
	private boolean m_bHasExternalStorage;
	public FirebaseAnalytics mFirebaseAnalytics = null;
	
	/**
	 * Registered with the process lifecycle only when external storage is present.
	 */
	private   CFxForegroundBackgroundListener mAppLifecycleObserver;

	private CFxFileBrowser m_FileBrowser;
	CFxPdfDocument m_PDFActivity = null;
	
	private String m_sQuicktourPath;
    private String m_sHelpPath;
	
	private String m_sPluginPath;
	private String m_sSupportPath;
	private String m_sProfilesPath;

	/**
	 * Starts true and can only be cleared, through setFxConnectionMissed.
	 */
	boolean m_bFxConnectionLoaded = true;

	private String m_sFontPath;

    private Uri m_startupKudoDrawingUri = null;

	private CFxLicenseInfo m_LicenseInfo;
	private CFxAnalytics m_Analytics;
    /**
     * Shared event bus; OnInitializeLicensing registers both this object and mApiService on it.
     */
    private Bus mBus = BusProvider.getInstance();
    private ApiService mApiService;


    private static CFxApplication s_Application;
	/**
	 * Atomic because the opened state is read from several threads; IsDocumentOpened and
	 * SetActiveDocument may clear it without OnDocumentClosed.
	 */
	private AtomicBoolean m_bDocumentOpened = new AtomicBoolean();
	private CFxDocumentActivity m_ActiveDocument = null;
	private CFxMessageQueue m_MessageQueue = new CFxMessageQueue();
	private ArrayList<CFxMenuItemInfo> m_Items;
	private ArrayAdapter<CFxMenuItemInfo> m_Adapter;
	private CFxUILoader m_UILoader;
	/**
	 * Nested message loops; every access synchronizes on the stack itself, and the top entry is
	 * the current loop.
	 */
	private Stack<CFxMessageLoop> m_Loops = new Stack<CFxMessageLoop>();
	public CFxPreferences m_Preferences;
	public final static String QtTAG = "Qt";
	/**
	 * Sorted concurrent set of plugin names without the lib prefix and .so suffix, mirrored to the
	 * "plugins" string set in the .MAIN preferences.
	 */
	private Set<String> m_Plugins = new ConcurrentSkipListSet<String>();
	private CFxMessageLoop m_ApplicationLoop;

	private Activity m_TopActivity = null;
	String	m_PackageName;
	String	m_ResourcePackageName;
	/**
	 * Set while a document activity launch is under way, so a second tap cannot start another one;
	 * OnDocumentOpened, OnDocumentClosed or an early failure path clears it.
	 */
	private boolean	m_bDocumentOpening;
	/**
	 * Forwards to the open document when there is one; otherwise it posts to the UI thread of the
	 * dialog's parent and fetches the active dialog again there, because it may have closed in the
	 * meantime.
	 */
	public void ValidateCommonUIChanges()
	{
		if (GetActiveDocument() != null) {
			GetActiveDocument().ValidateCommonUIChanges();
		} else if (CFxJavaDialog.IsDialogActive()) {
			CFxJavaDialog.GetParent().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CFxJavaDialog dialog = CFxJavaDialog.GetActiveDialog();
					if (dialog != null) {
						dialog.ValidateCommonUIChanges();
					}
				}
			});
		}
	}

	/**
	 * Makes ExecuteStartup act only once per process.
	 */
	private boolean	m_bStartupChecked;

	/**
	 * Order matters here: s_Application must be set before the GetApplication calls further down,
	 * and resources are read before the licensing object is chosen.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		m_bStartupChecked = false;

		m_iVersionType = getResources().getInteger(R.integer.id_version_type);
		// The product id decides below which license implementation is created.
		m_iProduct = ((Integer) getResources().getInteger(R.integer.id_product)).intValue();

        m_bInitialized = false;
		// Set before OnInitializeLicensing and the preference reads below, which go through
		// GetApplication.
		s_Application  = this;
		m_sFontPath = "";
		m_PackageName = getApplicationContext().getPackageName();
        OnInitializeLicensing();
        boolean bDebugBuild = 0 != (ApplicationInfo.FLAG_DEBUGGABLE & this.getApplicationInfo().flags);
        // Each listed product id (0 to 5) gets CFxLicenseInfo_NoLicensing; only an unlisted id
        // gets CFxLicenseInfo_Pelvaria.
        switch (m_iProduct) {
            default:
                m_LicenseInfo = new CFxLicenseInfo_Pelvaria(this);
                break;

            case PRODUCT_RADON:
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;

            case PRODUCT_ARES_DEVELOPER:
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;

            case PRODUCT_ARES_ENDUSER:
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;

            case PRODUCT_DST:
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;

            case PRODUCT_JDRAF:
                m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
            case PRODUCT_COREL:
            	m_LicenseInfo = new CFxLicenseInfo_NoLicensing();
                break;
        }
        Resources resources = getResources();
        // The resource package name is read from a known resource id and kept apart from
        // m_PackageName, since the two can differ.
        m_ResourcePackageName = resources.getResourcePackageName(R.id.package_name_retrieval);

		m_Analytics = new CFxAnalytics(this);

		m_UserIO = new CFxUserIO();
		m_CommandBar = new CFxCommandBar();
		// The application-wide loop is started here, before any document exists.
		m_ApplicationLoop = new CFxMessageLoop(true);
		m_ApplicationLoop.Start();
		// The ".LICENSE" preferences hold the user's data collection choice, which defaults to
		// true when never set.
		SharedPreferences licensePref = GetApplication().getSharedPreferences(GetApplication().GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
		boolean	bCollectData = licensePref.getBoolean("CollectData", true);
		// A Firebase instance is taken in both branches, so mFirebaseAnalytics is non-null after
		// onCreate; collection is enabled only when feature_firebase is 1 and the user has not
		// opted out.
		if (resources.getInteger(R.integer.feature_firebase) == 1 && bCollectData) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
			GetApplication().GetAnalytics().EnableFirebase(true);
		} else {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
			GetApplication().GetAnalytics().EnableFirebase(false);
		}
	}

	public CFxUserIO GetUserIO() {
		return m_UserIO;
	}

	public CFxCommandBar GetCommandBar() {
		return m_CommandBar;
	}

	/**
	 * Shows the first-run activity through m_FileBrowser, so SetBrowser must have been called
	 * first. The preference read also needs m_Preferences, which InitJNI creates.
	 */
	public void ExecuteStartup() {
		if (m_bStartupChecked)
			return;

		if (getResources().getInteger(R.integer.feature_quicktour) == 1
				&& GetApplication().GetPreferences().Touch().GetShowQuicktourOnStartup()) {
			Intent intent = new Intent(this.getApplicationContext(), CFxFirstRunActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			m_FileBrowser.startActivity(intent);
		} else
			CFxFirstRunActivity.DiscardWebView();

		m_bStartupChecked = true;
	}

    /**
     * The method can be called more than once: a previous service is unregistered from the bus
     * together with this object before the new ApiService and this object are registered again.
     */
    public void OnInitializeLicensing() {
        if (mApiService != null) {
            mBus.unregister(this);
            mBus.unregister(mApiService);
        }
        mApiService = new ApiService(CFxJNIEntryPoint.GetResource("LicenseUrlHead"), mBus);
        mBus.register(mApiService);
        mBus.register(this);
        mApiService.hostUtils().setContext(this);
        // The host id is generated right after the context is set on the host utilities.
        mApiService.hostUtils().generateHostId(this);
        LicensingAndroidUtils.getInstance(this);
    }

    /**
     * Depends on OnInitializeLicensing having created mApiService, which onCreate does.
     */
    public HostUtils hostUtils(){
        return mApiService.hostUtils();
    }

    public CFxAnalytics GetAnalytics() {
		return m_Analytics;
	}

	/**
	 * Returns at once when already initialized. Otherwise it blocks the calling thread on
	 * initializeLock until the queued start-up job signals, so it must not run on the thread that
	 * drains m_MessageQueue.
	 */
	public void InitApplication() throws InterruptedException 
	{
		if (m_bInitialized)
			return;
		// Must come before InitJNI, which passes m_sSupportPath, m_sProfilesPath and m_sFontPath
		// to the engine.
		InitAresDirectory();

		// Local monitor shared by the waiting caller, the queued job and the no-storage dialog.
		final Object initializeLock = new Object();

		CFxMessageQueue.CFxRunnableEvent	evt = m_MessageQueue.new CFxRunnableEvent(new Runnable() {

			@Override
			public void run() {
				m_bHasExternalStorage = (  (getExternalCacheDir() != null) &&
							(getExternalFilesDir(null)!= null));
							
				// Without storage, only the dialog's Close button sets m_bInitialized and wakes
				// the caller, so the caller keeps waiting until the user dismisses it.
				RunOnUIThread(()->{
					if (m_bHasExternalStorage) {
                        mAppLifecycleObserver = new CFxForegroundBackgroundListener();
						ProcessLifecycleOwner.get().getLifecycle() .addObserver(mAppLifecycleObserver);
						
					} else {
					new AlertDialog.Builder(CFxApplication.this.GetTopActivity())
                            .setMessage(R.string.no_external_storage)
                            .setNeutralButton(R.string.close, (dialog, which) -> {
                                GetTopActivity().finish();
								synchronized (initializeLock) {
									m_bInitialized = true;
									initializeLock.notifyAll();
								}
                            })
                            .show();
					}
				});
				// The early return skips the finally block below, which leaves the release to the
				// dialog button.
				if (!m_bHasExternalStorage)
					return;

                // The finally block wakes the caller even if a library load or plugin load throws,
                // so InitApplication cannot hang on a failed start.
                try {
                    CFxJNIEntryPoint.LoadQtLibraries();
                    CFxJNIEntryPoint.LoadLibraries();
                    // InitJNI relies on getExternalCacheDir being non-null, which the check above
                    // guarantees.
                    InitJNI();
                    LoadTxPlugins();
                    CFxJNIEntryPoint.FireMainWindowCreated();
                } finally {
                    m_bInitialized = true;
                    synchronized (initializeLock) {
                        initializeLock.notifyAll();
                    }
                }

			}
		});

		
		m_MessageQueue.PostMessage(evt);
		// The loop re-checks the flag after each wake-up, which covers spurious wake-ups and a
		// notify that happens before the wait begins.
		synchronized (initializeLock) {
			while (m_bInitialized == false) {
				initializeLock.wait();
			}
		}
		// The flag is set back to false so that IsInitialized reports failure and a later call
		// runs the whole start-up again.
		if (!m_bHasExternalStorage) {
			m_bInitialized = false;
			GetAnalytics().logEvent("initialization", "status", "Missing ExternalStorage");
			return;
		}
		CFxGoogleDriveConnection.cleanupCacheCopies();

		final String	lang = GetLanguage();

		m_UILoader = new CFxUILoader();
		File file = new File(m_sSupportPath + "/ui/" + lang + "/application.xml");
		// Developer builds prefer an application.xml under the copied Support folder when one
		// exists for the language; all other builds read the packaged "ui" assets.
		if (file.exists() && m_iVersionType == VERSION_DEVELOPER) {
			m_UILoader.Load(lang, m_sSupportPath + "/ui", "application.xml", true);
		} else {
			m_UILoader.Load(lang, "ui", "application.xml", false);
		}

		SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);

		// bOverwrite is true only on the very first run, since "draftingSet" is written as true
		// straight after it is read.
		final boolean bOverwrite = !sharedPref.getBoolean("draftingSet", false);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("draftingSet", true);
		editor.apply();

		// Sizes are converted from dp to pixels and truncated; for example 20 dp at a density of
		// 2.0 gives 40 px, and 15 dp at 1.5 gives 22 px.
		final int m_iAperture = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, GetApplication().getResources().getDisplayMetrics());
		final int m_iPickBox = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, GetApplication().getResources().getDisplayMetrics());
		final int m_iGripSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, GetApplication().getResources().getDisplayMetrics());
		final int m_iDynsnapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, GetApplication().getResources().getDisplayMetrics());
		// getDimension already returns pixels, so no conversion is needed.
		final int m_iLoupeSize = (int) getResources().getDimension(R.dimen.loupe_radius);

		// Posted to the same queue after the start-up job, so the engine receives the drafting
		// parameters after its libraries are loaded.
		evt = m_MessageQueue.new CFxRunnableEvent(new Runnable() {
			@Override
			public void run() {
					CFxJNIEntryPoint.ApplyDraftingParameters(bOverwrite,
							m_iAperture,
							m_iPickBox,
							m_iGripSize,
							m_iDynsnapSize,
							m_iLoupeSize);
			}
		});
		m_MessageQueue.PostMessage(evt);

		m_Analytics.OnApplicationStarted();

        // The analytics lock follows the engine's CollectData preference, which is only readable
        // now that m_Preferences exists.
        final boolean bCollectData = GetApplication().GetPreferences().Touch().GetCollectData();
        m_Analytics.setLocked(!bCollectData);
	}

	/**
	 * Returns null before onCreate has run.
	 */
	public static CFxApplication GetApplication() {
		return s_Application;
	}

	public boolean IsInitialized() {
		return m_bInitialized;
	}

	public String GetDrawingPath() {
		return m_sDrawingPath;
	}

	public CFxMessageQueue GetMessageQueue() {
		return m_MessageQueue;
	}

	/**
	 * Returns the innermost loop, or null when none has been pushed.
	 */
	public CFxMessageLoop GetMessageLoop() {
		synchronized (m_Loops) {
			if (m_Loops.size() == 0)
				return null;
			return m_Loops.peek();
		}
	}

	public void PushMessageLoop(CFxMessageLoop loop) {
		synchronized (m_Loops) {
			m_Loops.push(loop);
		}
	}

	/**
	 * Must be paired with a PushMessageLoop; popping an empty java.util.Stack throws
	 * EmptyStackException.
	 */
	public void PopMessageLoop() {
		synchronized (m_Loops) {
			m_Loops.pop();
		}
	}

	/**
	 * The command string goes through the message queue rather than straight to the engine.
	 */
	public void Abort() {
		CFxMessageQueue.CFxRunCommand cmd = m_MessageQueue.new CFxRunCommand("^C^C_EXITWEB\n");
		m_MessageQueue.PostMessage(cmd);
	}

	public void SetBrowser(CFxFileBrowser browser) {
		m_FileBrowser = browser;
	}
	public CFxFileBrowser GetBrowser() {
		return m_FileBrowser;
	}

	/**
	 * Needs SetTopActivity to have been called; the runnable runs on that activity's UI thread.
	 */
	public void RunOnUIThread(Runnable r) {
		GetApplication().GetTopActivity().runOnUiThread(r);
	}

	/**
	 * Shows a centred message on the activity's UI thread; with finishOnBack the Back button also
	 * finishes that activity.
	 */
	public static void FailBecauseOtherDocumentIsOpen(final Activity activity, final boolean finishOnBack) {
		activity.runOnUiThread(() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.other_document_open)
						.setNeutralButton(R.string.back, (dialog, which) -> {
							if (finishOnBack)
								activity.finish();
						});
				AlertDialog alert = builder.show();
				TextView messageText = alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
		});
	}

	/**
	 * The empty filename case creates a new drawing in the browser's current local folder.
	 * Otherwise the script is the open command plus path, for example "/d/a.dwg" gives "_OPEN
	 * /d/a.dwg\n". The result comes back to the browser with REQUEST_REBUILD_FILELIST.
	 */
	public void OpenDocument(String filename)
	{
		if (m_bDocumentOpening)
			return;
		m_bDocumentOpening = true;
		// On this path the opening flag is cleared again; on success it stays set until the
		// document reports opened or closed.
		if (IsDocumentOpened()) {
			if (m_FileBrowser != null) {
				FailBecauseOtherDocumentIsOpen(m_FileBrowser, false);
			}
			m_bDocumentOpening = false;
			return;
		}

		// The menu list and adapter are rebuilt before the activity starts, so the new document
		// finds them ready.
		CreateDocumentUI();
		Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);

		String command;

		if (filename.isEmpty()) {
			String local = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();

			if (local != null && !local.isEmpty()) {
				intent.putExtra("folder", local);
			}

			command = "_SMARTNEW\n";
		} else {
			command = "_OPEN " + filename + "\n";
		}

		CFxAnalytics.logCrashlyticsData("last_active_storage", "Local");

		intent.putExtra("command", command);
		intent.putExtra("file", filename);
		m_FileBrowser.startActivityForResult(intent, CFxFileBrowser.REQUEST_REBUILD_FILELIST);
	}

	/**
	 * Opens without folder information; the boolean result is dropped.
	 */
	public void OpenDocument(String ProviderName, String url, String command) {
		OpenDocument(ProviderName, url, command, null, null);
	}
	
	/**
	 * Returns false when another launch or document blocks the request. Example: provider "P",
	 * command "c", folderName "F", folderID null, url "u" gives "_OPENCLOUD \"P\"\nc\nF\n\nu\n".
	 */
	public boolean OpenDocument(String ProviderName, String url, String command, String folderID, String folderName)
	{
		if (m_bDocumentOpening)
			return false;
		m_bDocumentOpening = true;
		if (IsDocumentOpened()) {
			if (m_FileBrowser != null) {
				FailBecauseOtherDocumentIsOpen(m_FileBrowser, false);
			}
			m_bDocumentOpening = false;
			return false;
		}

		CreateDocumentUI();
		Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
		String cmd;

		if (url.isEmpty()) {
			String local = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();

			if (local != null && !local.isEmpty()) {
				intent.putExtra("folder", local);
			}

			cmd = "_NEWCLOUD \"" + ProviderName + "\"\n";
		} else {
			cmd = "_OPENCLOUD \""+ ProviderName + "\"\n";
			String session = command + "\n";
			if (folderName != null) {
				session += folderName + "\n";
				// A missing folder id still writes an empty line, so the url stays on the line the
				// engine expects after the folder name.
				session += (folderID != null) ? folderID  + "\n" : "\n";
			}
			session += url + "\n";

			cmd += session;
		}

		CFxAnalytics.logCrashlyticsData("last_active_storage", ProviderName);

		intent.putExtra("command", cmd);
		intent.putExtra("file", url);
		m_FileBrowser.startActivityForResult(intent, CFxFileBrowser.REQUEST_REBUILD_FILELIST);
		return true;
	}


	/**
	 * Used for files handed over by another app. It has no opening-flag guard, and when a document
	 * is already open it just finishes the calling activity.
	 */
	public void OpenDocument(String filename, Intent startingintent, Activity activity)
	{
		if (IsDocumentOpened()) {
			activity.finish();
			return;
		}

		CreateDocumentUI();
		Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
		String command;

		if (filename.isEmpty()) {
			String local = GetBrowser().GetContentAdapter().GetProvider().GetLocalPath();

			if (local != null && !local.isEmpty()) {
				intent.putExtra("folder", local);
			}

			command = "_SMARTNEW\n";
		} else {
			command = "_OPEN " + filename + "\n";
		}

		CFxAnalytics.logCrashlyticsData("last_active_storage", "Action-Intent");

        Bundle extras = startingintent.getExtras();
        if(extras != null) {
            // The "feature" extra names a second extra whose value is passed along as the
            // symbiotic data.
            String symbioticKey = extras.getString("feature");
            if (symbioticKey != null && !symbioticKey.isEmpty()) {
				String data = extras.getString(symbioticKey);
				CFxSymbiotic.SetSymbioticKey(symbioticKey);
				CFxSymbiotic.SetSymbioticData(data);
			}
        }
		intent.putExtra("command", command);
		intent.putExtra("file", filename);
		intent.setAction(startingintent.getAction());
		intent.setData(startingintent.getData());
		
        // Only the read and write grant bits of the incoming intent are kept. FORWARD_RESULT makes
        // the document activity answer the original caller, which is why the calling activity is
        // finished right after.
        intent.addFlags((startingintent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NEW_TASK);
		if(activity != null) {
			try {
				activity.startActivity(intent);
			} catch (SecurityException e) {
				activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
						.setMessage(R.string.permission_denied)
						.setNeutralButton(R.string.ok, (dialog, which) -> activity.finish())
						.show());
				return;
			}
			activity.finish();
		}
	}

	/**
	 * Opens a web drawing; it returns silently when a document is already open. With extras R "r"
	 * and S "s" the script is "_OPENWEB \"r\"\ns\n".
	 */
	public void OpenDocument(Uri filename, Intent startingintent, Activity activity)
	{
		if (IsDocumentOpened()) {
			return;
		}

		CreateDocumentUI();
		Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
		String command = "";
        Bundle extras = startingintent.getExtras();
        String urlRev = "";
        String urlSign = "";
		if(extras != null) {
			urlRev = extras.getString("URL_DWG_R");
			urlSign = extras.getString("URL_DWG_S");
		}
		// Each line of the command text is one answer to the engine, so a value with a line break
		// would add commands of its own: such a value is not used.
		if (urlRev != null && (urlRev.contains("\n") || urlRev.contains("\r")))
			urlRev = "";
		if (urlSign != null && (urlSign.contains("\n") || urlSign.contains("\r")))
			urlSign = "";

        command +="_OPENWEB \""+ urlRev + "\"\n" + urlSign + "\n";

		// Nothing is started when the incoming intent carries no data URI, and the passed activity
		// is never finished here.
		Uri contentfile = startingintent.getData();
		if (contentfile != null) {
			CFxAnalytics.logCrashlyticsData("last_active_storage", "Url-Intent");
			intent.putExtra("command", command);
			intent.putExtra("url", contentfile.toString());
			intent.putExtra("file", contentfile.getLastPathSegment());
			intent.putExtra("URL_DWG_R", urlRev);
			intent.putExtra("URL_DWG_S", urlSign);
			intent.setAction(startingintent.getAction());
			intent.setData(contentfile);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		}
	}

	/**
	 * Each call replaces the menu list and adapter. Rows bind their click listeners to the ribbon
	 * bar of whichever document is active at bind time, and the position tags tell the ribbon
	 * which item was touched.
	 */
	public void CreateDocumentUI()
	{
		final CFxApplication app = CFxApplication.GetApplication();

		CheckCapabilitiesForDocument();

		m_Items = new ArrayList<CFxMenuItemInfo>();
		m_Adapter = new ArrayAdapter<CFxMenuItemInfo>(
				this, R.layout.ribbon_panel_item, R.id.panel_name) {
					
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = null;
				CFxDocumentActivity activity = app.GetActiveDocument();
				// A recycled row is reused; a new row is inflated only when none is supplied.
				if (null == convertView) {
					LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.ribbon_panel_item, parent, false);
				} else {
					row = convertView;
				}
				ImageButton m_ImageButton = (ImageButton) row.findViewById(R.id.panel_close);
				if(activity != null)
					m_ImageButton.setOnClickListener(activity.GetRibbonBar());
				m_ImageButton.setTag(position);
				TextView  m_TextView = (TextView) row.findViewById(R.id.panel_name);
				if (null != m_TextView) {
					m_TextView.setText(getItem(position).GetFinalLabel());
					if(activity != null)
						m_TextView.setTextAppearance(activity, R.style.RibbonItemText);
					m_TextView.setTag(position);
					if(activity != null)
						m_TextView.setOnClickListener(activity.GetRibbonBar());
				}
				m_ImageButton = (ImageButton) row.findViewById(R.id.panel_image);
				if (null != m_ImageButton) {


					m_ImageButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					m_ImageButton.setBackgroundResource(getItem(position).m_IconId);
					m_ImageButton.setScaleType(ImageView.ScaleType.CENTER);
					m_ImageButton.setTag(position);
					if(activity != null)
						m_ImageButton.setOnClickListener(activity.GetRibbonBar());
				}
				return row;
			}}; 
	}

	/**
	 * Does nothing when cloud commenting is off, or when the commenting capability already agrees
	 * with the full-version state. Otherwise it rechecks capabilities on the main thread and
	 * rebuilds the ribbon if commenting turned on.
	 */
	private void CheckCapabilitiesForDocument() {
		if (getResources().getInteger(R.integer.FeatureCloudCommenting) == 0)
			return;
		if (CFxCapabilities.getInstance().HasCapability("arestouch.areskudo.commenting")
			== CFxJNIEntryPoint.IsFullVersion())
			return;

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            CFxCapabilities.getInstance().CheckAllCapabilities();
            CFxDocumentActivity activity  = CFxApplication.GetApplication().GetActiveDocument();
            boolean bInitCommenting = CFxCapabilities.getInstance().HasCapability(
                    "arestouch.areskudo.commenting");
            if (bInitCommenting && activity != null) {
                CFxRibbon r = activity.GetRibbonBar();
                r.InitRibbon(activity, (ViewGroup) activity.findViewById(R.id.menuPadView));
                r.SetActiveToolSet(CFxToolSet.eMain, true);
            }
        });
    }

	/**
	 * Requires an active document to be set, since it is called on the document itself after a
	 * regen event is queued.
	 */
	public void OnDocumentOpened() {
		m_bDocumentOpened.set(true);
		m_bDocumentOpening = false;
		CFxMessageQueue.CFxRegenEvent evt = m_MessageQueue.new CFxRegenEvent();
		m_MessageQueue.PostMessage(evt);
		GetActiveDocument().OnDocumentOpened();
	}

	/**
	 * Both flags are cleared first, even when no document activity is known.
	 */
	public void OnDocumentClosed() {
		m_bDocumentOpened.set(false);
		m_bDocumentOpening = false;
		if (null == m_ActiveDocument)
			return;
		// The teardown runs on the document's UI thread because it touches its views, finishes it
		// and sets its result.
		m_ActiveDocument.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				((CFxDockWidgetArea) m_ActiveDocument.findViewById(R.id.leftdockarea)).OnDocumentClosed();
				((CFxDockWidgetArea) m_ActiveDocument.findViewById(R.id.bottomdockarea)).OnDocumentClosed();

				m_ActiveDocument.OnDocumentClosed();

				File cacheToDelete = null;
				if (m_ActiveDocument.IsFileSentFromOtherApp()) {
					Bundle bundle =m_ActiveDocument.getIntent().getExtras();
					boolean pdfMode =  bundle .getBoolean("pdfMode", false);
					// A temporary copy received from another app is deleted only outside PDF mode
					// and only when its path contains a "/local/" segment, such as
					// ".../local/a.dwg"; any other path is logged and kept.
					if(bundle != null && !pdfMode) {
						String cache = bundle.getString("file");
						if (cache != null && !"".equals(cache)) {
							if (cache.matches(".*/local/.*")) {
								cacheToDelete = new File(cache);
							} else {
								Log.e(LOG_TAG, "Consistency failure, will not delete temporary cache file!");
							}
						}
					}
				}
				if (cacheToDelete != null) {
						boolean deleted = cacheToDelete.delete();
						if (!deleted) {
							Log.e(LOG_TAG, "Cannot remove intermediate file");
						}
				}
				Intent		resultIntent = null;
				String		pickedPoints = CFxJNIEntryPoint.GetPickedPoints();

				if (pickedPoints != null && !pickedPoints.isEmpty()) {
					resultIntent = new Intent();
					resultIntent.putExtra("result", pickedPoints);
				}
				// A non-empty symbiotic key replaces any picked-points result with the symbiotic
				// result.
				if (CFxSymbiotic.GetSymbioticKey() != null && !CFxSymbiotic.GetSymbioticKey().isEmpty()) {
					resultIntent = new Intent();
					resultIntent.putExtra("result", CFxSymbiotic.GetSymbioticResult());
				}

				// In the ATF timing and open-test modes no activity result is set.
				if (!m_ActiveDocument.IsATFTimeMeasurement() && ! m_ActiveDocument.IsATFOpenTest())
					m_ActiveDocument.setResult(m_ActiveDocument.m_iIntentResultCode, resultIntent);

				m_ActiveDocument.finish();
				// The reference is cleared right after finish, and the engine connection, audio
				// and symbiotic session are then shut down.
				m_ActiveDocument = null;
				CFxJNIEntryPoint.deinitFxConnection();
				CFxAudioInput.StopAll();
				CFxAudioOutput.StopAll();
				CFxSymbiotic.Finish();
			}
		});
	}

	ArrayList<CFxMenuItemInfo> GetMenuItems() {
		return m_Items;
	}

	ArrayAdapter<CFxMenuItemInfo> GetMenuAdapter() {
		return m_Adapter;
	}

	/**
	 * Corrects itself when the document activity was destroyed without a close notification, by
	 * reporting and storing false.
	 */
	public boolean IsDocumentOpened() {
		if (null != m_ActiveDocument) {
			if (m_ActiveDocument.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
				m_bDocumentOpened.set(false);
			}
		}
		return m_bDocumentOpened.get();
	}

	/**
	 * Passing null also marks no document as opened.
	 */
	public void SetActiveDocument(CFxDocumentActivity document) {
		m_ActiveDocument = document;
		if (null == m_ActiveDocument) {
			m_bDocumentOpened.set(false);
		}
	}

	public CFxDocumentActivity GetActiveDocument() {
		return m_ActiveDocument;
	}

	public CFxLicenseInfo GetLicenseInfo() {
		return m_LicenseInfo;
	}

	/**
	 * Returns the full path when a file of that name exists under m_sFontPath, otherwise an empty
	 * string.
	 */
	public String FindFont(String name) {
		String filename = m_sFontPath + File.separator + name;
		File file = new File(filename);
		if (file.exists())
			return filename;
		return "";
	}

	private static final String LOG_TAG = "CFxApplication";
	public String GetAresPath()
	{
		// The base storage folder comes from the engine; Documents, Plugins, Support and Help all
		// hang below it.
		return CFxJNIEntryPoint.makeFullPath(5, null);
	}

	/**
	 * Sample, plugin and support files are copied only when the Documents folder can be read and
	 * written. Profiles are always refreshed and backed up.
	 */
	public void InitAresDirectory()
	{
		String path = GetAresPath();
		m_sDrawingPath = path + File.separator + "Documents";
		File folder = new File(m_sDrawingPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		m_sFontPath = "assets:/fonts";
		boolean bRootExists = folder.canRead() && folder.canWrite();

		if (bRootExists) {
			m_sPluginPath = path + File.separator + "Plugins";
			// Plugins and Samples keep files that already exist, while Support files are replaced
			// whenever the APK is newer than them.
			updateFolder(m_sPluginPath, "Plugins", false);
			updateFolder(m_sDrawingPath + File.separator + "Samples", "Samples", false);
			m_sSupportPath = path + File.separator + "Support";
			updateFolder(m_sSupportPath, "Support", true);
		}

		// Profiles are force-refreshed only for one particular package name.
		boolean bProfilesWriteable = ((GetApplication().GetPackageName().compareTo("com.pelvaria.arestouch.lg") == 0) ? true : false);

		m_sProfilesPath = CFxJNIEntryPoint.makeFullPath(5, "");
		updateFolder(m_sProfilesPath, "Profiles", bProfilesWriteable);
		CreateProfileBackups (m_sProfilesPath);
		// UserAppData is copied with nested asset folders recreated.
		updateSubFolders(m_sProfilesPath + File.separator + "UserAppData", "UserAppData", false);
	}
	/**
	 * Pass 0 copies profile.xml to profile_copy.xml and pass 1 copies profile_fixed.xml to
	 * profile_fixed_copy.xml. An existing copy is never replaced, and a missing source only logs a
	 * warning.
	 */
	private void CreateProfileBackups (String profiles_path)
	{
		String profile = "profile";
		String source, target;
		for (int i=0; i<2; ++i) {
				source = profiles_path + File.separator + profile;
			if (i == 1)
				source += "_fixed";
			source += ".xml";
			target = profiles_path + File.separator + profile;
			if (i == 1)
				target += "_fixed";
			target += "_copy.xml";
			File fTarget = new File (target);
			if (!fTarget.exists()) {
				try {
					InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(target);
					copyFile(in, out);
					out.flush();
					out.close();
				} catch(IOException e) {
					Log.w(LOG_TAG, "Failed to create profile backup: " + target);
				}
			}
		}
	}

	/**
	 * Only recreates the Documents folder and sets m_sDrawingPath, without any asset copying.
	 */
	public void InitAresDirectory_on_permission_request()
	{

		String path = GetAresPath();
		m_sDrawingPath = path + File.separator + "Documents";
		File folder = new File(m_sDrawingPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}

	}

	private void updateFolder(String targetPath, String assetFolder, boolean bForceCopy)
	{
		updateFolder(targetPath, assetFolder, bForceCopy, false);
	}

	private void updateSubFolders(String targetPath, String assetRoot, boolean bForceCopy)
	{
		updateFolder(targetPath, assetRoot, bForceCopy, true);
	}

	/**
	 * A target file is written when it is missing, or when it is older than the APK and bForceCopy
	 * is set. For example, a present file older than the APK with bForceCopy false is skipped. An
	 * asset folder with no entries creates nothing.
	 */
	private void updateFolder(String targetPath, String assetFolder, boolean bForceCopy, boolean bCheckForSubFolders)
	{
		AssetManager assetManager = getAssets();
		ApplicationInfo appInfo = getApplicationInfo();
		File srcFile = new File(appInfo.sourceDir);
		try {
			String[] files = assetManager.list(assetFolder);
			if (files.length > 0) {
				//Asset folder has entries
				File targetDir = new File(targetPath);
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}
				for (String file : files) {
					String fileName = assetFolder + File.separator + file;
					// With bCheckForSubFolders, an asset entry that has children of its own is
					// treated as a folder and handled recursively.
					if (bCheckForSubFolders && assetManager.list(fileName).length > 0) {
						//Copy nested subfolder
						updateFolder(targetPath + File.separator + file, fileName, bForceCopy, bCheckForSubFolders);
					} else {
						//Copy file from assets to target folder
						try {
							InputStream in = assetManager.open(fileName);
							OutputStream out;
							String outputFile = targetPath + File.separator + file;
							File trgFile = new File(outputFile);

							if (!trgFile.exists() || trgFile.lastModified() < srcFile.lastModified()) {
								if (trgFile.exists() && !bForceCopy)
									continue;
								out = new FileOutputStream(outputFile);
								copyFile(in, out);
								in.close();
								out.flush();
								out.close();
							}
						} catch (IOException e) {
							Log.w(LOG_TAG, "Failed to copy asset file: " + file);
						}
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Copies in 1 KB chunks until read returns -1; closing the streams is left to the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	/**
	 * If the package info cannot be read, the engine is not started and m_Preferences stays null.
	 */
	public void InitJNI() 
	{
		PackageManager pm = getPackageManager();
		String packagename = getPackageName();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(LOG_TAG, "Error Package name not found ", e);
			return;
		}

		CFxJNIEntryPoint.OnApplicationStarted(pi.applicationInfo.nativeLibraryDir, m_sSupportPath,
				getFilesDir().getPath(), getExternalCacheDir().getPath(), m_sProfilesPath, m_sFontPath);
		// The engine returns a native handle, which the preferences wrapper is built around.
		long nPrefs = CFxJNIEntryPoint.GetPreferences();
		m_Preferences = new CFxPreferences(nPrefs, false);
	}

	public String GetPluginPath() {
		return m_sPluginPath;
	}

	public String GetSupportPath() {
		return m_sSupportPath;
	}
	public String GetProfilesPath() {
		return m_sProfilesPath;
	}
	public CFxPreferences GetPreferences() {
		return m_Preferences;
	}

	/**
	 * Static so that invokeDelegate can reach the Qt delegate and its method table without an
	 * instance.
	 */
	public static Object				m_delegateObject		= null;
	public static HashMap<String,ArrayList<Method>>	m_delegateMethods		= new HashMap<String,ArrayList<Method>>();

	public QtActivityDelegate GetActivityDelegate()
	{
		return (QtActivityDelegate) m_delegateObject;
	}

	/**
	 * Keeps public Qt-package methods of the delegate only when CFxDocumentActivity declares a
	 * method with the same name and parameters. Matches are grouped by name to allow overloads and
	 * also stored into the like-named public static Method field of this class, such as onKeyDown.
	 */
	public static void setQtActivityDelegate(Object delegate)
	{
		m_delegateObject							= delegate;
		ArrayList<Method>				delegateMethods			= new ArrayList<Method>();
		ArrayList<Field>				applicationFields		= new ArrayList<Field>();

		for (Method m:delegate.getClass().getMethods())
		{
			if (m.getDeclaringClass().getName().startsWith("org.qtproject.qt5.android"))
				delegateMethods.add(m);
		}

		
		for (Field f:CFxApplication.class.getFields())
		{
			if (f.getDeclaringClass().getName().equals(CFxApplication.class.getName()))
				applicationFields.add(f);
		}

		
		for (Method m:delegateMethods)
		{
			try
			{
				// getDeclaredMethod throws when there is no match, and the empty catch below then
				// skips the method.
				CFxDocumentActivity.class.getDeclaredMethod(m.getName(), m.getParameterTypes());
				if (m_delegateMethods.containsKey(m.getName()))
				{
					m_delegateMethods.get(m.getName())
							.add(m);
				}
				else
				{
					ArrayList<Method> tmpMethods			= new ArrayList<Method>();
					tmpMethods.add(m);
					m_delegateMethods.put(m.getName(), tmpMethods);
				}

				for (Field f: applicationFields)
				{
					if (f.getName().equals(m.getName()))
					{
						try
						{
							// Works because the matching fields are static Method fields, so no
							// instance is needed.
							f.set(null, m);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e){}
		}
	}

	@Override
	public void onTerminate()
	{
		// Forwards to the first recorded onTerminate overload before the normal termination.
		if (null != m_delegateObject && m_delegateMethods.containsKey("onTerminate"))
			invokeDelegateMethod(m_delegateMethods.get("onTerminate").get(0));

		super.onTerminate();
	}

	/**
	 * The UI is reloaded for the language derived from the system locale, and newLocale is passed
	 * only to the engine, through the working-thread action.
	 */
	public void LanguageChanged(final String newLocale)
	{
		String lang = GetLanguage();
		m_UILoader = new CFxUILoader();
		File file = new File(m_sSupportPath + "/ui/" + lang + "/application.xml");
		if (file.exists() && m_iVersionType == VERSION_DEVELOPER) {
			m_UILoader.Load(lang, m_sSupportPath + "/ui", "application.xml", true);
		} else {
			m_UILoader.Load(lang, "ui", "application.xml", false);
		}
		CFxMessageQueue queue = GetApplication().GetMessageQueue();
		CFxMessageQueue.CFxWorkingThreadAction evt = queue.new CFxWorkingThreadAction(new Runnable() {
			@Override
			public void run() {
				CFxJNIEntryPoint.OnLanguageChanged(newLocale);
			}
		});
		queue.PostMessage(evt);
	}

	public void OpenPDFDocument(final String filename, Intent startingintent, final boolean openImportDialog)
	{
		// Uses the current top activity and the file-browser request code by default.
		OpenPDFDocument(filename, startingintent, openImportDialog, GetTopActivity(), CFxFileBrowser.PDF_OPENED_FROM_FILEBROWSER);
	}
	public void OpenPDFDocument(final String filename, Intent startingintent, final boolean openImportDialog, Activity activity, int requestCode)
	{
		Intent intent = new Intent(getApplicationContext(), CFxPdfDocument.class);
		intent.putExtra("filename", filename);
		intent.putExtra("OpenImportDialog", openImportDialog);

		if (startingintent!=null && startingintent.getAction()!=null)
			intent.setAction(startingintent.getAction());

		activity.startActivityForResult(intent, requestCode);
	}
	/**
	 * Same opening guard as OpenDocument. The path "/d/a.pdf" with page 3 gives "_OPENPDF \"\"
	 * \"/d/a.pdf\"\n3\n", and a file under the Kudo cache gets "ARES Kudo" between the first
	 * quotes. pdfMode makes OnDocumentClosed keep the file.
	 */
	public void ImportPDFDocument(String filename, int firstPage)
	{
		if (m_bDocumentOpening)
			return;
		m_bDocumentOpening = true;
		if (IsDocumentOpened()) {
			if (m_FileBrowser != null) {
				FailBecauseOtherDocumentIsOpen(m_FileBrowser, false);
			}
			m_bDocumentOpening = false;
			return;
		}

		CreateDocumentUI();
		Intent intent = new Intent(getApplicationContext(), CFxDocumentActivity.class);
		String command;

		command = "_OPENPDF \"";

		if (m_FileBrowser != null && filename.startsWith(m_FileBrowser.GetAresKudo().GetCachePath()))
			command += "ARES Kudo";
		command += "\" \"" + filename + "\"\n";

		command += String.valueOf(firstPage) + "\n";

		CFxAnalytics.logCrashlyticsData("last_active_storage", "Local");

		intent.putExtra("command", command);
		intent.putExtra("file", filename);
		intent.putExtra("pdfMode", true);

		if (GetTopActivity().getIntent() != null && GetTopActivity().getIntent().getAction() != null )
			intent.setAction(GetTopActivity().getIntent().getAction());

		// The document is started from the top activity without a request code, so no result comes
		// back to it.
		GetTopActivity().startActivity(intent);
	}
	public void SetActivePDFActivity(CFxPdfDocument activity)
	{
		m_PDFActivity = activity;
	}
	/**
	 * Finds the CFxDocumentActivity frame on the call stack, takes its method name and calls the
	 * first delegate overload with the same argument count. invoked stays false when there is no
	 * delegate, no frame or no match.
	 */
	public static InvokeResult invokeDelegate(Object ... args)
	{
		InvokeResult	output	= new InvokeResult();

		if (null == m_delegateObject)
			return output;

		StackTraceElement[]		stackTrace			= Thread.currentThread().getStackTrace();
		if (-1 == stackDeep)
		{
			String documentActivityClass = CFxDocumentActivity.class.getCanonicalName();
			for (int n = 0 ; n < stackTrace.length ; ++ n)
			{
				if (stackTrace[n].getClassName().equals(documentActivityClass))
				{
					// The depth found first is cached in stackDeep and reused for every later
					// call, so later callers must reach this method at that same stack depth.
					stackDeep = n;
					break;
				}
			}
		}

		if (-1 == stackDeep)
			return output;

		String	qtMethodName						= stackTrace[stackDeep].getMethodName();

		if (m_delegateMethods.containsKey(qtMethodName)) 
		{
			for (Method appMethod : m_delegateMethods.get(qtMethodName))
			{
				if (appMethod.getParameterTypes().length == args.length)
				{
					output.methodReturns			= invokeDelegateMethod(appMethod, args);
					output.invoked					= true;
					
					break;
				}
			}
		}

		return output;
	}
	/**
	 * Any exception from the reflective call is printed and turned into a null result.
	 */
	public static Object invokeDelegateMethod(Method m, Object ... args)
	{
		Object						output				= null;
		
		try 
		{
			output = m.invoke(m_delegateObject, args);
		}
		catch (Exception e)
		{
			output = null;
			e.printStackTrace();
		}
		
		return output;
	}

	public CFxUILoader GetUI() {
		return m_UILoader;
	}

	/**
	 * "libfoo.so" becomes "foo", which is added to the set and stored as disabled. Any other file
	 * name returns "" and changes nothing. commit writes synchronously.
	 */
	public String RegisterPlugin(String path) {
		File file = new File(path);
		String	name = file.getName();
		if (name.startsWith("lib") && name.endsWith(".so")) {
			name = name.substring(3, name.length() - 3);
			m_Plugins.add(name);
			SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putStringSet("plugins", m_Plugins);
			editor.commit();
			SharedPreferences sharedPref2 = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor2 = sharedPref2.edit();
			editor2.putBoolean(name, false);
			editor2.commit();

			return name;
		}

		return "";
	}

	/**
	 * Removes the plugin from both preference files and then updates the open document's plugin
	 * tool, so an active document must exist.
	 */
	public void UnregisterPlugin(final String sPlugin) {
		m_Plugins.remove(sPlugin);
		SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putStringSet("plugins", m_Plugins);
		editor.commit();

		SharedPreferences sharedPref2 = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = sharedPref2.edit();
		editor2.remove(sPlugin);
		editor2.commit();

		m_ActiveDocument.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_ActiveDocument.GetRibbonBar().GetTools().GetPluginTool().OnPluginUninstalled(sPlugin);
				m_ActiveDocument.HideRunCommandListIfVisible();
			}
		});
	}

	/**
	 * Called during start-up after InitJNI. Every stored name is added to the in-memory set, but
	 * the engine loads only plugins whose flag in the ".PLUGINS" preferences is true.
	 */
	void LoadTxPlugins() {
		SharedPreferences sharedPref = getSharedPreferences(GetPackageName() + ".MAIN", Context.MODE_PRIVATE);
		Set<String> plugins = sharedPref.getStringSet("plugins", new ConcurrentSkipListSet<String>());
		for (String plugin : plugins) {
			m_Plugins.add(plugin);
			SharedPreferences sharedPref2 = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
			if (sharedPref2.getBoolean(plugin, false))
				CFxJNIEntryPoint.LoadPlugin(plugin);
		}
	}
	/**
	 * Persists the flag before updating the UI. Only the plugin tool update is posted to the UI
	 * thread; the run-command list is hidden on the calling thread.
	 */
	void SetPluginState(String plugin, boolean bEnabled) {
		SharedPreferences sharedPref2 = getSharedPreferences(GetPackageName() + ".PLUGINS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = sharedPref2.edit();
		editor2.putBoolean(plugin, bEnabled);
		editor2.commit();
		CFxToolSet tools = m_ActiveDocument.GetRibbonBar().GetTools();
		m_ActiveDocument.runOnUiThread(() -> tools.GetPluginTool().OnItemChanged(plugin, bEnabled));
		m_ActiveDocument.HideRunCommandListIfVisible();
	}
	public Set<String> GetPluginList() {
		return m_Plugins;
	}

	public String GetPackageName() {
		return m_PackageName;
	}
	String GetResourcePackageName() {
		return m_ResourcePackageName;
	}
	/**
	 * The file is exposed through the app's FileProvider. A VIEW intent carries the URI as data;
	 * any other action sends it as a stream with a MIME type from the extension, for example
	 * "plan.DWG" gives "dwg" and "application/acad". An unknown type becomes
	 * "application/octet-stream".
	 */
	public void ShareFile(String path, int titleID, String action) {
		File file = new File(path);
		Intent shareIntent = new Intent(action);

		Uri	uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Intent.ACTION_VIEW.equals(action)) {
			shareIntent.setData(uri);
		} else {
			// Without a dot, lastIndexOf is -1, so the whole lowercased path is used as the
			// extension.
			String fileExtension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			String type = null;
			if ("dwg".equals(fileExtension) || "dwt".equals(fileExtension))
				type = "application/acad";
			else if ("dxf".equals(fileExtension))
				type = "application/dxf";
			else if (fileExtension != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(fileExtension);
			}
			if (type == null)
				type = "application/octet-stream";
			shareIntent.setType(type);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		Activity activity = GetTopActivity();
		try {
			Intent intent = Intent.createChooser(shareIntent, getString(titleID));
			PackageManager pm = getPackageManager();
			List<ResolveInfo> toShare = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// Each package returned for the chooser intent gets read and write access to the URI.
			for (ResolveInfo shareTo : toShare)
				grantUriPermission(shareTo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivity(intent);
		} catch(ActivityNotFoundException e) {
				Toast.makeText(activity, getString(R.string.no_app_available), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Missing files are ignored. PDF goes through the print manager with CFxPrintDocumentAdapter
	 * and JPG through PrintHelper scaled to fit; other extensions print nothing. The job name is
	 * the app name, " - ", and the pattern's second group, the text after the last slash.
	 */
	public void PrintFile(String path, int nOrientation, int nSize) {
	    File f = new File(path);
	    if (f.exists() == false)
	        return;
        Uri file = Uri.fromFile(f);
        String	ext = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        String	jobName = getString(R.string.app_name) + " - " + path.replaceFirst("^(.*/)?([^/]*)(\\.[pP][dD][fF])?$", "$2");

        if (ext.compareToIgnoreCase("PDF") == 0 ) {
            PrintManager printManager = (PrintManager)GetActiveDocument().getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder    printAttrs = new PrintAttributes.Builder();
            // Any positive orientation or size selects A4: nSize 1 gives portrait and any other
            // value landscape, for example (0, 2) gives landscape A4, and (0, 0) leaves the
            // default attributes.
            if (nOrientation > 0 || nSize > 0) {
                printAttrs.setMediaSize(nSize == 1 ? PrintAttributes.MediaSize.ISO_A4.asPortrait() : PrintAttributes.MediaSize.ISO_A4.asLandscape());
            }
            printManager.print(jobName, new CFxPrintDocumentAdapter(path), printAttrs.build());
        } else if (ext.compareToIgnoreCase("JPG") == 0) {
            PrintHelper photoPrinter = new PrintHelper(GetActiveDocument());
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            photoPrinter.printBitmap(jobName, BitmapFactory.decodeFile(path));
        }
    }
	public void ShareString(String sharedString) {
		Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.default_share_link));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedString);
		intent.setType("text/plain");
		// The chooser starts from the open document, else the file browser, else the PDF activity.
		Activity topActivity = m_ActiveDocument != null ? m_ActiveDocument : m_FileBrowser != null ? m_FileBrowser : m_PDFActivity;
		topActivity.startActivity(Intent.createChooser(intent, getResources().getString(R.string.default_share_link_title)));
	}
	/**
	 * Goes straight to the engine without passing through m_MessageQueue.
	 */
	public void PostCommand(final String command) {
		CFxJNIEntryPoint.PostCommand(command);
	}
	public int GetVersionType() {
		return m_iVersionType;
	}
	/**
	 * The result is also a folder name under ui, help and quicktour. Prefix checks cover whole
	 * languages, such as "de_AT" giving german and "pt_BR" portuguese, while exact checks need the
	 * full locale, so "zh_HK" falls back to english.
	 */
	public String GetLanguage() {
		String locale = Locale.getDefault().toString();
		if (locale.startsWith("de_"))
			return "german";
		if (locale.compareToIgnoreCase("tr_TR") == 0)
			return "turkish";
		if (locale.compareToIgnoreCase("pl_PL") == 0)
			return "polish";
		if (locale.compareToIgnoreCase("ja_JP") == 0)
			return "japanese";
		if (locale.startsWith("fr_"))
			return "french";
		if (locale.compareToIgnoreCase("zh_CN") == 0)
			return "chinese/simplified";
		if (locale.compareToIgnoreCase("zh_TW") == 0)
			return "chinese/traditional";
		if (locale.compareToIgnoreCase("it_IT") == 0)
			return "italian";
		if (locale.startsWith("es_"))
			return "spanish";
		if (locale.startsWith("ko_"))
			return "korean";
		if (locale.compareToIgnoreCase("ru_RU") == 0)
			return "russian";
		if (locale.startsWith("pt_"))
			return "portuguese";
		if (locale.compareToIgnoreCase("cs_CZ") == 0)
			return "czech";
		return "english";
	}

	/**
	 * Uses the packaged help for the language when that asset folder has entries, else english. A
	 * Help folder under the Ares path overrides both, without checking that it holds the language.
	 */
	public String getHelpPath() {
		String lang = GetLanguage();
		AssetManager asMan = getAssets();
		m_sHelpPath = "file:///android_asset/help/english/";
		try {
			if (asMan.list("help/" + lang).length > 0) {
				m_sHelpPath = "file:///android_asset/help/" + lang + "/";
			}
		} catch (Exception ex) {}

		String filename = GetAresPath() + File.separator + "Help";
		File file = new File(filename);
		if (file.exists())
			m_sHelpPath = "file:///" + filename + File.separator + lang + File.separator;
		return m_sHelpPath;
	}
	
	/**
	 * Same asset lookup as the help path, without the storage override.
	 */
	public String getQuicktourPath() {
		String lang = GetLanguage();
		AssetManager asMan = getAssets();
		m_sQuicktourPath = "file:///android_asset/quicktour/english/";
		try {
			if (asMan.list("quicktour/" + lang).length > 0) {
				m_sQuicktourPath = "file:///android_asset/quicktour/" + lang + "/";
			}
		} catch (Exception ex) {}
		return m_sQuicktourPath;
	}
	
	public int getProduct() {
		return m_iProduct;
	}
	
	public boolean isFxConnectionLoaded() {
		return m_bFxConnectionLoaded;
	}
	public void setFxConnectionMissed() {
		m_bFxConnectionLoaded = false;
	}

	/**
	 * Used by RunOnUIThread, the initialization dialog, the PDF paths and sharing, so it has to be
	 * kept current.
	 */
	public void SetTopActivity(Activity activity) {
		m_TopActivity = activity;
	}
	public Activity GetTopActivity() {
		return m_TopActivity;
	}

    /**
     * The URI is only stored here for later retrieval.
     */
    public void SetStartupKudoDrawingUri(Uri m_startupKudoDrawingUri) {
        this.m_startupKudoDrawingUri = m_startupKudoDrawingUri;
    }

    public Uri GetStartupKudoDrawingUri() {
        return m_startupKudoDrawingUri;
    }

    /**
     * invoked tells a call that returned null apart from no call at all.
     */
    @SuppressWarnings("InnerClassMayBeStatic")
	public static class InvokeResult
	{
		public boolean							invoked					= false;
		public Object							methodReturns			= null;
	}

	/**
	 * -1 means the CFxDocumentActivity frame depth has not been found yet.
	 */
	private static int							stackDeep				= -1;
	/**
	 * These fields are filled by setQtActivityDelegate through name matching and stay null for
	 * methods with no match.
	 */
	public static Method						dispatchKeyEvent;
	public static Method						dispatchPopulateAccessibilityEvent;
	public static Method						dispatchTouchEvent;
	public static Method						dispatchTrackballEvent;
	public static Method						onKeyDown;
	public static Method						onKeyMultiple;
	public static Method						onKeyUp;
	public static Method						onTouchEvent;
	public static Method						onTrackballEvent;
	public static Method						onActivityResult;
	public static Method						onCreate;
	public static Method						onKeyLongPress;
	public static Method						dispatchKeyShortcutEvent;
	public static Method						onKeyShortcut;
	public static Method						dispatchGenericMotionEvent;
	public static Method						onGenericMotionEvent;

    /**
     * A HostIdEvent posted on mBus reaches this handler and has no effect.
     */
    @Subscribe
    public void onHostIdEvent(HostIdEvent event) {
    }
}
