/*
 * Drives the screen shown while the driver waits for the client. It runs a free-waiting countdown,
 * embeds client and order details, and offers start, client-not-out and reject actions. Limits
 * come from preferences in onCreate, and the order's rate overrides the free time. Event bus
 * readings update the fare and pass the negated wait time to onTimerTick. onTimerTick sets
 * timedOut once the value reaches zero or below and redraws the buttons through updateViews.
 */
package app.order;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.clientdetails.ClientDetailsFragment;
import app.orderdetails.OrderDetailsFragment;
import app.orders.BaseOrderFragment;
import app.support.PreferenceFlags;
import app.support.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;

public class OrderWaitingClientFragment extends BaseOrderFragment {
    OrderDetailsFragment orderDetailsFragment;
    // финальное значение для таймера
    Long deadlineMillis;

    /**
     * The last value passed to onTimerTick; updateTimerText shows it.
     */
    long remainingMillis = 0;

    // флаг автозапуска с ожиданием
    boolean waitAutostart;

    // флаг разрешения отмены
    // по времени бесплатного ожидания
    boolean allowRejectAfterFree;
    /**
     * From "allow_reject"; when it is set, the reject button shows whether or not the free time is
     * over.
     */
    boolean allowReject;

    /**
     * Used until onCreate replaces it with the "free_timeout" preference or the rate's free
     * waiting time.
     */
    int freeTimeoutMinutes = 5;
    /**
     * Set once by onTimeExpired; it enables the client-not-out button and can reveal the reject
     * button.
     */
    boolean timedOut = false;

    /**
     * Does nothing before the view exists; the value is narrowed to int for formatDuration.
     */
    private void updateTimerText(final long text) {
        if(rootView == null)
            return;
        final TextView orderTimerText = rootView.findViewById(R.id.orderTimer);
        orderTimerText.setText(StringUtils.formatDuration(
                (int) text,
                false,
                true,
                true));
    }

    @Override
    public void updateViews() {
        // Prefers the reported delivery time and falls back to the recorded delivery time.
        Date deliveredTime = null;
        if(order != null) {
            deliveredTime = order.getDeliveryReported();
            if(deliveredTime == null)
                deliveredTime = order.getDelivered();
        }

        // попытка восстановить уже запущенный таймер
        if(order != null && deliveredTime != null)
        {
            final DateTime now = DateTime.now();
            final DateTime tripStartDateTime = new DateTime(deliveredTime);
            final int currentQuanetroTime = Seconds.secondsBetween(tripStartDateTime, now).getSeconds();
            // With a free time of 5 minutes and 120 s since delivery, this gives 300 − 120 = 180
            // s, so the deadline is the delivery time plus 180000 ms.
            deadlineMillis = deliveredTime.getTime() + ((((long) freeTimeoutMinutes) * 60 - currentQuanetroTime) * 1000);
        } else {
            // Without a delivery time the full free period is shown, e.g. 5 minutes passes 300.
            updateTimerText(freeTimeoutMinutes * 60L);
        }
        super.updateViews();

        if(rootView == null)
            return;

        Button btn = rootView.findViewById(R.id.orderClientNotOutButton);
        // The button is hidden in autostart mode and enabled only after the free time runs out.
        btn.setVisibility(waitAutostart ? View.GONE : View.VISIBLE);
        btn.setEnabled(timedOut);

        // показываем кнопку отмены заказа, если по ТП время уже вышло
        btn = rootView.findViewById(R.id.orderRejectButton);
        btn.setVisibility(allowReject || (timedOut && allowRejectAfterFree) ?
                View.VISIBLE : View.GONE);
    }

    public void onClientNotOut() {
        if(!isServiceReady()) return;
        try {
            // Asks the service to switch into wait mode.
            service.startWaitMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Клиент в машине: запуск таксометра ($ORDST;id;4)
    public void startTrip() {
        if(!isServiceReady()) return;
        try {
            service.startTrip(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onTimerTick(long millis) {
        remainingMillis = millis;
        updateTimerText(remainingMillis);

        // запустить функцию завершения ожидания
        if(remainingMillis <= 0 && !timedOut)
            onTimeExpired();
    }

    protected void onTimeExpired() {
        // Marking the timeout and redrawing lets the button rules in updateViews take effect.
        timedOut = true;
        updateViews();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class leaves order null, it is restored from the saved state under
        // "order".
        if(order == null)
            order = savedInstanceState.getParcelable("order");

        // получаем значения из настроек
        final SharedPreferences pref = App.getDefaultPreferences();

        waitAutostart = PreferenceFlags.isEnabled(pref, "wait_autostart");
        allowRejectAfterFree = PreferenceFlags.isEnabled(pref, "allow_reject_after_free_time");
        allowReject = PreferenceFlags.isEnabled(pref, "allow_reject");
        // "10" applies when the key is absent; a non-numeric value makes parseInt throw
        // NumberFormatException.
        freeTimeoutMinutes = Integer.parseInt(Objects.requireNonNull(pref.getString("free_timeout", "10")));
        // The rate's free waiting time takes priority over the preference.
        if(order != null && order.getRate() != null)
            freeTimeoutMinutes = order.getRate().getFreeWaitingTime();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        if(root != null) {
            if (root.findViewById(R.id.clientDetails) != null) {
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                ClientDetailsFragment details = (ClientDetailsFragment) getChildFragmentManager().findFragmentById(R.id.clientDetails);
                // A client details child is added only when the container holds none yet, so the
                // one restored on recreation is kept.
                if (details == null) {
                    details = new ClientDetailsFragment();
                    final Bundle args = new Bundle();
                    args.putParcelable("order", order);
                    details.setArguments(args);
                    transaction.add(R.id.clientDetails, details);
                }
                transaction.commit();
            }
            if (root.findViewById(R.id.confirmedOrderDetails) != null) {
                orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");
                if(orderDetailsFragment == null) {
                    int layout = 0;
                    int orientation = getResources().getConfiguration().orientation;

                    // The layout argument is 2 in landscape and 0 otherwise.
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                        layout = 2;

                    orderDetailsFragment = OrderDetailsFragment.newInstance(order, layout);
                }

                // The replace runs whether the child was found by tag or newly made.
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.confirmedOrderDetails, orderDetailsFragment, "OrderDetailsFragment-waiting");
                transaction.commit();
            }

            final Button clientNotOutButton = root.findViewById(R.id.orderClientNotOutButton);
            clientNotOutButton.setOnClickListener((@NonNull final View v) -> onClientNotOut());

            final Button startButton = root.findViewById(R.id.orderStartButton);
            startButton.setOnClickListener((@NonNull final View v) -> startTrip());

            final Button rejectButton = root.findViewById(R.id.orderRejectButton);
            rejectButton.setOnClickListener((@NonNull final View v) -> rejectOrder());
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() ->
            eventBus.subscribe("SkatServiceState", 5, new EventReceiver.ResultListener() {
                @Override
                public void onEventResult(final int index, @NonNull final Bundle data) {
                    data.setClassLoader(QuanetroData.class.getClassLoader());
                    final int orderId = data.getInt("orderId");

                    // As on the in-process screen, only readings for this order with a non-null
                    // "data" parcel are used.
                    if(orderId != order.getId())
                        return;

                    final QuanetroData inserted = data.getParcelable("data");
                    if(inserted == null)
                        return;

                    // обновляем цену
                    order.setTotalFare(BigDecimal.valueOf(inserted.getPrice() / 100.0));
                    // The timer receives the negated wait time.
                    onTimerTick(-inserted.getWaitTime());
                }
            })
        );
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_waiting_client;
    }
}
