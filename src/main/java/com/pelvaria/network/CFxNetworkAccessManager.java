/*
 * Runs an HTTP request off the main thread and hands the outcome to a CFxNetworkReply's native
 * callbacks. DoRequest wraps the request's headers and URL in a CFxRequest AsyncTask together with
 * an anonymous OnRequestCallback. The task connects and sends on a background thread, where
 * preProcessResult copies the response headers into parallel arrays and reads the whole body into
 * memory. onPostExecute then chooses onSucceed for status 200 and onFailed for every other code.
 * Both callbacks post a runnable to the application's message queue as a working-thread action, so
 * OnFinished or OnError runs there with the state the callback collected.
 */
package com.pelvaria.network;

import android.os.AsyncTask;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class CFxNetworkAccessManager {

    /**
     * Passes no body, so the background task opens the connection with connect() and writes no
     * output stream.
     */
    public void DoRequest(final CFxNetworkRequest request, String sMethod)
    {
        DoRequest(request, sMethod, null);
    }

    private void DoRequest(final CFxNetworkRequest request, String sMethod, byte [] aBody)
    {
        // Both callbacks call request.GetHandler() when the task ends, so the handler is read at
        // completion time, not when the request starts.
        CFxRequest aCFxRequest = new CFxRequest(request.GetHeader(), new OnRequestCallback() {
            // These fields are filled by preProcessResult on the background thread and read later
            // by onSucceed or onFailed. They stay null when connecting fails before a response
            // arrives (unknown host, timeout, other I/O error), so OnError then receives null
            // arrays and a null body.
            byte [] m_Result = null;
            String [] m_HeaderNames = null;
            String [] m_HeaderValues = null;

            @Override
            public void onSucceed() {
                // A null body after a 200 means reading the reply failed.
                if (m_Result == null) {
                    onFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error");
                    return;
                }
                final CFxNetworkReply aHandler = request.GetHandler();
                CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                    @Override public void run()
                    {
                        // Address 0 is the reply's initial value, so no native callback runs until
                        // SetThis stores a nonzero address, and none runs after it is set back to
                        // 0.
                        if(aHandler.GetThis()!=0)
                            aHandler.OnFinished(aHandler.GetThis(),HttpURLConnection.HTTP_OK, m_HeaderNames, m_HeaderValues,m_Result);
                    }
                }));
            }

            // code is the HTTP status, or the value set by a catch in doInBackground, e.g. 503 for
            // an unknown host; the body passed on is the error stream's content when the server
            // sent one.
            @Override public void onFailed(final int code,final String message) {
                final CFxNetworkReply aHandler = request.GetHandler();
                CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                    @Override public void run()
                    {
                        if(aHandler.GetThis()!=0)
                            aHandler.OnError(aHandler.GetThis(),code,message, m_HeaderNames, m_HeaderValues,m_Result);
                    }
                }));
            }

            // Runs on the background thread before onPostExecute. Entry i of the map lands at
            // index i of both arrays, in the TreeMap's sorted key order, so names and values stay
            // paired.
            @Override public void preProcessResult(Map<String, String> headers, InputStream reply) {
                int i = 0;
                m_HeaderNames = new String[headers.size()];
                m_HeaderValues = new String[headers.size()];
                for (Map.Entry<String,String> entry : headers.entrySet()) {
                    m_HeaderNames[i] = entry.getKey();
                    m_HeaderValues[i] = entry.getValue();
                    ++i;
                }
                try{
                    ByteArrayOutputStream aStrBuffer = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[1024];
                    // Reads in 1024-byte chunks until read returns -1; a 2500-byte body takes
                    // reads of 1024, 1024 and 452 bytes.
                    while((nRead = reply.read(data)) != -1) {
                        aStrBuffer.write(data, 0, nRead);
                    }
                    aStrBuffer.flush();
                    aStrBuffer.close();
                    reply.close();
                    // Assigned only after the whole stream is read, so an IOException mid-read
                    // leaves m_Result null and onSucceed turns a 200 into a 500 failure.
                    m_Result = aStrBuffer.toByteArray();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onCanceled() {

            }
        });
        // A null body makes doInBackground call connect() instead of writing an output stream.
        aCFxRequest.SetBody(aBody);
        // params[0] is the URL and params[1] the method, the order doInBackground reads them in.
        aCFxRequest.execute(request.GetURL(), sMethod);
    }

    /**
     * preProcessResult is called from the background thread; the other three are called from
     * AsyncTask's completion and cancellation hooks.
     */
    interface OnRequestCallback {
        void onSucceed();
        void onFailed(int code, final String message);
        void onCanceled();
        void preProcessResult(Map<String, String> headers, InputStream reply);
    }

    /**
     * The JSONObject result type carries nothing: doInBackground returns null, and onPostExecute
     * picks the outcome from m_Code.
     */
    static class CFxRequest extends AsyncTask<String,Void,JSONObject> {
        InputStream m_Reply;
        Map<String,String>m_Header;
        Map<String,String>m_ResponseHeader;
        byte [] m_Body;
        /**
         * The HTTP status from the server, or a substitute code set by one of the exception
         * handlers.
         */
        private int m_Code;
        OnRequestCallback m_Callback;
        String m_ErrorMessage;

        CFxRequest(Map<String,String>aHeader, OnRequestCallback aCallback) {
            super();
            m_Body = null;
            m_Header = aHeader;
            m_Callback = aCallback;
        }

        private void SetBody(byte [] aBody) {
            m_Body = aBody;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            String url = params[0];
            String sMethod = params[1];

            try {
                URL theURL = new URL(url);
                HttpURLConnection aConnection = (HttpURLConnection) theURL.openConnection();
                aConnection.setRequestMethod(sMethod);
                // The connection must be established within 30000 ms.
                aConnection.setConnectTimeout(30000);
                // The read timeout is 60000 ms when the application's package name equals this
                // exact value, and 6000 ms otherwise. A server slower than that raises
                // SocketTimeoutException, which is reported as 500 "Server Timeout".
                if (CFxApplication.GetApplication().GetPackageName().compareTo("com.pelvaria.arestouch.lg") == 0)
                    aConnection.setReadTimeout(60000);
                else
                    aConnection.setReadTimeout(6000);

                // Every caller-supplied header is set before the connection opens, because
                // HttpURLConnection rejects request properties after connecting.
                for (Map.Entry<String, String> entry : m_Header.entrySet()) {
                    aConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                aConnection.setDoInput(true);
                // Writing to the output stream connects and sends the request implicitly; without
                // a body, connect() opens the connection explicitly.
                if (m_Body != null)
                {
                    aConnection.setDoOutput(true);
                    OutputStream os = aConnection.getOutputStream();
                    os.write(m_Body, 0, m_Body.length);
                    os.close();
                    os.flush();
                }
                else {
                    aConnection.connect();
                }
                m_Code = aConnection.getResponseCode();
                m_ResponseHeader = new TreeMap<String, String>();
                // Only the first value of each header is kept, and the entry with a null key,
                // which HttpURLConnection uses for the status line, is skipped; two Set-Cookie
                // headers yield only the first.
                for (Map.Entry<String, List<String>> entry : aConnection.getHeaderFields().entrySet())
                {
                    String key = entry.getKey();
                    String value = null;
                    if(entry.getValue() != null)
                        value = entry.getValue().get(0);
                    if(key != null && value != null)
                        m_ResponseHeader.put(key, value);
                }
                try {
                    m_ErrorMessage = "";
                    // m_ErrorMessage stays empty on success, and onPostExecute passes it on only
                    // when the code is not 200.
                    m_Reply = aConnection.getInputStream();
                } catch(FileNotFoundException e)
                {
                    // getInputStream throws FileNotFoundException for error statuses, so the
                    // server's status message and error body are used instead, and m_Code keeps
                    // the real status; a 404 is reported as 404.
                    m_ErrorMessage = aConnection.getResponseMessage();
                    m_Reply = aConnection.getErrorStream();
                    // the error response may have no body
                    if (m_Reply == null) {
                        m_Reply = new InputStream() {
                            @Override
                            public int read() throws IOException {
                                return -1;
                            }
                        };
                    }
                } catch(IOException p)
                {
                    // Any other failure while opening the body replaces the status with 500 and
                    // supplies an empty stream, so preProcessResult still runs and yields an empty
                    // body.
                    m_ErrorMessage = "500 Internal Server Error";
                    m_Code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                    m_Reply = new InputStream() {
                        @Override
                        public int read() throws IOException {
                            return -1;
                        }
                    };
                }

                // Headers and body are handed over here, on the background thread, before the
                // stream is closed.
                if(m_Callback!=null)
                    m_Callback.preProcessResult(m_ResponseHeader, m_Reply);

                m_Reply.close();
            } catch(UnknownHostException e)
            {
                // These handlers run when connecting or sending fails before a response is read,
                // so preProcessResult is never called; an unknown host maps to 503 "Service
                // Unavailable".
                m_ErrorMessage = "Service Unavailable";
                m_Code = HttpURLConnection.HTTP_UNAVAILABLE;
                m_Reply = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                };
            }
            catch(SocketTimeoutException e)
            {
                m_ErrorMessage = "Server Timeout";
                m_Code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                m_Reply = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                };
            }
            catch(IOException e) {
                m_ErrorMessage = "Internal Server Error";
                m_Code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                m_Reply = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                };
            }
            // The outcome travels in m_Code, m_ErrorMessage and the callback's fields, not in this
            // return value.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            if(this.m_Callback == null) {
                return;
            }
            // Only exactly 200 counts as success; a 201 or 204 reaches onFailed with an empty
            // message.
            if (m_Code == HttpURLConnection.HTTP_OK)
                m_Callback.onSucceed();
            else
            {
                m_Callback.onFailed(m_Code, m_ErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so this is the only callback it delivers, and
            // onCanceled here does nothing.
            if(m_Callback==null) {
                return;
            }
            m_Callback.onCanceled();
        }
    }
}
