// Stands in for com.google.android.gms:play-services-base (GoogleApiAvailability), which is not served here.
// The host has no Google Play services, so the check reports SERVICE_MISSING and the app uses its native
// (LocationManager) location provider.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
