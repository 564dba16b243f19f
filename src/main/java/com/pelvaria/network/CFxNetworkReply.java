/*
 * Links a Java reply object to a native one: SetThis stores the native address, ConnectWithRequest
 * registers this object as a request's handler, and the native methods receive results with that
 * address.
 */
package com.pelvaria.network;

import java.util.concurrent.atomic.AtomicLong;

public class CFxNetworkReply {
    /**
     * Atomic, so an address set on one thread is seen by the working thread that checks it before
     * each callback.
     */
    private AtomicLong m_iAddress;
    public CFxNetworkReply() {
        m_iAddress = new AtomicLong(0);
    }

    public void SetThis(long iAddress) {
        m_iAddress.set(iAddress);
    }

    public long GetThis() {
        return m_iAddress.get();
    }

    public void ConnectWithRequest(CFxNetworkRequest aRequest) {
        aRequest.SetHandler(this);
    }

    public native void OnFinished(long iAddress, int nCode, String [] sHeaderNames, String [] sHeaderValues, byte[] data);
    public native void OnError(long iAddress, int nCode, final String strMessage, String [] sHeaderNames, String [] sHeaderValues, byte[] aBody);
}
