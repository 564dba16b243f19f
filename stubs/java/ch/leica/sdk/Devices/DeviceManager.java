// Stand-in for the Leica DISTO SDK's DeviceManager: the devices found nearby.
package ch.leica.sdk.Devices;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.leica.sdk.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing scans for instruments here, so a device is found only when one is handed in through
 * foundDevice.
 */
public class DeviceManager {
    private static DeviceManager s_Instance;

    private final List<Device> mDevices = new CopyOnWriteArrayList<>();
    private BroadcastReceiver mBluetoothReceiver;

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (s_Instance == null)
            s_Instance = new DeviceManager();
        return s_Instance;
    }

    /**
     * Once registered, switching Bluetooth off disconnects the Bluetooth devices.
     */
    public synchronized void registerReceivers(Context context) {
        if (mBluetoothReceiver != null)
            return;
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_OFF)
                    return;
                for (Device device : mDevices)
                    if (device.getConnectionType() == Types.ConnectionType.ble)
                        device.disconnect();
            }
        };
        context.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                Context.RECEIVER_EXPORTED);
    }

    public void foundDevice(Device device) {
        if (!mDevices.contains(device))
            mDevices.add(device);
    }

    public List<Device> getAvailableDevices() {
        return new ArrayList<>(mDevices);
    }
}
