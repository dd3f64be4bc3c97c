/*
 * Web view that shows the route map from a bundled HTML page and drives it through the JS bridge.
 * Each operation builds a JSON payload and sends it to a named page handler (setPosition,
 * setWaypoints, focusPlace or setCityCenter). The order given to setOrder is shared state.
 * updateWaypoints turns it into an ordered list of places, and focusPlace sends indices into that
 * same list, so both must agree on its order.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;

public class MapRouteView extends BridgeWebView implements RouteViewContract {

    /**
     * Last reported position, created on the first update and then changed in place.
     */
    private GeoPoint position = null;
    private Order order = null;

    /**
     * Set once waypoints have been resent on becoming visible, or once a place is focused; after
     * that, showing the view again does not resend them.
     */
    private boolean wasShown = false;

    @SuppressLint("SetJavaScriptEnabled")
    public MapRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(lParams);

        setDefaultHandler(new DefaultHandler());
        setWebChromeClient(new WebChromeClient());

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript is enabled before the page loads, since the bridge and the map run as scripts
        // in it.
        loadUrl("file:///android_asset/routeMap.html");

        // In the layout editor a sample order is loaded so the preview has a route.
        if (isInEditMode()) {
            loadDemoOrder();
        }
    }

    @Override
    public void updatePosition(Double longitude, Double latitude, Double rotationAngle) {

        // The point object is reused across updates, so a caller holding the result of getPosition
        // also sees later positions.
        if (this.position == null) {
            this.position = new GeoPoint(longitude, latitude, rotationAngle);
        } else {
            this.position.set(longitude, latitude, rotationAngle);
        }

        if (getPosition() != null) {
            try {
                // The payload maps the point's y to latitude and x to longitude, and passes the
                // rotation angle as is.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("latitude", this.position.y);
                jsonObj.put("longitude", this.position.x);
                jsonObj.put("rotationAngle", this.position.angle);

                callHandler("setPosition", jsonObj.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callHandler("setPosition", null, null);
        }

    }

    @Override
    public void updateWaypoints() {
        // Places are sent in route order: start, then waypoints in list order, then destination; a
        // missing start or destination is left out, not sent as null. The order must be set before
        // this runs.
        JSONArray routeObj = new JSONArray();

        if (order.getFromPlace() != null)
            routeObj.put(order.getFromPlace().toJson());

        if (order.hasWaypoints()) {
            for (Place waypoint : order.getWaypoints()) {
                routeObj.put(waypoint.toJson());
            }
        }

        if (order.getToPlace() != null)
            routeObj.put(order.getToPlace().toJson());

        callHandler("setWaypoints", routeObj.toString(), null);
    }

    public void focusPlace(Place place) {
        wasShown = true;
        // Sends notification to our webview that we
        // want to focus route map on this place
        try {
            JSONObject jsonObj = new JSONObject();

            // The index follows the list from updateWaypoints: start is 0, the destination is one
            // past the last waypoint, and a waypoint is its list position plus one. For example,
            // with three waypoints the destination is 4 and the second waypoint is 2; a place
            // found nowhere gets -1 + 1 = 0.
            if (place.equals(order.getFromPlace())) {
                jsonObj.put("index", 0);
            } else if (place.equals(order.getToPlace())) {
                int newIndex = 1;
                if (order.hasWaypoints())
                    newIndex += order.getWaypoints().size();
                jsonObj.put("index", newIndex);
            } else {
                int newIndex = 0;
                if (order.hasWaypoints())
                    newIndex = order.getWaypoints().indexOf(place) + 1;
                jsonObj.put("index", newIndex);
            }

            callHandler("focusPlace", jsonObj.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        // Each bridge call is logged at verbose level with its handler name and payload before it
        // is sent.
        AppLog.logVerbose("MapRouteView", String.format(Locale.ENGLISH, "%s with %s", handlerName, data));
        super.callHandler(handlerName, data, callBack);
    }

    /**
     * Builds a fixed sample order with a start, a destination and three waypoints.
     */
    public void loadDemoOrder() {
        Order order = new Order();

        Place fromPlace = new Place(Double.valueOf(52.395550), Double.valueOf(55.748767));
        fromPlace.setName("Музей экологии и охраны природы");
        fromPlace.setStreet("Шамиля Усманова");
        fromPlace.setHouse("31/13");
        order.setFromPlace(fromPlace);

        Place toPlace = new Place(Double.valueOf(52.429633), Double.valueOf(55.740521));
        toPlace.setName("Электротехника в быту");
        toPlace.setStreet("Холмогорова");
        toPlace.setHouse("70");
        order.setToPlace(toPlace);

        List<Place> waypoints = new ArrayList<>();

        Place p1 = new Place(Double.valueOf(53.213089d), Double.valueOf(56.872344d));
        p1.setStreet("Майская");
        p1.setHouse("15");
        waypoints.add(p1);

        Place p2 = new Place(Double.valueOf(52.416501d), Double.valueOf(55.731484d));
        p2.setName("Велик");
        p2.setStreet("Орджоникидзе");
        p2.setHouse("22");
        waypoints.add(p2);

        Place p3 = new Place(Double.valueOf(53.200055d), Double.valueOf(56.851623d));
        p3.setStreet("Оружейника Драгунова");
        p3.setHouse("68");
        waypoints.add(p3);

        order.setWaypoints(waypoints);
        setOrder(order);
    }

    public void setCityCenter(Double latitude, Double longitude) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("latitude", latitude);
            jsonObj.put("longitude", longitude);

            callHandler("setCityCenter", jsonObj.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOrder(Order order) {
        // Waypoints are pushed to the page right away, whether or not the view is shown.
        this.order = order;

        updateWaypoints();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The first time the view becomes visible with an order set, the waypoints are resent;
        // later visibility changes do nothing extra.
        if (visibility == View.VISIBLE && !wasShown && order != null) {
            wasShown = true;
            updateWaypoints();
        }
    }

    public Order getOrder() { return order; }

    @Override
    public GeoPoint getPosition() {
        return position;
    }
}
