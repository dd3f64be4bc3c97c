package app.location;

import android.location.Location;

public abstract class LocationClient
{
    public interface LocationCallbacks
    {
        void onLocationChanged(Location location);

        void onStatusChanged(int status, int gl);

        void onStateChanged(int connectionState);
    }

    public abstract Location getLastKnownLocation(String provider);

    protected LocationCallbacks listener;

    protected LocationClient(LocationCallbacks listener)
    {
        this.listener = listener;
    }

    public abstract void setUpdateInterval(long millis);

    public abstract void stop();
}
