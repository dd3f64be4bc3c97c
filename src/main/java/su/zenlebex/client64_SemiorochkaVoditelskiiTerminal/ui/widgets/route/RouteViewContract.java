package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;

public interface RouteViewContract {
    void setPosition(Double lat, Double lon, Double dir);
    void invalidateLayout();
    GeoPoint getPosition();

    void setOrder(Order order);
}
