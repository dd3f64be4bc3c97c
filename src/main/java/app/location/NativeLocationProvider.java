/*
 * Requests location updates from the primary provider and from the network provider and relays
 * them, with satellite status, to the callbacks given at construction. start registers the
 * listener and the GNSS status callback on the main looper, and stop removes both. Subclasses
 * change only the primary provider. Fix quality is reported only for non-network locations,
 * together with a count of how often the primary provider was re-enabled.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;

/**
 * Геопозиция от LocationManager: спутники (gps) и сеть (network)
 */
public class NativeLocationProvider extends LocationClient
{
    private static final String TAG = "NativeLocation";

    protected final LocationManager manager;
    /**
     * Number of times the primary provider has been enabled since this object was created; sent
     * with each fix.
     */
    private int reconnections = 0;

    private final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            listener.onLocationChanged(location);
            // Network locations are forwarded but not reported as a fix. Accuracy is rounded to
            // whole metres, e.g. a GPS location with accuracy 4.6 reports 5.
            if (!LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
            {
                listener.onFixChanged(reconnections, Math.round(location.getAccuracy()));
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            // Only the provider that getPrimaryProvider returns at that moment is counted.
            if (provider.equals(getPrimaryProvider()))
            {
                reconnections++;
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            AppLog.logDebug(TAG, "provider disabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    private final GnssStatusCompat.Callback gnssCallback = new GnssStatusCompat.Callback()
    {
        @Override
        public void onSatelliteStatusChanged(GnssStatusCompat status)
        {
            // Builds a fresh list on each callback, one entry per satellite index, holding its
            // svid, whether it was used in the fix and its carrier-to-noise density in dB-Hz.
            List<GpsSatellite> satellites = new ArrayList<>();
            for (int i = 0; i < status.getSatelliteCount(); i++)
            {
                GpsSatellite satellite = new GpsSatellite();
                satellite.setId(status.getSvid(i));
                satellite.setUsedInFix(status.usedInFix(i));
                satellite.setSignalToNoiseRatio(status.getCn0DbHz(i));
                satellites.add(satellite);
            }
            listener.onSatellitesChanged(satellites);
        }
    };

    public NativeLocationProvider(Context context, LocationCallbacks listener)
    {
        super(listener);
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Источник точных координат */
    protected String getPrimaryProvider()
    {
        return LocationManager.GPS_PROVIDER;
    }

    @Override
    public Location getLastKnownLocation(String provider)
    {
        // Returns null instead of throwing when the permission is missing or the provider is
        // unknown.
        try
        {
            return manager.getLastKnownLocation(provider);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            AppLog.logWarning(TAG, "no last location from " + provider + ": " + e);
            return null;
        }
    }

    @Override
    public void start(long millis)
    {
        // Removing first lets start be called again, e.g. with a new interval, without the
        // listener receiving each location twice.
        manager.removeUpdates(locationListener);
        List<String> providers = manager.getAllProviders();
        try
        {
            // Only providers the device has are requested, since an unknown one would throw. A
            // minimum distance of 0 means updates come by time alone.
            for (String provider : new String[] {getPrimaryProvider(), LocationManager.NETWORK_PROVIDER})
            {
                if (providers.contains(provider))
                {
                    manager.requestLocationUpdates(provider, millis, 0f, locationListener, Looper.getMainLooper());
                }
            }
            LocationManagerCompat.registerGnssStatusCallback(manager, gnssCallback, new Handler(Looper.getMainLooper()));
        }
        catch (SecurityException e)
        {
            // A missing permission ends the try block, so if the primary request fails, the
            // network request and the satellite callback are not registered either.
            AppLog.logWarning(TAG, "no location permission: " + e);
            listener.onLocationError(ERROR_NO_PERMISSION);
        }
    }

    @Override
    public void stop()
    {
        manager.removeUpdates(locationListener);
        LocationManagerCompat.unregisterGnssStatusCallback(manager, gnssCallback);
    }
}
