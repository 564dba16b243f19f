/*
 * Client for an HTTPS file-storage service. Most request methods build a header list with
 * GetBaseHeader, choose a path under m_Endpoint, and run a CFxRequest, an AsyncTask that makes the
 * call on a worker thread. On HTTP 200 the callback's preProcessResult parses the reply stream on
 * that worker thread into fields of the anonymous callback, and onSucceed later hands those fields
 * to the caller's listener on the main thread; any other status ends in onFailed. The singleton
 * holds the session id set by login and sends it as the sessionId header on later calls; a 401 or
 * 403 may trigger one re-login through CFxKudoAccountManager and a single resend of the same
 * request. Folder and file listings produce CFxKudoItem objects whose id, folderId and
 * integrationType feed the paths of later download, update, delete and open calls.
 */
package com.pelvaria.filebrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxJNIEntryPoint;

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
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Lazily created singleton; all requests share its session id and multipart boundary, and
 * restart() discards both together with the endpoint.
 */
public class CFxKPSMaxStorage {
    /**
     * Base URL that every request path is appended to by plain string concatenation; the paths
     * used here all start with "/", so the value is expected without a trailing slash.
     */
    private String m_Endpoint;
    /**
     * Session id from the last parsed login reply, or null before login and after logout.
     * GetBaseHeader copies it when a request is built, so a request that was built earlier keeps
     * the id it captured.
     */
    private String m_SessionId;
    private static CFxKPSMaxStorage s_instance;
    /**
     * Multipart delimiter: a random UUID fixed for the lifetime of this instance. The same value
     * must appear both in the Content-Type header and between the parts of an upload body, and
     * requestCreateFile and updateFileContent take both from this one field.
     */
    private String m_Boundary;
    private static final String LOG_TAG = "CFxKPSMaxStorage";

    private static final boolean LOG_HTTP = false;
    private static final boolean LOG_HTTP_FOLDER_CONTENTS = false;

    /**
     * Creates the instance on first use. The constructor reads the endpoint resource at that
     * moment, so the resource must be available before the first call.
     */
    public static CFxKPSMaxStorage getInstance() {
        if (s_instance == null) {
            s_instance = new CFxKPSMaxStorage();
        }

        return s_instance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a fresh one: the endpoint is read again,
     * a new boundary is drawn and the session id starts out null. Requests that are already
     * running keep their own reference to the old instance, because CFxRequest is an inner class.
     */
    public static void restart() {
        s_instance = null;
    }

    protected CFxKPSMaxStorage() {
        initialize(CFxJNIEntryPoint.GetResource("KPSMaxEndpoint"));
        m_Boundary = UUID.randomUUID().toString();
    }

    private void initialize(String endpoint) {
        m_Endpoint = endpoint;
    }

    public interface OnLoginListener {
        void onResult(boolean success, String sessionId, String username, String userId);
    }
    /**
     * Logs in with an access token and a device id by POSTing to /users/foreign. The session id is
     * cleared first so that GetBaseHeader leaves out the sessionId header. The request is built
     * with mayRelogin false, so a 401 or 403 goes straight to onFailed and does not start another
     * login. It runs on the thread pool executor rather than behind requests queued with plain
     * execute().
     */
    public void login(final String accessToken, final String deviceId, final OnLoginListener onLoginListener) {
        m_SessionId = null;

        List<Pair<String, String>> header = GetBaseHeader();
        // The device id and the token travel as request headers, not in a body; Content-Length 0
        // matches the empty POST.
        header.add(new Pair<>("deviceId", deviceId));
        header.add(new Pair<>("token", accessToken));
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        new CFxRequest(header, false, new OnRequestCallback() {
            // Filled by preProcessResult on the worker thread and read in onSucceed on the main
            // thread; both stay null when the reply has no usable session id.
            String m_UserName, m_UserId;

            @Override
            public void onSucceed(Map<String, List<String>> headers) {
                // Success reflects only the HTTP 200 status. A reply that could not be parsed, or
                // that lacked sessionId, still reports true, with the session id null or empty.
                onLoginListener.onResult(true, m_SessionId, m_UserName, m_UserId);
            }

            @Override
            public void onFailed(int code, String message) {
                onLoginListener.onResult(false, "", "", "");
            }
            @Override
            public void onCanceled() {
                onLoginListener.onResult(false, "", "", "");
            }

            @Override
            public void preProcessResult(InputStream result) {
                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (json == null) {
                    return;
                }
                // Writes the storage's own m_SessionId, not a callback field, so later
                // GetBaseHeader calls pick it up. An empty value is stored as is, and
                // GetBaseHeaderWithSessionId then sends no sessionId header.
                m_SessionId = (String) json.get("sessionId");
                if (m_SessionId == null || m_SessionId.isEmpty()) {
                    return;
                }
                m_UserName = (String) json.get("username");
                m_UserId = (String) json.get("userId");
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_Endpoint, "/users/foreign", "POST");
    }

    /**
     * Sends GET /logout with the current session, then clears the session at once on the caller's
     * thread without waiting for the reply. The header list is built before the clear, so the
     * request still carries the old id. The callbacks are empty and mayRelogin is false, so a
     * failed logout goes unreported and cannot trigger a re-login.
     */
    public void logout()
    {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));
        new CFxRequest(header, false, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<String, List<String>> headers) {

            }

            @Override
            public void onFailed(int code, String message) {

            }

            @Override
            public void onCanceled() {

            }

            @Override
            public void preProcessResult(InputStream result) {

            }
        }).execute(m_Endpoint, "/logout", "GET");

        m_SessionId = null;
    }

    /**
     * Null before a login reply has been parsed, and after logout or restart.
     */
    public String getKudoSessionID() { return m_SessionId; }

    public interface OnFolderContentListener {
        void onResult(boolean success, List<CFxKudoItem> items);
    }
    /**
     * Lists linked external accounts from GET /integration/accounts. The reply is a flat object:
     * each key ending in "_name" marks an integration prefix. For a prefix such as "foo", the code
     * reads "foo_name" for the display name, "foo_icon_png" for an icon URL, and "foo" for an
     * array of accounts whose entries hold "foo_id", "foo_username" and "rootFolderId". Each
     * account becomes one CFxKudoItem.
     */
    public void requestIntegrations(final OnFolderContentListener onIntegrationsListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;
            @Override
            public void onSucceed(Map<String, List<String>> headers) {
                onIntegrationsListener.onResult(true, m_Items);
            }

            @Override
            public void onFailed(int code, String message) {
                onIntegrationsListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onIntegrationsListener.onResult(false, null);
            }

            @Override
            public void preProcessResult(InputStream result) {
                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Created before the null check, so a reply that fails to parse still gives
                // onSucceed an empty list rather than null.
                m_Items = new ArrayList<>();
                if (json == null) {
                    return;
                }
                List<String> integrations = new ArrayList<>();
                for (String key : (Set<String>) json.keySet()) {
                    if (key.endsWith("_name")) {
                        integrations.add(key.replace("_name", ""));
                    }
                }

                //make sure cache dir exists
                if(integrations.size() > 0) {
                    // The directory is created only when at least one integration was found,
                    // before any icon is read or written below.
                    File cacheDir = new File(CFxAresKudoConnection.GetCacheDirForUser());
                    cacheDir.mkdirs();
                }

                // The icon is fetched once per integration, on this worker thread, and the same
                // Bitmap is shared by every account item of that integration.
                for (String integration : integrations) {
                    String integrationName = (String) json.get(integration + "_name");
                    String integrationIconUrl = (String) json.get(integration + "_icon_png");
                    String integrationAccountIdKey = integration + "_id";
                    String integrationAccountUsernameKey = integration + "_username";

                    Bitmap bm = null;
                    //try to read icon from cache first
                    File f = new File(CFxAresKudoConnection.GetCacheDirForUser() + integrationName + ".png");
                    try {
                        // Compares canonical paths. A display name containing parts such as "../"
                        // that resolve outside the cache directory makes the icon uncacheable: it
                        // is then neither read from nor written to disk, only downloaded.
                        boolean cacheable = isInsideDirectory(new File(CFxAresKudoConnection.GetCacheDirForUser()), f);
                        if(cacheable && f.exists()) {
                            int bytesize = (int) f.length();
                            byte[] bytes = new byte[bytesize];
                            FileInputStream fis = new FileInputStream(f);
                            fis.read(bytes);
                            fis.close();

                            try {
                                // decodeByteArray returns null for bytes it cannot decode, so a
                                // damaged cache file leads to the download below just as an
                                // exception would.
                                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                            catch(Exception e) {
                                //if the image cannot be decompressed for any reason it should be re-downloaded
                                bm = null;
                            }
                        }

                        // Reached when there was no cache file, when the cache path lay outside
                        // the cache directory, or when the cached bytes did not decode.
                        if(bm == null) {
                            //request icon from web and write it into cache dir
                            URL url = new URL(integrationIconUrl);
                            HttpsURLConnection ip = (HttpsURLConnection) url.openConnection();
                            ip.setRequestMethod("GET");
                            ip.setDoInput(true);
                            ip.connect();
                            InputStream inputStream = ip.getInputStream();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try {
                                int len = 0;
                                byte[] buff = new byte[1024];
                                // Copies the body in 1024-byte chunks until read returns -1; the
                                // finally block closes the stream and the connection even when
                                // reading fails.
                                while ((len = inputStream.read(buff)) > 0) {
                                    baos.write(buff, 0, len);
                                }
                            } finally {
                                inputStream.close();
                                ip.disconnect();
                            }
                            baos.close();

                            byte[] imageBArray = baos.toByteArray();
                            // The downloaded bytes are written to disk before they are decoded. A
                            // reply that is not an image is therefore still cached, fails to
                            // decode on the next listing, and is downloaded again.
                            if(cacheable) {
                                f.createNewFile();
                                FileOutputStream fos = new FileOutputStream(f);
                                fos.write(imageBArray);
                                fos.close();
                            }

                            bm = BitmapFactory.decodeByteArray(imageBArray, 0, imageBArray.length);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    JSONArray accounts = (JSONArray) json.get(integration);
                    // An integration that has a name but no account array adds no items.
                    if(accounts == null) {
                        continue;
                    }

                    for (Object _account : accounts) {
                        JSONObject account = (JSONObject) _account;
                        CFxKudoItem cloudItemIntegration = new CFxKudoItem();

                        String integrationAccountId = (String) account.get(integrationAccountIdKey);
                        String integrationAccountUsername = (String) account.get(integrationAccountUsernameKey);
                        String rootFolderId = (String) account.get("rootFolderId");

                        cloudItemIntegration.isIntegration = true;
                        // Upper-cased prefix; requestIntegrationContent sends it as the "type"
                        // field and requestFolderContent copies it onto child folders.
                        cloudItemIntegration.integrationType = integration.toUpperCase();
                        // Display label joining integration name and account username; for example
                        // "Foo" and "user1" give "Foo - user1".
                        cloudItemIntegration.name = integrationName + " - " + integrationAccountUsername;
                        cloudItemIntegration.id = integrationAccountId;
                        // Kept for requestCreateFolder, which uses it as parentId when a folder is
                        // created directly under this integration.
                        cloudItemIntegration.rootFolderId = rootFolderId;
                        cloudItemIntegration.icon = bm;

                        m_Items.add(cloudItemIntegration);
                    }

                }
            }
        }).execute(m_Endpoint, "/integration/accounts", "GET");
    }

    /**
     * Selects an integration account with PUT /integration/account, sending its id and upper-cased
     * type; the reply body is ignored. On success the listener is not called here. It is passed on
     * to requestFolderContent for a synthetic root folder, so it receives that root listing. On
     * failure or cancel it gets false and null.
     */
    public void requestIntegrationContent(final CFxKudoItem integration, final OnFolderContentListener onIntegrationContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("id", integration.id);
        jsonBody.put("type", integration.integrationType);

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<String, List<String>> headers) {
                // The empty id sends requestFolderContent to the "/folders?" top-level query. The
                // icon is left null, so the listed folders carry no icon.
                CFxKudoItem rootFolder = new CFxKudoItem();
                rootFolder.isIntegration = true;
                rootFolder.id = "";
                rootFolder.integrationType = integration.integrationType;

                requestFolderContent(rootFolder, onIntegrationContentListener);
            }

            @Override
            public void onFailed(int code, String message) {
                onIntegrationContentListener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                onIntegrationContentListener.onResult(false, null);
            }

            @Override
            public void preProcessResult(InputStream result) {

            }
        });

        request.SetJSONBody(jsonBody);
        request.execute(m_Endpoint, "/integration/account", "PUT");
    }

    /**
     * POSTs {"path": foldersIds} to /files/<id>/xref/search. Only the first entry of the reply's
     * "result" array is read. Each object in that entry's "files" array becomes a file item
     * holding just its id and name, and a missing or empty "result" gives an empty list.
     */
    public void requestXrefsOfFile(final CFxKudoItem item, List<String> foldersIds, final OnFolderContentListener listener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));

        String xrefEndpoint = "/files/" + item.id + "/xref/search";

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("path", foldersIds);

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;

            @Override
            public void onSucceed(Map<String, List<String>> headers) {
                listener.onResult(true, m_Items);
            }

            @Override
            public void onFailed(int code, String message) {
                listener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                listener.onResult(false, null);
            }

            @Override
            public void preProcessResult(InputStream result) {
                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // As in the other listings, the list exists before the null check, so the listener
                // never receives null after HTTP 200.
                m_Items = new ArrayList<>();
                if (json == null) {
                    return;
                }

                JSONArray json_result = (JSONArray) json.get("result");
                if(json_result != null && json_result.size() > 0) {
                    JSONObject json_result_entry = (JSONObject) json_result.get(0);
                    JSONArray json_files = (JSONArray) json_result_entry.get("files");
                    for (Object _fileinfo : json_files) {
                        JSONObject fileinfo = (JSONObject) _fileinfo;

                        CFxKudoItem fileItem = new CFxKudoItem();

                        fileItem.id = (String) fileinfo.get("_id");
                        fileItem.name = (String) fileinfo.get("filename");
                        fileItem.isFile = true;
                        fileItem.isIntegration = false;

                        m_Items.add(fileItem);
                    }
                }
            }
        });

        request.SetJSONBody(jsonBody);
        request.execute(m_Endpoint, xrefEndpoint, "POST");
    }

    /**
     * Lists one folder with pagination disabled. An empty folder.id lists the top level through
     * "/folders?" plus the query string from the native GetOrderFilter; any other id lists
     * "/folders/<id>/files". Folder items come first, then file items, each in reply order.
     */
    public void requestFolderContent(final CFxKudoItem folder, final OnFolderContentListener onFolderContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));
        header.add(new Pair<>("pagination", "false"));

        String endpoint = "";
        // folder.id must not be null here; requestIntegrationContent passes "" to reach the top
        // level.
        if (folder.id.isEmpty()) {
            endpoint = "/folders?" + GetOrderFilter();
        } else {
            endpoint = "/folders/" + folder.id + "/files";
        }

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoItem> m_Items;
        @Override
        public void onSucceed(java.util.Map<String, java.util.List<String>> headers) {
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

        @Override
        public void preProcessResult(InputStream result) {
            JSONObject json = null;
            JSONParser parser = new JSONParser();
            try {
                json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            m_Items = new ArrayList<>();

            if (json == null) {
                return;
            }
            JSONObject jo_results = (JSONObject) json.get("results");
            if (jo_results == null) {
                return;
            }

            JSONArray foldercontent = (JSONArray) jo_results.get("files");
            JSONArray folders = (JSONArray) jo_results.get("folders");

            for (Object _folder : folders) {
                JSONObject folderobj = (JSONObject) _folder;

                CFxKudoItem cloudItemFolder = new CFxKudoItem();

                // Folders are labelled by their "kpsOrderNumber" field, and a clone of the whole
                // JSON object is kept in data for callers that need its other fields.
                cloudItemFolder.name = (String) folderobj.get("kpsOrderNumber");
                cloudItemFolder.id = (String) folderobj.get("id");
                cloudItemFolder.isIntegration = false;
                cloudItemFolder.isFile = false;
                // Copied from the folder being listed, so navigation inside an integration keeps
                // its type and icon.
                cloudItemFolder.integrationType = folder.integrationType;
                cloudItemFolder.icon = folder.icon;//in case this is an integration folder
                cloudItemFolder.isAvailableInCloud = true;
                cloudItemFolder.data = (JSONObject) folderobj.clone();

                m_Items.add(cloudItemFolder);
            }
            for (Object _fileinfo : foldercontent) {
                JSONObject fileinfo = (JSONObject) _fileinfo;

                CFxKudoItem fileItem = new CFxKudoItem();

                fileItem.id = (String) fileinfo.get("_id");
                fileItem.wsId = (String) fileinfo.get("wsId");
                fileItem.name = (String) fileinfo.get("filename");
                fileItem.thumbnail = (String) fileinfo.get("thumbnail");
                fileItem.isFile = true;
                fileItem.isIntegration = false;
                // Stored so that requestFileContent, requestDeleteFile and updateFileContent can
                // rebuild the /folders/<folderId>/files/<id> path. Files listed at the top level
                // get an empty folderId.
                fileItem.folderId = folder.id;

                // json-simple parses integral numbers as Long, so the date is taken only when it
                // arrived as a whole number; otherwise creationDate keeps whatever CFxKudoItem
                // holds.
                Object creation_date = fileinfo.get("creationDate");
                if (creation_date instanceof Long) {
                    fileItem.creationDate = (Long) creation_date;
                }

                // The size may arrive as a JSON number or as a string. A number such as 2048 is
                // parsed as a Long and stored as "2048"; a string is kept as is.
                Object size = fileinfo.get("size");
                if (size instanceof Long) {
                    fileItem.size = size.toString();
                } else {
                    fileItem.size = (String) fileinfo.get("size");
                }

                fileItem.owner = "";
                fileItem.modificationDate = (Long) fileinfo.get("updateDate");

                Boolean viewOnly = (Boolean) fileinfo.get("viewOnly");
                fileItem.isViewOnly = false;//in KPS everything is editable
                fileItem.isAvailableInCloud = true;

                m_Items.add(fileItem);
            }
        }
    });

        request.execute(m_Endpoint, endpoint, "GET");
    }

    /**
     * versionId is filled only by requestFileContent; every caller in this class passes null for
     * errorMessage.
     */
    public interface OnFileContentListener {
        void onResult(boolean success, String versionId, byte[] content, String errorMessage);
    }
    /**
     * Downloads a file into memory with GET /folders/<folderId>/files/<id>/download, so
     * item.folderId must come from a listing. The version id passed on is the first value of the
     * "versionId" response header, or null when that header is absent.
     */
    public void requestFileContent(final CFxKudoItem item, final OnFileContentListener onFileContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        String endpoint = "/folders/" + item.folderId + "/files/" + item.id + "/download";

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            byte[] m_Result;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                List<String> versionIdHeaders = headers.get("versionId");
                String versionId = versionIdHeaders != null ? versionIdHeaders.get(0) : null;
                // Success additionally requires that the whole body was read.
                onFileContentListener.onResult(m_Result != null, versionId, m_Result, null);
            }

            @Override
            public void onFailed(int code, String message) {
                onFileContentListener.onResult(false, null, null, null);
            }

            @Override
            public void onCanceled() {
                onFileContentListener.onResult(false, null, null, null);
            }

            @Override
            public void preProcessResult(InputStream result) {
                // Reads the whole reply into memory. On a read error m_Result stays null, and
                // onSucceed then reports failure.
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    while (true) {
                        int nsize = result.read(buf);
                        if (nsize == -1) {
                            break;
                        }
                        baos.write(buf, 0, nsize);
                    }
                    baos.flush();
                    baos.close();
                    result.close();
                    m_Result = baos.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        request.execute(m_Endpoint, endpoint, "GET");
    }

    /**
     * Fetches a thumbnail. It uses GetBaseHeaderWithSessionId(null), so no sessionId header is
     * sent, and mayRelogin false, so a 401 or 403 simply fails. Items without a thumbnail are
     * answered at once, on the caller's thread, with failure.
     */
    public void requestFileThumbnail(final CFxKudoItem item, final OnFileContentListener onFileContentListener) {
        //optional
        if (item.thumbnail == null) {
            onFileContentListener.onResult(false, null, null, null);
            return;
        }
        List<Pair<String, String>> header = GetBaseHeaderWithSessionId(null);
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        String endpoint = item.thumbnail;
        //if it starts with http(s), split it into host and path
        String url = m_Endpoint;
        if (item.thumbnail.matches("^(https?://.+?)(/.*)")) {
            url = item.thumbnail.replaceFirst("^(https?://.+?)(/.*)", "$1");
            endpoint = item.thumbnail.replaceFirst("^(https?://.+?)(/.*)", "$2");
        } else {
            //it's assumed, that the thumbnail is a path on the same server as the normal endpoints
            url = m_Endpoint.replaceFirst("^(https?://[^/]+)/.*$", "$1");
        }

        CFxRequest request = new CFxRequest(header, false, new OnRequestCallback() {
            byte[] m_Result;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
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

            @Override
            public void preProcessResult(InputStream result) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    while (true) {
                        int nsize = result.read(buf);
                        if (nsize == -1) {
                            break;
                        }
                        baos.write(buf, 0, nsize);
                    }
                    baos.flush();
                    baos.close();
                    result.close();
                    m_Result = baos.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        request.execute(url, endpoint, "GET");
    }

    public interface OnFileInfoListener {
        void onResult(boolean success, byte[] data);
    }
    public void requestFileInfo(String itemId, final OnFileInfoListener listener) {
        // not implemented, always reports failure
        listener.onResult(false, null);
    }

    public interface OnFileOpenListener {
        void onResult(boolean success, CFxKudoFileSession session);
    }
    /**
     * Opens a file session in two steps. It first lists the file's existing sessions, then POSTs
     * {"fileId", "mode"} to /files/<id>/session. The second request is built inside the first
     * listener, which runs on the main thread after the list is complete, so the mode choice
     * always sees the full list.
     */
    public void requestFileOpen(final CFxKudoItem item, final boolean enforceEditMode, final OnFileOpenListener onFileOpenListener) {

        requestFileSessions(item, new OnFileSessionsListener() {
            @Override
            public void onResult(boolean success, List<CFxKudoFileSession> sessions) {
                if (!success)
                {
                    onFileOpenListener.onResult(false, null);
                    return;
                }

                // Edit mode is requested unless another session already holds it. For example,
                // sessions [view, edit] with enforceEditMode false give "view"; with it true the
                // open fails without a second request; an empty list gives "edit".
                boolean editMode = true;
                for (CFxKudoFileSession session : sessions )
                {
                    if (session.m_bEdit)
                    {
                        if (enforceEditMode)
                        {
                            onFileOpenListener.onResult(false, null);
                            return;
                        }
                        else
                        {
                            editMode = false;
                            break;
                        }
                    }
                }

                // Copied into a final local so that the anonymous callback below can read it.
                final boolean bRequestEditMode = editMode;

                List<Pair<String, String>> header = GetBaseHeader();
                header.add(new Pair<>("User-Agent", "ARES Touch"));

                String endpoint = "/files/" + item.id + "/session";

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("fileId", item.id);
                jsonBody.put("mode", bRequestEditMode ? "edit" : "view");

                CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
                    CFxKudoFileSession m_Session;

                    @Override
                    public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                        // Success needs a parsed reply. The session id is the reply's "_id" field,
                        // which is null when the field is absent.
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

                    @Override
                    public void preProcessResult(InputStream result) {

                        JSONObject json = null;
                        JSONParser parser = new JSONParser();
                        try {
                            json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (json == null) {
                            return;
                        }
                        String fSessionId = (String) json.get("_id");

                        m_Session = new CFxKudoFileSession();

                        m_Session.m_FileId = item.id;
                        m_Session.m_SessionnId = fSessionId;
                        m_Session.m_bEdit = bRequestEditMode;
                    }
                });

                request.SetJSONBody(jsonBody);
                request.execute(m_Endpoint, endpoint, "POST");
            }
        });
    }

    public interface OnResultListener {
        void onResult(boolean success);
    }
    /**
     * Sends no request; it reports success immediately, on whatever thread called it.
     */
    public void requestFileClose(String fileId, String sessionId, final OnResultListener onResultListener) {
        // ATTENTION this isn't necessarily called on the GUI thread
        onResultListener.onResult(true);
    }

    public interface OnCreateFileListener {
        void onResult(boolean success, String newFileId, String reply);
    }
    /**
     * Uploads a new file with PUT /folders/<dir>/files as a single-part multipart body whose part
     * is named "0" and carries the given file name; it runs on the thread pool executor. The new
     * id is found by searching the reply's "files" array for an entry whose filename equals name,
     * ignoring case. If none matches, success is still reported, with a null id.
     */
    public void requestCreateFile(String name, CFxKudoItem directoryItem, byte[] content, final OnCreateFileListener onCreateFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        // Added after the base "Content-Type: application/json" pair. The pairs are applied in
        // order and setRequestProperty replaces earlier values of the same key, so this multipart
        // value is the one sent.
        header.add(new Pair<>("Content-Type", "multipart/form-data; boundary=" + m_Boundary));

        String endpoint = "/folders/" + directoryItem.id + "/files";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Layout: CRLF, "--" plus boundary, CRLF, part headers, a blank line, the raw bytes,
            // then CRLF, "--" plus boundary plus "--", CRLF. With the 36-character UUID boundary,
            // the opening delimiter is 4 + 36 + 2 = 42 bytes and the closing one 4 + 36 + 4 = 44.
            byte[] line = ("\r\n--" + m_Boundary + "\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
            line = ("Content-Disposition: form-data; name=\"" + "0" + "\"; filename=\"" + name + "\"\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
            line = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);

            bos.write(content, 0, content.length);

            line = ("\r\n--" + m_Boundary + "--\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // ATTENTION this may be called on any thread
            onCreateFileListener.onResult(false, "", null);
            return;
        }

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            String m_FileId;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                // ATTENTION this isn't necessarily called on the GUI thread
                onCreateFileListener.onResult(true, m_FileId, null);
            }

            @Override
            public void onFailed(int code, String message) {
                // ATTENTION this isn't necessarily called on the GUI thread
                onCreateFileListener.onResult(false, "", message);
            }

            @Override
            public void onCanceled() {
                // ATTENTION this isn't necessarily called on the GUI thread
                onCreateFileListener.onResult(false, "", null);
            }

            @Override
            public void preProcessResult(InputStream result) {
                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (json == null) {
                    return;
                }
                JSONArray files = (JSONArray) json.get("files");
                if (files == null) {
                    return;
                }

                for (Object _file : files) {
                    JSONObject file = (JSONObject) _file;
                    // Entries without a filename are skipped. The loop stops at the first match,
                    // so among names equal ignoring case, the earliest one in the reply wins.
                    if (file.get("filename") != null && ((String)file.get("filename")).equalsIgnoreCase(name))
                    {
                        m_FileId = (String) file.get("_id");
                        break;
                    }
                }
            }
        });

        // Sent as raw bytes; doInBackground sets Content-Length from the array length, overriding
        // nothing else in the header list.
        request.SetMultipartBody(bos.toByteArray());
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_Endpoint, endpoint, "PUT");
    }

    /**
     * httpErrorCode is 200 on success, the HTTP status on failure, and 0 on cancel or a local
     * failure; reply carries the server's error message when there is one.
     */
    public interface OnUpdateFileContentListener {
        void onResult(String fileId, String versionId, String newName, int httpErrorCode, String reply);
    }
    /**
     * Uploads new content for an existing file with POST. With a file session that has an id, it
     * posts to /files and names the file and session in the fileId and xSessionId headers, adding
     * baseChangeId when the item knows its versionId. Without one, it posts to
     * /folders/<folderId>/files/<id>.
     */
    public void updateFileContent(final CFxKudoItem item, CFxKudoFileSession session, byte[] content, final OnUpdateFileContentListener onUpdateFileContentListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));

        // with an open file session the file is updated through /files and the session headers,
        // otherwise through the path of its containing folder
        String endpoint = "";
        boolean updateSpecificVersion = false;
        if (session != null && session.m_SessionnId != null)
        {
            header.add(new Pair<>("fileId", item.id));
            header.add(new Pair<>("xSessionId", session.m_SessionnId));
            if (item.versionId != null && !item.versionId.isEmpty())
                header.add(new Pair<>("baseChangeId", item.versionId));
            endpoint = "/files";
        }
        else
        {
            updateSpecificVersion = true;
            endpoint = "/folders/" + item.folderId + "/files/" + item.id;
        }
        // True for the folder-path branch; preProcessResult then takes the file id from item.id
        // instead of the reply's "fileId".
        final boolean isVersionsRequest = updateSpecificVersion;

        // Added after the base header's application/json Content-Type, so it replaces that value
        // when the pairs are applied in order.
        header.add(new Pair<>("Content-Type", "multipart/form-data; boundary=" + m_Boundary));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            byte[] line = ("\r\n--" + m_Boundary + "\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
            line = ("Content-Disposition: form-data; name=\"" + "0" + "\"; filename=\"" + item.name + "\"\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
            line = ("Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);

            bos.write(content, 0, content.length);

            line = ("\r\n--" + m_Boundary + "--\r\n").getBytes("UTF-8");
            bos.write(line, 0, line.length);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onUpdateFileContentListener.onResult(null, null, null, 0, null);
            return;
        }

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            // Set by preProcessResult on the worker thread. A reply that fails to read or parse
            // leaves it null, and onSucceed still reports 200 with it.
            String fileId = null;
            String versionId = null;
            String newFilename = null;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                //try to get the changeID from the response headers
                List<String> versionIdHeaders = headers.get("versionId");
                // The version id comes from the first "versionId" response header value, and is
                // null when that header is absent.
                if(versionId == null) {
                    versionId = versionIdHeaders != null ? versionIdHeaders.get(0) : null;
                }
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

            @Override
            public void preProcessResult(InputStream result) {
                try {
                    // Reads the whole body as UTF-8 text with Guava before parsing. Any failure,
                    // including a reply that is not a JSON object, is logged and leaves fileId
                    // null.
                    String responseString = CharStreams.toString(new InputStreamReader(
                        result, Charsets.UTF_8));

                    //parse response to get the file id
                    JSONParser parser = new JSONParser();
                    JSONObject reply = (JSONObject) parser.parse(responseString);
                    if(isVersionsRequest) {
                        fileId = item.id;
                    }
                    else {
                        fileId = ((String)reply.get("fileId"));
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception while reading response body", e);
                }
            }
        });

        request.SetMultipartBody(bos.toByteArray());
        request.execute(m_Endpoint, endpoint, "POST");
    }

    public interface OnRenameFileListener {
        void onResult(boolean success, String errorMessage);
    }
    /**
     * Renames through PUT /files/<id> with {"fileName": newName}, adding the xSessionId header
     * when a file session with an id is given. On failure the listener gets the server's message.
     */
    public void requestRenameFile(CFxKudoItem fileItem, CFxKudoFileSession session, final String newName, final OnRenameFileListener onRenameFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));

        if (session != null && session.m_SessionnId != null)
        {
            header.add(new Pair<>("xSessionId", session.m_SessionnId));
        }

        String endpoint = "/files/" + fileItem.id;

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("fileName", newName);

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                onRenameFileListener.onResult(true, null);
            }

            @Override
            public void onFailed(int code, String message) {
                onRenameFileListener.onResult(false, message);
            }

            @Override
            public void onCanceled() {
                onRenameFileListener.onResult(false, null);
            }

            @Override
            public void preProcessResult(InputStream result) {
            }
        });

        request.SetJSONBody(jsonBody);
        request.execute(m_Endpoint, endpoint, "PUT");
    }

    /**
     * Sends DELETE to /folders/<folderId>/files/<id>, so item.folderId must be set, as
     * requestFolderContent does for listed files.
     */
    public void requestDeleteFile(CFxKudoItem item, final OnResultListener onDeleteFileListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        String endpoint = "/folders/" + item.folderId + "/files/" + item.id;

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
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

            @Override
            public void preProcessResult(InputStream result) {

            }
        });
        request.execute(m_Endpoint, endpoint, "DELETE");
    }

    public interface OnCreateFolderListener {
        void onResult(boolean success, String newFolderId, String reply);
    }
    /**
     * Creates a folder with POST /folders. parentId is the item's id for a plain folder with a
     * non-empty id, and the item's rootFolderId for an integration item. It is left out for a null
     * item, an empty id, or an integration without rootFolderId. The new id comes from the reply's
     * "folderId".
     */
    public void requestCreateFolder(CFxKudoItem directoryItem, String folderName, final OnCreateFolderListener onCreateFolderListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));

        String endpoint = "/folders";

        JSONObject jsonBody = new JSONObject();
        if (directoryItem != null) {
            if (!directoryItem.isIntegration && directoryItem.id != null && !directoryItem.id.isEmpty()) {
                jsonBody.put("parentId", directoryItem.id);
            } else if (directoryItem.isIntegration && directoryItem.rootFolderId != null) {
                jsonBody.put("parentId", directoryItem.rootFolderId);
            }
        }
        jsonBody.put("name", folderName);

        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            private String m_FolderId = null;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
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

            @Override
            public void preProcessResult(InputStream result) {
                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    // The id stays null when the reply cannot be parsed, and onSucceed still
                    // reports success with it.
                    m_FolderId = (String) json.get("folderId");
                }
            }
        });
        request.SetJSONBody(jsonBody);
        request.execute(m_Endpoint, endpoint, "POST");

    }

    public interface OnDeleteFolderListener {
        void onResult(boolean success);
    }
    /**
     * Sends PUT /folders/<id>/trash with an empty body; the reply body is ignored.
     */
    public void requestDeleteFolder(CFxKudoItem item, final OnDeleteFolderListener onDeleteFolderListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));


        String endpoint = "/folders/" + item.id + "/trash";
        CFxRequest request = new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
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

            @Override
            public void preProcessResult(InputStream result) {
            }
        });
        request.execute(m_Endpoint, endpoint, "PUT");
    }

    /**
     * Checks the session with GET /auth. It keeps the default mayRelogin true, so a 401 or 403 can
     * trigger a re-login and one resend, and the listener then gets the result of that resend.
     */
    public void validateUserSession(final OnResultListener onResultListener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        new CFxRequest(header, new OnRequestCallback() {
            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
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

            @Override
            public void preProcessResult(InputStream result) {
            }
        }).execute(m_Endpoint, "/auth", "GET");
    }

    // API for file sessions
    public class CFxKudoFileSession {
        /**
         * Session id as given by the server: the "fSessionId" field when sessions are listed, the
         * "_id" field when a session is opened.
         */
        public String m_SessionnId;
        public String m_FileId;
        /**
         * True when the session holds edit mode; requestFileOpen treats any such session as
         * blocking a second editor.
         */
        public boolean m_bEdit;
    }

    public interface OnFileSessionsListener {
        void onResult(boolean success, List<CFxKudoFileSession> session);
    }

    /**
     * Lists a file's existing sessions with GET /files/<id>/session. Each entry of the reply's
     * "results" array becomes a CFxKudoFileSession. A missing array or an unreadable reply still
     * yields an empty list with success true.
     */
    public void requestFileSessions(CFxKudoItem item, final OnFileSessionsListener listener) {
        List<Pair<String, String>> header = GetBaseHeader();
        header.add(new Pair<>("User-Agent", "ARES Touch"));
        header.add(new Pair<>("Content-Length", "0"));

        String endpoint = "/files/" + item.id + "/session";

        new CFxRequest(header, new OnRequestCallback() {
            List<CFxKudoFileSession> m_Sessions;
            boolean m_bEditMode;

            @Override
            public void onSucceed(Map<java.lang.String, java.util.List<java.lang.String>> headers) {
                listener.onResult(true, m_Sessions);
            }

            @Override
            public void onFailed(int code, String message) {
                listener.onResult(false, null);
            }

            @Override
            public void onCanceled() {
                listener.onResult(false, null);
            }

            @Override
            public void preProcessResult(InputStream result) {
                // Created before parsing, so the list is never null in onSucceed.
                m_Sessions = new ArrayList<CFxKudoFileSession>();

                JSONObject json = null;
                JSONParser parser = new JSONParser();
                try {
                    json = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(result, "UTF-8")));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (json == null) {
                    return;
                }
                JSONArray sessions = (JSONArray) json.get("results");
                if (sessions == null) {
                    return;
                }
                for(Object _sessionData : sessions)
                {
                    JSONObject sessionData = (JSONObject) _sessionData;
                    String sessionId = (String) sessionData.get("fSessionId");
                    String mode = (String) sessionData.get("mode");
                    String fileId = (String) sessionData.get("fileId");

                    CFxKudoFileSession session = new CFxKudoFileSession();
                    session.m_SessionnId = sessionId;
                    // Any mode other than exactly "edit", including a missing one, counts as view.
                    session.m_bEdit = "edit".equals(mode);
                    session.m_FileId = fileId;

                    m_Sessions.add(session);
                }
            }
        }).execute(m_Endpoint, endpoint, "GET");
    }

    public interface OnSharedLinkListener {
        void onResult(boolean success, String link);
    }

    // - CFxRequest -------
    public interface OnRequestCallback {
        /**
         * Called on the main thread after an HTTP 200 reply, once preProcessResult has returned,
         * with the response header map.
         */
        void onSucceed(Map<String, List<String>> headers);

        /**
         * Called on the main thread for any other status. It receives the HTTP code, or 0 when the
         * connection failed before a status was read, and the "message" field of a JSON error
         * body, or null.
         */
        void onFailed(int code, String message);

        /**
         * Called on the main thread instead of onSucceed or onFailed when the task was cancelled.
         */
        void onCanceled();

        /**
         * Called on the worker thread only for HTTP 200, with the open reply stream. The request
         * closes the stream after this returns, so parsing must finish here and results go into
         * fields of the callback.
         */
        void preProcessResult(InputStream result);
    }

    /**
     * AsyncTask performing one HTTPS request. The parameters to execute are the base URL, the path
     * appended to it, and the HTTP method. doInBackground sends the headers and at most one body;
     * onPostExecute either dispatches to the callback or, after a successful re-login, sends a
     * copy of the request instead.
     */
    public class CFxRequest extends AsyncTask<String, Void, JSONObject> {
        String m_UrlString;
        String m_Method;
        /**
         * Shadows the storage's m_Endpoint: doInBackground stores the base URL passed to execute
         * here, and a resend reads it back.
         */
        String m_Endpoint;
        JSONObject m_Body = null;
        byte[] m_MultipartBody = null;
        List<Pair<String, String>> m_Header;
        InputStream m_Reply;
        OnRequestCallback m_Callback;
        /**
         * When false, an auth failure is reported as is. Resends are built with false, so a
         * request is retried at most once.
         */
        boolean m_MayRelogin;
        String m_ErrorMessage;
        /**
         * Set only by a successful re-login in doInBackground; when non-null, onPostExecute sends
         * this request and calls no callback.
         */
        CFxRequest m_ChainRequest;

        /**
         * Stays 0 when an IOException occurs before the status is read; this reaches the callback
         * as onFailed(0, null).
         */
        protected int m_iResponseCode;
        Map<String, List<String>> m_ResponseHeaders;

        /**
         * By default one re-login is allowed on an auth failure.
         */
        CFxRequest(List<Pair<String, String>> header, OnRequestCallback callbackFunction) {
            this(header, true, callbackFunction);
        }

        CFxRequest(List<Pair<String, String>> header, boolean mayRelogin, OnRequestCallback callbackFunction) {
            m_Header = header;
            m_Callback = callbackFunction;
            m_MayRelogin = mayRelogin;
            m_ErrorMessage = null;
            m_ChainRequest = null;
        }

        /**
         * A JSON body takes precedence: if both bodies are set, only this one is sent.
         */
        public void SetJSONBody(JSONObject body) {
            m_Body = body;
        }

        public void SetMultipartBody(byte[] body) {
            m_MultipartBody = body;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Joins, with ", ", the values of each header whose name matches ignoring case. For
         * example, a single Content-Type value "application/json" comes back unchanged, and two
         * values "a" and "b" give "a, b". The status line's null key never matches, because
         * equalsIgnoreCase(null) is false; the result is null when no header matches.
         */
        private String getResponseHeaderIgnoreCase(String name) {
            String result = null;
            for(String headerName : m_ResponseHeaders.keySet()) {
                if(name.equalsIgnoreCase(headerName)) {
                    List<String> headerValues = m_ResponseHeaders.get(headerName);
                    for(String headerValue : headerValues) {
                        if(result != null)
                            result = result + ", " + headerValue;
                        else
                            result = headerValue;
                    }
                }
            }
            return result;
        }

        @Override
        protected JSONObject doInBackground(String... param) {
            // Assigns this request's own fields, which the resend in onPostExecute reads back.
            m_Endpoint = param[0];
            m_UrlString = param[1];
            m_Method = param[2];

            try {
                URL url = new URL(m_Endpoint + m_UrlString);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod(m_Method);
                // Applied in list order; setRequestProperty replaces an earlier value for the same
                // key, so later pairs win.
                for (Pair<String, String> header : m_Header) {
                    conn.setRequestProperty(header.first, header.second);
                }
                conn.setDoInput(true);

                if (m_Body != null) {
                    // Content-Length is the UTF-8 byte length of the JSON text. It is set after
                    // the header loop, overriding the "0" some callers add; for {"name":"a"} it is
                    // 12.
                    String body = m_Body.toJSONString();
                    byte[] bodybytes = body.getBytes(StandardCharsets.UTF_8);
                    String postBodyLength = String.valueOf(bodybytes.length);
                    conn.setRequestProperty("Content-Length", postBodyLength);
                    // getOutputStream opens the connection itself, so neither body branch calls
                    // connect().
                    conn.setDoOutput(true);

                    OutputStreamWriter outStreamWriter = new OutputStreamWriter(conn.getOutputStream());
                    outStreamWriter.write(body);
                    outStreamWriter.flush();
                    outStreamWriter.close();
                } else if (m_MultipartBody != null) {
                    String postBodyLength = String.valueOf(m_MultipartBody.length);
                    conn.setRequestProperty("Content-Length", postBodyLength);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    os.write(m_MultipartBody, 0, m_MultipartBody.length);
                    os.close();
                    os.flush();
                    os.close();
                } else {
                    // Without a body the connection is opened here; getResponseCode would
                    // otherwise open it too.
                    conn.connect();
                }

                m_iResponseCode = conn.getResponseCode();
                m_ResponseHeaders = conn.getHeaderFields();
                // Only exactly 200 counts as success; any other code, 201 and 204 included, takes
                // the failure path.
                if (m_iResponseCode == HttpsURLConnection.HTTP_OK) {
                    m_Reply = conn.getInputStream();
                    if (m_Callback != null) {
                        // The callback parses on this worker thread while the stream is open; the
                        // stream is closed right after, whatever the callback read.
                        m_Callback.preProcessResult(m_Reply);
                    }

                    m_Reply.close();
                } else {
                    //try to fetch better error message with json body from server
                    try {
                        //if there is body and content type is JSON
                        InputStreamReader errorBodyReader = new InputStreamReader(conn.getErrorStream(), Charsets.UTF_8);
                        // getErrorStream may return null when there is no body. The resulting
                        // exception, like a non-JSON or non-object body, is swallowed and leaves
                        // m_ErrorMessage null.
                        String body = CharStreams.toString(errorBodyReader);
                        errorBodyReader.close();
                        // The message is parsed only when Content-Type is exactly
                        // "application/json", ignoring case; a value carrying a charset parameter
                        // does not match.
                        if("application/json".equalsIgnoreCase(getResponseHeaderIgnoreCase("Content-Type"))) {
                            m_ErrorMessage = (String) ((JSONObject)(new JSONParser()).parse(body)).get("message");
                        }
                    } catch(Exception e) {
                    }

                    // Re-login is attempted only for 401 and 403, and only when this request
                    // allows it. restartLink runs synchronously on this worker thread.
                    if (m_MayRelogin && (m_iResponseCode == HttpsURLConnection.HTTP_UNAUTHORIZED || m_iResponseCode == HttpsURLConnection.HTTP_FORBIDDEN)) {
                        //got auth problem with KPS request
                        //try to re-login -> new sessionID will be used for the repeated request
                        String oldSessionId = m_SessionId;
                        String newSessionId = CFxKudoAccountManager.getInstance().restartLink();
                        // A resend is prepared only for a non-empty id that differs from the
                        // session id held before the call.
                        if (newSessionId != null && !newSessionId.isEmpty() && !newSessionId.equals(oldSessionId)) {
                            //create a new request with the new session ID (don't try to log in again)
                            for (Pair<String, String> pair : m_Header) {
                                // The sessionId pair is replaced in the shared header list, and
                                // the new request gets that same list with mayRelogin false. A
                                // request built without a sessionId header, such as one sent
                                // before login, gets no resend and fails with the original code.
                                if (pair.first.equals("sessionId")) {
                                    int index = m_Header.indexOf(pair);
                                    Pair<String, String> newPair = new Pair<>("sessionId", newSessionId);
                                    m_Header.set(index, newPair);
                                    m_ChainRequest = new CFxRequest(m_Header, false, this.m_Callback);
                                    break;
                                }
                            }
                        } else {
                            Log.e(LOG_TAG, "re-login failed");
                        }
                    }
                }
            } catch (IOException e) {
            }
            // The return value is unused; callers get data only through the callback's fields and
            // the status kept in this task.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The resend gets this request's bodies, base URL, path and method, and runs on the
            // thread pool whatever executor was used first. The callback object is shared, so its
            // fields are refilled by the resend, and only the resend calls onSucceed or onFailed.
            if (m_ChainRequest != null) {
                Log.i(LOG_TAG, "re-sending previous request...");
                m_ChainRequest.SetJSONBody(m_Body);
                m_ChainRequest.SetMultipartBody(m_MultipartBody);
                m_ChainRequest.executeOnExecutor(THREAD_POOL_EXECUTOR, m_Endpoint, m_UrlString, m_Method);
                return;
            }

            if (m_Callback == null) {
                return;
            }

            if (m_iResponseCode == HttpsURLConnection.HTTP_OK) {
                m_Callback.onSucceed(m_ResponseHeaders);
            } else {
                m_Callback.onFailed(m_iResponseCode, m_ErrorMessage);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel().
         */
        @Override
        protected void onCancelled() {
            if (m_Callback == null) {
                return;
            }

            m_Callback.onCanceled();
        }
    }

    /**
     * Each request starts from these three pairs. The sessionId pair is added only for a non-null,
     * non-empty id, and the re-login path in CFxRequest looks for that exact key.
     */
    List<Pair<String, String>> GetBaseHeaderWithSessionId(String sessionId) {
        List<Pair<String, String>> header = new ArrayList<>();
        header.add(new Pair<>("Accepts", "application/json"));
        header.add(new Pair<>("Accept-Charset", "UTF-8"));
        header.add(new Pair<>("Content-Type", "application/json"));
        if (sessionId != null && !sessionId.isEmpty())
            header.add(new Pair<>("sessionId", sessionId));
        return header;
    }

    /**
     * Reads m_SessionId at call time, so the header reflects the session current when the request
     * is built, not when it runs.
     */
    List<Pair<String, String>> GetBaseHeader() {
        return GetBaseHeaderWithSessionId(m_SessionId);
    }

    /**
     * Appending the separator before the prefix test keeps sibling directories out: with dir
     * "/c/user", the file "/c/user2/x.png" fails because it does not start with "/c/user/".
     * getCanonicalPath resolves "..", so "/c/user/../x.png" becomes "/c/x.png" and fails as well.
     * Errors while resolving propagate as IOException.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Implemented in native code; requestFolderContent appends its result after "/folders?" as the
     * query string for the top-level listing.
     */
    public static native String GetOrderFilter();

}
