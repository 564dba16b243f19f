/*
 * Manages one OkHttp WebSocket and reports its events to native callbacks keyed by the address in
 * m_iAddress. Open builds the request on the UI thread and creates the socket under this object's
 * lock, unless Close has run in the meantime. Close, under the same lock, closes the socket and
 * discards the client and listener, and Open recreates them. Listener events arrive on OkHttp
 * threads; each posts a runnable to the application's message queue, which calls the native method
 * only while the address is nonzero. The volatile m_bShutdown lets those callbacks skip disconnect
 * reports that Close itself causes.
 */
package com.pelvaria.network;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class CFxWebSocket {

    /**
     * Being a non-static inner class, it reads the outer object's m_iAddress and m_bShutdown.
     */
    private final class CFxWebSocketListener extends WebSocketListener {

        /**
         * 1000 is the WebSocket close status for a normal closure.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (m_iAddress.get() != 0)
                        OnConnected(m_iAddress.get());
                }
            }));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            final String theText = text;
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (m_iAddress.get() != 0)
                        OnTextMessageReceived(m_iAddress.get(), theText);
                }
            }));
        }


        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (m_iAddress.get() != 0)
                        OnTextMessageReceived(m_iAddress.get(), bytes.hex());
                }
            }));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close with status 1000 to complete the closing handshake, then
            // reports the disconnect unless Close started the shutdown.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();

            mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (!m_bShutdown) {
                        if (m_iAddress.get() != 0)
                            OnDisconnected(m_iAddress.get());
                    }
                }
            }));
        }


        @Override
        public void onFailure(WebSocket webSocket, Throwable t, final Response response) {
            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            // The error is posted on every failure, even during shutdown, carrying the handshake's
            // HTTP status when a response exists and -1 otherwise.
            mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                @Override
                public void run() {
                    if (m_iAddress.get() != 0)
                        OnError(m_iAddress.get(), (response != null) ? response.code() : -1);
                }
            }));
            // A null response means the socket failed without a handshake response, e.g. a dropped
            // network; unless Close is in progress, the socket is closed and OnDisconnected is
            // posted after OnError.
            if (response == null) {
                if (m_bShutdown)
                    return;
                webSocket.close(NORMAL_CLOSURE_STATUS, null);
                mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                    @Override
                    public void run() {
                        if (m_iAddress.get() != 0)
                            OnDisconnected(m_iAddress.get());
                    }
                }));
            }
        }
    }

    private Request m_Request;
    private OkHttpClient m_Client;
    private CFxWebSocketListener m_Listener;
    private WebSocket m_WebSocket;

    /**
     * Volatile because Open and Close write it while OkHttp threads and the working thread read
     * it.
     */
    private volatile boolean m_bShutdown;
    private AtomicLong m_iAddress;

    CFxWebSocket() {
        // The read timeout of 3600000 ms is one hour, matching the Keep-Alive timeout of 3600
        // seconds that Open sends.
        m_Client = new OkHttpClient().newBuilder().retryOnConnectionFailure(true).readTimeout(3600000, TimeUnit.MILLISECONDS).build();
        m_Listener = new CFxWebSocketListener();
        m_bShutdown = false;
        m_iAddress = new AtomicLong(0);
    }

    public void SetThis(long iThis) {
        m_iAddress.set(iThis);
    }

    public void Open(CFxNetworkRequest aRequest) {
        // Cleared first so an earlier Close does not block this connection; a Close after this
        // point but before the UI runnable runs still prevents it.
        m_bShutdown = false;
        final String url = aRequest.GetURL();
        final Map<String, String> headers = aRequest.GetHeader();
        // These two headers go into the request's own map, so they remain in it after Open
        // returns.
        headers.put("Connection", "Keep-Alive");
        headers.put("Keep-Alive", "timeout=3600, max=1000");
        // Request building and socket creation run on the active document's UI thread, so Open
        // returns before the socket exists and the outcome arrives through the native callbacks.
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!headers.isEmpty()) {
                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        Iterator it = headers.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            builder.addHeader(key, headers.get(key));
                        }
                        m_Request = builder.build();
                    } else {
                        m_Request = new Request.Builder().url(url).build();
                    }
                    // Holds the same lock as Close, so no Close can run between the shutdown check
                    // and the socket creation.
                    synchronized (CFxWebSocket.this) {
                        if (m_bShutdown)
                            return;
                        // Close sets the client and listener to null and shuts down the client's
                        // executor, so reopening after a Close needs fresh ones.
                        if (m_Client == null)
                            m_Client = new OkHttpClient().newBuilder().retryOnConnectionFailure(true).readTimeout(3600000, TimeUnit.MILLISECONDS).build();
                        if (m_Listener == null)
                            m_Listener = new CFxWebSocketListener();
                        m_WebSocket = m_Client.newWebSocket(m_Request, m_Listener);
                    }
                } catch (IllegalArgumentException e) {
                    // OkHttp's Request.Builder throws IllegalArgumentException for a malformed URL
                    // or header; the fields are reset and OnError is reported with code -1.
                    m_Request = null;
                    m_Client = null;
                    m_WebSocket = null;
                    CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
                    mq.PostMessage(mq.new CFxWorkingThreadAction(new Runnable() {
                        @Override
                        public void run() {
                            if (m_iAddress.get() != 0)
                                OnError(m_iAddress.get(), -1);
                        }
                    }));
                }
            }
        });
    }

    /**
     * Marks the socket as shut down, so a socket that Open has not yet created is not created,
     * and closes a socket that exists. m_bShutdown is set before closing so the listener
     * suppresses OnDisconnected for this close.
     */
    public synchronized void Close(int code, String reason) {
        m_bShutdown = true;
        // When no socket exists, the client and listener are kept for the next Open.
        if (m_WebSocket != null) {
            m_WebSocket.close(code, reason);
            // After its dispatcher's executor is shut down, this client is dropped, and Open
            // builds a new one.
            m_Client.dispatcher().executorService().shutdown();
            m_WebSocket = null;
            m_Client = null;
            m_Listener = null;
        }
    }

    public boolean SendTextMessage(final String msg) {
        // Reading the field once means a concurrent Close that sets it to null cannot null it
        // between the check and the send. Returns false when no socket is open or OkHttp does not
        // enqueue the message.
        WebSocket ws = m_WebSocket;
        return ws != null && ws.send(msg);
    }

    public native void OnConnected(long iThis);

    /**
     * nCode is the HTTP status of a failed handshake, or -1 when there was no response or Open
     * could not build the request.
     */
    public native void OnError(long iThis, int nCode);

    public native void OnDisconnected(long iThis);

    public native void OnTextMessageReceived(long iThis, String theText);
}
