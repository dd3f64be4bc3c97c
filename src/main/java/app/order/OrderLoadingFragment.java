/*
 * Shows an order with the loading layout and adds no behaviour beyond BaseOrderFragment.
 */
package app.order;

import app.orders.BaseOrderFragment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class OrderLoadingFragment extends BaseOrderFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_loading;
    }
}
