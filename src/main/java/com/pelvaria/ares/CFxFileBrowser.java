/*
 * Runs the app's main file-browser screen. It lists the contents of the current storage provider
 * in a RecyclerView backed by a CFxFileList, and wires the toolbar buttons for new drawings, new
 * folders, sync, feedback, help, settings, account and subscriptions. onCreate builds every
 * listener and creates the cloud connections that resource flags enable; Reset then installs a
 * root CFxStorageContentProvider and rebuilds the list. Navigation goes through the adapter's
 * provider, whose back item drives the back button, the greeting and the Back key. Login results
 * come back as bus events when single sign-on is configured, and activity and permission results
 * are dispatched by the request codes declared at the top.
 */
package com.pelvaria.ares;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.pelvaria.filebrowser.CFxAresKudoContentProvider;
import com.pelvaria.filebrowser.CFxBoxContentProvider;
import com.pelvaria.filebrowser.CFxCloudStorage;
import com.pelvaria.filebrowser.CFxDropBoxContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserContentProvider;
import com.pelvaria.filebrowser.CFxFileBrowserItem;
import com.pelvaria.filebrowser.CFxFileList;
import com.pelvaria.filebrowser.CFxGoogleDriveContentProvider;
import com.pelvaria.filebrowser.CFxKPSMaxContentProvider;
import com.pelvaria.filebrowser.CFxKudoItem;
import com.pelvaria.filebrowser.CFxStorageContentProvider;
import com.pelvaria.licensing.android.callbacks.GetJwtTokenCallback;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.GetJwtTokenEvent;
import com.pelvaria.licensing.api.bus.events.LoginEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginFailedEvent;
import com.pelvaria.licensing.api.bus.events.network.LoginSuccessEvent;
import com.pelvaria.licensing.utils.LicensingUtils;
import com.squareup.otto.Subscribe;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CFxFileBrowser
    extends CFxActivity
    implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, CFxProgressor.ProgressorInterface {
  /**
   * Used both as the labels of the first two choices in the new-file dialog and as the asset file
   * names that GetTemplatePath copies into the cache.
   */
  static final String TEMPLATE_STANDARD = "standard.dwt";
  static final String TEMPLATE_STANDARD_ISO = "standardiso.dwt";
  /**
   * Request codes for onActivityResult. Values 4 to 6 also serve as permission request codes in
   * onRequestPermissionsResult, so each value must stay unique across both.
   */
  public static final int REQUEST_GOOGLE_ACCOUNT = 0;
  public static final int REQUEST_GOOGLE_NEED_PERMISSION = 1;
  public static final int DROPBOX_LINKED = 2;
  public static final int ARESKUDO_LINKED = 3;
  public static final int REQUEST_ACCESS_LOCAL_DRAWINGS = 4;
  public static final int REQUEST_SAVE_TO_LOCAL_DRAWINGS = 5;
  public static final int REQUEST_REBUILD_FILELIST = 6;
  public static final int REQUEST_MIGRATION = 7;
  public static final int PDF_OPENED_FROM_FILEBROWSER = 8;
  /**
   * Remembers the last update prompt so CheckForUpdates does not stack a second one while it is
   * still showing.
   */
  AlertDialog updateDialog;
  private SwipeRefreshLayout m_RefreshLayout;
  private CFxProgressor m_Progressor;
  RecyclerView m_ListView;
  private CFxFileList m_ListAdapter;
  /**
   * Item whose action waited on a permission; onRequestPermissionsResult reads its file name or
   * calls SaveLocal on it once the grant arrives.
   */
  private CFxFileBrowserItem m_Premission_Requested_Item;
  /**
   * The first four constants must stay in the same order as the new-file dialog items, because the
   * dialog picks them by index with values()[which]. OTHER is never chosen by that dialog.
   */
  private enum TemplateChoice {
    STANDARD, STANDARD_ISO, NO_TEMPLATE_IMPERIAL, NO_TEMPLATE_METRIC, OTHER
  }
  /**
   * Set when the user pulls to refresh and cleared in onRefreshEnd, so IsManualRefresh can tell a
   * swipe from a rebuild started by code.
   */
  private boolean m_bManualRefresh = false;
  /**
   * Read by GetTemplatePath. The metric no-template choice applies until the user picks another
   * one in the new-file dialog.
   */
  private TemplateChoice m_templateChoice = TemplateChoice.NO_TEMPLATE_METRIC;
  /**
   * Each connection stays null unless onCreate finds its resource feature flag enabled, so callers
   * of the getters below must handle null.
   */
  private CFxDropboxConnection m_DropBoxConnection = null;
  private CFxAresKudoConnection m_AresKudoConnection = null;
  private CFxGoogleDriveConnection m_GoogleDriveConnection = null;
  private CFxBoxConnection m_BoxConnection = null;
  private CFxKPSMaxConnection m_KPSMaxConnection;
  /**
   * Guards the unregister in finish, since the bus is only joined when FeatureSSO is non-empty.
   */
  boolean m_bBusProviderRegistered = false;
  /**
   * Backs the isDestroyed override; only onDestroy sets it.
   */
  boolean m_bIsDestroyed;
  /**
   * Cleared by Reset and set by InitialKudoCapabilityCheckPassed.
   */
  private boolean m_passedInitialKudoCapabilityCheck = false;
  /**
   * Deep link held until a successful login hands it to the application as the startup drawing.
   */
  private Uri m_pendingKudoDeepLink = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // When the application has not finished initializing, the back stack is cleared and the
    // startup activity is launched in a new task. Returning here leaves every field null, which is
    // why onConfigurationChanged checks m_ListAdapter before using it.
    if (!CFxApplication.GetApplication().IsInitialized()) {
      android.app.FragmentManager fragmentManager = getFragmentManager();
      int fragmentsCount = fragmentManager.getBackStackEntryCount();
      if (fragmentsCount > 0) {
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }

      Intent intent = new Intent(CFxApplication.GetApplication(), CFxStartupActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
      return;
    }

    // The progress dialog is horizontal and cannot be dismissed by Back or by outside touches, so
    // whoever shows it through GetProgressor must also close it.
    m_Progressor = new CFxProgressor(this);
    m_Progressor.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    m_Progressor.setCancelable(false);
    m_Progressor.setCanceledOnTouchOutside(false);

    // Login events are only received from the bus when single sign-on is configured; finish
    // unregisters under the same condition.
    if (!getString(R.string.FeatureSSO).isEmpty()) {
      BusProvider.getInstance().register(this);
      m_bBusProviderRegistered = true;
    }
    m_bIsDestroyed = false;
    // Registering this instance lets static helpers such as UpdateListNatively, and the button
    // handlers, reach it through GetBrowser.
    CFxApplication.GetApplication().SetBrowser(this);

    m_RefreshLayout = (SwipeRefreshLayout)findViewById(R.id.file_browser_refresh_list);
    m_RefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            // The flag is set before Rebuild so IsManualRefresh is already true when the rebuild
            // starts.
            m_bManualRefresh = true;
            m_RefreshLayout.setRefreshing(true);
            m_ListAdapter.Rebuild();
          }
        }
    );
    m_RefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
      @Override
      public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Pull-to-refresh can only start when the list cannot scroll any further up, that is, when
        // its first row is showing.
        RecyclerView rvList = (RecyclerView) findViewById(R.id.filelist);
        return rvList.canScrollVertically(-1);
      }
    });

    m_ListAdapter = new CFxFileList(this);
    m_ListView = (RecyclerView) findViewById(R.id.filelist);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    m_ListView.setLayoutManager(layoutManager);
    m_ListView.setAdapter(m_ListAdapter);
    m_ListAdapter.SetOnRefreshListener(new CFxFileList.OnRefreshListener()
    {
      @Override
      public void onRefreshBegin() {
        // Both callbacks post to the UI thread because the spinner is a view and the adapter may
        // report from another thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            m_RefreshLayout.setRefreshing(true);
          }
        });
      }

      @Override
      public void onRefreshEnd() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            m_RefreshLayout.setRefreshing(false);
            // Clearing the flag here ends the manual-refresh window that IsManualRefresh reports.
            m_bManualRefresh = false;
          }
        });
      }
    });

    final Button btnNewFile = (Button)this.findViewById(R.id.btn_newfile);
    btnNewFile.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v)
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(R.string.template_options_title);

            // The order of these five items is the index contract used by the switch below and by
            // TemplateChoice.
            CharSequence[] items = new CharSequence[] {
                TEMPLATE_STANDARD,
                TEMPLATE_STANDARD_ISO,
                getString(R.string.without_template_imperial),
                getString(R.string.without_template_metric),
                getString(R.string.cancel)
            };

            builder.setItems(
                items,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which) {
                      case 0: //standard
                      case 1: //standard ISO
                      case 2: //no template imperial  (non-settings)
                      case 3: //no template metric  (non-settings)
                        // Indexes 0 to 3 map one-to-one onto the enum. For example, which = 2
                        // gives NO_TEMPLATE_IMPERIAL, so GetTemplatePath later returns an empty
                        // path and reports imperial units.
                        m_templateChoice = TemplateChoice.values()[which];
                        OnNewDocument();
                        break;
                      case 4: //cancel
                        break;
                    }
                  }
                }
            );

            // The dialog is not cancelable, so it closes only through one of its items, including
            // the explicit cancel entry at index 4.
            builder.setCancelable(false);
            builder.create().show();
          }
        }
    );


    final Button btnNewfolder;
    btnNewfolder = (Button)findViewById(R.id.btn_newfolder);
    btnNewfolder.setOnClickListener(
        new View.OnClickListener() {
          // Kept between openings of the dialog. It is cleared on cancel and after a successful
          // creation, but kept after an error, so the reopened dialog shows and selects the
          // rejected name.
          private String folder = "";

          public void onClick(View v) {
            final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
            final AlertDialog.Builder builder = new AlertDialog.Builder(browser);
            final EditText input = new EditText(browser);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Padding is scaled by horizontal dpi over the default density of 160. With xdpi 320
            // the factor is 2.0 and the padding becomes 36, 40, 36 and 40 pixels.
            float scaledDensity = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;

            input.setSingleLine();
            input.setPadding(Math.round(18 * scaledDensity), Math.round(20 * scaledDensity),Math.round(18 * scaledDensity), Math.round(20 * scaledDensity));
            input.setTextSize(18);
            input.setText(folder);
            input.setSelection(0, folder.length());
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // allow the input to suggest what the user wants to do (open keyboard automatically)
            input.requestFocus();

            builder.setTitle(R.string.specify_folder_name);
            builder.setView(input);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
               {
                 folder = "";
              }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                  imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
                // The name is trimmed before the checks, so leading and trailing blanks never
                // reach the provider.
                folder = input.getText().toString().trim();

                // Either kind of slash is rejected before any provider call. The notice's OK
                // clicks the New Folder button again, so the dialog reopens with the name still in
                // it.
                if (folder.contains("/") || folder.contains("\\")) {
                  new AlertDialog.Builder(browser)
                  .setTitle(R.string.conflict)
                  .setMessage(R.string.slash_not_allowed)
                  // Add the buttons and callbacks. Using NEUTRAL button
                  .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // User clicked Re-enter button
                      v.performClick();
                    }
                  })
                  .show();
                }
                else {
                  CFxFileBrowserContentProvider provider = GetFileList().GetProvider();
                  final String localPath = provider.GetLocalPath();

                  final String folderCopy = folder;
                  // Creation is asynchronous. On failure the message is chosen in this order: an
                  // entry with the same name already exists; otherwise, with a network, the
                  // generic error with any provider detail appended; otherwise the no-internet
                  // message.
                  GetFileList().GetProvider().CreateSubfolder(folderCopy, new CFxFileBrowserContentProvider.OnSubfolderCreationDoneListener() {
                    @Override
                    public void onResult(boolean succeeded, String errorMessage) {
                      if (succeeded) {
                        folder = "";
                      } else {
                        AlertDialog.Builder folderCreationErrorBuilder = new AlertDialog.Builder(browser);
                        String errorMsg;
                        if (GetFileList().NameExists(folder)) {
                          errorMsg = getResources().getString(R.string.same_name_exists);
                          folderCreationErrorBuilder.setTitle(R.string.conflict);
                        } else {
                          if(LicensingAndroidUtils.isNetworkAvailable()) {
                            errorMsg = getResources().getString(R.string.cannot_create_folder);
                            if (errorMessage != null) {
                              errorMsg += "\n\n" + errorMessage;
                            }
                          } else {
                            errorMsg = getResources().getString(R.string.internet_unavailable);
                          }
                        }
                        folderCreationErrorBuilder
                            .setMessage(errorMsg)
                            // Add the buttons and callbacks. Using NEUTRAL button
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                              // Reopening the dialog after an error keeps the failed name in
                              // folder so the user can edit it.
                              public void onClick(DialogInterface dialog, int id) {
                                // User clicked Re-enter button
                                v.performClick();
                              }
                            })
                            .show();
                      }
                    }

                  });
                }
              }
            });
            // The dialog is shown before its positive button is fetched, because AlertDialog only
            // creates its buttons when it is shown.
            final android.app.AlertDialog dlg = builder.show();
            // Keeps the soft keyboard open for the single text field.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            // process ENTER (DONE) pressed
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the keyboard's Done action or a hardware Enter key-down takes the same
                // path as tapping OK.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                  dlg.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
                  return true;
                }
                return false;
              }
            });

            // disable OK (DONE) if name is not entered
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(folder.length() > 0);
            // OK starts enabled only when a previous name is prefilled; after that, each edit
            // re-evaluates it.
            input.addTextChangedListener(
                new TextWatcher()
                {
                  @Override
                  public void afterTextChanged(Editable s)
                  {
                  }

                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after)
                  {
                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count)
                  {
                    String folder = s.toString().trim();

                    // The pattern matches an empty name, "." and ".." after trimming. For example,
                    // "  .." disables OK, while "..." or "a" enables it.
                    boolean empty = folder.matches("^\\.?\\.?$");
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!empty);
                  }
                }
            );
          }
        }
    );

    final Button syncFiles = (Button) this.findViewById(R.id.btn_sync_files);
    syncFiles.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {

                // Sync is refused up front when there is no network; otherwise the request goes
                // out as a text command.
                if (!LicensingAndroidUtils.isNetworkAvailable()) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                  builder.setTitle(R.string.title_information);
                  builder.setMessage(getResources().getString(R.string.internet_unavailable));
                  builder.setPositiveButton(R.string.ok, null);
                  builder.setOnCancelListener(null);
                  builder.create().show();
                  return;
                }

                CFxFileBrowserContentProvider provider = GetFileList().GetProvider();
                final String localPath = provider.GetLocalPath();

                String cloudName = CloudName(provider);

                // The command is built from the command name, the quoted cloud name from CloudName
                // and the quoted local path of the current provider, each on its own line and
                // ending with a newline.
                String sCommand = "_SYNCFILES" + "\n\"" +
                        cloudName + "\"" + "\n\"" +
                        localPath + "\"" + "\n";
                CFxRunCommandTool.ExecuteCommand(sCommand);
              }
            }
    );

    final Button filterOrders = (Button) this.findViewById(R.id.btn_kpsmax_filter);
    filterOrders.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                // Order filtering is handed to the command tool with no arguments.
                CFxRunCommandTool.ExecuteCommand("_KPSORDERFILTER");
              }
            }
    );

    final Button areskudo = (Button) this.findViewById(R.id.btn_areskudo);
    areskudo.setOnClickListener(view -> {
      String areskudoUrl = CFxJNIEntryPoint.GetResource("AresKudoEndpoint");
      // Everything from the first "/api/" to the end is replaced. An endpoint ending in "/api/v1"
      // becomes its base followed by "/?sid=", and OpenUrlWithUserSessionParam appends the session
      // id to that.
      areskudoUrl = areskudoUrl.replaceFirst("/api/.*", "/?sid=");
      OpenUrlWithUserSessionParam(areskudoUrl);
    });

    final Button feedback = (Button) this.findViewById(R.id.btn_feedback);
    // A zero feature flag hides the button, and no listener is attached.
    if (getResources().getInteger(R.integer.FeatureFeedback) == 0) {
      feedback.setVisibility(View.GONE);
    } else {
      if (CFxApplication.GetApplication().getProduct() == CFxApplication.PRODUCT_COREL) {
        feedback.setText(R.string.support);
      }
      feedback.setOnClickListener(
              new View.OnClickListener()
              {
                public void onClick(View v)
                {
                  // Targets are tried in this order: a configured support mail address, then the
                  // in-app messenger when that feature is on, otherwise the feedback URL in a web
                  // view.
                  if (!getResources().getString(R.string.feature_feedback_mail).isEmpty()) {
                    sendMailToSupport(v.getContext());
                  } else {
                    String feedbackUrl = getResources().getString(R.string.feature_feedback_url);
                    if (getResources().getInteger(R.integer.feature_intercom) == 1) {
                      // The messenger opens only when the user allows data collection; otherwise
                      // an information dialog says the feature is off.
                      if (!CFxApplication.GetApplication().GetPreferences().Touch().GetCollectData()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(R.string.title_information);
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.feature_disabled)));
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setOnCancelListener(null);
                        builder.create().show();
                      } else {
                        Intercom.client().displayMessenger();
                      }
                    } else {
                      Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                      intent.putExtra("url", feedbackUrl);
                      intent.putExtra("title", getResources().getString(R.string.feedback));
                      startActivity(intent);
                    }
                  }
                }
              }
      );
    }

    final Button quickhelp = (Button) this.findViewById(R.id.btn_quickhelp);
    if (getResources().getInteger(R.integer.feature_quicktour) == 0) {
      quickhelp.setVisibility(View.GONE);
    } else {
      quickhelp.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  // The quick tour's entry page is appended to the directory path supplied by the
                  // application.
                  String url = CFxApplication.GetApplication().getQuicktourPath() + "index.htm";
                  Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  intent.putExtra("url", url);
                  intent.putExtra("title", getResources().getString(R.string.quick_help));
                  startActivity(intent);
                }
              }
      );
    }

    final Button help = (Button) this.findViewById(R.id.btn_help);
    help.setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v){
                String url = getResources().getString(R.string.help_landing_page);
                Intent intent;
                // A non-empty landing-page string opens in the web view. An empty one falls back
                // to the built-in help activity with the literal id "null".
                if (!url.isEmpty()) {
                  intent = new Intent(CFxApplication.GetApplication().GetBrowser(), CFxWebViewActivity.class);
                  intent.putExtra("url", url);
                  intent.putExtra("title", CFxApplication.GetApplication().getResources().getString(R.string.help_page));
                } else {
                  intent = new Intent(CFxApplication.GetApplication().GetBrowser(), CFxHelpActivity.class);
                  intent.putExtra("HelpId", "null");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                CFxApplication.GetApplication().GetBrowser().startActivity(intent);
              }
            }
    );

    final Button settings = (Button) this.findViewById(R.id.btn_settings);
    settings.setOnClickListener(
            new View.OnClickListener()
            {
              public void onClick(View v)
              {
                // Settings open as a fragment dialog on the activity's fragment manager.
                CFxDlgSettings dlg = new CFxDlgSettings();
                dlg.show(getFragmentManager(), "Dialog");
              }
            }
    );

    final CFxFileBrowser rThis = this;
    final Button account = (Button) this.findViewById(R.id.btn_accountdetails);
    account.setOnClickListener(
            new View.OnClickListener()
            {
              public void onClick(View v)
              {
                // These preferences hold the MDM flag. RefreshGreetingAndAccountTitle reads the
                // same flag, so the button's label and this action agree.
                SharedPreferences prefs = CFxApplication.GetApplication().
                        getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
                boolean mdm = prefs.getBoolean("MDM", false);
                LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
                boolean no_account_details = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_no_account_details) == 1;
                // Under MDM, or when account details are disabled, a non-expired license turns
                // this button into logout. Otherwise it opens account management when a login
                // token exists, and the login page when it does not.
                if ((mdm || no_account_details) && !licensingUtils.isExpired()) {
                  ManageAccountActivity.logout(rThis);
                } else {
                  String token = licensingUtils.getLoginToken();
                  boolean bLoginTokenAvailable = token != null && !token.isEmpty();

                  if (bLoginTokenAvailable) {
                    Intent intent = new Intent(CFxFileBrowser.this, ManageAccountActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                  } else {
                    OpenLoginPage();
                  }
                }
              }
            }
    );

    final Button btnBuy = (Button) this.findViewById(R.id.btn_buy);
    btnBuy.setOnClickListener(
            new View.OnClickListener()
            {
              public void onClick(View v)
              {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.licensing_iap_options_subs);

                // These values are captured once per opening, so the enabled state and the click
                // actions of the list below use the same values.
                final int feature_disable_licensing = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_disable_licensing);

                LicensingAndroidUtils license = LicensingAndroidUtils.getInstance();
                final CFxBilling billing = license.GetBilling();
                final String token =  license.getLoginToken();
                final boolean isExpired = license.isExpired();
                final boolean loggedIn = token != null && !token.isEmpty();
                final boolean iabPremium = billing.mIsPremium;
                // Indexes are 0 subscribe, 1 restore, 2 manage, and 3 account or login only when
                // licensing is enabled. Cancel comes last, at index 3 or 4 depending on that flag.
                List optionList = new ArrayList<>();
                // The wording at index 0 changes when more than one product is offered.
                if (billing.productIds.size() > 1)
                  optionList.add(getResources().getString(R.string.licensing_iap_select_subs));
                else
                  optionList.add(getResources().getString(R.string.licensing_iap_subscribe2));
                optionList.add(getResources().getString(R.string.licensing_iap_restore_subs));
                optionList.add(getResources().getString(R.string.licensing_iap_manage_subs));
                if (feature_disable_licensing == 0) {
                  if (loggedIn)
                    optionList.add(getResources().getString(R.string.my_account));
                  else
                    optionList.add(getResources().getString(R.string.licensing_login_title));
                }
                optionList.add(getResources().getString(R.string.cancel));
                builder.setAdapter(new ArrayAdapter<String>(v.getContext(), android.R.layout.select_dialog_item, optionList) {
                  @Override
                  public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView != null)
                      return convertView;

                    View view = super.getView(position, convertView, parent);
                    // Rows are disabled by index: 0 and 1 while the license is not expired, 2
                    // while it is expired, and 3 when a premium user is not logged in. For
                    // example, a premium user who is not expired and not logged in can only use
                    // manage and cancel.
                    if ((position == 3 && !loggedIn && iabPremium) || (isExpired && position == 2) ||
                            (!isExpired && position == 1) || (!isExpired && position == 0)) {
                      // When licensing is disabled, index 3 is the cancel row, so it is never
                      // disabled.
                      if (!(position == 3 && feature_disable_licensing == 1)) {
                        view.setEnabled(false);
                        view.setOnClickListener(null);
                      }
                    }
                    return view;
                  }
                }, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case 0:
                        // Index 0 re-verifies billing setup, then either shows the error or loads
                        // the subscription dialog.
                        CFxBilling.RecheckBillingSetup(new CFxBilling.BillingSetupListener() {
                          @Override
                          public void onResult(String errorMessage) {
                            if (errorMessage != null) {
                              LicensingAndroidUtils.showErrorMessage(errorMessage, rThis);
                            } else {
                              CFxDlgSubscribe.Load();
                            }
                          }
                        });
                        break;

                      case 1:
                        // Index 1 re-queries setup and purchases. The expired-billing message
                        // takes priority; otherwise the premium flag after the re-query picks the
                        // restored or the nothing-found message.
                        CFxBilling.RecheckBillingSetupAndPurchases(new CFxBilling.SetupAndPurchasesListener() {
                          @Override
                          public void onResult(boolean billingPending) {
                            if (CFxBilling.ShowMessageIfBillingExpired(CFxFileBrowser.this))
                              return;

                            int rid = billing.mIsPremium ? R.string.licensing_iap_subs_restored : R.string.licensing_iap_no_valid_subs;
                            LicensingAndroidUtils.showMessage(getResources().getString(rid), null, rThis);
                          }
                        });
                        break;

                      case 2: {
                        String url = "https://play.google.com/store/account/subscriptions";
                        // The generic subscriptions page is narrowed to the purchased product only
                        // when both the product id and the package name are non-empty.
                        if (billing != null && billing.mPurchase != null) {
                          String packageName = billing.mPurchase.getPackageName();
                          String sku = billing.getPurchaseProductId(billing.mPurchase);
                          if (!packageName.isEmpty() && !sku.isEmpty())
                            url += "?sku=" + sku + "&package=" + packageName;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        break;
                      }

                      case 3:
                        // Guarded because, with licensing disabled, index 3 is cancel.
                        if (feature_disable_licensing == 0) {
                          if (loggedIn) {
                            Intent intent = new Intent(CFxFileBrowser.this, ManageAccountActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                          } else {
                            OpenLoginPage();
                          }
                        }
                        break;

                      default:
                        break;
                    }
                  }
                });
                builder.create().show();
              }
            }
    );

    final Button back = (Button) this.findViewById(R.id.btn_back);
    back.setOnClickListener(
        new View.OnClickListener()
        {
            public void onClick(View v) {
                // The back action belongs to the current provider; with no provider or no back
                // item, the tap does nothing.
                if (m_ListAdapter.GetProvider() != null) {
                    if (m_ListAdapter.GetProvider().GetBackButton() != null) {
                        m_ListAdapter.GetProvider().GetBackButton().OnClick();
                    }
                }
            }
        }
    );

    TextView tv_logo = findViewById(R.id.tv_logo);
    String fileBrowserTitle = getString(R.string.file_browser_title);
    // The title string may carry HTML markup, so it is rendered through fromHtml.
    tv_logo.setText(Html.fromHtml(fileBrowserTitle));
    ImageView iv_logo = findViewById(R.id.iv_logo);
    iv_logo.setVisibility(View.VISIBLE);
    LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) tv_logo.getLayoutParams();
    // These margins are raw pixels and are not scaled by density.
    lparams.setMargins(5, 0, 0, 0);

    // Ten taps on the title within five seconds switch the endpoints
    final View.OnClickListener o = new View.OnClickListener() {
      // Ring buffer of the last ten tap times. The zero entries mean nothing can fire before ten
      // taps have been made.
      final long[] m_TapMilliseconds = new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      int m_iCurrPos = 0;

      @Override
      public void onClick(View v) {
        // The slot after the current one holds the oldest of the ten stored taps, so the test
        // measures the span of the last ten taps. Taps from 0 ms to 4,500 ms fire, a tenth tap at
        // 5,200 ms does not, and each further quick tap fires again while the span stays under
        // five seconds.
        int m_iNextPos = (m_iCurrPos + 1) % m_TapMilliseconds.length;
        m_TapMilliseconds[m_iCurrPos] = System.currentTimeMillis();
        final int iCompareMilliseconds = 5_000;

        boolean bEasterEggActivationTry =
            m_TapMilliseconds[m_iCurrPos] - m_TapMilliseconds[m_iNextPos] < iCompareMilliseconds;

        // Only builds with the kudo endpoint feature flag act on the taps.
        if (bEasterEggActivationTry &&
            getResources().getInteger(R.integer.feature_kudo_endpoint) == 1
        ) {
          // Activated
          CFxRunCommandTool.ExecuteCommand("_CHANGEURLS");
        }
        m_iCurrPos = m_iNextPos;
      }
    };
    // The listener sits on the title's parent layout rather than on the text view itself.
    View parent = (View) ((LinearLayout) tv_logo.getParent());
    parent.setOnClickListener(o);

    int iCloudDropbox = getResources().getInteger(R.integer.feature_cloud_dropbox);
    int iCloudGoogleDrive = getResources().getInteger(R.integer.feature_cloud_googledrive);
    int iCloudBox = getResources().getInteger(R.integer.feature_cloud_box);
    int iCloudAresKudo = getResources().getInteger(R.integer.feature_cloud_areskudo);
    int iCloudKPSMax = getResources().getInteger(R.integer.feature_cloud_kpsmax);

    // Each connection is created only when its flag is set. The Kudo flag accepts any value of 1
    // or more, and Google Drive also needs Play services to report SUCCESS.
    if (iCloudDropbox == 1)
      m_DropBoxConnection = new CFxDropboxConnection(this);
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      if (iCloudGoogleDrive == 1) {
        m_GoogleDriveConnection = new CFxGoogleDriveConnection();
        m_GoogleDriveConnection.Create(this);
      }
    }
    if (iCloudBox == 1)
      m_BoxConnection = new CFxBoxConnection(this);
    if (iCloudAresKudo >= 1)
      m_AresKudoConnection = new CFxAresKudoConnection(this);
    if (iCloudKPSMax == 1)
      m_KPSMaxConnection = new CFxKPSMaxConnection(this);

    // Reset runs after the connections exist. It installs the root storage provider, rebuilds the
    // list and refreshes the account row.
    Reset();

    Bundle intentParams = getIntent().getExtras();
    // A non-empty "file" extra opens that document directly and closes the browser, skipping the
    // startup work below.
    if(intentParams != null) {
      String sFirmPath = intentParams.getString("file");
      if(sFirmPath!=null && !sFirmPath.isEmpty()) {
        CFxApplication.GetApplication().OpenDocument(sFirmPath);
        finish();
        return;
      }
    }

    CFxApplication.GetApplication().ExecuteStartup();

    // Log in for live chat support
    CFxIntercom.getInstance().LoginIntercom();

    // Set user properties for analytics
    CFxApplication.GetApplication().GetAnalytics().updateUserProperties();

    // Show the message after plan expired if needed
    CFxBilling.ShowMessageIfBillingExpired(this);

    // Show any postponed expired message
    LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
    // A non-null array means an expiry notice was postponed; its first element is passed on so the
    // notice is shown now.
    int[] app = licensingUtils.ShowPostponedExpireMessage();
    if (app != null)
      licensingUtils.ShowMessageIfLicenseExpired(app[0]);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The application's resources are updated first so the getString calls below return text for
    // the new locale.
    Resources resources = CFxApplication.GetApplication().getResources();
    resources.updateConfiguration(newConfig, resources.getDisplayMetrics());

    super.onConfigurationChanged(newConfig);

    // Null when onCreate redirected to the startup activity before building the list.
    if(m_ListAdapter == null)
      return;

    RefreshGreetingAndAccountTitle();

    // Detaching and reattaching the adapter drops the existing row views, so every row is rebound
    // under the new configuration.
    m_ListView.setAdapter(null);
    m_ListView.setAdapter(m_ListAdapter);
    m_ListAdapter.Rebuild();

    ((Button) findViewById(R.id.btn_newfile)).setText(R.string.newfile);
    ((Button) findViewById(R.id.btn_newfolder)).setText(R.string.newfolder);
    ((Button) findViewById(R.id.btn_sync_files)).setText(R.string.label_synchronize);
    ((Button) findViewById(R.id.btn_areskudo)).setText(R.string.open_ares_kudo);
    ((Button) findViewById(R.id.btn_feedback)).setText(R.string.feedback);
    ((Button) findViewById(R.id.btn_quickhelp)).setText(R.string.quick_help);
    ((Button) findViewById(R.id.btn_help)).setText(R.string.help);
    ((Button) findViewById(R.id.btn_settings)).setText(R.string.settings_btn);

    // Adjust the height of a floating native dialog
    CFxJavaDialog dialog = CFxJavaDialog.GetActiveDialog();
    // A floating native dialog has its maximum height recomputed for the new screen size.
    if (dialog != null && dialog.isFloating())
      CFxJavaDialog.setMaxHeight();

    // The first locale's string form, such as en_US, tells the application which language is now
    // active.
    CFxApplication.GetApplication().LanguageChanged(newConfig.getLocales().get(0).toString());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents whose data URI carries a "state" query parameter are treated as login
    // redirects; all others are ignored.
    Uri uri = intent.getData();
    if (uri == null) {
      return;
    }

    String code = uri.getQueryParameter("state");
    if (code == null) {
      return;
    }

    // The loading dialog stays up until onLoginFailedEvent or onLoginSussessEvent dismisses it, or
    // until the no-token branch below does.
    LicensingAndroidUtils.getInstance().showLoadingDialog(this);
    BusProvider.getInstance().post(new GetJwtTokenEvent(code, new GetJwtTokenCallback.GetJwtTokenListener() {
      @Override
      public void onResult(String jwtToken) {
        if (jwtToken != null) {
          // The token is posted as a LoginEvent, and its outcome comes back through the two
          // subscriber methods below.
          BusProvider.getInstance().post(new LoginEvent(jwtToken));
        }
        else {
          LicensingAndroidUtils.getInstance().dismissLoadingDialog(CFxFileBrowser.this);
          LicensingAndroidUtils.showErrorMessage(getString(R.string.licensing_network_error), CFxFileBrowser.this);
        }
      }
    }));
  }

  @Subscribe
  public void onLoginFailedEvent(LoginFailedEvent event) {
    // Events can arrive after finish has started; they are dropped then.
    if (isFinishing()) {
      return;
    }

    LicensingAndroidUtils.getInstance().dismissLoadingDialog(this);
    // Status "0" marks a failed checkout for analytics; the success path logs "1".
    CFxApplication.GetApplication().GetAnalytics().logEvent("checkout_license"
      , "status", "0");
    LicensingAndroidUtils.showErrorMessage(event.response.message, this);
  }

  @Subscribe
  public void onLoginSussessEvent(LoginSuccessEvent event) {
    if (isFinishing()) {
      return;
    }

    final LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
    licensingAndroidUtils.dismissLoadingDialog(this);

    // Try license importing
    boolean bLicenseImported = LoginSuccessEvent.OnLoginSussess(event, false);

    final CFxApplication app = CFxApplication.GetApplication();

    app.GetAnalytics().logEvent("checkout_license", "status", "1");

    // A license that fails to import is treated as invalid. Both the stored license and the login
    // token are deleted, which logs the user out.
    if (!bLicenseImported) {
      LicensingAndroidUtils.showErrorMessage(getString(R.string.licensing_error_validation_signature), this);
      // Delete the checkout license token and the license file
      licensingAndroidUtils.deleteLicense();
      licensingAndroidUtils.deleteLoginToken();
    } else {
      final int organizationId = event.response.organizationId;
      // User activation is queued on the application's message queue instead of being called
      // directly here.
      CFxMessageQueue.CFxRunnableEvent evt = app.GetMessageQueue().new CFxRunnableEvent(new Runnable()
      {
        @Override
        public void run() {
          CFxJNIEntryPoint.OnUserActivated(organizationId);
        }
      });
      app.GetMessageQueue().PostMessage(evt);

      // Any deep link waiting for login becomes the startup drawing before Reset reloads the list
      // and the account row.
      app.SetStartupKudoDrawingUri(getPendingKudoDeepLink());
      // reset cached content and force a reload
      Reset();

      LicensingAndroidUtils.showMessage(
              String.format(getString(R.string.licensing_login_success), getString(R.string.app_name)),
              null, this);
    }
  }

  /**
   * Returns null for CFxStorageContentProvider and for any provider not listed. OnNewDocument and
   * ShowNewButton take null to mean the current provider is not one of these clouds.
   */
  private static String CloudName(CFxFileBrowserContentProvider provider) {
    String cloudName = null;

    if (provider instanceof CFxAresKudoContentProvider)
      cloudName = "ARES Kudo";
    else if (provider instanceof CFxBoxContentProvider)
      cloudName = "BOX";
    else if (provider instanceof CFxDropBoxContentProvider)
      cloudName = "Dropbox";
    else if (provider instanceof CFxGoogleDriveContentProvider)
      cloudName = "Google Drive";
    else if (provider instanceof CFxKPSMaxContentProvider)
      cloudName = "KPS.MAX";

    return cloudName;
  }

  /**
   * Local storage opens an empty new document with the single-argument call, while a listed cloud
   * provider opens it with its cloud name. Google Drive first has its cached copies cleared.
   */
  public void OnNewDocument() {
    CFxFileBrowserContentProvider provider = GetFileList().GetProvider();
    String cloudName = CloudName(provider);

    if (provider instanceof CFxStorageContentProvider) {
      CFxApplication.GetApplication().OpenDocument("");
    } else if (provider instanceof CFxGoogleDriveContentProvider) {
      CFxGoogleDriveConnection.cleanupCacheCopies();
    }

    if (cloudName != null)
      CFxApplication.GetApplication().OpenDocument(cloudName, "", "");
  }

  /**
   * metric must have at least one element. It receives 1 only for the imperial no-template choice
   * and 0 for every other choice, including both templates. The returned path is empty for the
   * no-template choices or when the asset copy fails; otherwise it points to a copy in the
   * external cache.
   */
  public String GetTemplatePath(int[] metric)
  {
    {
      boolean isMetric = (
        m_templateChoice == TemplateChoice.NO_TEMPLATE_IMPERIAL ? false : true);

      metric[0] = (isMetric ? 0 : 1);
    }

    // no template file is used for the choices without template
    if (m_templateChoice == TemplateChoice.NO_TEMPLATE_IMPERIAL ||
        m_templateChoice == TemplateChoice.NO_TEMPLATE_METRIC)
      return "";

    String externalTemplateFolder = null;
    String templateFileName;
    if (m_templateChoice == TemplateChoice.STANDARD) {
      templateFileName = TEMPLATE_STANDARD;
    } else {
      templateFileName = TEMPLATE_STANDARD_ISO;
    }

    // For language "en" and STANDARD, the asset read is Templates/en/standard.dwt, and the copy
    // lands in the same relative folder under the external cache.
    String assetPath = "Templates/" + CFxApplication.GetApplication().GetLanguage() + "/";
    externalTemplateFolder = CFxApplication.GetApplication().getExternalCacheDir().getAbsolutePath() + File.separator + assetPath;
    File wdir = new File(externalTemplateFolder);
    if (!wdir.exists()) {
      // create directory if not exists
      wdir.mkdirs();
    }

    // Put a copy of the template to external cache dir
    File templateFile = new File(externalTemplateFolder + templateFileName);
    // An existing copy is reused as it is, so the asset is only copied the first time.
    if (templateFile.exists()) {
      // The template file was found
    } else {
      assetPath += templateFileName;
      InputStream input;
      OutputStream output;
      byte[] buf = new byte[1024];
      int bytes;
      try {
        input = CFxFileBrowser.this.getAssets().open(assetPath);
        output = new FileOutputStream(templateFile);
        // Copies in 1 KB chunks until read returns no more bytes.
        while ((bytes = input.read(buf)) > 0) {
          output.write(buf, 0, bytes);
        }
        output.close();
        input.close();
      } catch (IOException e) {
        // The copying failed
        return "";
      }
      // The template file successfully created
    }
    return externalTemplateFolder + templateFileName;
  }

  /**
   * True only while a swipe-started refresh is still spinning; refreshes started by code return
   * false.
   */
  public boolean IsManualRefresh() {
    return m_bManualRefresh && m_RefreshLayout.isRefreshing();
  }

  public void SetBackgroundText(final int resourceId)
  {
    final TextView cloudErrorMessage = (TextView) findViewById(R.id.filelist_background_text);
    // Resource id 0 clears the background message.
    if (resourceId == 0) {
      cloudErrorMessage.setText("");
    } else {
      cloudErrorMessage.setText(resourceId);
    }
  }

  private void RefreshGreetingAndAccountTitle() {
    LicensingAndroidUtils licenseUtil = LicensingAndroidUtils.getInstance();
    // checkLicense runs first so that isExpired below reflects the current license.
    licenseUtil.checkLicense();
    String loginToken = licenseUtil.getLoginToken();
    final boolean loginStatus = loginToken != null && !loginToken.isEmpty();
    boolean removeGreetingAndAccountTexts = getResources().getBoolean(R.bool.explorer_hide_greeting_and_account_texts);

    final Button buy = (Button) this.findViewById(R.id.btn_buy);
    final int iOREnabled = getResources().getInteger(R.integer.feature_enable_iap);
    // Buy is shown when in-app purchase is enabled and the license is either expired or already
    // premium.
    if (iOREnabled == 1 && (licenseUtil.isExpired() || licenseUtil.GetBilling().mIsPremium)) {
      buy.setVisibility(View.VISIBLE);
    } else {
      buy.setVisibility(View.GONE);
    }

    final Button account = (Button) this.findViewById(R.id.btn_accountdetails);
    final int iDisableLicensing = getResources().getInteger(R.integer.feature_disable_licensing);
    SharedPreferences prefs = CFxApplication.GetApplication().
            getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
    boolean mdm = prefs.getBoolean("MDM", false);

    boolean no_account_details = CFxApplication.GetApplication().getResources().getInteger(R.integer.feature_no_account_details) == 1;
    // This condition is the inverse of the logout case in the account button's handler, so the
    // label matches that action. It shows the account or login text normally, and logout under MDM
    // or without account details while the license is valid.
    if ((!mdm && !no_account_details) || licenseUtil.isExpired()) {
      int msg = loginStatus ? R.string.my_account : R.string.licensing_login_title;
      account.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.manage_account_white, 0);

      if (removeGreetingAndAccountTexts) {
        account.setText("");
      } else {
        account.setText(msg);
      }
    } else {
      int msg = R.string.licensing_logout;
      account.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.signout, 0);

      if (removeGreetingAndAccountTexts) {
        account.setText("");
      } else {
        account.setText(msg);
      }
    }
    //Hide "My Account" button if IOR feature is enabled and loginstatus is true and premium customer
    if (iDisableLicensing == 1 || (iOREnabled == 1 && licenseUtil.GetBilling().mIsPremium && loginStatus)) {
      // Hidden when licensing is disabled, or for a logged-in premium user with in-app purchase
      // enabled.
      account.setVisibility(View.GONE);
    } else {
      account.setVisibility(View.VISIBLE);
    }

    // Ends by updating the back button, which in turn decides between the back button and the
    // greeting.
    SetBackButton();
  }
  public void Reset() {

    // Clears the Kudo capability flag so the check must pass again after each reset.
    m_passedInitialKudoCapabilityCheck = false;

    CFxCapabilities.getInstance().CheckAllCapabilities();

    // An empty path roots the list at the top of local storage.
    CFxStorageContentProvider provider = new CFxStorageContentProvider("");
    m_ListAdapter.SetProvider(provider);

    m_ListAdapter.Rebuild();

    RefreshGreetingAndAccountTitle();
  }

  public CFxDropboxConnection GetDropbox() {
    return m_DropBoxConnection;
  }

  public CFxAresKudoConnection GetAresKudo() {
    return m_AresKudoConnection;
  }

  public CFxGoogleDriveConnection GetGoogleDrive() {
    return m_GoogleDriveConnection;
  }

  public CFxBoxConnection GetBoxConnection() {
    return m_BoxConnection;
  }

  public CFxKPSMaxConnection GetKPSMaxConnection() { return m_KPSMaxConnection; }

  public CFxFileList GetFileList() {
    return m_ListAdapter;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Dispatches each result by request code; codes for Dropbox and the local-drawing requests
    // need no work here.
    switch (requestCode) {
      case REQUEST_GOOGLE_ACCOUNT:
        // A successful account pick hands the chosen name to the Drive connection; a result
        // without a name is logged as a failed connection.
        if (resultCode == RESULT_OK) {
          if (data != null) {
            Bundle extra = data.getExtras();
            if (extra != null) {
              String szAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
              if (szAccount != null) {
                m_GoogleDriveConnection.SetAccountName(szAccount);
              } else {
                CFxApplication.GetApplication().GetAnalytics().logEvent("connect_storage"
                    , "storage", "Google Drive", "status", "0");
              }
            }
          }
          break;
        }
        // Cancelling the account picker marks Drive as disconnected.
        if (resultCode == RESULT_CANCELED) {
          m_GoogleDriveConnection.SetConnected(false);
          break;
        }
        break;

      case REQUEST_GOOGLE_NEED_PERMISSION:

        boolean bConnected = true;
        if (resultCode != RESULT_OK)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(CFxFileBrowser.this).setMessage(R.string.permission_get_failed);
          bConnected = false;
        }

        // bConnected ends up true exactly when the result is RESULT_OK.
        if (resultCode == RESULT_OK)
          bConnected = true;
        else
          bConnected = false;

        final boolean bfinalConnected = bConnected;
        // FinishConnection runs in a background task, which keeps it off the UI thread.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            m_GoogleDriveConnection.FinishConnection(bfinalConnected);
            return null;
          }
        }.execute();
        break;

      case DROPBOX_LINKED:
        break;
      case ARESKUDO_LINKED:
        // Only a successful result finishes the connection, so authSuccessful is always true at
        // this point.
        if (resultCode == RESULT_OK) {
          boolean authSuccessful = (resultCode == RESULT_OK) ? true : false;
          m_AresKudoConnection.FinishConnection(authSuccessful);
        }
        break;
      case REQUEST_ACCESS_LOCAL_DRAWINGS:
        break;
      case REQUEST_SAVE_TO_LOCAL_DRAWINGS:
        break;
      case REQUEST_MIGRATION:
        CFxMigration.getInstance().onActivityResult(requestCode);
        break;
      case REQUEST_REBUILD_FILELIST:
        GetFileList().Rebuild();
        break;
      // Dismisses the loading dialog and refreshes the list after the PDF activity returns.
      case PDF_OPENED_FROM_FILEBROWSER:{
        final LicensingAndroidUtils licensingAndroidUtils = LicensingAndroidUtils.getInstance();
        licensingAndroidUtils.dismissLoadingDialog(CFxFileBrowser.this);
        GetFileList().Rebuild();
      break;}
    }

    // The base class sees every result after this switch, including codes the switch does not
    // handle.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy()
  {
    CFxApplication.GetApplication().GetAnalytics().Flush();
    // Set before the base call so isDestroyed reports true from here on.
    m_bIsDestroyed = true;
    super.onDestroy();
  }

  @Override
  public boolean isDestroyed()
  {
    return m_bIsDestroyed;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    CFxTimeBomb.IsVersionExpired();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    CFxTimeBomb.IsVersionExpired();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The Dropbox connection re-checks its authorization each time the screen returns to the
    // foreground.
    if (m_DropBoxConnection != null) {
      m_DropBoxConnection.CheckAuth();
    }

    // An expired build replaces this screen with the expiry activity.
    if (CFxTimeBomb.IsVersionExpired()) {
      startActivity(new Intent(this, CFxTimeBombExpiredActivity.class));
      finish();
    }
    LicensingUtils.getInstance();

    // Log in for live chat support
    CFxIntercom.getInstance().LoginIntercom();

    // Update checks run only when the appcast feature flag is 1.
    if (getResources().getInteger(R.integer.FeatureAppcast) == 1) {
      CheckForUpdates();
    }
  }

  /**
   * Asks the in-app update library for update info at most about once a day, and prompts only
   * while this activity is on top.
   */
  void CheckForUpdates() {
    if (!LicensingAndroidUtils.isNetworkAvailable()) {
      // No network access
      return;
    }

    final SharedPreferences prefs = getSharedPreferences(getPackageName() + ".MAIN", MODE_PRIVATE);
    // Datetime in seconds
    final long currentDate = Calendar.getInstance().getTime().getTime() / 1000;
    final long lastUpdateCheckDate = prefs.getLong("LastUpdateCheck", 0);

    // The check is skipped when fewer than 86,400 seconds have passed since the last one. With a
    // last check at 1,000, a current time of 50,000 skips and 90,000 proceeds; a clock set earlier
    // than the stored time also proceeds.
    if (currentDate >= lastUpdateCheckDate && currentDate - lastUpdateCheckDate < 24 * 60 * 60) {
      // Not the time to show appcast message
      return;
    }

    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
      // Results that arrive while another activity is on top are ignored and the time is not
      // stored, so the next resume checks again.
      if (CFxApplication.GetApplication().GetTopActivity() != CFxFileBrowser.this) {
        // Need to show the appcast dialog only in main activity
        return;
      }
      final SharedPreferences.Editor edit= prefs.edit();
      edit.putLong("LastUpdateCheck", currentDate);
      // The time is stored before the availability test, so a check that finds no update also
      // waits a day.
      edit.commit();

      if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
        int availableVersion = appUpdateInfo.availableVersionCode();

        Resources rsc = getResources();
        String message = String.format(rsc.getString(R.string.new_version_available), rsc.getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(CFxFileBrowser.this);
        builder.setTitle(R.string.update_information)
            .setMessage(message)
            // Add the buttons and callbacks
            .setNegativeButton(R.string.update_now, (dialog, id) -> {
              // Update Now opens the store app's page, and falls back to the store's web page when
              // no app handles the market URI.
              final String package_name = getPackageName();
              try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
              } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
              }
            })
            .setPositiveButton(R.string.update_later, null);

        // show only if the activity is alive and no update dialog is already showing
        if (!isFinishing() && !isDestroyed() && (updateDialog == null || !updateDialog.isShowing()))
          updateDialog = builder.show();
      }
    });
  }

  /**
   * Returns the same adapter as GetFileList.
   */
  public CFxFileList GetContentAdapter() {
    return m_ListAdapter;
  }

  /**
   * Click handler implemented by the activity itself; it opens an empty new document.
   */
  public void onClick(View v)
  {
    //  when list item in clicked.
    CFxApplication.GetApplication().OpenDocument("");
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    //disable window behind dialog from receiving touches but allow the dialog.
    if (CFxJavaDialog.IsDialogActive()) {
      // While a native dialog is active, touches outside its rectangle are consumed and never
      // reach the list. With the dialog at x = 100 and width 400, touches at x = 50 or x = 550 are
      // dropped. The position comes from getX and getY, which are relative to the dialog's parent.
      LinearLayout dialog = (LinearLayout) findViewById(R.id.native_dialog);
      float left = dialog.getX();
      float top = dialog.getY();
      int height = dialog.getHeight();
      int width = dialog.getWidth();
      float touchX = ev.getX();
      float touchY = ev.getY();

      if (touchX < left || touchX > left+width || touchY < top || touchY > top+height)
        return true;
    }

    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is handled in this order: close any popup, let an active native dialog handle it, then
    // step up through the provider's back item when the back button is visible. Otherwise the
    // default behavior applies.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      DismissOpenPopupWindow();

      if (CFxJavaDialog.IsDialogActive()) {
        CFxJavaDialog.GetActiveDialog().OnBackPressed();
        return true;
      }

      if (((TextView)findViewById(R.id.btn_back)).getVisibility()  == View.VISIBLE) {
        m_ListAdapter.GetProvider().GetBackButton().OnClick();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void SetBackButton() {
    TextView tvGreeting = (TextView) this.findViewById(R.id.tv_greeting);
    Button btnBack = (Button) this.findViewById(R.id.btn_back);

    // The provider's back item decides the header. With one, the greeting hides and the back
    // button shows; without one, ShowGreeting decides whether the greeting appears.
    CFxFileBrowserItem backItem = m_ListAdapter.GetProvider().GetBackButton();
    int visibility = (backItem != null ? View.VISIBLE : View.GONE);

    if(visibility == View.VISIBLE) {
      tvGreeting.setVisibility(View.GONE);
      // Only large and extra-large screens label the back button with the back item's display
      // name; smaller screens keep the existing text.
      int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        btnBack.setText(backItem.GetDisplayName());
      }
    } else {
      ShowGreeting();
    }
    btnBack.setVisibility(visibility);
  }


  /**
   * New File and New Folder take the given visibility, while Sync takes it only under the
   * conditions below. The filter button stays hidden unless the current provider's cloud name is
   * the one used by CFxKPSMaxContentProvider.
   */
  public void ShowNewButton(int visibility)
  {
    Button btn;

    btn = (Button) this.findViewById(R.id.btn_newfile);
    btn.setVisibility(visibility);
    btn = (Button) this.findViewById(R.id.btn_newfolder);
    btn.setVisibility(visibility);
    btn = (Button) this.findViewById(R.id.btn_sync_files);

    boolean isUploadFeatureEnabled =  getResources().getInteger(R.integer.feature_upload_files) == 1 ? true : false;
    // Starts true so the block below always runs. It ends true only for the Kudo provider when its
    // current folder contains local files.
    boolean isAresKudoDir = true;
    String cloudName = CloudName(GetFileList().GetProvider());
    if (cloudName == null)
      cloudName = "";

    if (isAresKudoDir) {
      isAresKudoDir = cloudName.equals("ARES Kudo");
      if (isAresKudoDir)
        isAresKudoDir &= m_AresKudoConnection.FolderContainsLocalFiles();
    }

    // Sync also requires the upload feature to be on.
    boolean enable = isUploadFeatureEnabled && isAresKudoDir;
    btn.setVisibility(enable ? visibility : View.GONE);

    btn = (Button) this.findViewById(R.id.btn_kpsmax_filter);
    btn.setVisibility(View.GONE);

    if (getResources().getInteger(R.integer.feature_cloud_kpsmax) == 1) {
      // Inside this provider, New Folder, Sync and the Kudo button are hidden whatever visibility
      // was passed in.
      if (cloudName.equals("KPS.MAX")) {
        ((Button) findViewById(R.id.btn_newfolder)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btn_sync_files)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btn_areskudo)).setVisibility(View.GONE);


        CFxKudoItem currentFolder = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection().GetCurrentFolder();
        // A current folder whose name contains the provider's own cloud-name string shows the
        // order filter. Any other current folder shows New File instead, and with no current
        // folder both stay hidden.
        boolean isOrdersFolder = currentFolder != null && currentFolder.name.contains("KPS.MAX");
        ((Button) findViewById(R.id.btn_kpsmax_filter)).setVisibility(isOrdersFolder ? View.VISIBLE : View.GONE);

        // NewFile is visible only inside a folder whose name does not contain "KPS.MAX"
        int visibilityFlag = View.GONE;
        boolean isToolFolder = false;
        if (currentFolder != null)
          isToolFolder = !currentFolder.name.contains("KPS.MAX") ? true : false;

        if (isToolFolder)
          visibilityFlag = View.VISIBLE;

        btn = (Button) this.findViewById(R.id.btn_newfile);
        btn.setVisibility(visibilityFlag);
      }
    }

  }

  public void RemoveEntry(CFxFileBrowserItem item)
  {
    m_ListAdapter.remove(item);
  }

  public void NotifyDataSetChanged()
  {
    // Posted to the UI thread so any thread can call it. The current filter is re-applied before
    // the adapter is notified.
    runOnUiThread(
      new Runnable()
      {
        @Override
        public void run()
        {
          m_ListAdapter.SetFilter(m_ListAdapter.GetCurrentFilter());
          m_ListAdapter.notifyDataSetChanged();
        }
      }
    );
  }

  public void ShowGreeting() {
    TextView tvGreeting = (TextView) this.findViewById(R.id.tv_greeting);
    String loginToken = LicensingAndroidUtils.getInstance().getLoginToken();
    final boolean loginStatus = loginToken != null && !loginToken.isEmpty();
    SharedPreferences prefs = CFxApplication.GetApplication().
            getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE", 0);
    boolean mdm = prefs.getBoolean("MDM", false);

    // The greeting needs all of these: a login token, a product other than the one compared here,
    // greeting texts not hidden by resource, and no MDM flag.
    if (loginStatus && CFxApplication.GetApplication().getProduct() != CFxApplication.PRODUCT_COREL &&
            !getResources().getBoolean(R.bool.explorer_hide_greeting_and_account_texts) && !mdm) {
      String firstName = prefs.getString("firstName", "");
      String lastName = prefs.getString("lastName", "");
      // Missing names default to empty strings, so a user with only a first name is greeted with
      // that name followed by a space.
      tvGreeting.setText(String.format(getResources().getString(R.string.greeting),
              firstName + " " + lastName));
      tvGreeting.setVisibility(View.VISIBLE);
    } else {
      tvGreeting.setVisibility(View.GONE);
    }
  }

  /**
   * Falls back to an empty version string if the package lookup fails.
   */
  public static void sendMailToSupport(Context context) {
    String appVersion = "";
    try {
      appVersion = CFxApplication.GetApplication().getPackageManager().getPackageInfo(CFxApplication.GetApplication().GetPackageName(),0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    Resources rsc = CFxApplication.GetApplication().getResources();

    String sbj = rsc.getString(R.string.app_name) + " " + rsc.getString(R.string.feedback);

    String text = rsc.getString(R.string.licensing_supportmail_descr_feedback) + ":\n\n";
    text += String.format(rsc.getString(R.string.licensing_supportmail_body), appVersion,
            rsc.getString(R.string.app_name));

    Intent intent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type asks the chooser for mail-capable apps; when none exists, a long
    // toast reports the failure.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{rsc.getString(R.string.feature_feedback_mail)});
    intent.putExtra(Intent.EXTRA_SUBJECT, sbj);
    intent.putExtra(Intent.EXTRA_TEXT, text);

    try {
      context.startActivity(Intent.createChooser(intent, rsc.getString(R.string.licensing_supportmail_activity)));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, R.string.licensing_supportmail_error, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the first result is checked, and an empty result array counts as denied.
    boolean bGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    switch (requestCode) {
      case REQUEST_ACCESS_LOCAL_DRAWINGS:
        if (bGranted) {
          // After the grant, the storage directory is initialized and the list reopens at the file
          // name of the item that asked.
          CFxApplication.GetApplication().InitAresDirectory_on_permission_request();
          // Re-do showing contents for acces local drawings
          CFxStorageContentProvider provider = new CFxStorageContentProvider(m_Premission_Requested_Item.GetFileName());
          GetFileList().SetProvider(provider);
          GetFileList().Rebuild();
        }
        break;
      case REQUEST_SAVE_TO_LOCAL_DRAWINGS:
        if (bGranted) {
          // Saving resumes on the item that asked, if one is still recorded.
          CFxApplication.GetApplication().InitAresDirectory_on_permission_request();
          if (m_Premission_Requested_Item != null) {
            m_Premission_Requested_Item.SaveLocal();
          }
        }
        break;
      case REQUEST_REBUILD_FILELIST:
        // The migration receives the grant result for this request code.
        CFxMigration.getInstance().onRequestResult(bGranted);
        break;
    }
  }

  public int CheckWriteExternalStoragePermission(CFxFileBrowserItem item, int requesCode)
  {
    return 0;
  }

  public void ShowEmptyCloudStorageWarning(String cloudName) {
  }

  @Override
  public void finish()
  {
    super.finish();

    // The unregister is skipped without SSO; an IllegalArgumentException from the bus is logged
    // instead of being rethrown.
    if(getString(R.string.FeatureSSO).isEmpty())
      return;

    try {
      if(m_bBusProviderRegistered)
        BusProvider.getInstance().unregister(this);
    } catch(IllegalArgumentException ex) {
      Log.e("CFxFileBrowser", "finish()", ex);
    }
  }

  public void setPendingKudoDeepLink(Uri kudoDrawingUriToOpen) {
    m_pendingKudoDeepLink = kudoDrawingUriToOpen;
  }

  public Uri getPendingKudoDeepLink() {
    return m_pendingKudoDeepLink;
  }

  /**
   * Marks the capability check as done until the next Reset.
   */
  public void InitialKudoCapabilityCheckPassed() {
    m_passedInitialKudoCapabilityCheck = true;
  }

  public boolean PassedInitialKudoCapabilityCheck() {
    return m_passedInitialKudoCapabilityCheck;
  }

  public void OnSavedToLocalFiles(final String fileName) {
    // Runs on the UI thread so save callbacks from other threads can show the notice; the file
    // name fills the message's format slot.
    runOnUiThread(() -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(CFxFileBrowser.this);
      builder.setMessage(String.format(getString(R.string.saved_to_local_message), fileName))
              .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
      builder.show();
    });
  }

  /**
   * The session is validated first, and only then is the Kudo session id appended and the URL
   * opened. A URL ending in "/?sid=" gets the id as its sid value.
   */
  public static void OpenUrlWithUserSessionParam(String url) {
    CFxCloudStorage.getInstance().validateUserSession(session ->
    {
      final String URL = url + CFxCloudStorage.getInstance().getKudoSessionID();
      CFxJNIEntryPoint.OpenURL(URL);
    });
  }

  public CFxProgressor GetProgressor() {
    return m_Progressor;
  }

  // Rebuilds the file list on the UI thread
  public static void UpdateListNatively() {

    // check if FileBrowser is still active
    CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
    // Null when no browser is registered with the application, in which case nothing is rebuilt.
    if (browser != null) {
        browser.runOnUiThread(
            () -> {
                browser.GetFileList().Rebuild();
          }
        );
    }
  }
}
