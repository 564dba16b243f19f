/*
 * Holds an HTTP request's URL, its headers in a key-sorted TreeMap and its reply handler, which
 * CFxNetworkAccessManager and CFxWebSocket read when sending.
 */
package com.pelvaria.network;

import java.util.Map;
import java.util.TreeMap;

public class CFxNetworkRequest {
    String                          m_Url;
    Map<String, String> m_Header;
    CFxNetworkReply m_Handler;

    CFxNetworkRequest() {
        m_Header = new TreeMap<String, String>();
    }

    public void SetURL(String sURL) {
        m_Url = sURL;
    }

    public void SetHeader(String sKey, String sValue) {
        // Setting the same key twice keeps only the last value.
        m_Header.put(sKey, sValue);
    }

    public Map<String, String> GetHeader() {
        return m_Header;
    }

    public String GetURL() {
        return m_Url;
    }

    public void SetHandler(CFxNetworkReply aHandler) {
        m_Handler = aHandler;
    }

    public CFxNetworkReply GetHandler() {
        return m_Handler;
    }
}
