/*
 * Hosts the screen for one taken order and keeps a child fragment that matches the order's status.
 * The order is identified by `orderId` from the arguments, with -1 meaning the service's current
 * order. It is fetched when the service connects. Service callbacks are posted to the main looper.
 * Updates to this order re-render it, or pop the screen when `isHighExceptHundred` holds. An
 * old/new id pair moves the screen to the new id and fetches again. The child fragment is reused
 * when it already has the right class; otherwise it is replaced.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.order.CompletedOrderFragment;
import app.order.ConfirmedOrderFragment;
import app.order.OrderInProcessFragment;
import app.order.OrderLoadingFragment;
import app.order.OrderWaitingClientFragment;
import app.order.WaitingPaymentFragment;

import app.orders.BaseOrderFragment;

import app.status.StatusCodes;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrderCallback;

import app.support.AppLog;

public class OrderFragment extends BaseFragment {

    Integer orderId;
    View rootView;
    Order order = null;

    SkatOrderCallback.Stub orderListener;
    Handler handler;

    /**
     * A null status counts as 0 (loading). For example, status 4 gives the in-process screen for
     * an active order and the confirmed screen otherwise, 87 gives waiting for payment, and any
     * unlisted value gives the completed screen.
     */
    public static Class<? extends BaseOrderFragment> fragmentClassFor(Order order) {
        int status = (order.getStatus() != null) ? order.getStatus() : 0;

        switch (status) {
            case 0:
                return OrderLoadingFragment.class;
            case 3:
            case 7:
            case 11:
                return OrderWaitingClientFragment.class;
            case 4:
                return order.isActive() ? OrderInProcessFragment.class : ConfirmedOrderFragment.class;
            case 2:
            case 10:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 60:
                return ConfirmedOrderFragment.class;
            case 87:
                return WaitingPaymentFragment.class;
            default:
                return CompletedOrderFragment.class;
        }
    }

    /**
     * An id of -1 asks for the current order, and any other id asks for that order. Remote
     * failures are ignored, so the screen keeps what it shows.
     */
    protected void fetchOrder() {
        if (service == null) return;

        AppLog.logDebug("OrderFragment", "Fetching order #" + orderId);
        try {
            showOrder(orderId == -1 ? service.getCurrentOrder() : service.getOrder(orderId));
        } catch (RemoteException e) {
        }
    }

    /**
     * Ignores null states and other orders. `popBackStack` runs before the toast, so a failing
     * toast cannot stop the screen from leaving.
     */
    protected void onOrderChanged(Order _order) {
        if (_order == null || !_order.getId().equals(orderId)) return;

        if (StatusCodes.isHighExceptHundred(_order.getStatus())) {
            navController.popBackStack();
            try {
                Toast.makeText(getContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (NullPointerException ignored) {
            }
            return;
        }

        showOrder(_order);
    }

    /**
     * When the service replaces the tracked order with another one, this switches to the new id
     * and fetches it.
     */
    protected void onOrderReplaced(int oldId, int newId) {
        if (!orderId.equals(oldId)) return;
        setOrderId(newId);
    }

    protected void setOrderId(Integer id) {
        AppLog.logDebug("OrderFragment", "Order ID " + orderId + " -> " + id);
        orderId = id;
        fetchOrder();
    }

    /**
     * The order is stored before the checks so that `onCreateView` can render it later. `orderId`
     * is filled from the order only when still unset. A null order is treated like a cancelled
     * one.
     */
    protected void showOrder(Order _order) {
        order = _order;
        if (orderId == null) {
            orderId = _order != null ? _order.getId() : null;
        }

        if (_order == null || _order.getStatus() != null && StatusCodes.isHighExceptHundred(_order.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            navController.popBackStack();
            return;
        }

        showOrderFragment();
    }

    /**
     * Does nothing until the view exists; `onCreateView` calls it again once an order is known. An
     * `IllegalStateException` is swallowed, such as one from committing a transaction after the
     * state has been saved.
     */
    protected void showOrderFragment() {
        if (rootView == null) return;
        AppLog.logDebug("OrderFragment", "Setting order #" + order.getId());


        try {
            LinearLayout priorityView = (LinearLayout) rootView.findViewById(R.id.priorityLevel);
            if (null != order.getPriority()) {
                priorityView.setBackgroundColor(Color.parseColor(order.getPriority().getBgColor()));
                priorityView.setVisibility(View.VISIBLE);
            } else {
                priorityView.setVisibility(View.GONE);
            }

            BaseOrderFragment fragment = (BaseOrderFragment) getChildFragmentManager().getPrimaryNavigationFragment();
            Class<? extends BaseOrderFragment> fCls = fragmentClassFor(order);

            // Reusing a child of the right class pushes the new state through `setOrder` instead
            // of rebuilding the screen.
            if (fragment != null && fCls.isInstance(fragment)) {
                AppLog.logDebug("OrderFragment", "Updating current order fragment");
                fragment.setOrder(order);
            } else {
                AppLog.logDebug("OrderFragment", "Creating new order fragment");
                fragment = BaseOrderFragment.create(fCls, order);
                if (fragment != null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.orderContainer, fragment);
                    // Marking the child as primary is what lets the next update find it through
                    // `getPrimaryNavigationFragment`.
                    transaction.setPrimaryNavigationFragment(fragment);
                    transaction.commit();
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler(requireContext().getMainLooper());
        createOrderListener();

        // An absent "orderId" argument becomes 0, not -1, so it does not select the current order.
        orderId = getArguments().getInt("orderId", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, container, false);

        if (order != null) {
            showOrderFragment();
        }

        return rootView;
    }


    /**
     * Registers the listener first, then fetches, so changes sent during the fetch are not missed.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            service.registerOrderChangeListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        fetchOrder();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null) return;

        try {
            service.unregisterOrderChangeListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Updates go to `onOrderChanged`, and status callbacks are read as an old id and a new id for
     * `onOrderReplaced`, both on the main thread.
     */
    public void createOrderListener() {
        orderListener = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderUpdated(Order newState) {
                handler.post(new Runnable() {
                    public void run() {
                        OrderFragment.this.onOrderChanged(newState);
                    }
                });
            }

            @Override
            public void onOrderStatus(final int oldId, final int newId) {
                handler.post(new Runnable() {
                    public void run() {
                        OrderFragment.this.onOrderReplaced(oldId, newId);
                    }
                });
            }
        };
    }

}
