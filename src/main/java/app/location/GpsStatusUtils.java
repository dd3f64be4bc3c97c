/*
 * Chooses the location source: the Google provider when its preference flag is on and Play
 * services report SUCCESS, otherwise the platform's native provider. The same check also decides
 * whether the GPS status screen is hidden.
 */
package app.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.support.PreferenceFlags;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

import app.support.AppLog;

public class GpsStatusUtils
{
    private static final String TAG = "i";

    public static LocationClient createClient(Context context, LocationClient.LocationCallbacks listener)
    {
        if (isGoogleProviderEnabled(context))
        {
            AppLog.logDebug(TAG, "Use google provider.");
            return new GoogleLocationProvider(context, listener);
        }

        AppLog.logDebug(TAG, "Use native provider");

        return new NativeLocationProvider(context, listener);
    }

    public static boolean isGoogleProviderEnabled(Context context)
    {
        // Both conditions must hold. A missing "enable_google_gps" preference counts as enabled,
        // so the native provider is used only when the flag is explicitly false or Play services
        // are unavailable.
        return PreferenceFlags.getFlag(App.getAppPreferences(context), "enable_google_gps", true)
                   && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                      == ConnectionResult.SUCCESS;
    }

    // the fused (Google) provider gives no satellite status, so the GPS status screen is hidden with it
    public static boolean isGpsStatusHidden(Context context)
    {
        return isGoogleProviderEnabled(context);
    }

    /**
     * Builds the native provider whatever the flag or the Play services state.
     */
    public static LocationClient createNativeProvider(Context context, LocationClient.LocationCallbacks listener)
    {
        return new NativeLocationProvider(context, listener);
    }
}
