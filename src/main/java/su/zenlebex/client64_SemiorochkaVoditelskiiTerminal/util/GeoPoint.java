package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util;

import android.graphics.PointF;

/**
 * Position on the route: x is the longitude, y the latitude, angle the heading.
 * A PointF, so that Place.distanceSquared(PointF) can measure to it.
 */
public class GeoPoint extends PointF {

    public Double angle;

    public GeoPoint(double longitude, double latitude) {
        super((float) longitude, (float) latitude);
    }

    public GeoPoint(Double longitude, Double latitude, Double angle) {
        set(longitude, latitude, angle);
    }

    public void set(Double longitude, Double latitude, Double angle) {
        set(longitude.floatValue(), latitude.floatValue());
        this.angle = angle;
    }
}
