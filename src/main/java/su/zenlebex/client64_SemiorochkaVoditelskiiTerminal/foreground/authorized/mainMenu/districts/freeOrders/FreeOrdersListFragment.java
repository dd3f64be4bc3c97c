/*
 * One page of the free-orders pager: a pull-to-refresh list of free orders where tapping an order
 * asks the service to take it. The host pushes lists in through updateOrders, which also ends the
 * refreshing and loading indicators. Pulling down calls back into the parent FreeOrdersFragment
 * for a new list. Pull-to-refresh is enabled only while the list is scrolled to its very top.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import app.order.ui.FreeOrderAdapter;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.ui.widgets.LoadingListView;

public class FreeOrdersListFragment extends AbstractFreeOrdersFragment implements AdapterView.OnItemClickListener {

    LoadingListView listView;
    SwipeRefreshLayout swipeRefresh;
    FreeOrderAdapter adapter;
    /**
     * Kept so that a list delivered before onCreate can seed the adapter there.
     */
    List<FreeOrder> freeOrders;

    @Override
    public void updateOrders(List<FreeOrder> orders) {
        this.freeOrders = orders;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (listView != null) {
            listView.setLoading(false);
        }
        if (adapter != null) {
            adapter.setOrders(orders);
        }
    }

    public void requestRefresh() {
        Fragment parent = this.getParentFragment();
        // Works only when hosted inside FreeOrdersFragment; otherwise it returns without showing
        // any indicator.
        if (!(parent instanceof FreeOrdersFragment)) return;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (listView != null) {
            listView.setLoading(true);
        }
        ((FreeOrdersFragment) parent).requestFreeOrders();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FreeOrderAdapter(getContext());
        if (freeOrders != null) {
            adapter.setOrders(freeOrders);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_free_orders_list, container, false);
        swipeRefresh = rootView.findViewById(R.id.freeOrdersLayout);
        // The spinner shows from the start and stays until the first updateOrders call turns it
        // off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                requestRefresh();
            }
        });
        listView = rootView.findViewById(R.id.freeOrdersList);

        listView.setEmptyView(rootView.findViewById(R.id.emptyList));

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top edge of the first visible child, which is negative when that row is partly
                // scrolled off; with no children it counts as 0.
                int top = (absListView == null || absListView.getChildCount() == 0) ?
                        0 : absListView.getChildAt(0).getTop();
                // For example, with item 0 first but its top at -20 px, refresh is disabled, so a
                // downward drag scrolls the list instead of refreshing.
                boolean enable = (firstVisibleItem == 0 && top >= 0);
                swipeRefresh.setEnabled(enable);
            }

            public void onScrollStateChanged(AbsListView listView, int scrollState) {

            }
        });

        return rootView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read before the connection check, so a tap without a service is simply
        // dropped.
        FreeOrder order = (FreeOrder) adapter.getItem(position);

        if (!isServiceConnected()) {
            return;
        }

        try {
            // Requests the order by id; no result is handled here, and a RemoteException is only
            // printed.
            service.takeFreeOrder(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
