// Stand-in for the Leica DISTO sample app's CleanupService: disconnects the devices when the app's
// task is removed.
package ch.leica.distosdkapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;

public class CleanupService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        for (Device device : DeviceManager.getInstance(this).getAvailableDevices())
            device.disconnect();
        Clipboard.INSTANCE.getInformationActivityData().device = null;
        stopSelf();
    }
}
