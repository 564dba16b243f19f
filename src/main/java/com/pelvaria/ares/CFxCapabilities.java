package com.pelvaria.ares;

import android.util.Log;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;
import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.CapabilitiesEvent;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The capabilities the license server granted to the logged-in user. Only the server's answers add
 * one (through CapabilitiesCallback). The set is kept in files/capabilities as a JSON array of names,
 * so it survives a restart, and is read back on the first getInstance call.
 */
public class CFxCapabilities
{
    private static final String TAG = "CFxCapabilities";

    /**
     * Every capability the app asks the server about.
     */
    private static final String[] s_Known = { "arestouch.areskudo", "arestouch.areskudo.commenting" };

    private static CFxCapabilities singletonInstance = null;

    private final Set<String> m_Capabilities = new LinkedHashSet<String>();

    private CFxCapabilities()
    {
        String stored = LicensingAndroidUtils.getInstance().getCapabilities();
        if (stored == null || stored.isEmpty())
            return;
        try
        {
            JSONArray names = new JSONArray(stored);
            for (int i = 0; i < names.length(); i++)
                m_Capabilities.add(names.getString(i));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "stored capabilities unreadable", e);
        }
    }

    public static synchronized CFxCapabilities getInstance()
    {
        if (singletonInstance == null)
        {
            singletonInstance = new CFxCapabilities();
        }
        return singletonInstance;
    }

    public synchronized boolean HasCapability(String name)
    {
        return m_Capabilities.contains(name);
    }

    public synchronized void AddCapability(String name)
    {
        if (m_Capabilities.add(name))
            Save();
    }

    public synchronized void RemoveCapability(String name)
    {
        if (m_Capabilities.remove(name))
            Save();
    }

    /**
     * Clears the set only. The stored file is deleted by the callers through deleteCapabilities.
     */
    public synchronized void RemoveAllCapabilities()
    {
        m_Capabilities.clear();
    }

    /**
     * Asks the server again about every known capability; each answer adds or removes it later.
     * Without a login token, or with an expired license, nothing is asked and the set stays as is.
     */
    public void CheckAllCapabilities()
    {
        LicensingAndroidUtils licensingUtils = LicensingAndroidUtils.getInstance();
        String token = licensingUtils.getLoginToken();
        if (token == null || token.isEmpty() || licensingUtils.isExpired())
            return;
        for (String name : s_Known)
            BusProvider.getInstance().post(new CapabilitiesEvent(name, token));
    }

    private void Save()
    {
        JSONArray names = new JSONArray();
        for (String name : m_Capabilities)
            names.put(name);
        LicensingAndroidUtils.getInstance().setCapabilities(names.toString());
    }
}
