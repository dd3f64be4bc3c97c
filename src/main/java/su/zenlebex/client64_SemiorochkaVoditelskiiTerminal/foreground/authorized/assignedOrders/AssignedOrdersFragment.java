/*
 * Shows the driver's assigned orders in tabs backed by OrdersPagerAdapter, splitting each loaded
 * list into reserved orders and all others. onCreate prepares a main-thread handler, the pager
 * adapter and a remote orders callback. When the service connects the callback is registered and a
 * load is requested, and on disconnect it is unregistered. Loaded orders arrive through the
 * callback on a binder thread and are posted to the main looper before the adapter is updated.
 * refreshOrders, also run by swipe-to-refresh through onRefresh, asks the service for orders and
 * turns on the loading indicators of the current tab.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.assignedOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import app.support.RefreshCallback;

import app.orders.OrdersPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrdersCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.LoadingListView;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.util.NoSwipeViewPager;

/**
 * Экран назначенных заказов с вкладками
 * вкладки загружаются из OrdersPagerAdapter
 */
public class AssignedOrdersFragment extends BaseFragment implements RefreshCallback {
    OrdersPagerAdapter pagerAdapter;
    NoSwipeViewPager viewPager;
    TabLayout tabLayout;
    View rootView;

    SkatOrdersCallback.Stub ordersListener;
    Handler mainHandler;

    /**
     * Read from the "page" argument in onCreate and applied in onCreateView; the default 0 selects
     * the first tab.
     */
    int initialPage = 0;

    /**
     * запрашивает обновление заказов и показывает индикатор загрузки
     * на текущей вкладке
     */
    public void refreshOrders() {
        // Without a connection nothing is requested and no indicator is turned on.
        if (!isServiceConnected())
            return;
        try {
            // The orders come back later through ordersListener, not as a result of this call.
            service.requestAssignedOrders();
        } catch (RemoteException ignored) {
        }

        if (pagerAdapter == null || viewPager == null)
            return;

        // Only a tab fragment that already exists is used; if it or its view is not there yet, no
        // indicator is shown.
        Fragment fragment = pagerAdapter.getExistingFragment(viewPager.getCurrentItem());
        if (fragment == null)
            return;

        View view = fragment.getView();
        if (view == null)
            return;

        // Either view may be missing from the tab's layout and is then skipped.
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.ordersRefreshLayout);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(true);

        LoadingListView lv = view.findViewById(R.id.ordersList);
        if (lv != null)
            lv.setLoading(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the binder callback move its work onto the main thread, where the adapter may be
        // changed.
        mainHandler = new Handler(requireContext().getMainLooper());
        pagerAdapter = new OrdersPagerAdapter(requireContext(), getChildFragmentManager(), R.id.assignedOrdersViewPager);
        // The handler, adapter and listener are created before super.onCreate, so they exist
        // before the base class runs its own setup.
        createOrdersListener();
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            initialPage = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_assigned_orders, container, false);


        // Настройка ViewPager
        viewPager = rootView.findViewById(R.id.assignedOrdersViewPager);
        viewPager.setAdapter(pagerAdapter);

        // Настройка TabLayout
        tabLayout = rootView.findViewById(R.id.assignedOrdersTabLayout);
        // The tabs are built from the adapter's pages, so the adapter must be set first.
        tabLayout.setupWithViewPager(viewPager);

        // viewPager must already be assigned, since selectPage uses it without a null check;
        // calling selectPage before onCreateView would throw.
        selectPage(initialPage);

        return rootView;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (service == null)
            return;

        try {
            // Registering before refreshOrders means the reply to that request reaches this
            // listener.
            service.registerOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        refreshOrders();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null)
            return;

        try {
            // The same stub instance that was registered is passed, so the service can match it.
            service.unregisterOrdersListener(ordersListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * разбивает заказы на заказы и предварительные заказы для отображения в разных вкладках
     */
    public void createOrdersListener() {
        ordersListener = new SkatOrdersCallback.Stub() {
            @Override
            public void onOrdersLoaded(final List<Order> orders) {
                // The loop and adapter updates run on the main thread, not on the binder thread
                // that delivered the list.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        List<Order> activeOrders = new ArrayList<>();
                        List<Order> tomorrowOrders = new ArrayList<>();

                        // With three orders of which one is reserved, one goes to the pre-order
                        // tab and two to the active tab; both lists are handed over even when
                        // empty.
                        for (Order order : orders)
                            if (order.isReserved())
                                tomorrowOrders.add(order);
                            else
                                activeOrders.add(order);

                        pagerAdapter.setAssignedOrders(activeOrders);
                        pagerAdapter.setAssignedPreOrders(tomorrowOrders);
                    }
                });
            }

            // Free orders and order updates are not used by this screen.
            @Override
            public void onFreeOrdersLoaded(List<FreeOrder> free_orders) {
            }

            @Override
            public void onOrdersUpdated(List<Order> list) {
            }

        };
    }

    public void selectPage(int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onRefresh() {
        refreshOrders();
    }
}
