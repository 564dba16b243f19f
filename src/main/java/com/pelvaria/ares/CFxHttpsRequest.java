/*
 * Runs a single HTTPS request on a worker thread and lets native code stream the body out and the
 * reply in. startHttpsRequest takes a JSON string with "url" and optional "requestMethod" and
 * "headers". The worker opens the connection and hands the output stream to writeHttpsBody. It
 * waits until the body is finished, then collects the reply headers, status and input stream for
 * readHttpsReply. Four one-shot latches order these steps across threads. In every case the worker
 * ends by passing a JSON summary to the native response method. abort closes everything and
 * releases all latches.
 */
package com.pelvaria.ares;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CFxHttpsRequest
{
    private final static String LOG_TAG = "CFxHttpsRequest";

    /**
     * One-shot latch. Once syncNotify sets m_state it is never cleared, so every later syncWait
     * returns true at once, and each instance serves only one request.
     */
    private class BooleanSemaphore
    {
        private final static String LOG_TAG  = "CFxHttpsRequest.BoolSema";
        private boolean m_state        = false;
        private Object  m_syncObject   = new Object();
        private String  m_name;
        
        public BooleanSemaphore(String name)
        {
            m_name = name;
        }
        
        /**
         * Returns true when the state is set and false if ms milliseconds pass first. Interrupts
         * are swallowed and the loop keeps waiting, and a wait that wakes early is retried with
         * only the time that remains.
         */
        public boolean syncWait(int ms)
        {
            long startTime = SystemClock.elapsedRealtime(), dt;
            String secs;
            
            int timeout = ms;
            while (!m_state)
            {
                if (timeout <= 0)
                {
                    dt = SystemClock.elapsedRealtime() - startTime;
                    secs = String.format(" after %d.%03ds", dt / 1000, dt % 1000);
                    Log.w(LOG_TAG, "syncWait: "+"operation timed out for " + m_name + secs);
                    return false;
                }
                try
                {
                    synchronized (m_syncObject)
                    {
                        // The state is checked again under the lock, and syncNotify sets it under
                        // the same lock, so a notify that lands between the outer check and wait()
                        // is not missed.
                        if (!m_state)
                        {
                            m_syncObject.wait(timeout);
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                }
                // Remaining time is measured from the start, not from the last wake-up. For
                // example, with ms = 20000 and a wake-up after 5000 ms elapsed, the next wait is
                // 15000 ms.
                timeout = ms - (int)(SystemClock.elapsedRealtime() - startTime);
            }

            return true;
        }
        
        /**
         * Calling this more than once is harmless, since it only sets the state to true again.
         */
        public void syncNotify()
        {
            synchronized (m_syncObject)
            {
                m_state = true;
                m_syncObject.notify();
            }
        }
    }
    
    private HttpsURLConnection m_connection           = null;
    private BooleanSemaphore   m_waitForJavaRequestSent       = new BooleanSemaphore("request sent");
    private BooleanSemaphore   m_waitForInputStream    = new BooleanSemaphore("input stream");
    private BooleanSemaphore   m_waitForOutputStream   = new BooleanSemaphore("output stream");
    private BooleanSemaphore   m_waitForWritingFinished = new BooleanSemaphore("writing finished");
    private Thread             m_workerThread          = null;
    private InputStream        m_inputStream           = null;
    private OutputStream       m_outputStream          = null;
    /**
     * Both lengths stay -1 (unknown) unless a Content-Length header is seen, for the request in
     * requestWorker's header loop or for the reply.
     */
    private long               m_sendLength            = -1;
    private long               m_receiveLength         = -1;
    private String             m_urlString             = null;

    /**
     * A null jsonParams returns without starting a thread, so no response is delivered and no
     * latch is released. Otherwise it returns at once and the work runs on m_workerThread.
     */
    public void startHttpsRequest(final String jsonParams)
    {
        long t1 = SystemClock.elapsedRealtime();

        if (jsonParams == null)
        {
            return;
        }
        
        m_workerThread = new Thread()
        {
            @Override
            public void run()
            {
                requestWorker(jsonParams);
                // Released only after requestWorker returns, which includes the response() call in
                // its finally block.
                m_waitForJavaRequestSent.syncNotify();
            }
        };
        m_workerThread.start();
    }
    
    /**
     * Each failure path still reaches the finally block. There the input-stream latch is released
     * and response() gets a JSON with "responseCode" and, when known, "responseMessage".
     * debugStage records the last step reached, so error logs show how far the request got.
     */
    private void requestWorker(String jsonParams)
    {
        JSONObject json;
        int responseCode = 0;
        int debugStage = 0;

        // message reported when no response code was received
        String statusMessage = "Service unavailable";
        String responseMessage = null;
        
        JSONObject jsonResponse = new JSONObject();
        try
        {
            // A missing "url" or bad JSON throws JSONException, which is logged, and the reply
            // then carries code 503 with "Service unavailable".
            json = (JSONObject)(new JSONTokener(jsonParams).nextValue());
            m_urlString = json.getString("url");
            URL url = new URL(m_urlString);
            jsonResponse.put("url", url);
            String method;

            CFxApplication app = CFxApplication.GetApplication();
            CFxAresKudoConnection kudo = app.GetBrowser().GetAresKudo();

            // On cancellation the output and writing latches are released so writeHttpsBody
            // returns -1 without waiting. Because responseCode is set to 503 here, the finally
            // block reports "Request aborted by user" as the message.
            if (kudo != null && kudo.m_bLoadingExternalReferencesCancelled)
            {
                Log.e(LOG_TAG, "Kudo request not started");
                m_waitForOutputStream.syncNotify();
                m_waitForWritingFinished.syncNotify();

                responseCode = HttpsURLConnection.HTTP_UNAVAILABLE;
                responseMessage = "Request aborted by user";
                return;
            }
            debugStage = 1;
            
            m_connection = (HttpsURLConnection)url.openConnection();
            debugStage = 2;
            
            method = json.has("requestMethod")?json.getString("requestMethod"):"GET";
            m_connection.setRequestMethod(method);
            debugStage = 3;

            // The "headers" object is optional. A header whose value is null is logged and skipped
            // instead of being set.
            JSONObject requestHeaderObject = json.optJSONObject("headers");
            if (requestHeaderObject != null)
            {
                for (Iterator<String> it = requestHeaderObject.keys(); it.hasNext();)
                {
                    String key = it.next();
                    String value = requestHeaderObject.optString(key, null);
                    if (value == null)
                        Log.e(LOG_TAG, "no value for header \"" + key + "\"");
                    else
                    {
                        m_connection.setRequestProperty(key, value);
                        if ("Content-Length".equalsIgnoreCase(key))
                            m_sendLength = Long.decode(value);
                    }
                }
            }
            debugStage = 4;

            // Only POST and PUT get an output stream. For any other method m_outputStream stays
            // null and writeHttpsBody returns -1. A failure to open the stream is logged and the
            // request goes on without a body.
            if (method.equals("POST") || method.equals("PUT"))
            {
                try
                {
                    m_connection.setDoOutput(true);
                    m_outputStream = m_connection.getOutputStream();
                }
                catch (IOException ex)
                {
                    Log.e(LOG_TAG, "Cannot send body for " + url, ex);
                }
            }
            // Released whether or not a stream exists, so a writer blocked in writeHttpsBody
            // learns the outcome at once.
            m_waitForOutputStream.syncNotify();
            debugStage = 5;

            if (m_outputStream != null)
            {
                // Waits up to 50 s for writeHttpsBody to close the stream (empty data) or report
                // no stream. The result is ignored, so on a timeout the code goes on to read the
                // reply anyway.
                m_waitForWritingFinished.syncWait(50000);
            }
            debugStage = 6;

            JSONObject headers = new JSONObject();
            // Index 0 can be the status line with a null key, so a null key ends the loop only
            // after index 0. For example, keys null, "Date", "Server", null give two headers and
            // stop at i = 3. More than 101 entries raise IOException, which is logged as a
            // connection failure.
            for (int i = 0; /* nothing */; i++)
            {
                String key = m_connection.getHeaderFieldKey(i);
                String value = m_connection.getHeaderField(i);
                if (key == null)
                {
                    if (i > 0) // the first entry may have a null key
                        break;
                }
                else
                {
                    headers.put(key, value);
                    if ("Content-Length".equalsIgnoreCase(key))
                    {
                        try
                        {
                            m_receiveLength = Long.decode(value);
                        }
                        catch (NumberFormatException ex)
                        {
                            Log.w(LOG_TAG, "invalid Content-Length \"" + value + "\"");
                        }
                    }
                }
                if (i > 100)
                    throw new IOException("Too many headers");
            }
            jsonResponse.put("headers", headers);
            debugStage = 7;

            // If this throws, responseCode stays 0 and the finally block turns it into 503.
            responseCode = m_connection.getResponseCode();
            debugStage = 8;

            responseMessage = m_connection.getResponseMessage();
            debugStage = 9;

            // getInputStream throws for error statuses, so the error stream is used instead and
            // the body of an error reply can still be read. The error stream may be null.
            try
            {
                m_inputStream = m_connection.getInputStream();
            }
            catch (IOException ex)
            {
                m_inputStream = m_connection.getErrorStream();
            }
        }
        catch (IOException ex)
        {
            Log.e(LOG_TAG, "cannot connect, error code = " + responseCode 
                  + (responseMessage!=null?" (\""+responseMessage+"\")":"") 
                  + ", stage = " + debugStage, ex);
        }
        catch (JSONException ex)
        {
            Log.e(LOG_TAG, "cannot decode user data, stage = " + debugStage);
        }
        finally
        {
            // Released on every path, so readHttpsReply stops waiting even when no stream was
            // obtained.
            m_waitForInputStream.syncNotify();

            // Zero means no code was received: 503 is reported with the default "Service
            // unavailable". Otherwise the server's message is used, and the "responseMessage" key
            // is left out when that message is null.
            if (responseCode == 0)
            {
                responseCode = HttpsURLConnection.HTTP_UNAVAILABLE;
            }
            else
            {
                statusMessage = responseMessage;
            }
            try
            {        
                jsonResponse.put("responseCode", responseCode);
                if (statusMessage != null)
                {
                    jsonResponse.put("responseMessage", statusMessage);
                }
            }
            catch(JSONException ex2)
            {
                Log.e(LOG_TAG, "cannot JSON encode response code " + responseCode);
            }

            response(jsonResponse.toString());
        }
    }
    
    /**
     * Waits up to 20 s for the worker to decide whether there is an output stream. Non-empty data
     * is written whole and its length returned. Null or empty data closes the stream, releases the
     * writing latch and returns 0. With no stream it releases that latch and returns -1. A write
     * error returns -1 without releasing the latch.
     */
    int writeHttpsBody(byte []data)
    {
        m_waitForOutputStream.syncWait(20000);
        if (m_outputStream == null)
        {
            Log.e(LOG_TAG, "cannot write");
            m_waitForWritingFinished.syncNotify();
            return -1;
        }
        if (data == null || data.length == 0)
        {
            try
            {
                m_outputStream.close();
            }
            catch (IOException ex)
            {
                Log.e(LOG_TAG, "close error");
            }
            // Clearing the field makes any further call return -1.
            m_outputStream = null;
            m_waitForWritingFinished.syncNotify();
            return 0;
        }
        int bytesIncoming = data.length;
        try
        {
            m_outputStream.write(data);
            return bytesIncoming;
        }
        catch (IOException ex)
        {
            Log.e(LOG_TAG, "ARES Kudo write error: "+ex.getMessage());
            return -1;
        }
    }

    /**
     * Implemented natively. It is called on the worker thread with the JSON summary of the reply.
     */
    protected native void response(String reply);
    
    /**
     * Returns the number of bytes read into dest, or -1 at end of stream, with no stream, on
     * cancellation or on any exception. The wait is skipped when the download is already
     * cancelled.
     */
    int readHttpsReply(byte []dest)
    {
        int ret = -1;
        try
        {
            CFxApplication app = CFxApplication.GetApplication();
            CFxAresKudoConnection kudo = app.GetBrowser().GetAresKudo();
            if (kudo != null && !kudo.m_bLoadingExternalReferencesCancelled)
            {
                m_waitForInputStream.syncWait(60000);
            }

            // Cancellation is checked again because it may have happened during the wait. A null
            // kudo also takes the else branch and is handled like a cancellation.
            if( kudo != null && !kudo.m_bLoadingExternalReferencesCancelled)
            {
                if (m_inputStream == null)
                {
                    Log.e(LOG_TAG, "InputStream unavailable for reading");
                    ret = -1;
                }
                else
                {
                    ret = m_inputStream.read(dest);
                    // A result of 0 or less drops the stream, so every later call logs it as
                    // unavailable and returns -1.
                    if (ret <= 0)
                            m_inputStream = null;
                }
            }
            else
            {
                Log.w(LOG_TAG, "Kudo document download cancelled: " + m_urlString);

                if(m_inputStream != null)
                {
                    m_inputStream.close();
                    m_inputStream = null;
                }

                // abort also releases the input latch, so the syncNotify below repeats it
                // harmlessly.
                abort();

                m_waitForInputStream.syncNotify();

                ret = -1;
            }
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "exception " + ex.getMessage(), ex);
            ret = -1;
        }
        return ret;
    }

    /**
     * Closes both streams and disconnects on a background task and joins the worker for up to 1 s. All latches are
     * released whether or not a connection exists, so every waiter returns.
     */
    void abort()
    {
        if (m_connection != null)
        {
            long t1 = SystemClock.elapsedRealtime();
            // The closing and disconnect run on an AsyncTask instead of the calling thread. This
            // call returns without waiting for them, apart from the join below.
            AsyncTask<Void,Void,Void> at = new AsyncTask<Void,Void,Void>()
            {
                @Override
                protected Void doInBackground(Void... arg0)
                {
                    // The fields are cleared before closing, so readHttpsReply and writeHttpsBody
                    // then see null and return -1 instead of using a stream that is being closed.
                    InputStream in = m_inputStream;
                    OutputStream out = m_outputStream;
                    m_inputStream = null;
                    m_outputStream = null;
                    try
                    {
                        if (in != null)
                            in.close();
                    }
                    catch (IOException ex)
                    {
                    }
                    try
                    {
                        if (out != null)
                            out.close();
                    }
                    catch (IOException ex)
                    {
                    }
                    m_connection.disconnect();
                    return null;
                }
            };
            at.execute();

            try
            {
                // A local copy is used because the field is cleared in finally. The join lasts at
                // most 1 s, and the worker may still be running afterwards.
                Thread wt = m_workerThread;
                if (wt != null)
                {
                    wt.join(1000);
                }
                long dt = SystemClock.elapsedRealtime() - t1;
            }
            catch (InterruptedException ex)
            {
            }
            catch (NullPointerException ex)
            {
            }
            finally
            {
                m_workerThread = null;
            }
        }

        // Reached even when no connection was opened, so any thread blocked in syncWait returns.
        m_waitForInputStream.syncNotify();
        m_waitForOutputStream.syncNotify();
        m_waitForWritingFinished.syncNotify();
    }
}
