/*
 * Shows a bottom status bar with the number of active orders, the number of queued pre-orders and
 * the next order's address, plus two tap targets that open the assigned-orders screen.
 * onCreateView caches the views and wires the taps. updateCounts, called from outside, writes the
 * numbers into those cached views. Each tap passes a "page" argument to pick a tab, and does
 * nothing if the assigned-orders screen is already shown.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.NavOptionsFactory;
import app.support.StringUtils;

import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.icons.Icon;

import androidx.navigation.NavDestination;

public class BottomStatusFragment extends BaseFragment {
    TextView activeOrdersCountText;
    Icon activeOrdersCountIcon;
    TextView queuedPreOrdersCountText;
    Icon queuedPreOrdersCountIcon;
    LinearLayout nextOrderLayout;
    TextView nextOrderAddressText;
    /**
     * Last count passed to updateCounts, stored even when the views do not exist yet.
     */
    int activeOrdersCount = 0;

    public static BottomStatusFragment newInstance() {
        return new BottomStatusFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Works in stages and stops at the first missing view, so later views stay unchanged: without
     * the address text, the layout and queue count are left as they were.
     */
    public void updateCounts(int count, int inDispatcherQueue, String nextOrderAddress)
    {
        activeOrdersCount = count;
        if(activeOrdersCountText == null)
            return;

        // Formats with the default locale, so the digits follow the device's settings.
        activeOrdersCountText.setText(String.format(Locale.getDefault(), "%d", count));
        // A zero count shows the text and icon in their disabled state.
        activeOrdersCountText.setEnabled(count>0);
        activeOrdersCountIcon.setEnabled(count>0);

        if(nextOrderAddressText == null)
            return;
        nextOrderAddressText.setText(nextOrderAddress);
        if(nextOrderLayout == null)
            return;
        // INVISIBLE rather than GONE keeps the layout's space, so the bar does not shift when the
        // address is empty or null.
        nextOrderLayout.setVisibility(StringUtils.isEmpty(nextOrderAddressText.getText())?View.INVISIBLE:View.VISIBLE);
        if(queuedPreOrdersCountText == null)
            return;
        queuedPreOrdersCountText.setText(String.format(Locale.getDefault(), "%d", inDispatcherQueue));
        queuedPreOrdersCountText.setEnabled(inDispatcherQueue > 0);
        queuedPreOrdersCountIcon.setEnabled(inDispatcherQueue > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bottom_status_panel, container, false);
        // Until these are cached, updateCounts only stores the count.
        activeOrdersCountText = view.findViewById(R.id.activeOrdersCountText);
        activeOrdersCountIcon = view.findViewById(R.id.activeOrdersCountIcon);
        queuedPreOrdersCountText = view.findViewById(R.id.queuedPreOrdersCountText);
        queuedPreOrdersCountIcon = view.findViewById(R.id.queuedPreOrdersCountIcon);
        nextOrderLayout = view.findViewById(R.id.nextOrderLayout);
        nextOrderAddressText = view.findViewById(R.id.nextOrderAddressText);

        view.findViewById(R.id.openAssignedPreOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavDestination currentDestination = navController.getCurrentDestination();
                // Skips navigation when already on the assigned-orders screen. As a result, this
                // tap does not switch tabs there.
                if(currentDestination != null && currentDestination.getId() == R.id.assignedOrdersFragment)
                    return;
                Bundle bundle = new Bundle();
                // Page 1 is opened by the pre-orders button and page 0 by the orders button.
                bundle.putInt("page", 1);
                navigateWithOptions(
                        R.id.assignedOrdersFragment,
                        bundle,
                        NavOptionsFactory.defaultOptions()
                );
            }
        });

        view.findViewById(R.id.openAssignedOrders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavDestination currentDestination = navController.getCurrentDestination();
                if(currentDestination != null && currentDestination.getId() == R.id.assignedOrdersFragment)
                    return;
                Bundle bundle = new Bundle();
                bundle.putInt("page", 0);
                navigateWithOptions(
                        R.id.assignedOrdersFragment,
                        bundle,
                        NavOptionsFactory.defaultOptions()
                );
            }
        });
        return view;
    }
}
