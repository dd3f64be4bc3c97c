/*
 * Shows a compact panel for the current order with its address, fare and state, and hides it on
 * the order screens themselves. Order data comes from two places: the "SkatServiceState" event
 * subscribed in onResume supplies the order, and the taximeter listener registered on service
 * connection supplies fare, pause and stand updates for that same order. Both paths end in
 * updateOrder, which stores the order and flags in fields even before the view exists, so
 * onCreateView can replay them. A navigation listener, added in onStart and removed in onStop,
 * shows or hides the panel as the destination changes. Tapping the panel opens the order screen
 * for the stored order id.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.NavOptionsFactory;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

import me.toptas.fancyshowcase.FocusShape;

import app.sound2.CurrencyUtils;

import app.status.StatusCodes;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.QuanetroCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

public class ActiveOrderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Destinations on which the panel stays hidden; both the navigation listener and
     * shouldShowPanel check this list.
     */
    private final static List<Integer> orderFragmentIds;
    private final static List<Integer> orderScreenIds;

    static {
        orderFragmentIds = Arrays.asList(
                R.id.orderAskFragment,
                R.id.orderFragment,
                R.id.orderChatChannelFragment
        );
        orderScreenIds = Arrays.asList(
                R.id.orderAskFragment,
                R.id.orderFragment,
                R.id.orderChatChannelFragment
        );
    }

    /**
     * Null until onCreateView runs; updateOrder only stores state while it is null.
     */
    View panelView;
    Handler handler;
    /**
     * Last order accepted by updateOrder, or null when there is none or its status fails
     * StatusCodes.isNotOneOrFive; the click handler and the taximeter callback both read it.
     */
    Order activeOrder;
    /**
     * Last pause and stand flags, kept so that onCreateView and event-bus updates can pass them
     * back into updateOrder.
     */
    boolean paused;
    boolean standing;

    QuanetroCallback.Stub quanetroListener;

    NavController.OnDestinationChangedListener navigationListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            // On an order destination the panel is hidden; elsewhere it is shown only when an
            // order is stored, without the fare and text refresh that updateOrder does.
            if(orderFragmentIds.contains(destination.getId()))
                panelView.setVisibility(View.GONE);
            else if(activeOrder!=null)
                panelView.setVisibility(View.VISIBLE);
        }
    };

    private boolean shouldShowPanel() {
        // Returns false until a controller with a current destination exists, so updateOrder keeps
        // the panel hidden before navigation is set up.
        if(navController != null && navController.getCurrentDestination() != null) {
            return !orderFragmentIds.contains(navController.getCurrentDestination().getId());
        } else {
            return false;
        }
    }

    public void updateOrder(Order order, boolean paused, boolean standing) {
        // Fields are set before the view check, so state sent while the view does not exist is
        // kept for onCreateView.
        if (order != null && StatusCodes.isNotOneOrFive(order.getStatus()))
            activeOrder=order;
        else
            activeOrder = null;

        this.paused = paused;
        this.standing = standing;

        if(panelView==null)
            return;

        if(activeOrder==null) {
            panelView.setVisibility(View.GONE);
            return;
        }

        TextView address = panelView.findViewById(R.id.activeOrderAddress);
        // Uses the from place when the to place is missing or blank: to null and from "A" shows
        // "A"; with both null the text is empty.
        if(activeOrder.getToPlace() == null || StringUtils.isBlank(activeOrder.getToPlace().toString()))
            address.setText(activeOrder.getFromPlace() != null ? activeOrder.getFromPlace().toString() : "");
        else address.setText(activeOrder.getToPlace() != null ? activeOrder.getToPlace().toString() : "");

        LinearLayout priceContainer = panelView.findViewById(R.id.priceContainer);
        TextView price = panelView.findViewById(R.id.activeOrderPrice);

        // compareTo ignores scale, so a fare of 0.00 also hides the price, as does any negative
        // fare.
        if(activeOrder.getTotalFare().compareTo(BigDecimal.ZERO) > 0) {
            price.setText(CurrencyUtils.formatDecimal(requireContext(), activeOrder.getTotalFare(), false));
            priceContainer.setVisibility(View.VISIBLE);
        } else priceContainer.setVisibility(View.GONE);

        TextView currencyText = panelView.findViewById(R.id.currencyText);
        currencyText.setText(CurrencyUtils.getCurrency(App.getAppContext()).symbol);

        LinearLayout layout = panelView.findViewById(R.id.activeOrderLayout);
        // Stand and pause are shown through the layout's hovered and enabled states rather than
        // through separate views.
        layout.setHovered(standing);
        layout.setEnabled(!paused);

        TextView customState = panelView.findViewById(R.id.activeOrderState);
        // Stand takes priority over pause; only when neither is set does the text come from the
        // order's status. At this point order and activeOrder are the same object.
        if (standing) {
            customState.setText(R.string.stand);
        } else if (paused) {
            customState.setText(R.string.pause);
        } else {
            customState.setText(order.getStatusText(getContext()));
        }

        // Even with an order, the panel stays hidden while navigation is unset or on an order
        // destination.
        if(!shouldShowPanel()) {
            panelView.setVisibility(View.GONE);
            return;
        }

        // True only when this call moves the panel from GONE to visible, so the showcase is tried
        // on that change and not on every fare update.
        boolean panelVisibilityHasChanged = panelView.getVisibility() == View.GONE;
        panelView.setVisibility(View.VISIBLE);

        if (panelVisibilityHasChanged) {
            // showOnce with a fixed key limits the showcase to its first showing. requireActivity
            // throws IllegalStateException when the fragment is detached, and that case is
            // skipped.
            try {
                new FancyShowCaseView.Builder(requireActivity())
                        .title(
                                getString(R.string.showcase_active_order)
                        )
                        .enableAutoTextPosition()
                        .focusOn(panelView)
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .showOnce("activeOrderPopup")
                        .closeOnTouch(true)
                        .build()
                        .show();
            } catch (IllegalStateException ignored) {}
        }
    }

    public static ActiveOrderFragment newInstance() {
        return new ActiveOrderFragment();
    }

    @Override
    public void onClick(View view) {
        // Taps do nothing without an order; otherwise the order screen receives its id under
        // "orderId".
        if(activeOrder == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", activeOrder.getId());

         navigateWithOptions(
                 R.id.orderFragment,
                 bundle,
                 NavOptionsFactory.defaultOptions()
         );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before the listener because binder callbacks can arrive off the main thread and
        // post their view work here.
        handler = new Handler(requireContext().getMainLooper());
        createQuanetroListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panelView = inflater.inflate(R.layout.fragment_active_order_panel, container, false);
        // Replays any state that updateOrder stored before the view existed.
        updateOrder(activeOrder, paused, standing);
        panelView.setOnClickListener(this);
        return panelView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // An empty bundle means there is no order. The class loader must be set before
                // getParcelable can rebuild an Order. The event carries no pause or stand flags,
                // so the stored ones are reused. A detached fragment's IllegalStateException is
                // ignored.
                eventBus.subscribe("SkatServiceState", 4, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, final Bundle data) {
                        data.setClassLoader(Order.class.getClassLoader());
                        Order order = data.isEmpty() ? null : (Order) data.getParcelable("activeOrder");
                        try {
                            updateOrder(order, paused, standing);
                        } catch (IllegalStateException ignored) {}
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        // Paired with the removal in onStop, so the listener is only attached while the fragment
        // is started.
        navController.addOnDestinationChangedListener(navigationListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        navController.removeOnDestinationChangedListener(navigationListener);
        super.onStop();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.registerTaximeterListener(quanetroListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // If the service reference is already gone, there is nothing to unregister.
        if (service == null)
            return;

        try {
            service.unregisterTaximeterListener(quanetroListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createQuanetroListener() {
        quanetroListener = new QuanetroCallback.Stub() {
            @Override
            public void onQuanetroDataUpdated(int orderId, QuanetroData data) {
                // Takes a local copy so the posted runnable changes the same order object even if
                // activeOrder is replaced in the meantime. Updates for any other order id are
                // dropped.
                final Order order = activeOrder;
                if (order == null || orderId != order.getId())
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The price arrives in hundredths: 12345 becomes 123.45, computed as a
                        // double and then turned into a BigDecimal.
                        order.setTotalFare(BigDecimal.valueOf((double) data.getPrice() / 100));
                        try {
                            // Unlike the event-bus path, this path takes its pause and stand flags
                            // from the taximeter data.
                            updateOrder(order, data.isPaused(), data.isStandTimeActive());
                        } catch (IllegalStateException ignored) {}
                    }
                });
            }

            @Override
            public void onOrderSelected(Order order) {
                // Unused
            }

            @Override
            public void onTripFinished(Order order, RentanexResult rentanexResult) {
                // Unused
            }

            @Override
            public void onRateApplied(int appliedRateId, Rate appliedRate) {
                // Unused
            }
        };
    }
}
