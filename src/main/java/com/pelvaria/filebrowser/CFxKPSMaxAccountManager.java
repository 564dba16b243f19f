/*
 * Holds the one linked KPS.MAX account and drives its login, re-login and logout. startLink stores
 * the URL, device id and token, then asks CFxKPSMaxStorage to log in. Its callback fills in the
 * session and user fields, tells the browser's connection the outcome, and on success reads the
 * user's email and closes file sessions recorded under "FileSessions". restartLink blocks its
 * caller while it logs in again with the saved token and device id, and returns the new session
 * id. unlink drops the account, moves the file list off the KPS.MAX provider and logs out; a
 * non-empty sessionId is what marks the account as linked.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxKPSMaxConnection;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.WaitObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CFxKPSMaxAccountManager {
    /**
     * startLink sets token and deviceId, and restartLink reuses them; sessionId stays null until a
     * login callback supplies one.
     */
    public class Account {
        String urlString;
        String deviceId;
        String sessionId;
        String userEmail;
        String userId;
        String userName;
        String token;
    }

    private static final String LOG_TAG = "CFxKPSMaxAccountManager";
    /**
     * Created when the class loads, so getInstance returns the same object for the whole process.
     */
    private static CFxKPSMaxAccountManager s_instance =
            new CFxKPSMaxAccountManager();
    static public CFxKPSMaxAccountManager getInstance(){
        return s_instance;
    }

    private Account m_account;
    /**
     * Set while restartLink waits for its login, so a second call in that window returns null at
     * once instead of starting another login.
     */
    private boolean m_bRestarting = false;

    /**
     * An empty sessionId counts as not linked here; e.g. sessionId "" gives false.
     */
    static public boolean hasLinkedAccount(){
        return s_instance != null
                && s_instance.m_account != null
                && s_instance.m_account.sessionId != null
                && !s_instance.m_account.sessionId.isEmpty();
    }

    /**
     * Only null is tested, so an account whose sessionId is "" is still returned here although
     * hasLinkedAccount reports false for it.
     */
    public Account getLinkedAccount(){
        if(m_account != null && m_account.sessionId != null){
            return m_account;
        }
        return null;
    }

    public void startLink(String urlString, String deviceId, String userToken){
        // Init the urlString, deviceId, userToken
        m_account = new Account();
        m_account.urlString = urlString;
        m_account.deviceId = deviceId;
        m_account.token = userToken;
        m_account.sessionId = null;

        CFxKPSMaxStorage.getInstance().login(userToken, deviceId,
                new CFxKPSMaxStorage.OnLoginListener() {
                    @Override
                    public void onResult(boolean success, String sessionId, String userName, String userId) {
                        // unlink may have cleared m_account before the callback runs; the result
                        // is then dropped, but the connection below is still told the outcome.
                        if(m_account != null){
                            m_account.sessionId = sessionId;
                            m_account.userId = userId;
                            m_account.userName = userName;
                        }
                        CFxKPSMaxConnection conn = CFxApplication.GetApplication().GetBrowser().GetKPSMaxConnection();
                        if(conn != null){
                            // The connection is told the outcome for both success and failure.
                            conn.FinishConnection(success);
                        }
                        if(success){
                            SharedPreferences sp = CFxApplication.GetApplication().getSharedPreferences(
                                    CFxApplication.GetApplication().GetPackageName() + ".LICENSE",
                                    Context.MODE_PRIVATE);
                            // Reads the "user" key from the package's ".LICENSE" preferences,
                            // giving "" when it is absent.
                            String userEmail = sp.getString("user", "");
                            // Reads m_account once into a local so that the null test and the
                            // write use the same object.
                            Account account = m_account;
                            if(account != null){
                                account.userEmail = userEmail;
                            }
                            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                            mq.PostMessage(mq.new CFxRunnableEvent(new Runnable(){
                                @Override
                                public void run() {
                                }
                            }));
                        }

                        // Close old sessions
                        if (success) {
                            SharedPreferences kpsmax = CFxApplication.GetApplication().getSharedPreferences(
                                    CFxApplication.GetApplication().GetPackageName() + ".KUDO",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = kpsmax.edit();
                            String key = "FileSessions";

                            // The stored text is expected to be
                            // {"files":[{"file_id":…,"session_id":…},…]}; if the key is missing,
                            // "" comes back and nothing is closed.
                            String jsonLast = kpsmax.getString(key, "");
                            JSONParser parser = new JSONParser();
                            org.json.simple.JSONObject oldSession = null;
                            try {
                                if(!jsonLast.isEmpty()){
                                    // If the text is empty or does not parse, oldSession stays
                                    // null, and the stored record is neither used nor removed.
                                    oldSession = (org.json.simple.JSONObject) parser.parse(jsonLast);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (oldSession != null) {
                                // There's old recorded file session ids
                                org.json.JSONObject jSession = null;
                                try {
                                    // The text is parsed again with org.json for the loop; a
                                    // missing "files", "file_id" or "session_id" throws
                                    // JSONException, which ends the loop early, but the record is
                                    // still cleared below.
                                    jSession = new org.json.JSONObject(jsonLast);
                                    JSONArray files = jSession.getJSONArray("files");
                                    for(int i = 0; i < files.length(); i++){
                                        org.json.JSONObject session = (org.json.JSONObject) files.get(i);
                                        if (session != null) {
                                            String file_id = session.getString("file_id");
                                            String session_id = session.getString("session_id");
                                            // Each close request is sent without waiting, and the
                                            // empty callback ignores its result.
                                            CFxCloudStorage.getInstance().requestFileClose(file_id, session_id, result -> {});
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Whichever edit takes effect, a later read with default "" gets
                                // "", so these sessions are not closed again on the next login.
                                editor.putString(key, "");  // Clean item first.
                                editor.remove(key);
                                editor.commit();
                            }
                        }
                    }
                });
    }

    /**
     * Returns null when no account is linked or a restart is already running. Otherwise it clears
     * sessionId, so hasLinkedAccount reads false during the wait, and it blocks the calling thread
     * until login answers or the wait times out.
     */
    public String restartLink(){
        if(hasLinkedAccount() && !m_bRestarting){
            m_bRestarting = true;
            m_account.sessionId = null;

            final WaitObject wait = new WaitObject();
            CFxCloudStorage.getInstance().login(m_account.token, m_account.deviceId,
                    new CFxCloudStorage.OnLoginListener(){
                        @Override
                        public void onResult(boolean success, String sessionId, String userName, String userId) {
                            if(m_account != null){
                                m_account.sessionId = sessionId;
                            }
                            // Wakes the suspended caller early; if this callback never runs, the
                            // caller continues only when the wait times out.
                            wait.resume();
                        }
                    });
            wait.suspend(30 * 1000);
            m_bRestarting = false;
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            mq.PostMessage(mq.new CFxRunnableEvent(new Runnable(){
                @Override
                public void run() {
                }
            }));
            // On timeout sessionId is still the null set above, so null is returned; it is also
            // null if unlink cleared the account during the wait.
            Account account = m_account;
            return account != null ? account.sessionId : null;
        }
        return null;
    }

    public void unlink(){
        if(m_account == null)
            return;
        // Logout
        m_account = null;
        // The provider is swapped only when the KPS.MAX provider is showing; any other provider is
        // left in place.
        if(CFxApplication.GetApplication().GetBrowser().GetFileList().GetProvider()
                instanceof  CFxKPSMaxContentProvider) {
            CFxStorageContentProvider storageContentProvider = new CFxStorageContentProvider("");
            CFxApplication.GetApplication().GetBrowser().GetFileList()
                    .SetProvider(storageContentProvider);
        }
        CFxApplication.GetApplication().GetAnalytics().logEvent("disconnect_storage","storage","KPS.MAX");
        CFxKPSMaxStorage.getInstance().logout();
    }
}
