package com.pelvaria.ares;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Set;

/**
 * Finds the paired distance meter and opens the Get Distance dialog for it. Without an adapter,
 * with Bluetooth off, without the permission or without such a paired device, nothing happens.
 */
public class CFxBluetoothManager
{
    private static final String TAG = "CFxBluetoothManager";

    /**
     * The dialog only talks to devices whose name contains this tag, so only those are picked.
     */
    private static final String DEVICE_TAG = "DISTO";

    public CFxBluetoothManager()
    {
    }

    /**
     * May be called from any thread. The dialog is created and shown on the UI thread over the
     * active document.
     */
    public void Connect()
    {
        final String address = FindPairedDevice();
        if (address == null)
            return;

        CFxApplication.GetApplication().RunOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                if (activity == null || activity.isFinishing())
                    return;
                CFxGetDistanceDialog.newInstance(address).show(activity.getFragmentManager(), "get_distance");
            }
        });
    }

    /**
     * Returns the address of the first bonded device whose name has the tag, or null.
     */
    private String FindPairedDevice()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            Log.i(TAG, "no Bluetooth adapter");
            return null;
        }
        try
        {
            if (!adapter.isEnabled())
            {
                Log.i(TAG, "Bluetooth is off");
                return null;
            }
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null)
            {
                for (BluetoothDevice device : devices)
                {
                    String name = device.getName();
                    if (name != null && name.contains(DEVICE_TAG))
                        return device.getAddress();
                }
            }
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "Bluetooth permission missing", e);
            return null;
        }
        Log.i(TAG, "no paired distance meter");
        return null;
    }
}
