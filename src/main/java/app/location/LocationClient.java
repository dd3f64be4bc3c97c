package app.location;

import android.location.Location;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GpsSatellite;

public abstract class LocationClient
{
    /**
     * The caller's side of the client: every update and error reaches it through these methods.
     */
    public interface LocationCallbacks
    {
        void onLocationChanged(Location location);

        // reconnections: how many times the location source came back; accuracy: metres of the last fix
        void onFixChanged(int reconnections, int accuracy);

        // the platform's GNSS status: the satellites seen, those in the fix marked
        void onSatellitesChanged(List<GpsSatellite> satellites);

        // reason LocationClient.ERROR_*: on ERROR_SOURCE_FAILED the caller recreates the client
        void onLocationError(int reason);
    }

    /**
     * Passed to onLocationError as the reason, so the values must stay distinct.
     */
    public static final int ERROR_SOURCE_FAILED = 1;
    public static final int ERROR_NO_PERMISSION = 2;

    public abstract Location getLastKnownLocation(String provider);

    protected LocationCallbacks listener;

    /**
     * Subclasses report through this listener.
     */
    protected LocationClient(LocationCallbacks listener)
    {
        this.listener = listener;
    }

    // starts (or restarts) the updates with the given interval
    public abstract void start(long millis);

    public abstract void stop();
}
