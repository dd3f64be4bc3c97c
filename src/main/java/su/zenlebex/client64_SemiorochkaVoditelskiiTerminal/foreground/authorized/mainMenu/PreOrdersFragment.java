/*
 * Lists pre-orders in a child OrdersListFragment and keeps that list current from the bound
 * service. A SkatOrdersCallback stub is created in onCreate, registered when the service connects
 * and unregistered when it disconnects, and its onOrdersUpdated hands each new list to the child
 * on the main thread. onRefresh and every "SkatServiceState" event subscribed in onResume call
 * refreshOrders, which asks the service for free reserved orders and turns on the loading
 * indicators.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.RefreshCallback;

import app.orders.OrdersListFragment;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrdersCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.LoadingListView;

public class PreOrdersFragment extends BaseFragment implements RefreshCallback {
    View rootView;
    OrdersListFragment ordersFragment;
    SkatOrdersCallback.Stub ordersListener;
    Handler handler;

    public void openAssignedOrders() {
        Bundle bundle = new Bundle();
        bundle.putInt("page", 1);
        navigateWithArgs(R.id.action_preOrdersFragment_to_assignedOrdersFragment, bundle);
    }

    public void refreshOrders() {
        if (service == null) {
            return;
        }
        // A failed request is ignored, but the indicators below are still switched on.
        try {
            service.requestFreeReservedOrders();
        } catch (RemoteException ignored) {

        }
        // The request goes out even before the view exists; only the UI update needs rootView.
        if (rootView == null) {
            return;
        }

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.ordersRefreshLayout);
        // Both views are looked up by id and null-checked, so a layout without them is tolerated.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        LoadingListView listView = rootView.findViewById(R.id.ordersList);
        if (listView != null) {
            listView.setLoading(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The main-thread handler must exist before the listener can post to it, and the listener
        // must exist before onServiceConnected registers it.
        handler = new Handler(requireContext().getMainLooper());
        createListener();

        super.onCreate(savedInstanceState);
        // After a configuration change the child manager restores the list fragment under its
        // "pre_orders" tag, so a new one is added only when none is found, which avoids two lists
        // in the container.
        ordersFragment = (OrdersListFragment) getChildFragmentManager().findFragmentByTag("pre_orders");
        if (ordersFragment == null) {
            ordersFragment = OrdersListFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.ordersListContainer, ordersFragment, "pre_orders");
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pre_orders, container, false);

        Button buttonAssigned = (Button) rootView.findViewById(R.id.showAssigned);
        buttonAssigned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAssignedOrders();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes on every resume; each event result triggers a fresh order request.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventBus.subscribe(
                        "SkatServiceState",
                        6,
                        new EventReceiver.ResultListener() {
                            @Override
                            public void onEventResult(int resultCode, Bundle resultData) {
                                refreshOrders();
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // Registers the same stub instance that onServiceDisconnected later unregisters, so
            // both must keep using the one made in createListener.
            service.registerOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // Returns early when no service reference is held, as there is nothing to unregister from.
        if (service == null) {
            return;
        }
        try {
            service.unregisterOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createListener() {
        ordersListener = new SkatOrdersCallback.Stub() {
            @Override
            public void onOrdersLoaded(List<Order> items) {

            }

            @Override
            public void onOrdersUpdated(List<Order> orders) {
                // Binder callbacks arrive off the main thread, so the update is posted to the main
                // looper before it touches the child fragment.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is created before ordersFragment is assigned in onCreate,
                        // hence the null check.
                        if (ordersFragment != null) {
                            ordersFragment.updateOrders(orders);
                        }
                    }
                });
            }

            @Override
            public void onFreeOrdersLoaded(List<FreeOrder> freeOrders) {

            }
        };
    }

    @Override
    public void onRefresh() {
        refreshOrders();
    }
}
