/*
 * Holds the single linked cloud account and drives its login, relogin and unlink. startLink stores
 * the URL, device ID and token, then fills in session and user details when the login callback
 * arrives. On success it also finishes the pending connection, starts cloud commenting and closes
 * file sessions saved in preferences. restartLink logs in again with the stored token and blocks
 * until the callback or a 30-second timeout. unlink drops the account, switches the list back to
 * local storage and logs out, and all native commenting calls go through the application message
 * queue.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.WaitObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CFxKudoAccountManager {
    /**
     * Holds connection details and session state; sessionId stays null until a login succeeds, and
     * userEmail comes from the licence preferences.
     */
    public class Account {
        String urlString;
        String token;
        String deviceId;
        String sessionId;
        String userId;
        String userName;
        String userEmail;
    }

    private Account m_account;
    /**
     * Keeps a second restartLink from starting while one is running.
     */
    private boolean m_bRestarting = false;
    private final static String LOG_TAG="CFxKudoAccountManager";
    
    /**
     * Eagerly created singleton shared by all callers.
     */
    private static CFxKudoAccountManager s_instance = new CFxKudoAccountManager();
    public static CFxKudoAccountManager getInstance(){
        return s_instance;
    }
    
    /**
     * Linked means a non-empty session ID, so an account still waiting for its login does not
     * count.
     */
    public static boolean hasLinkedAccount(){
        return s_instance != null && s_instance.m_account != null && s_instance.m_account.sessionId != null && !s_instance.m_account.sessionId.isEmpty();
    }
    
    /**
     * Unlike hasLinkedAccount, this still returns the account when its session ID is empty but not
     * null.
     */
    public Account getLinkedAccount(){
        return m_account != null && m_account.sessionId != null ? m_account : null;
    }
    
    public void startLink(String url, String deviceId, String token){        
        m_account = new Account();
        m_account.urlString = url;
        m_account.deviceId = deviceId;
        m_account.token = token;
        // The session stays null until the login callback runs.
        m_account.sessionId = null;
        
        CFxCloudStorage cloudStorage = CFxCloudStorage.getInstance();
        cloudStorage.login(token, deviceId, new CFxCloudStorage.OnLoginListener(){
            @Override
            public void onResult(final boolean result, final String sessionId, final String userName,final String userId) {
                // unlink can clear m_account before this callback runs, hence the null checks here
                // and below.
                if(m_account != null) {
                    m_account.sessionId = sessionId;
                    m_account.userId = userId;
                    m_account.userName = userName;
                }
                
                // The pending connection is finished with the login result, whether the login
                // succeeded or failed.
                CFxAresKudoConnection connection = CFxApplication.GetApplication().GetBrowser().GetAresKudo();
                if(connection != null){
                    connection.FinishConnection(result);
                }

                if(result)
                {
                    CFxApplication application = CFxApplication.GetApplication();
                    // The e-mail comes from the 'user' key of the licence preferences and is empty
                    // when that key is missing.
                    SharedPreferences sp = application.getSharedPreferences(application.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE);
                    final String sEmail = sp.getString("user", "");
                    // The account is captured now, so the queued task starts commenting only if an
                    // account existed at this point.
                    final Account account = m_account;
                    if (account != null) {
                        account.userEmail = sEmail;
                    }

                    CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
                    queue.PostMessage(queue.new CFxRunnableEvent(new Runnable()
                    {
                        @Override
                        public void run() {
                            if (account == null)
                                return;
                            CFxJNIEntryPoint.StartCloudCommenting(sessionId, userId, userName, sEmail);
                        }
                    }));
                }
                if(result) {
                    CFxApplication application = CFxApplication.GetApplication();
                    SharedPreferences sharedPref = application.getSharedPreferences(application.GetPackageName( ) + ".KUDO", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Saved sessions are read as an object whose 'files' array holds entries with
                    // 'file_id' and 'session_id'.
                    String jsonText = sharedPref.getString("FileSessions", "");
                    // Close file sessions still stored under "FileSessions" and clear the entry.
                    JSONParser parser = new JSONParser();
                    JSONObject json = null;
                    try {
                        // An empty string skips parsing. Invalid JSON leaves json null, so nothing
                        // is closed and the stored entry is kept.
                        if (!jsonText.isEmpty()) {
                            json = (JSONObject) parser.parse(jsonText);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(json != null) {
                        try {
                            // The text is parsed again with org.json to walk the array; a
                            // JSONException stops the loop, but the entry is still cleared below.
                            org.json.JSONObject jsonObj = new org.json.JSONObject(jsonText);
                            JSONArray fileSessions = jsonObj.getJSONArray("files");
                            for (int i = 0; i < fileSessions.length(); i++) {
                                org.json.JSONObject entry = (org.json.JSONObject) fileSessions.get(i);
                                if (entry != null) {
                                    String fileId = entry.getString("file_id");
                                    String fileSessionId = entry.getString("session_id");
                                    // Close requests are sent without waiting, and their result is
                                    // ignored.
                                    CFxCloudStorage.getInstance().requestFileClose(fileId, fileSessionId, closed -> {});
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // commit writes synchronously, and the net effect is that the key is
                        // removed.
                        editor.putString("FileSessions", "");
                        editor.remove("FileSessions");
                        editor.commit();

                    }
                }
            }
        });
    }

    /**
     * Blocking relogin that returns the new session ID. It returns null when no account is linked,
     * when a restart is already running, or when the login gave no session in time.
     */
    public String restartLink() {
        if (!hasLinkedAccount() || m_bRestarting)
            return null;

        m_bRestarting = true;

        // Clearing the session first makes hasLinkedAccount false while the login is in progress.
        m_account.sessionId = null;
        // The calling thread waits up to 30 seconds for the callback to resume it.
        final WaitObject wait = new WaitObject();
        CFxCloudStorage cloudStorage = CFxCloudStorage.getInstance();
        cloudStorage.login(m_account.token, m_account.deviceId, new CFxCloudStorage.OnLoginListener() {
            @Override
            public void onResult(final boolean result, final String sessionId,final String userName,final String userId)
            {
                if (m_account != null) {
                    m_account.sessionId = sessionId;
                }
                wait.resume();
            }
        });
        //wait for max. 30 seconds
        wait.suspend(30*1000);
        // Commenting is restarted whether or not the login succeeded; the queued task reads the
        // account when it runs.
        m_bRestarting = false;

        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRunnableEvent(new Runnable()
        {
            @Override
            public void run() {
                CFxJNIEntryPoint.StopCloudCommenting();
                final Account account = m_account;
                if (account == null) {
                    return;
                }
                CFxJNIEntryPoint.StartCloudCommenting(account.sessionId, account.userId, account.userName, account.userEmail );
            }
        }));

        // The account is read once, so an unlink between the check and the return cannot cause a
        // null dereference.
        final Account account = m_account;
        return account != null ? account.sessionId : null;
    }
    
    /**
     * Does nothing when no account exists.
     */
    public void unlink(){
        if(m_account == null) {
            return;
        }
        // The account is cleared first, so pending login callbacks find no account to update.
        m_account = null;
        CFxApplication application = CFxApplication.GetApplication();
        CFxFileBrowser browser = application.GetBrowser();
        // Only a list currently showing the cloud provider is switched to a local storage provider
        // with an empty path.
        if(browser.GetFileList().GetProvider() instanceof CFxAresKudoContentProvider){
            CFxStorageContentProvider sProvider = new CFxStorageContentProvider("");
            browser.GetFileList().SetProvider(sProvider);
        }
                
        application.GetAnalytics().logEvent("disconnect_storage", "storage", "ARES Kudo");

        CFxCloudStorage.getInstance().logout();

        // Commenting is stopped through the message queue, like the other native calls.
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRunnableEvent(new Runnable()
          {
              @Override
              public void run() {
                  CFxJNIEntryPoint.StopCloudCommenting();
              }
          }));

    }
}
