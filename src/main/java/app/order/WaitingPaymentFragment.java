/*
 * Shows the fare and waits for cash payment. The cash-accepted button counts down on each
 * PaymentTimer tick before it becomes usable, and a second button asks the service for the payment
 * status. The countdown survives recreation through the saved state under "timeout". The timer is
 * stopped in onPause and started in onResume. Accepting cash moves either to the order id the
 * service returns or back to the districts screen.
 */
package app.order;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.orders.BaseOrderFragment;
import app.sound2.CurrencyUtils;
import app.support.AppLog;
import app.support.NavOptionsFactory;
import app.quanetro.task.PeriodicTask;

import java.lang.ref.WeakReference;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class WaitingPaymentFragment extends BaseOrderFragment {
    /**
     * Holds this fragment only through a weak reference and calls tickCountdown on each tick.
     */
    private PaymentTimer paymentTimer;
    /**
     * Seconds left before the cash button is enabled; it starts at 60 and is restored in onCreate.
     */
    private int remainingSeconds = 60;

    /**
     * A positive id from acceptCashPayment opens that order's screen. Any other result, a
     * RemoteException or an unready service falls through to the districts screen.
     */
    public void onCashAcceptedClick() {
        if(isServiceReady()) {
            try {
                final int endOrderId = service.acceptCashPayment(order.getId());
                if (endOrderId > 0) {
                    AppLog.logDebug("WaitingPaymentViewFragment", "Show order #" + endOrderId);
                    final Bundle args = new Bundle();
                    args.putInt("orderId", endOrderId);
                    navigateWithOptions(R.id.orderFragment, args, NavOptionsFactory.fromController(navController));
                    return;
                }
            } catch (final RemoteException ignore) {}
        }

        try {
            // getBackStackEntry throws IllegalArgumentException when the districts screen is not
            // on the back stack; the catch then navigates there by action instead of popping back.
            navController.getBackStackEntry(R.id.districtsFragment);
            navController.popBackStack(R.id.districtsFragment, false);
        }
        catch (final IllegalArgumentException e) {
            navigateTo(R.id.action_orderFragment_to_districtsFragment);
        }
    }

    public void requestPaymentStatus() {
        if(!isServiceReady()) return;

        try {
            service.requestOrderStatus(order.getId());
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableCashAccepted() {
        final Button button = rootView.findViewById(R.id.cashAcceptedButton);
        // If the layout has no cash button, nothing changes.
        if(button == null)
            return;

        button.setEnabled(true);
        button.setText(getString(R.string.cash_accepted));
    }

    /**
     * Starting from 60, the label reads "(60)" down to "(1)"; the next tick sees 0, enables the
     * button and stops the timer.
     */
    public void tickCountdown() {
        if(rootView == null)
            return;

        final Button cashAcceptedButton = rootView.findViewById(R.id.cashAcceptedButton);
        if(cashAcceptedButton == null)
            return;

        if(remainingSeconds == 0) {
            enableCashAccepted();
            if(paymentTimer != null)
                paymentTimer.stop();
            return;
        }

        cashAcceptedButton.setText(String.format(Locale.ENGLISH, "%s (%d)",
                getString(R.string.cash_accepted), remainingSeconds));
        remainingSeconds--;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The constructor already starts the timer, and onResume starts it again.
        paymentTimer = new PaymentTimer(this);

        if(savedInstanceState == null)
            return;

        // Restores the countdown so that recreation does not reset it to 60.
        remainingSeconds = savedInstanceState.getInt("timeout", 60);
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        if(root != null) {
            final Button cashAcceptedButton = root.findViewById(R.id.cashAcceptedButton);
            cashAcceptedButton.setOnClickListener((@NonNull final View v) -> onCashAcceptedClick());

            final Button requestOrderPayStatus = root.findViewById(R.id.request_payment_status_button);
            requestOrderPayStatus.setOnClickListener((@NonNull final View v) -> requestPaymentStatus());

            final TextView orderPriceView = root.findViewById(R.id.orderPrice);
            // The price and currency views are optional in the layout, hence the null checks.
            if (orderPriceView != null)
                orderPriceView.setText(CurrencyUtils.formatPrice(requireContext(), order.getTotalFare(), false));

            final TextView orderCurrencyView = root.findViewById(R.id.priceCurrency);
            if (orderCurrencyView != null)
                orderCurrencyView.setText(CurrencyUtils.getCurrency(App.getAppContext()).symbol);
        }

        return root;
    }

    @Override
    public void onPause() {
        // Stopped here so no ticks reach the views while the fragment is paused.
        if(paymentTimer != null)
            paymentTimer.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(paymentTimer != null)
            paymentTimer.start(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        outState.putInt("timeout", remainingSeconds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_waiting_payment;
    }

    /**
     * A static class with a weak reference, so the timer does not keep the fragment alive; once
     * the fragment has been collected, the next tick stops the timer.
     */
    public static class PaymentTimer extends PeriodicTask {
        private final WeakReference<WaitingPaymentFragment> fragmentRef;

        public PaymentTimer(final WaitingPaymentFragment fragment) {
            super(false, 1000L);
            fragmentRef = new WeakReference<>(fragment);
            start(true);
        }

        @Override
        public void onTick() {
            final WaitingPaymentFragment ref = fragmentRef.get();
            if(ref == null)
                this.stop();
            else
                ref.tickCountdown();
        }
    }
}
