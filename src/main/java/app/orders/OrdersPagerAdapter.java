/*
 * Supplies the two pages of the orders pager, assigned orders at position 0 and assigned
 * pre-orders at position 1, each shown by an OrdersListFragment. Lists are kept per position, so a
 * page created later starts with the latest data. A page that already exists is found through the
 * tag FragmentPagerAdapter gave it and is updated directly.
 */
package app.orders;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/**
 * Адаптер фрагментов с заказами
 */
public class OrdersPagerAdapter extends FragmentPagerAdapter {

    Context context;

    FragmentManager fragmentManager;
    int containerId;

    /**
     * Latest list for each position. A position that has not been set yet yields null, which
     * leaves that page's list empty.
     */
    Map<Integer, List<Order>> ordersByPosition = new HashMap<>();

    public OrdersPagerAdapter(Context context, FragmentManager fm, int containerId) {
        // Only the visible page is resumed; the other page is held at the STARTED state.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragmentManager = fm;
        this.containerId = containerId;
    }

    public void setAssignedOrders(List<Order> orders) {
        setPageOrders(orders, 0);
    }

    public void setAssignedPreOrders(List<Order> orders) {
        setPageOrders(orders, 1);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public OrdersListFragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the page. The new
        // fragment gets the stored list before its onCreate runs, and onCreate then passes the
        // list to its adapter.
        OrdersListFragment fragment = OrdersListFragment.newInstance();
        fragment.updateOrders(ordersByPosition.get(position));

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
            default:
                return context.getString(R.string.assigned_orders);
            case 1:
                return context.getString(R.string.assigned_pre_orders);
        }
    }

    public OrdersListFragment getExistingFragment(int position) {
        long itemId = getItemId(position);
        // Rebuilds the tag FragmentPagerAdapter assigned, from containerId and the item id, which
        // by default is the position. containerId must be the id of the pager's container;
        // otherwise the lookup returns null and only the stored list is updated.
        String fragmentTag = makeFragmentTag(containerId, itemId);
        return (OrdersListFragment) fragmentManager.findFragmentByTag(fragmentTag);
    }

    /**
     * Обновление списков в определенной позиции
     *
     * @param orders список заказов для позиции
     * @param position позиция
     */
    public void setPageOrders(List<Order> orders, int position) {
        ordersByPosition.put(position, orders);
        OrdersListFragment fragment = getExistingFragment(position);
        if (fragment != null) {
            fragment.updateOrders(orders);
        }
    }

    /**
     * Копия метода FragmentPagerAdapter makeFragmentName
     *
     * @param viewId viewId
     * @param id id
     * @return имя
     */
    private static String makeFragmentTag(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

}
