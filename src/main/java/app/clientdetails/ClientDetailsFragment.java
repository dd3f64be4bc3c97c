/*
 * Shows the display name of the order's client in a single TextView, taking the order from the
 * parcelable "order" argument.
 */
package app.clientdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/**
 * Панель клиента заказа (аргумент "order")
 */
public class ClientDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is itself the TextView, so the inflated view is cast and returned
        // directly.
        TextView nameView = (TextView) inflater.inflate(R.layout.fragment_client_details, container, false);
        Order order = getArguments() != null ? (Order) getArguments().getParcelable("order") : null;
        // Without arguments, an order or a client, the view keeps the text from its layout.
        if (order != null && order.getClient() != null) {
            nameView.setText(order.getClient().getDisplayName(requireContext()));
        }
        return nameView;
    }
}
