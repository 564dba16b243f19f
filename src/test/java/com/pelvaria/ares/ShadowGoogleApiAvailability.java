package com.pelvaria.ares;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services being installed, which they are not on Robolectric's device:
 * the availability check answers SUCCESS. Of the services themselves, the fused location client is
 * stood in for by ShadowLocationServices; Google's sign-in is not rebuilt (its account picker is
 * another app, so it starts outside the program).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability
{
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
