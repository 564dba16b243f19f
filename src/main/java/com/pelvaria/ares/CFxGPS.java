/*
 * Delivers location results to queued listeners. GetGPSLocation queues a one-shot listener, checks
 * the fine-location permission and asks the fused location provider for a current high-accuracy
 * fix. Every outcome goes through respond, which calls each queued listener and drops the one-shot
 * ones. PermissionDenied and CleanupGPS report failure to whoever is still waiting.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.LinkedList;
import java.util.List;

public class CFxGPS {

    public interface ChangeListener{
        void GPSChanged(boolean a_bResultStatus, double a_coLatitude, double a_dLongitude);
    }

    /**
     * Each pair holds whether the listener is removed after its first response, then the listener.
     */
    private final List<Pair<Boolean, ChangeListener>> m_WaitingListeners = new LinkedList<>();
    private void addListener(boolean remove, ChangeListener listener){
        if (listener != null)
            m_WaitingListeners.add(new Pair<>(remove,listener));
    }
    private void respond(boolean a_bResultStatus, double a_coLatitude, double a_dLongitude){
        // The index advances only when the entry stays: for [A one-shot, B kept], A is called and
        // removed, B moves to index 0, is called, and the loop ends at i = 1.
        for (int i=0; i< m_WaitingListeners.size();){
            m_WaitingListeners.get(i).second.GPSChanged(a_bResultStatus, a_coLatitude, a_dLongitude);
            if (m_WaitingListeners.get(i).first)
                m_WaitingListeners.remove(i);
            else
                i++;
        }
    }

    public void GetGPSLocation(Activity a_Activity, ChangeListener a_Listener) {
        addListener(true, a_Listener);

        if (ActivityCompat.checkSelfPermission(a_Activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // The listener stays queued and is answered only by a later response, such as
            // PermissionDenied after the user refuses.
            ActivityCompat.requestPermissions(a_Activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }

        FusedLocationProviderClient m_LocationProviderCLient = LocationServices.getFusedLocationProviderClient(a_Activity);

        // getLastLocation returns a Task; a null one is answered as a failure.
        if (m_LocationProviderCLient.getLastLocation() == null) {
            //location manager is not available
           respond(false, 0,0);
           return;
        }

        // The callbacks are bound to the activity; a null fix and a failed task both report
        // failure with zero coordinates.
        m_LocationProviderCLient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(a_Activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // In some rare situations the location can be null.
                if (location == null){
                    respond(false, 0,0);
                    return;
                }
                respond(true, location.getLatitude(), location.getLongitude());
            }
        }).addOnFailureListener(a_Activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                respond(false, 0,0);
            }
        });

    }

    public void PermissionDenied(){
        respond(false, 0,0);
    }

    public void CleanupGPS(){
        respond(false, 0,0);
        // Failure is reported first, so queued callers get an answer before kept listeners are
        // also removed.
        m_WaitingListeners.clear();
    }
}
