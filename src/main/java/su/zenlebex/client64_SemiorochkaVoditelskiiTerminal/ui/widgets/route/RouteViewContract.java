/*
 * Defines the calls a route widget accepts: a position update, a waypoint refresh, a position
 * query and an order to display.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;

public interface RouteViewContract {
    void updatePosition(Double longitude, Double latitude, Double rotationAngle);
    void updateWaypoints();
    GeoPoint getPosition();

    void setOrder(Order order);
}
