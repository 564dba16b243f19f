/*
 * Wraps a cloud file service's REST API behind one lazily created shared instance, covering login,
 * integration and folder listings, file download and upload, rename, delete and per-file edit or
 * view sessions. Each public method builds a header list from GetBaseHeader, which adds
 * m_SessionId when set, wraps its response handling in an anonymous OnRequestCallback, and runs a
 * CFxRequest AsyncTask against m_Endpoint plus a path. On the background thread CFxRequest passes
 * the body of a 200 response to preProcessResult, where each callback parses into its own fields.
 * onPostExecute then reports on the main thread through onSucceed or onFailed, which forward to
 * the caller's listener. A 401 or 403 on a request built with mayRelogin true asks
 * CFxKudoAccountManager for a new session and resends the request once; login must run first to
 * fill m_SessionId.
 */
package com.pelvaria.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CFxCloudStorage {
    private static final String LOG_TAG = "CFxCloudStorage";
    private static final boolean LOG_HTTP = false;
    private static final boolean LOG_HTTP_FOLDER_CONTENTS = false;

    /**
     * Random UUID chosen once per instance and used as the multipart boundary in both
     * requestCreateFile and updateFileContent; the same value has to appear in the Content-Type
     * header and between the body parts, which is why it is a field rather than a per-call value.
     */
    private String m_Boundary;
    
    /**
     * Created on the first getInstance call; restart sets it back to null so the next call builds
     * a new instance, which rereads the endpoint resource and picks a new boundary.
     */
    private static CFxCloudStorage s_instance;

    /**
     * Base URL that CFxRequest prefixes to every path; paths here start with a slash, e.g.
     * "/files", and are joined by plain concatenation.
     */
    private String  m_Endpoint;
    /**
     * Server session token filled from login's response and cleared at the start of login and by
     * logout; GetBaseHeader sends it as the sessionId header only when non-empty, so requests made
     * before login carry no session header.
     */
    private String  m_SessionId;

    public static CFxCloudStorage getInstance() {
        if(s_instance == null) {
            s_instance = new CFxCloudStorage();
        }
        return s_instance;
    }

    /**
     * Protected so only getInstance (or a subclass) creates instances; the endpoint is read once
     * here, so picking up a different endpoint needs restart followed by getInstance.
     */
    protected CFxCloudStorage() {
        String endpoint = CFxJNIEntryPoint.GetResource("AresKudoEndpoint");
        initialize(endpoint);

        m_Boundary = UUID.randomUUID().toString();
    }

    /**
     * Only drops the reference; requests already running are inner-class instances tied to the old
     * object and keep using its endpoint and session.
     */
    public static void restart(){
        CFxCloudStorage.s_instance = null;
    }

    private void initialize(String endpoint) {
        m_Endpoint = endpoint;
    }

    // login interface
    public interface OnLoginListener {
        void onResult(boolean success, String sessionId, String userName, String userId);
    }

    /**
     * Holder for one file session: the file id, the session id sent as the xSessionId header by
     * requestFileClose, updateFileContent and requestRenameFile, and whether the session is in
     * edit mode. As a non-static inner class each instance is tied to a CFxCloudStorage instance.
     */
    public class CFxKudoFileSession {
        public String m_FileId;
        public String m_SessionnId;
        public boolean m_bEdit;
    }

    // folder content interface
    public interface OnFolderContentListener {
        /**
         * items is null on every failure or cancel; on success it may be empty, and
         * requestFolderContent reports success with an empty list even when the body could not be
         * read.
         */
        void onResult(boolean success, List<CFxKudoItem> items);
    }

    // file content interface
    public interface OnFileContentListener {
        /**
         * versionId comes from a response header and may be null even on success; strErr is filled
         * only by requestFileContent's failure path, so null strErr with success false means
         * cancellation or a thumbnail failure.
         */
        void onResult(boolean success, String versionId, byte[] infoContent, String strErr);
    }
    // file content update interface
    public interface OnUpdateFileContentListener {
        /**
         * code is HTTP_OK (200) on success, the HTTP status on a server failure, and 0 when the
         * request was cancelled, the connection failed or the body could not be built; fileId is
         * null on every failure.
         */
        void onResult(final String fileId, final String versionId, final String newFilename, final int code, final String message);
    }

    // file info interface
    public interface OnFileInfoListener {
        void onResult(boolean success, byte[] infoContent);
    }

    // kudo shared link interface
    public interface OnSharedLinkListener {
        void onResult(boolean success, String url);
    }

    // kudo rename file interface
    public interface OnRenameFileListener {
        void onResult(boolean success, String strErr);
    }

    // kudo create folder interface
    public interface OnCreateFolderListener {
        /**
         * folderId may be null even with success true when the response had no folderId; strError
         * carries the server's message on an HTTP failure.
         */
        void onResult(boolean success, String folderId, String strError);
    }

    // kudo create file interface
    public interface OnCreateFileListener {
        /**
         * fileId is "" rather than null on failure, and may be null on success when the response
         * lacks fileId.
         */
        void onResult(boolean success, String fileId, String strError);
    }

    // kudo delete folder interface
    public interface OnDeleteFolderListener {
        void onResult(boolean success);
    }

    // kudo open file interface
    public interface OnFileOpenListener {
        /**
         * sessions holds the single session created by the open request, or null on failure.
         */
        void onResult(boolean success, CFxKudoFileSession sessions);
    }

    public interface OnResultListener {
        void onResult(boolean success);
    }

    // kudo file sessions interface
    public interface OnFileSessionsListener {
        /**
         * sessions is null on failure; on success it may be empty, including when the 200 body
         * could not be parsed.
         */
        void onResult(boolean success, List<CFxKudoFileSession> sessions);
    }


    /**
     * Posts the install id and token as headers to /users/foreign with no session, and stores the
     * returned sessionId in m_SessionId. It runs on THREAD_POOL_EXECUTOR instead of the serial
     * default executor used by execute, so it does not wait behind other queued requests.
     */
    public void login(String kudoToken, String installID, OnLoginListener onLoginListener) {
        // Cleared before GetBaseHeader runs so the login request carries no stale sessionId
        // header.
        m_SessionId = null;
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("deviceId", installID));
        header.add(new Pair<>("token", kudoToken));

        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        // Explicit zero length because this POST has no body; CFxRequest only overwrites
        // Content-Length when a JSON or multipart body is set.
        header.add(new Pair<String, String>("Content-Length", "0"));
        // Built with mayRelogin false so an unauthorized reply to login itself cannot start
        // another re-login.
        CFxRequest request = new CFxRequest(header, false /* no re-login on error */, new OnRequestCallback() {
            String m_UserName, m_UserId;

            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (jsonResp == null) {
                    return;
                }
                // Assigned even when the key is missing, so the listener can receive a null
                // session id together with success true; user name and id are read only when a
                // non-empty session id came back.
                m_SessionId = (String)jsonResp.get("sessionId");
                if(m_SessionId != null && !m_SessionId.isEmpty()) {
                    m_UserName  = (String)jsonResp.get("username");
                    m_UserId    = (String)jsonResp.get("userId");
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onLoginListener.onResult(true, m_SessionId, m_UserName, m_UserId);
            }

            @Override
            public void onFailed(int code, String message) {
                // Failures pass empty strings rather than nulls for session, user name and user
                // id.
                onLoginListener.onResult(false, "", "", "");
            }

            @Override
            public void onCanceled() {
                onLoginListener.onResult(false, "", "", "");
            }
        });

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_Endpoint, "/users/foreign", "POST");
    }

    /**
     * Fire-and-forget POST to /logout with no listener; the callbacks ignore every outcome.
     */
    public void logout() {
        // The header list is built here while m_SessionId is still set, so the server receives the
        // old session even though the field is cleared right after execute, before the request
        // finishes.
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        CFxRequest request = new CFxRequest(header, false /* no re-login on error */, new OnRequestCallback() {
            @Override
            public void preProcessResult(InputStream input) {

            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {

            }

            @Override
            public void onFailed(int code, String message) {

            }

            @Override
            public void onCanceled() {

            }
        });

        request.execute(m_Endpoint, "/logout", "POST");
        m_SessionId = null;
    }

    public String getKudoSessionID(){
        return this.m_SessionId;
    }


    /**
     * Fetches /integration/accounts and turns it into one CFxKudoItem per connected account. The
     * reply is a flat object grouped by provider prefix: for a prefix p, p_name is the display
     * name, p_icon_png an icon URL, and p an array of accounts whose entries carry p_id,
     * p_username and rootFolderId. Each provider's icon is cached on disk under the user's cache
     * directory by provider name and downloaded only when the cached file is missing or does not
     * decode.
     */
    public void requestIntegrations(final OnFolderContentListener onIntegrationsListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        // The two-argument constructor allows re-login, so an expired session is renewed and the
        // request resent once before the listener hears anything.
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;
            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (jsonResp == null) {
                    return;
                }
                m_Items = new ArrayList<>();
                List<String> list = new ArrayList<>();
                // Collects provider prefixes from keys ending in "_name", e.g. "p_name" gives "p";
                // replace removes every "_name" in the key, not only the trailing one.
                for(Object objKey : jsonResp.keySet()){
                    String key = (String)objKey;
                    if(key.endsWith("_name")){
                        list.add(key.replace("_name", ""));
                    }
                }

                // The cache directory is created only when at least one provider exists; mkdirs
                // does nothing when it is already there.
                if(list.size() > 0){
                    File cachedIconDir = new File(CFxAresKudoConnection.GetCacheDirForUser());
                    cachedIconDir.mkdirs();
                }

                for (String item : list) {
                    String nameKey = item + "_name";
                    String iconKey = item + "_icon_png";
                    String accountIdKey = item + "_id";
                    String usernameKey = item + "_username";
                    String providerName = (String)jsonResp.get(nameKey);

                    // Built by plain concatenation, so the per-user cache directory string is
                    // expected to end with a separator, e.g. "/c/u1/" plus "P" gives
                    // "/c/u1/P.png".
                    String cachedIconPath = CFxAresKudoConnection.GetCacheDirForUser() + providerName + ".png";
                    File cachedIconFile = new File(cachedIconPath);
                    Bitmap icon = null;
                    try {
                        if(cachedIconFile.exists()){
                            // The whole cached file is read with a single read call into a buffer
                            // of its length; decode errors are swallowed so an unreadable file
                            // leaves icon null and falls through to a fresh download.
                            int cachedIconSize = (int) cachedIconFile.length();
                            byte[] icCachedByte = new byte[cachedIconSize];
                            FileInputStream fis = new FileInputStream(cachedIconFile);
                            try {
                                fis.read(icCachedByte);
                            } finally {
                                fis.close();
                            }
                            try {
                                icon = BitmapFactory.decodeByteArray(icCachedByte, 0, cachedIconSize);
                            }
                            catch(Exception e){}
                        }
                        if(icon == null) {
                            // no usable cached icon, download it and store it in the cache
                            URL url = new URL((String) jsonResp.get(iconKey));
                            // Fetched directly on this background thread, since preProcessResult
                            // runs inside doInBackground, and without the session headers.
                            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.connect();
                            // Reuses the parameter variable; the original response stream was
                            // already consumed by the parser, and CFxRequest closes its own
                            // m_Reply reference after this method returns.
                            input = connection.getInputStream();
                            ByteArrayOutputStream bytewriter = new java.io.ByteArrayOutputStream();
                            try {
                                // Creates the file empty first; the FileOutputStream below then
                                // truncates and fills it with the downloaded bytes.
                                cachedIconFile.createNewFile();

                                int buffer_size = 1024;
                                byte[] buf = new byte[buffer_size];
                                int len = 0;
                                while ((len = input.read(buf)) > 0) {
                                    bytewriter.write(buf, 0, len);
                                }
                            } finally {
                                input.close();
                            }
                            bytewriter.close();

                            FileOutputStream fos = new FileOutputStream(cachedIconFile);
                            byte[] cachedIconBytes = bytewriter.toByteArray();
                            try {
                                fos.write(cachedIconBytes);
                            } finally {
                                fos.close();
                            }

                            // Decoding gives null when the bytes are not an image, in which case
                            // this provider's accounts get no icon.
                            icon = BitmapFactory.decodeByteArray(cachedIconBytes, 0, cachedIconBytes.length);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A provider with a name key but no account array contributes no items.
                    JSONArray integrations = (JSONArray)jsonResp.get(item);

                    if( integrations == null)
                        continue;
                    for(Object integrationObj : integrations){
                        JSONObject integration = (JSONObject)integrationObj;
                        final CFxKudoItem kudoItem = new CFxKudoItem();
                        // Account fields inside each entry use the provider prefix, e.g. p_id and
                        // p_username, while rootFolderId is unprefixed.
                        String accountId = (String)integration.get(accountIdKey);
                        String userName = (String)integration.get(usernameKey);
                        String root = (String)integration.get("rootFolderId");
                        kudoItem.isIntegration = true;
                        // integrationType is the uppercased prefix and is later sent as "type" by
                        // requestIntegrationContent; for prefix "p", name "Pc" and user "ann" the
                        // item is type "P" named "Pc - ann".
                        kudoItem.integrationType = item.toUpperCase();
                        kudoItem.name = providerName + " - "+userName;
                        // The item id is the account id, which requestIntegrationContent sends;
                        // rootFolderId is the parent used by requestCreateFile and
                        // requestCreateFolder for integration items.
                        kudoItem.id = accountId;
                        kudoItem.rootFolderId = root;
                        kudoItem.icon = icon;
                        m_Items.add(kudoItem);
                    }
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                // Success requires that preProcessResult got far enough to create the list, so a
                // 200 reply with an unparsable body reports failure with null.
                onIntegrationsListener.onResult(m_Items != null, m_Items);
            }

            @Override
            public void onFailed(int code, String message) {
                onIntegrationsListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onIntegrationsListener.onResult(false, null);
            }
        });

        request.execute(m_Endpoint, "/integration/accounts", "GET");
    }

    /**
     * Sends the account's id and type in a PUT to /integration/account and, only after that
     * succeeds, lists the top level via requestFolderContent. The same listener is passed on, so
     * it gets either a failure from this PUT or the folder listing's result, never both.
     */
    public void requestIntegrationContent(final CFxKudoItem integration, final OnFolderContentListener onIntegrationContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        // No Content-Length header is added here because CFxRequest sets it from the JSON body's
        // UTF-8 length.
        JSONObject data = new JSONObject();
        data.put("id", integration.id);
        data.put("type", integration.integrationType);
        final CFxRequest request = new CFxRequest(header, new OnRequestCallback() {

            @Override
            public void preProcessResult(InputStream input) {
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                // An empty id makes requestFolderContent use "/files"; the type is copied so the
                // listed children inherit it, while icon is not copied and they get none.
                final CFxKudoItem rootItem = new CFxKudoItem();
                rootItem.isIntegration = true;
                rootItem.id = "";
                rootItem.integrationType = integration.integrationType;
                requestFolderContent(rootItem, onIntegrationContentListener);
            }

            @Override
            public void onFailed(int code, String message) {
                onIntegrationContentListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onIntegrationContentListener.onResult(false, null);
            }
        });
        request.SetJSONBody(data);

        request.execute(m_Endpoint, "/integration/account", "PUT");
    }

    /**
     * Posts {"path": xrefPath} to /files/{id}/xref/search and lists the files found; only the
     * first element of the result array is read, and each of its files becomes a file item with id
     * from "_id" and name from "filename".
     */
    public void requestXrefsOfFile(final CFxKudoItem item, List<String> xrefPath, final OnFolderContentListener onXrefsListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        String urlString = "/files/" + item.id + "/xref/search";
        JSONObject data = new JSONObject();
        data.put("path", xrefPath);
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;

            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A reply without a result key gives null items and failure; an empty result array
                // gives an empty list and success.
                if (jsonResp == null || jsonResp.get("result") == null) {
                    return;
                }
                m_Items = new ArrayList<>();
                JSONArray jsonResults = (JSONArray)jsonResp.get("result");
                if (jsonResults.size() > 0) {
                    JSONObject jsonFirstResult = (JSONObject)jsonResults.get(0);
                    JSONArray jsonFiles = (JSONArray)jsonFirstResult.get("files");
                    for (Object jsonFileObj : jsonFiles) {
                        JSONObject jsonFile = (JSONObject)jsonFileObj;

                        CFxKudoItem xref = new CFxKudoItem();
                        xref.id = (String)jsonFile.get("_id");
                        xref.name = (String)jsonFile.get("filename");
                        xref.isFile = true;
                        xref.isIntegration = false;
                        m_Items.add(xref);
                    }
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onXrefsListener.onResult(m_Items != null, m_Items);
            }

            @Override
            public void onFailed(int code, String message) {
                onXrefsListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onXrefsListener.onResult(false, null);
            }
        });
        request.SetJSONBody(data);

        request.execute(m_Endpoint, urlString, "POST");
    }

    /**
     * An empty item id lists the top level at /files, any other id lists /folders/{id}; the id
     * must not be null because isEmpty is called on it. The pagination header is sent with value
     * "false".
     */
    public void requestFolderContent(final CFxKudoItem integration, final OnFolderContentListener onFolderContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        header.add(new Pair<String, String>("pagination", "false"));
        String url = integration.id.isEmpty() ? "/files" : "/folders/"+ integration.id;
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;

            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Created before the null checks, so unlike the other listings this one reports
                // success with an empty list when the 200 body cannot be parsed or has no results
                // object.
                m_Items = new ArrayList<>();

                if(jsonResp == null){
                    return;
                }

                JSONObject jsonObj =  (JSONObject)jsonResp.get("results");
                if ( jsonObj == null)
                    return;
                JSONArray jsonFiles = (JSONArray)jsonObj.get("files");
                JSONArray jsonFolders = (JSONArray)jsonObj.get("folders");
                // Folders are added before files regardless of server order, and inherit
                // integrationType and icon from the item being listed.
                for (Object jsonFolder : jsonFolders) {
                    CFxKudoItem folder = new CFxKudoItem();
                    folder.name = (String)(((JSONObject) jsonFolder).get("name"));
                    folder.id = (String)(((JSONObject) jsonFolder).get("_id"));
                    folder.isIntegration = false;
                    folder.isFile = false;
                    folder.integrationType = integration.integrationType;
                    folder.icon = integration.icon;
                    folder.isAvailableInCloud = true;
                    m_Items.add(folder);
                }
                for (Object jsonFile : jsonFiles) {
                    CFxKudoItem file = new CFxKudoItem();
                    file.id = (String)(((JSONObject) jsonFile).get("_id"));
                    file.wsId = (String)(((JSONObject) jsonFile).get("wsId"));
                    file.name = (String)(((JSONObject) jsonFile).get("filename"));
                    file.thumbnail = (String)(((JSONObject) jsonFile).get("thumbnail"));
                    file.isFile = true;
                    file.isIntegration = false;
                    // creationDate is taken only when it parsed as a Long, which json-simple
                    // produces for integer numbers, and otherwise keeps the item's default;
                    // updateDate and viewOnly are cast directly.
                    Object creationDate = ((JSONObject) jsonFile).get("creationDate");

                    if(creationDate instanceof java.lang.Long) {
                        file.creationDate = (Long) creationDate;
                    }
                    // size arrives as a JSON string and is stored as one.
                    file.size = (String)(((JSONObject) jsonFile).get("size"));
                    file.owner = (String)(((JSONObject) jsonFile).get("owner"));
                    file.modificationDate = (Long)(((JSONObject) jsonFile).get("updateDate"));
                    file.isViewOnly = (Boolean) (((JSONObject) jsonFile).get("viewOnly"));
                    file.isAvailableInCloud = true;
                    m_Items.add(file);
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onFolderContentListener.onResult(true, m_Items);
            }

            @Override
            public void onFailed(int code, String message) {
                onFolderContentListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onFolderContentListener.onResult(false, null);
            }
        });
        request.execute(m_Endpoint, url, "GET");
    }

    /**
     * GETs /files/{id}/data and buffers the whole body in memory; the version id is taken from the
     * versionId response header.
     */
    public void requestFileContent(final CFxKudoItem file, final OnFileContentListener onFileContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        String urlString = "/files/" + file.id +"/data";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            byte[] m_Result;

            @Override
            public void preProcessResult(InputStream input) {
                try {
                    java.io.ByteArrayOutputStream bytewriter = new java.io.ByteArrayOutputStream();
                    int buffer_size = 1024;
                    byte[] buf = new byte[buffer_size];
                    int len = 0;
                    // Copies in 1 KB chunks until end of stream; if reading throws, m_Result stays
                    // null and the listener receives null content with success true.
                    while ((len = input.read(buf)) != -1) {
                        bytewriter.write(buf, 0, len);
                    }
                    bytewriter.flush();
                    bytewriter.close();
                    input.close();
                    m_Result = bytewriter.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                String versionId = null;
                // Looks the header up by this exact key and uses only its first value; versionId
                // stays null when the header is absent.
                List<String> versionIdList = headerFields.get("versionId");
                if (versionIdList != null)
                {
                    versionId = versionIdList.get(0);
                }
                
                onFileContentListener.onResult(true, versionId, m_Result, null);
            }

            @Override
            public void onFailed(int code, String message) {
                // The user-facing text is the localized download error, followed by a blank line
                // and the server's message when one was parsed, e.g. "<error>\n\nQuota exceeded".
                Context context = CFxApplication.GetApplication();
                String strErr = context.getString(R.string.cannot_download_file);
                if (message != null) {
                    strErr += "\n\n" + message;
                }
                onFileContentListener.onResult(false, null, null, strErr);
            }

            @Override
            public void onCanceled() {
                // Cancellation passes no error text, which lets callers tell it apart from an HTTP
                // failure.
                onFileContentListener.onResult(false, null, null, null);
            }
        });

        request.execute(m_Endpoint, urlString, "GET");
    }

    /**
     * Reports failure at once, without a request, when the item has no thumbnail path.
     */
    public void requestFileThumbnail(final CFxKudoItem file, final OnFileContentListener onFileContentListener) {
        if(file.thumbnail == null){
            onFileContentListener.onResult(false, null, null, null);
            return;
        }
        // Passing null leaves out the sessionId header, and the request is built with mayRelogin
        // false, so an unauthorized reply goes straight to failure.
        List<Pair<String, String>> header = GetBaseHeaderWithSessionId(null);
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        String urlString = file.thumbnail;
        CFxRequest request = new CFxRequest(header, false, new OnRequestCallback() {
            byte[] m_Result;

            @Override
            public void preProcessResult(InputStream input) {
                try {
                    java.io.ByteArrayOutputStream bytewriter = new java.io.ByteArrayOutputStream();
                    int buffer_size = 1024;
                    byte[] buf = new byte[buffer_size];
                    int len = 0;
                    while ((len = input.read(buf)) != -1) {
                        bytewriter.write(buf, 0, len);
                    }
                    bytewriter.flush();
                    bytewriter.close();
                    input.close();
                    m_Result = bytewriter.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onFileContentListener.onResult(true, null, m_Result, null);
            }

            @Override
            public void onFailed(int code, String message) {
                onFileContentListener.onResult(false, null, null, null);
            }

            @Override
            public void onCanceled() {
                onFileContentListener.onResult(false, null, null, null);
            }
        });
        // an absolute thumbnail URL is split into host and path, otherwise the endpoint's host is used
        String baseUrl = m_Endpoint;
        if(urlString.matches("^(https?://.+?)(/.*)")){
            baseUrl = urlString.replaceFirst("^(https?://.+?)(/.*)", "$1");
            urlString = urlString.replaceFirst("^(https?://.+?)(/.*)", "$2");
        }else {
            baseUrl = m_Endpoint.replaceFirst("^(https?://[^/]+)/.*$", "$1");
        }
        request.execute(baseUrl, urlString, "GET");
    }

    /**
     * GETs /files/{fileId}/info and hands the raw body bytes to the listener without parsing them.
     */
    public void requestFileInfo(String fileId, final OnFileInfoListener onFileInfoListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        String urlString = "/files/" + fileId+"/info";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            byte[] m_Result;

            @Override
            public void preProcessResult(InputStream input) {
                try {
                    java.io.ByteArrayOutputStream bytewriter = new java.io.ByteArrayOutputStream();
                    int buffer_size = 1024;
                    byte[] buf = new byte[buffer_size];
                    int len = 0;
                    while ((len = input.read(buf)) != -1) {
                        bytewriter.write(buf, 0, len);
                    }
                    bytewriter.flush();
                    bytewriter.close();
                    input.close();
                    m_Result = bytewriter.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onFileInfoListener.onResult(true, m_Result);
            }

            @Override
            public void onFailed(int code, String message) {
                onFileInfoListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onFileInfoListener.onResult(false, null);
            }
        });

        request.execute(m_Endpoint, urlString, "GET");
    }

    //file opening delegate
    public void requestFileOpen(final CFxKudoItem file, final boolean enforceEditMode, final OnFileOpenListener onFileOpenListener) {
        requestFileSessions(file, new OnFileSessionsListener() {
            @Override
            public void onResult(boolean success, List<CFxKudoFileSession> sessions) {
                if (!success) {
                    onFileOpenListener.onResult(false, null);
                    return;
                }

                // edit mode only if nobody else is editing the file
                boolean editMode = true;
                // The first edit session decides and ends the scan; an empty list keeps editMode
                // true. Example: sessions [view, edit] with enforceEditMode false give view mode,
                // and with it true give failure.
                for (CFxKudoFileSession session : sessions){
                    if(session.m_bEdit){
                        if(enforceEditMode){
                            onFileOpenListener.onResult(false, null);
                            return;
                        }
                        editMode = false;
                        break;
                    }
                }
                // A final copy is needed so the anonymous callback below can capture the chosen
                // mode.
                final boolean bRequestEditMode = editMode;

                // This runs inside the sessions listener, which is called from onPostExecute on
                // the main thread, so the second request is started from there.
                List<Pair<String, String>> header = GetBaseHeader();
                header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
                String urlString = "/files/"+file.id+"/session";
                JSONObject data = new JSONObject();
                data.put("fileId", file.id);
                data.put("mode", bRequestEditMode ? "edit":"view");
                CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
                    CFxKudoFileSession m_Session;

                    @Override
                    public void preProcessResult(InputStream input) {
                        JSONObject jsonResp = null;
                        JSONParser parser = new JSONParser();
                        try {
                            jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (jsonResp == null) {
                            return;
                        }
                        // "_id" key returns an ID of the session itself
                        String sessionId = (String)jsonResp.get("_id");
                        // The stored mode is the one requested, not one read back from the reply.
                        m_Session = new CFxKudoFileSession();
                        m_Session.m_FileId = file.id;
                        m_Session.m_SessionnId = sessionId;
                        m_Session.m_bEdit = bRequestEditMode;

                    }

                    @Override
                    public void onSucceed(Map<String, List<String>> headerFields) {
                        // Success needs a parsed body; a 200 reply that cannot be parsed reports
                        // failure with null.
                        onFileOpenListener.onResult(m_Session != null, m_Session);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        onFileOpenListener.onResult(false, null);
                    }

                    @Override
                    public void onCanceled() {
                        onFileOpenListener.onResult(false, null);
                    }
                });
                request.SetJSONBody(data);

                request.execute(m_Endpoint, urlString, "POST");
            }
        });
    }

    /**
     * DELETEs /files/{id}/session with the session in the xSessionId header. Returns without
     * calling the listener when fileSessionId is null or empty, so no callback arrives in that
     * case.
     */
    public void requestFileClose(String fileId, String fileSessionId, final OnResultListener onFileCloseListener) {
        if(fileSessionId == null || fileSessionId.isEmpty())
            return;
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        header.add(new Pair<String, String>("xSessionId", fileSessionId));
        String urlString = "/files/"+fileId+"/session";

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void preProcessResult(InputStream input) {

            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onFileCloseListener.onResult(true);
            }

            @Override
            public void onFailed(int code, String message) {
                onFileCloseListener.onResult(false);
            }

            @Override
            public void onCanceled() {
                onFileCloseListener.onResult(false);
            }
        });

        request.execute(m_Endpoint, urlString, "DELETE");
    }

    /**
     * Uploads data as a new file in a hand-built multipart/form-data body and returns the new id.
     * The target folder goes in a folderId header: the item's id for a folder, or its rootFolderId
     * for an integration, omitted when that is null. Runs on THREAD_POOL_EXECUTOR like login.
     */
    public void requestCreateFile(final String filename, final CFxKudoItem item, final byte[] data, final OnCreateFileListener onCreateFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        if(!item.isIntegration){
            header.add(new Pair<String, String>("folderId", item.id));
        } else {
            if(item.rootFolderId != null) {
                header.add(new Pair<String, String>("folderId", item.rootFolderId));
            }
        }

        // The base list already holds Content-Type application/json; headers are applied with
        // setRequestProperty in list order, so this later entry replaces it.
        header.add(new Pair<String, String>("Content-Type", "multipart/form-data; boundary="+m_Boundary));

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();

        try {
            // With boundary B and filename a.bin the body is CRLF "--B" CRLF, the
            // Content-Disposition line with form field name "0" and filename "a.bin", the
            // octet-stream Content-Type line and a blank line, the raw bytes, then CRLF "--B--"
            // CRLF.
            byte[] bytesBegin = ("\r\n--" + m_Boundary + "\r\n").getBytes("UTF-8");
            bodyBytes.write(bytesBegin, 0, bytesBegin.length);
            byte[] bytes = ("Content-Disposition: form-data; name=\"" + 0 + "\"; filename=\"" + filename + "\"\r\n").getBytes("UTF-8");
            bodyBytes.write(bytes, 0, bytes.length);
            String contentType = "Content-Type: application/octet-stream\r\n\r\n";
            bytes = contentType.getBytes("UTF-8");
            bodyBytes.write(bytes, 0, bytes.length);
            bodyBytes.write(data, 0, data.length);
            bytesBegin = ("\r\n--" + m_Boundary + "--\r\n").getBytes("UTF-8");
            bodyBytes.write(bytesBegin, 0, bytesBegin.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onCreateFileListener.onResult(false, "", null);
            return;
        }

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            String m_FileId;

            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // fileId comes from the reply body; if it is missing the listener still gets
                // success with a null id.
                if (jsonResp != null) {
                    m_FileId = (String)jsonResp.get("fileId");
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onCreateFileListener.onResult(true, m_FileId, null);
            }

            @Override
            public void onFailed(int code, String message) {
                // message is the "message" field of a JSON error body, or null when the reply had
                // none.
                onCreateFileListener.onResult(false, "", message);
            }

            @Override
            public void onCanceled() {
                onCreateFileListener.onResult(false, "", null);
            }
        });

        // The multipart bytes are built in full before the request starts, so the whole file is
        // held in memory twice at peak.
        request.SetMultipartBody(bodyBytes.toByteArray());

        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_Endpoint, "/files", "POST");
    }


    /**
     * Uploads new content in one of two ways. Without a session id it POSTs a new version to
     * /files/{id}/versions; with one it POSTs to /files with fileId and xSessionId headers, plus
     * baseChangeId when the item has a version id. The body has the same multipart layout as
     * requestCreateFile, using the item's name as filename.
     */
    public void updateFileContent(final CFxKudoItem file, CFxKudoFileSession session, final byte[] data, final OnUpdateFileContentListener onUpdateFileContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        String urlString;
        final boolean bIsVersionsRequest;

        if(session == null || session.m_SessionnId == null) {
            urlString = "/files/" + file.id + "/versions";
            bIsVersionsRequest = true;
        }
        else {
            header.add(new Pair<String, String>("fileId", file.id));
            header.add(new Pair<String, String>("xSessionId", session.m_SessionnId));
            // baseChangeId is sent only for a non-null, non-empty versionId.
            if (file.versionId != null && !file.versionId.isEmpty()) {
                header.add(new Pair<String, String>("baseChangeId", file.versionId));
            }
            urlString = "/files";
            bIsVersionsRequest = false;
        }

        header.add(new Pair<String, String>("Content-Type", "multipart/form-data; boundary="+m_Boundary));

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();

        try {
            byte[] bytesBegin = ("\r\n--" + m_Boundary + "\r\n").getBytes("UTF-8");
            bodyBytes.write(bytesBegin, 0, bytesBegin.length);
            byte[] bytes = ("Content-Disposition: form-data; name=\"" + 0 + "\"; filename=\"" + file.name + "\"\r\n").getBytes("UTF-8");
            bodyBytes.write(bytes, 0, bytes.length);
            String contentType = "Content-Type: application/octet-stream\r\n\r\n";
            bytes = contentType.getBytes("UTF-8");
            bodyBytes.write(bytes, 0, bytes.length);
            bodyBytes.write(data, 0, data.length);
            bytesBegin = ("\r\n--" + m_Boundary + "--\r\n").getBytes("UTF-8");
            bodyBytes.write(bytesBegin, 0, bytesBegin.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Code 0 marks a failure that happened before any request was made.
            onUpdateFileContentListener.onResult(null, null, null, 0, null);
            return;
        }

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            String fileId = null;
            String versionId = null;
            String newFilename = null;

            @Override
            public void preProcessResult(InputStream input) {
                try {
                    // Reads the whole body as UTF-8 with Guava's CharStreams before parsing; any
                    // exception, including a body that is not a JSON object, is logged and leaves
                    // all three fields null.
                    String strConvertRes = CharStreams.toString (new InputStreamReader(
                            input, Charsets.UTF_8));

                    JSONObject jsonResp = null;
                    JSONParser parser = new JSONParser();
                    jsonResp = (JSONObject)parser.parse(strConvertRes);
                    // In versions mode the file id is the item's own id and the version comes from
                    // "id"; in session mode file id, version and possibly a new name all come from
                    // the reply.
                    if(bIsVersionsRequest){
                        fileId = file.id;
                        versionId = (String)jsonResp.get("id");
                    } else {
                        fileId = (String) jsonResp.get("fileId");
                        versionId = (String) jsonResp.get("versionId");
                        newFilename = (String)jsonResp.get("name");
                    }
                }
                catch(Exception e)
                {
                    Log.w(LOG_TAG, "Exception while reading response body", e);
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                // Falls back to the versionId response header when the body gave no version.
                if (versionId == null)
                {
                    List<String> versionIdList = headerFields.get("versionId");
                    if (versionIdList != null)
                    {
                        versionId = versionIdList.get(0);
                    }
                }
                
                // The code is always HTTP_OK here because onSucceed runs only for status 200.
                onUpdateFileContentListener.onResult(fileId, versionId, newFilename, HttpsURLConnection.HTTP_OK, null);
            }

            @Override
            public void onFailed(int code, String message) {
                onUpdateFileContentListener.onResult(null, null, null, code, message);
            }

            @Override
            public void onCanceled() {
                onUpdateFileContentListener.onResult(null, null, null, 0, null);
            }
        });

        request.SetMultipartBody(bodyBytes.toByteArray());

        request.execute(m_Endpoint, urlString, "POST");
    }


    /**
     * PUTs {"fileName": newName} to /files/{id}; the xSessionId header is added only when a
     * session with an id is given.
     */
    public void requestRenameFile(final CFxKudoItem file, CFxKudoFileSession session, String newName, final OnRenameFileListener onRenameFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        if(session != null && session.m_SessionnId != null) {
            header.add(new Pair<String, String>("xSessionId", session.m_SessionnId));
        }

        String urlString = "/files/"+file.id;
        JSONObject data = new JSONObject();
        data.put("fileName", newName);

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {

            @Override
            public void preProcessResult(InputStream input) {

            }
            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {

                onRenameFileListener.onResult(true, null);
            }
            @Override
            public void onFailed(int code, String message) {
                // message is the server's JSON "message" field, or null when the error body was
                // not JSON.
                onRenameFileListener.onResult(false, message);
            }
            @Override
            public void onCanceled() {
                onRenameFileListener.onResult(false, null);
            }
        });
        request.SetJSONBody(data);

        request.execute(m_Endpoint, urlString, "PUT");
    }

    /**
     * Deletion is a PUT to /files/{id}/trash with an empty body, hence the zero Content-Length.
     */
    public void requestDeleteFile(final CFxKudoItem file, final OnResultListener onDeleteFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        String urlString = "/files/"+file.id+"/trash";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {

            @Override
            public void preProcessResult(InputStream input) {

            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onDeleteFileListener.onResult(true);
            }

            @Override
            public void onFailed(int code, String message) {
                onDeleteFileListener.onResult(false);
            }

            @Override
            public void onCanceled() {
                onDeleteFileListener.onResult(false);
            }
        });

        request.execute(m_Endpoint, urlString, "PUT");
    }

    /**
     * POSTs {"name": name, "parentId": ...} to /folders. parentId is the rootFolderId for an
     * integration item and the item id for a folder; a null item, a null or empty folder id, or an
     * integration without rootFolderId sends no parentId.
     */
    public void requestCreateFolder(final CFxKudoItem item, final String name, final OnCreateFolderListener onCreateFolderListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        String urlString = "/folders";
        JSONObject data = new JSONObject();
        if(item != null){
            if (item.isIntegration) {
                if (item.rootFolderId != null) {
                    data.put("parentId", item.rootFolderId);
                }
            } else if (item.id != null && !item.id.isEmpty()){
                data.put("parentId", item.id);
            }
        }
        data.put("name", name);
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            private String m_FolderId = null;

            @Override
            public void preProcessResult(InputStream input) {
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject)parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (jsonResp != null) {
                    // The new id comes from "folderId" in the reply; the listener can get success
                    // with a null id when that key is missing.
                    m_FolderId = (String)jsonResp.get("folderId");
                }
            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onCreateFolderListener.onResult(true, m_FolderId, null);
            }

            @Override
            public void onFailed(int code, String message) {
                onCreateFolderListener.onResult(false, null, message);
            }

            @Override
            public void onCanceled() {
                onCreateFolderListener.onResult(false, null, null);
            }
        });
        request.SetJSONBody(data);
        request.execute(m_Endpoint, urlString, "POST");
    }

    /**
     * Like requestDeleteFile, a PUT to /folders/{id}/trash with an empty body.
     */
    public void requestDeleteFolder(final CFxKudoItem fld, final OnDeleteFolderListener onDeleteFolderListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        String urlString = "/folders/"+fld.id+"/trash";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {

            @Override
            public void preProcessResult(InputStream input) {

            }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onDeleteFolderListener.onResult(true);
            }

            @Override
            public void onFailed(int code, String message) {
                onDeleteFolderListener.onResult(false);
            }

            @Override
            public void onCanceled() {
                onDeleteFolderListener.onResult(false);
            }
        });

        request.execute(m_Endpoint, urlString, "PUT");
    }

    /**
     * GETs /auth and reports whether the status was 200. Because re-login is allowed, an expired
     * session may be renewed and the check resent before the result arrives, so success can mean a
     * new session.
     */
    public void validateUserSession( final OnResultListener onResultListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {

            @Override
            public void preProcessResult(InputStream input) {             }

            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onResultListener.onResult(true);
            }

            @Override
            public void onFailed(int code, String message) {
                onResultListener.onResult(false);
            }

            @Override
            public void onCanceled() {
                onResultListener.onResult(false);
            }
        });

        request.execute(m_Endpoint, "/auth", "GET");
    }

    /**
     * GETs /files/{id}/session and turns each object in the reply's results array into a
     * CFxKudoFileSession, reading fSessionId, mode and fileId; entries that are not objects are
     * skipped.
     */
    public void requestFileSessions(final CFxKudoItem file, final OnFileSessionsListener onFileSessionsListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<String, String>("User-Agent", "ARES Touch"));
        header.add(new Pair<String, String>("Content-Length", "0"));

        String urlString = "/files/" +file.id+ "/session";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoFileSession> m_Sessions;

            boolean m_bEditMode;

            @Override
            public void preProcessResult(InputStream input) {
                // Created before parsing, so a 200 reply that is unreadable or lacks results still
                // reports success with an empty list, which requestFileOpen treats as no one
                // editing.
                m_Sessions = new ArrayList<CFxKudoFileSession>();
                JSONObject jsonResp = null;
                JSONParser parser = new JSONParser();
                try {
                    jsonResp = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                } catch (IOException e) {
                    Log.e(LOG_TAG,"IOException", e);
                } catch (ParseException e) {
                    Log.e(LOG_TAG,"ParseException", e);
                }

                if (jsonResp == null) {
                    Log.w(LOG_TAG, "No result in session response!");
                    return;
                }
                JSONArray results = (JSONArray) jsonResp.get("results");
                if (results == null) {
                    Log.w(LOG_TAG, "No \"results\" in session response!");
                    return;
                }
                for (Object resObj : results) {
                    if (!(resObj instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject session = (JSONObject) resObj;
                    String sessionID = (String)session.get("fSessionId");
                    String mode = (String) session.get("mode");
                    String fileId = (String) session.get("fileId");

                    CFxKudoFileSession kudoSession = new CFxKudoFileSession();
                    kudoSession.m_SessionnId = sessionID;
                    // Only the exact string "edit" counts as edit mode; any other value, or a
                    // missing mode, gives view.
                    kudoSession.m_bEdit = "edit".equals(mode);
                    kudoSession.m_FileId = fileId;
                    m_Sessions.add(kudoSession);
                }
            }
            @Override
            public void onSucceed(Map<String, List<String>> headerFields) {
                onFileSessionsListener.onResult(true, m_Sessions);
            }
            @Override
            public void onFailed(int code, String message) {
                onFileSessionsListener.onResult(false, null);
            }
            @Override
            public void onCanceled() {
                onFileSessionsListener.onResult(false, null);
            }
        });

        request.execute(m_Endpoint, urlString, "GET");
    }


    // internal request object, contains a callback to process result
    // the request to KUDO server is async, and there are pre and post processing of json/stream
    // as a result, two callback usage is preferred, have a interface to handle them

    // will be used for pre and post result processing
    public interface OnRequestCallback {
        /**
         * Called on the background thread only for status 200, with the open body stream;
         * CFxRequest closes the stream afterwards, so implementations store results in fields for
         * onSucceed to read.
         */
        public void preProcessResult(InputStream resultStream);
        /**
         * Runs on the main thread after a 200 reply, with the response header map.
         */
        public void onSucceed(Map<String, List<String>> headerFields); // onPostProcess
        /**
         * code is 0 when the connection itself failed, otherwise the HTTP status; message is the
         * server's JSON "message" or null.
         */
        public void onFailed(int code, String message); // onPostProcess
        /**
         * Called instead of onSucceed or onFailed when the task is cancelled.
         */
        public void onCanceled();
    }

    /**
     * One HTTP call as an AsyncTask whose execute parameters are endpoint, path and method, joined
     * as endpoint plus path. An AsyncTask can only run once, so a retry after re-login is a new
     * CFxRequest kept in m_ChainRequest and started from onPostExecute.
     */
    public class CFxRequest extends AsyncTask<String, Void, JSONObject> {
        /**
         * Body stream of a 200 reply; it is closed right after preProcessResult returns.
         */
        InputStream m_Reply;
        List<Pair<String, String>> m_Header;
        OnRequestCallback m_Callback;
        boolean m_MayRelogin; // false for a re-attempt after re-login, prevents an infinite re-login loop

        // params
        String m_Endpoint;
        String m_UrlString;
        String m_Method;
        JSONObject m_Body;
        byte[] m_MultipartBody;
        /**
         * The server's "message" from a JSON error body, handed to onFailed; it stays null for
         * other error bodies.
         */
        String m_ErrorMessage;

        /**
         * Set in doInBackground only after a re-login yields a new session; when set,
         * onPostExecute starts it and reports nothing itself, so the callback fires once, from the
         * retry.
         */
        CFxRequest m_ChainRequest;

        // delivery from background to onPostExecute()
        protected int m_iResponseCode;
        /**
         * Response header map as returned by the connection, passed to onSucceed and searched by
         * getResponseHeaderIgnoreCase.
         */
        Map<String, List<String>> m_ResponseHeaders;
        /**
         * Set on a malformed URL or any I/O error; m_iResponseCode is then still 0, which is what
         * onFailed receives.
         */
        boolean m_Failed;

        /**
         * The header list is kept by reference; a re-login replaces its sessionId entry in place
         * and the retry shares the same list.
         */
        CFxRequest(List<Pair<String, String>> header, boolean mayRelogin, OnRequestCallback callback) {
            m_Body = null;
            m_MultipartBody = null;
            m_Header = header;
            m_Callback = callback;
            m_MayRelogin = mayRelogin;
            m_ErrorMessage = null;
            m_ChainRequest = null;
            m_Failed = false;
        }
        CFxRequest(List<Pair<String, String>> header, OnRequestCallback callback) {
            this(header, true, callback);
        }

        public void SetJSONBody(JSONObject body)
        {
            m_Body = body;
        }

        public void SetMultipartBody(byte[] bytes)
        {
            m_MultipartBody = bytes;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Joins the values of every header whose name matches ignoring case with ", ", e.g. two
         * Content-Type values a and b give "a, b"; returns null when none match. The connection's
         * null key for the status line never matches because equalsIgnoreCase(null) is false.
         */
        private String getResponseHeaderIgnoreCase(String name) {
            String result = null;

            for (String key : m_ResponseHeaders.keySet()) {
                if (name.equalsIgnoreCase(key)) {
                    for (String value : m_ResponseHeaders.get(key)) {
                        if (result != null) {
                            result = result + ", " + value;
                        } else {
                            result = value;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            m_Endpoint = params[0];
            m_UrlString = params[1];
            m_Method = params[2];
            try {
                URL url = new URL(m_Endpoint + m_UrlString);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod(m_Method);
                // Applied in list order; setRequestProperty replaces an earlier value for the same
                // name, so later entries win.
                for(Pair<String, String> header : m_Header){
                    urlConnection.setRequestProperty(header.first, header.second);
                }
                urlConnection.setDoInput(true);
                // Content-Length is set from the UTF-8 byte count, overriding any header entry,
                // e.g. "é" counts as 2; a JSON body takes precedence over a multipart body when
                // both are set.
                if(m_Body != null) {
                    String b = m_Body.toJSONString();
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(b.getBytes(StandardCharsets.UTF_8).length));
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    writer.write(b);
                    writer.flush();
                    writer.close();
                }
                else if(m_MultipartBody != null){
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(m_MultipartBody.length));
                    urlConnection.setDoOutput(true);
                    OutputStream writer = urlConnection.getOutputStream();
                    writer.write(m_MultipartBody, 0, m_MultipartBody.length);
                    writer.flush();
                    writer.close();
                } else {
                    urlConnection.connect();
                }

                // Reading the status connects if needed; an IOException here sets m_Failed and
                // skips the rest.
                m_iResponseCode = urlConnection.getResponseCode();
                m_ResponseHeaders = urlConnection.getHeaderFields();
                // Only 200 counts as success; 201 or 204 take the error path and reach onFailed.
                if (m_iResponseCode == HttpsURLConnection.HTTP_OK) {
                    m_Reply = urlConnection.getInputStream();
                    if(m_Callback != null)
                        m_Callback.preProcessResult(m_Reply);
                    m_Reply.close();
                }
                else {
                    // The error body is read as best effort: getErrorStream may be null, and any
                    // exception while reading or parsing is dropped, leaving m_ErrorMessage null.
                    try {
                        InputStreamReader in = new InputStreamReader(urlConnection.getErrorStream(), Charsets.UTF_8);
                        final String responseBody = CharStreams.toString(in);
                        in.close();
                        String contentType = getResponseHeaderIgnoreCase("Content-Type");
                        // An exact comparison, so "application/json; charset=utf-8" does not match
                        // and no message is extracted.
                        if ("application/json".equalsIgnoreCase(contentType)) {
                            JSONObject parsedBody = (JSONObject)(new JSONParser().parse(responseBody));
                            m_ErrorMessage = (String)parsedBody.get("message");
                        }
                    } catch (Exception ex) {
                    }
                    // Only a request built with mayRelogin true and a 401 or 403 reply asks the
                    // account manager for a new session. A retry is prepared only when the
                    // returned id is non-empty and differs from the one held before, and only when
                    // the request carried a sessionId header, so requests sent before login are
                    // never retried.
                    if (m_MayRelogin) {
                        if (m_iResponseCode == HttpsURLConnection.HTTP_UNAUTHORIZED  // unauthorized
                                || m_iResponseCode == HttpsURLConnection.HTTP_FORBIDDEN
                                ) {
                            String oldSessionId = m_SessionId;
                            String newSessionId = CFxKudoAccountManager.getInstance().restartLink();
                            if (newSessionId != null && !newSessionId.isEmpty() && !newSessionId.equals(oldSessionId)) {
                                for (Pair<String, String> hdr : m_Header) {
                                    if (hdr.first.equals("sessionId")) {
                                        // set swaps the entry without changing the list size,
                                        // which ArrayList allows during iteration, and the loop
                                        // ends at the first match; the retry is built with
                                        // mayRelogin false so a second 401 becomes a failure.
                                        m_Header.set(m_Header.indexOf(hdr), new Pair<String, String>("sessionId", newSessionId));
                                        // declare a connected request to retry after re-login
                                        m_ChainRequest = new CFxRequest(m_Header, false /*no more relogins!*/, m_Callback);
                                        break;
                                    }
                                }
                            } else {
                                android.util.Log.e(LOG_TAG, "re-login failed");
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                m_Failed = true;
            } catch (IOException e) {
                m_Failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Runs on the main thread, so listener calls made from the callbacks below happen
            // there.
            super.onPostExecute(jsonObject);
            if (m_ChainRequest != null) {
                Log.i(LOG_TAG, "re-sending previous request...");
                // The chained request was built with headers and callback only, so both bodies are
                // copied over; the retry runs on the thread pool rather than the serial executor.
                m_ChainRequest.SetJSONBody(m_Body);
                m_ChainRequest.SetMultipartBody(m_MultipartBody);
                m_ChainRequest.executeOnExecutor(THREAD_POOL_EXECUTOR, m_Endpoint, m_UrlString, m_Method);
                return;
            }

            if (m_Callback == null) {
                return;
            }
            // A connection failure reports code 0; any other non-200 status reports that status
            // with whatever message was parsed.
            if (m_Failed || m_iResponseCode != HttpsURLConnection.HTTP_OK) {
                m_Callback.onFailed(m_iResponseCode, m_ErrorMessage);
                return;
            }
            m_Callback.onSucceed(m_ResponseHeaders);
        }

        @Override
        protected void onCancelled() {
            // Lets the owning method's listener learn of a cancel; a request with no callback ends
            // silently.
            if (m_Callback == null) {
                return;
            }

            m_Callback.onCanceled();
        }
    }


    /**
     * Returns a new mutable list on each call so callers can append; sessionId is added only when
     * non-empty. The JSON Content-Type here is replaced by the multipart uploads, which add their
     * own later in the list.
     */
    List<Pair<String, String>> GetBaseHeaderWithSessionId( String sessionId){
        List<Pair<String, String>> header = new ArrayList<Pair<String, String>>();

        header.add(new Pair<String, String>("Accepts", "application/json"));
        header.add(new Pair<String, String>("Accept-Charset", "UTF-8"));
        header.add(new Pair<String, String>("Content-Type", "application/json"));

        if(sessionId != null && !sessionId.isEmpty()) {
            header.add(new Pair<String, String>("sessionId", sessionId));
        }

        return header;
    }

    /**
     * Takes m_SessionId as it is at call time; a list built before login stays without a session
     * unless a re-login rewrites it.
     */
    List<Pair<String, String>> GetBaseHeader(){
        return GetBaseHeaderWithSessionId(m_SessionId);
    }

}
