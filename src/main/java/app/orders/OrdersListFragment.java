/*
 * Shows one list of orders with pull-to-refresh and opens an order when a row is tapped. Orders
 * can arrive through updateOrders at any time. Before onCreate they are only stored, and onCreate
 * hands the stored list to the new adapter. After that, each call goes straight to the adapter and
 * stops the refresh spinner. A swipe loads nothing itself; it only asks the parent fragment to
 * refresh when that fragment implements RefreshCallback.
 */
package app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.NavOptionsFactory;
import app.support.RefreshCallback;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/**
 * Фрагмент обновляемого списка заказов
 */
public class OrdersListFragment extends OrdersBaseFragment implements AdapterView.OnItemClickListener {
    OrderListAdapter adapter;
    SwipeRefreshLayout refreshLayout;

    private List<Order> orders = new ArrayList<>();

    /**
     * Метод обновления списка заказов
     *
     * @param orders заказы
     */
    public void updateOrders(List<Order> orders) {
        // The list is kept even while there is no adapter, so onCreate can apply it. The adapter
        // receives this same list object and sorts it in place.
        this.orders = orders;
        if (adapter == null) {
            return;
        }
        adapter.updateOrders(orders);
        if (refreshLayout == null) {
            return;
        }

        // Stops the spinner a swipe started, now that new data has arrived; this is skipped while
        // the view does not exist yet.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Колбэк создания фрагмента
     *
     * @param savedInstanceState состояние сохранения
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new OrderListAdapter(getContext());
        adapter.updateOrders(orders);
    }

    /**
     * Колбэк создания представления
     *
     * @param inflater           инфлейтер
     * @param container          контейнер
     * @param savedInstanceState последнее состояние
     * @return созданное представление
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_orders_list, container, false);

        ListView list = root.findViewById(R.id.ordersList);
        // ListView shows this empty view in place of the list whenever the adapter has no rows.
        list.setEmptyView(root.findViewById(R.id.emptyList));
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        refreshLayout = root.findViewById(R.id.ordersRefreshLayout);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Only a parent that implements RefreshCallback is told about the swipe;
                        // for any other parent, nothing more happens.
                        Fragment parentFragment = getParentFragment();
                        if (parentFragment instanceof RefreshCallback) {
                            ((RefreshCallback)parentFragment).onRefresh();
                        }
                    }
                }
        );

        return root;
    }

    /**
     * Колбэк при нажатии на элемент списка
     * @param parent список
     * @param view представление
     * @param position позиция
     * @param id id элемента
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) adapter.getItem(position);

        // An order in status 50 opens the ask screen in mode 3 and carries the whole order as a
        // parcel. Any other status goes to the order screen with only the order id.
        if (order.getStatus() == 50) {
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 3);
            bundle.putParcelable("order", order);

            navigateWithOptions(R.id.orderAskFragment, bundle, NavOptionsFactory.defaultOptions());
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", order.getId());
            navigateWithArgs(R.id.action_assignedOrdersFragment_to_orderFragment, bundle);
        }
    }

    /**
     * Получение экземпляра фрагмента
     * @return фрагмент
     */
    public static OrdersListFragment newInstance() {
        OrdersListFragment fragment = new OrdersListFragment();
        return fragment;
    }
}
