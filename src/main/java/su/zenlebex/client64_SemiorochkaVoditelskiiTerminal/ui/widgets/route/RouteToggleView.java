/*
 * Container that stacks a scrollable text route view, a map route view and an exchange button, and
 * shows one route view at a time. Children are added in a fixed order: index 0 is the text view's
 * scroll wrapper, index 1 is the map (left out in the layout editor), and the button is always
 * last. getActualChildCount leaves the button out, so switching and forwarding only touch route
 * children. setOrder and position calls search each of those children for a nested route view and
 * forward to it. activeIndex picks the visible child. It moves when the button is pressed or a
 * place in the text is tapped, and it can reset when an order is set.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.IconButton;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.GeoPoint;

public class RouteToggleView extends FrameLayout implements RouteViewContract {

    /**
     * Kept so the child views built in initViews get the same context and layout attributes.
     */
    private AttributeSet attrs;
    /**
     * Index, among the route children, of the one that is visible; 0 is the text view's wrapper.
     */
    private int activeIndex = 0;

    private Context context;

    private Order order = null;

    public RouteToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // These fields must be set before initViews, which reads them.
        this.context = context;
        this.attrs = attrs;

        initViews();
    }

    @Override
    public GeoPoint getPosition() {
        // Returns the position from the first child in which a route view is found; later children
        // are not asked.
        for (int i = 0; i < getActualChildCount(); i++) {
            View child = findRouteView(getChildAt(i));
            if (child instanceof RouteViewContract)
                return ((RouteViewContract)child).getPosition();
        }

        return null;
    }

    @Override
    public void updatePosition(Double longitude, Double latitude, Double rotationAngle) {
        // Every route view gets the position, whether it is visible or hidden.
        for (int i = 0; i < getActualChildCount(); i++) {
            View child = findRouteView(getChildAt(i));
            if (child instanceof RouteViewContract)
                ((RouteViewContract)child).updatePosition(longitude, latitude, rotationAngle);
        }
    }

    @Override
    public void updateWaypoints() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RouteViewContract)
                ((RouteViewContract)child).updateWaypoints();
        }
    }

    /**
     * Depth-first search that returns the first descendant implementing the contract. When none
     * does, the view itself is returned, so callers still check its type.
     */
    private View findRouteView(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View subView = findRouteView(group.getChildAt(i));
                if (subView instanceof RouteViewContract) {
                    return subView;
                }
            }
        }

        return v;
    }

    public int getActualChildCount() {
        // The last child is the exchange button and is left out; for example, scroll view, map and
        // button give 2.
        return getChildCount() > 0 ? getChildCount() - 1 : 0;
    }

    protected void initViews() {
        // The container's layout attributes are passed on to the scroll view, the text view and
        // the map view.
        ScrollView scrollView = new ScrollView(context, attrs);
        int padding = dpToPx(5);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.setSaveEnabled(false);

        TextRouteView textView = new TextRouteView(context, attrs);
        Button switchBtn = createExchangeButton(context);

        scrollView.addView(textView);
        addView(scrollView);
        // The map web view is left out in the layout editor, so there the text view is the only
        // route child and switching keeps index 0.
        if (!isInEditMode()) {
            MapRouteView mapView = createMapView(context, attrs);

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Try to find Place in TextRouteView that is near touch point (on which user clicked)

                    Place p = textView.findPlaceAt(textView.touchPoint);

                    // If success - show this Place in MapRouteView
                    if (p != null) {
                        // From the text view at index 0, switching shows index 1, the map, which
                        // is then asked to focus the tapped place.
                        switchToNext();
                        mapView.focusPlace(p);
                    }
                }
            });
            addView(mapView);
        }

        // Added last so it draws above the route views and stays outside the count used for
        // switching.
        addView(switchBtn);

        // Runs after all children are added, so exactly the active route child is visible.
        updateVisibility();

        if (isInEditMode()) {
            loadDemoOrder();
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Ensure map waypoints are restored
        updateWaypoints();
    }

    public MapRouteView createMapView(Context context, AttributeSet attrs) {
        return new MapRouteView(context, attrs);
    }

    public Button createExchangeButton(Context context) {
        int size = dpToPx(5);
        // The button sits in the top-end corner with 5 dp margins on every side.
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        lParams.setMargins(size, size, size, size);

        int hPadding = dpToPx(10);
        int vPadding = dpToPx(15);

        Button b = new IconButton(context);
        b.setLayoutParams(lParams);
        // Background alpha 128 of 255, about half transparent.
        b.getBackground().setAlpha(128);
        // Padding is 15 dp left and right and 10 dp top and bottom, replacing the IconButton
        // default.
        b.setPadding(vPadding, hPadding, vPadding, hPadding);
        b.setText(R.string.icon_fa_exchange);

        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToNext();
            }
        });
        return b;
    }

    protected float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Truncating conversion; for example, 5 dp at density 2.0 gives 10 px.
     */
    protected int dpToPx(int dp) {
        float density = getDensity();
        return (int)(dp * density);
    }

    public boolean hasValidPlaces() {
        Place p = order.getFromPlace();
        if (p != null) {
            if (!StringUtils.isEmptyOrBlank(p.getStreet()))
                return false;
            if (!StringUtils.isEmptyOrBlank(p.getName()))
                return false;
        }

        p = order.getToPlace();
        if (p != null) {
            if (!StringUtils.isEmptyOrBlank(p.getStreet()))
                return false;
            if (!StringUtils.isEmptyOrBlank(p.getName()))
                return false;
        }

        List<Place> waypoints = order.getWaypoints();
        if (waypoints != null) {
            for (Place waypoint : waypoints) {
                if (!StringUtils.isEmptyOrBlank(waypoint.getStreet()))
                    return false;
                if (!StringUtils.isEmptyOrBlank(waypoint.getName()))
                    return false;
            }
        }

        return true;
    }

    /**
     * Fill input with demo order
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

        List<Place> waypoints = new ArrayList<Place>();

        Place p = new Place(Double.valueOf(53.213089d), Double.valueOf(56.872344d));
        p.setStreet("Майская");
        p.setHouse("15");
        waypoints.add(p);

        p = new Place(Double.valueOf(52.416501d), Double.valueOf(55.731484d));
        p.setName("Велик");
        p.setStreet("Орджоникидзе");
        p.setHouse("22");
        waypoints.add(p);

        p = new Place(Double.valueOf(53.200055d), Double.valueOf(56.851623d));
        p.setStreet("Оружейника Драгунова");
        p.setHouse("68");
        waypoints.add(p);

        order.setWaypoints(waypoints);
        setOrder(order);
    }

    /**
     * Only route children are changed; the button keeps its visibility.
     */
    public void updateVisibility() {
        for (int i = 0; i < getActualChildCount(); i++) {
            View child = getChildAt(i);

            if (i == activeIndex)
                child.setVisibility(View.VISIBLE);
            else
                child.setVisibility(View.GONE);
        }
    }

    public void switchToNext() {
        // Wraps around: with two route children the index goes 0, 1, 0, and with one it stays 0.
        activeIndex++;

        if (activeIndex >= getActualChildCount())
            activeIndex = 0;

        updateVisibility();
    }

    // Called on every set of order
    public void resetIfValid() {
        // TextRouteView becomes the shown view when the places pass the check
        if (hasValidPlaces()) {
            // MapRouteView stays visible if it is shown
            if (activeIndex != 1) {
                activeIndex = 0;
                updateVisibility();
            }
        }
    }

    @Override
    public void setOrder(Order order) {
        this.order = order;

        // Each route child gets the order first, and only then may the visible child be reset.
        for (int i = 0; i < getActualChildCount(); i++) {
            View child = findRouteView(getChildAt(i));
            if (child instanceof RouteViewContract)
                ((RouteViewContract)child).setOrder(order);
        }

        resetIfValid();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    public Order getOrder() { return order; }
}
