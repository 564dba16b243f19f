package com.pelvaria.ares;

import android.app.Activity;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Stand-in for Google Play services' fused location provider, which Robolectric does not have:
 * the client answers getLastLocation and getCurrentLocation (the calls CFxGPS makes) with the
 * location that the host's LocationManager holds for its GPS provider (a test sets it with
 * Robolectric's ShadowLocationManager.simulateLocation), null when it holds none. Other calls
 * throw UnsupportedOperationException.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices
{
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity)
    {
        LocationManager device = activity.getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (client, method, args) -> {
                    if (!method.getName().equals("getLastLocation") && !method.getName().equals("getCurrentLocation"))
                        throw new UnsupportedOperationException(method.getName());
                    return Tasks.forResult(device.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                });
    }
}
