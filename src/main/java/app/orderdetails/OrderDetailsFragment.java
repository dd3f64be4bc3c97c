/*
 * Shows an order's route and note. The order comes from the parcelable "order" argument, which the
 * factory methods store in the fragment's arguments together with an int "style".
 */
package app.orderdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.route.TextRouteView;

/**
 * Панель деталей заказа: маршрут и примечание. style — вариант раскладки вызывающего экрана
 */
public class OrderDetailsFragment extends Fragment {

    public static OrderDetailsFragment newInstance(Order order) {
        // Style 0 is used when the caller gives none.
        return newInstance(order, 0);
    }

    public static OrderDetailsFragment newInstance(Order order, int style) {
        OrderDetailsFragment fragment = new OrderDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        args.putInt("style", style);
        // Storing the order in the arguments lets it survive the system recreating the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public static OrderDetailsFragment create(Order order, int style) {
        // Same as newInstance with a style.
        return newInstance(order, style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_details, container, false);
        // requireArguments throws if the fragment was built without arguments, which the factory
        // methods always set. A null order leaves the layout as inflated.
        Order order = requireArguments().getParcelable("order");
        if (order == null) return rootView;

        TextRouteView route = rootView.findViewById(R.id.orderDetailsRoute);
        route.setOrder(order);

        TextView note = rootView.findViewById(R.id.orderDetailsNote);
        note.setText(order.getNote());
        // The note view is hidden when the note is empty.
        note.setVisibility(StringUtils.isEmpty(order.getNote()) ? View.GONE : View.VISIBLE);
        return rootView;
    }
}
