// Stand-in for the Leica DISTO sample app's device search screen, shown by the app as a dialog:
// lists the devices the DeviceManager has found and connects the one picked.
package ch.leica.distosdkapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.pelvaria.smtouch.SmLeicaInterface;

import java.util.List;

import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;

/**
 * Builds a dialog of the found devices; picking one disconnects a different current device, then
 * connects the picked one and records it in the Clipboard; Disconnect shows only while the current
 * device is connected.
 */
public class SearchDevicesActivity extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Device> devices = DeviceManager.getInstance(getActivity()).getAvailableDevices();
        final Device current = Clipboard.INSTANCE.getInformationActivityData().device;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Devices");
        if (devices.isEmpty()) {
            builder.setMessage("No device found");
        } else {
            String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; ++i)
                names[i] = devices.get(i).getDeviceName();
            builder.setItems(names, (dialog, which) -> connect(devices.get(which), current));
        }
        if (current != null && current.getConnectionState() == Device.ConnectionState.connected)
            builder.setNeutralButton("Disconnect", (dialog, which) -> disconnect(current));
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private static void connect(Device device, Device current) {
        if (current != null && current != device)
            disconnect(current);
        device.connect();
        device.setReceiveDataListener(SmLeicaInterface.GetInstance());
        Clipboard.INSTANCE.getInformationActivityData().device = device;
        SmLeicaInterface.Connect(device);
        SmLeicaInterface.RequestFTA(device);
    }

    private static void disconnect(Device device) {
        SmLeicaInterface.Disconnect(device);
        device.disconnect();
        Clipboard.INSTANCE.getInformationActivityData().device = null;
    }
}
