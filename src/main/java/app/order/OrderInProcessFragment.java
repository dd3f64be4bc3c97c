/*
 * Drives the screen for an order whose meter is running. It shows fare, times, distance and tariff
 * parts, and passes the driver's taps (tariff, extras, stand, pause, stop, info) to the bound
 * service. Live meter readings arrive through the event bus subscription made in onResume, which
 * filters by order id and hands each reading to applyQuanetroData. Tariff changes come back
 * through the binder stub registered in registerListener and are replayed on the main thread.
 * Preference flags read in onCreate decide whether pause, tariff costs and the multi-order hint
 * appear. Direct service calls are first guarded by isServiceReady or a null check of service, and
 * a RemoteException is only printed.
 */
package app.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.extras.ExtrasDialog;
import app.orderdetails.OrderDetailsFragment;
import app.orders.BaseOrderFragment;
import orderdialog.OrderFinishDialogFragment;
import app.support.PreferenceFlags;
import app.sound2.CurrencyUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.RateChooseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.GlobalExtra;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.QuanetroData;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.QuanetroCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.rentanex.RentanexResult;

public class OrderInProcessFragment extends BaseOrderFragment implements RateChooseDialogFragment.OnRateChosenListener {
    /**
     * Set once in onCreate from the "rentanex_pause" flag; applyQuanetroData shows the pause
     * button only when it is true.
     */
    boolean pauseEnabled;
    /**
     * From the "showrate" flag; updateViews hides the stand and distance cost lines unless it is
     * true.
     */
    boolean showRate;
    /**
     * From the "rentanex_multi" flag; stopTaxometer then shows a details hint before stopping the
     * trip.
     */
    boolean multiMode;
    /**
     * Bound to the main looper in onCreate so binder callbacks can hand their work to the UI
     * thread.
     */
    Handler handler;

    OrderDetailsFragment orderDetailsFragment;

    /**
     * Binder stub built by createListener; the same instance is passed to both
     * registerTaximeterListener and unregisterTaximeterListener.
     */
    QuanetroCallback.Stub orderListener;

    /**
     * Neither rootView nor order is checked here, so callers must make sure both are set.
     */
    private void updatePriceText() {
        final TextView priceTextView = rootView.findViewById(R.id.quanetroPriceText);
        priceTextView.setText(CurrencyUtils.formatPrice(getContext(), order.getTotalFare(), true));
    }

    @Override
    public void updateViews() {
        super.updateViews();

        // The base update runs first; everything after it reads views and order, so it stops when
        // either is missing.
        if(rootView == null || order == null)
            return;

        final Button rateButton = rootView.findViewById(R.id.rateName);
        // Falls back to the generic tariff label when the order has no rate yet.
        rateButton.setText(order.hasRate() ? order.getRate().getLocalizedName() :
                requireContext().getString(R.string.rate));

        // Tariff change is blocked either by the order itself or by the "no_rate_change" flag;
        // onRateClick repeats the flag check and shows a toast.
        rateButton.setEnabled(!order.isDisableTariffChange()
                && !PreferenceFlags.isEnabled(preferences, "no_rate_change"));

        final Button orderExtrasButton = rootView.findViewById(R.id.orderExtrasButton);
        // The activated state marks that the order already carries extras.
        orderExtrasButton.setActivated(order.hasExtras());

        updatePriceText();

        final TextView standInfoPartsText = rootView.findViewById(R.id.standCostText);
        // Both cost lines share the showRate switch; their text is filled in by applyQuanetroData.
        standInfoPartsText.setVisibility(showRate ? View.VISIBLE : View.GONE);

        final TextView distanceInfoPartsText = rootView.findViewById(R.id.distanceCostText);
        distanceInfoPartsText.setVisibility(showRate ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRateChosen(Rate rate) {
        // Only the rate id is sent; the new rate reaches the screen later through onRateApplied in
        // orderListener.
        if(!isServiceReady()) return;

        try {
            service.changeRate(rate.getRateId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "no_rate_change" flag is checked again here, so a tap still gives a toast and never
     * opens the chooser, even if the button is enabled.
     */
    public void onRateClick()
    {
        // проверяем флажок!
        if(PreferenceFlags.isEnabled(preferences, "no_rate_change")) {
            // показываем сообщение и прекращаем обработку
            final Context ctx = requireContext();
            Toast.makeText(ctx, R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        // This fragment is passed as the listener, so the chosen rate arrives in onRateChosen.
        RateChooseDialogFragment.showRateChooser(this, service);
    }

    public void showExtras()
    {
        if(!isServiceReady())
            return;

        if(order == null)
            return;

        // The global extras list is fetched before the dialog is built; after a RemoteException no
        // dialog is shown.
        List<GlobalExtra> globalExtras;
        try {
            globalExtras = service.getGlobalExtras();
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }

        final ExtrasDialog dialog = new ExtrasDialog(requireContext(), service, order);
        // The dialog gets the order and service in its constructor and the global list through its
        // adapter before it is shown.
        dialog.extrasAdapter.setExtras(globalExtras);
        dialog.show();
    }

    public void showOrderInfo()
    {
        if(order == null)
            return;

        try
        {
            final AlertDialog.Builder orderInfoAlert = new AlertDialog.Builder(requireContext());

            orderInfoAlert.setTitle(R.string.order_info);

            // Each present part is followed by an empty entry, so after the join a blank line
            // separates the parts, e.g. service "S", client "C", note "N" give
            // "S<br/><br/>C<br/><br/>N".
            final ArrayList<CharSequence> summary = new ArrayList<>();

            if(order.hasService()) {
                if(!StringUtils.isNullOrEmpty(order.getService().getName())) {
                    summary.add(order.getService().getName());
                    summary.add("");
                }
            }
            if(order.hasClient()) {
                final String clientInfo = order.describeContactHtml(requireContext());
                if(clientInfo != null) {
                    summary.add(clientInfo);
                    summary.add("");
                }
            }
            // The note is appended whether or not a service or client part was added.
            summary.add(order.getNote());

            orderInfoAlert.setMessage(Html.fromHtml(TextUtils.join("<br/>", summary)));

            orderInfoAlert.setPositiveButton("OK", null);
            // The message view exists only after show, and only with LinkMovementMethod do links
            // in the HTML become tappable.
            AlertDialog dialog = orderInfoAlert.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception ex)
        {
            // Any failure while building or showing the dialog is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * The pause button label follows the next isPaused value that applyQuanetroData receives.
     */
    public void togglePause() {
        if(!isServiceReady()) return;

        try {
            service.togglePause(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The stand button hides once a reading reports stand time as active.
     */
    public void activateStand()
    {
        if(!isServiceReady()) return;

        try {
            service.activateStand();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onStopClick() {
        // With confirmActions set, stopping goes through a yes/no dialog and only "yes" calls
        // stopTaxometer.
        if(confirmActions) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.confirmation)
                    .setMessage(R.string.stop_taxometer_confirm)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopTaxometer();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        else {
            stopTaxometer();
        }
    }

    public void stopTaxometer()
    {
        if(!isServiceReady()) return;

        // With "askEnterPrice" the trip is not stopped here; the finish dialog receives the order
        // id and the current fare as a double instead.
        if(PreferenceFlags.isEnabled(preferences, "askEnterPrice")) {
            OrderFinishDialogFragment.show(getChildFragmentManager(), order.getId(),
                    order.getTotalFare().doubleValue());
            return;
        }

        // In multi mode the hint is shown and the trip is still stopped.
        if(multiMode)
            Toast.makeText(requireContext(), R.string.details_hint, Toast.LENGTH_SHORT).show();

        // нажали на кнопку стоп
        try {
            service.stopTrip(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every meter view from one reading and also writes the new fare into order.
     */
    public void applyQuanetroData(final QuanetroData data) {
        if(rootView == null) {
            return;
        }

        // getString and requireContext throw IllegalStateException when the fragment is detached;
        // the catch below then drops the rest of the reading.
        try {
            // обновляем цену
            order.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));
            updatePriceText();

            // время в стоянке, как приросло
            TextView tv = rootView.findViewById(R.id.standTimeText);
            tv.setText(StringUtils.formatDuration(data.getStandTime(), true, true,
                    true));

            // время в поездке
            tv = rootView.findViewById(R.id.totalTimeText);
            tv.setText(StringUtils.formatDuration(data.getAllTime(), true, true,
                    true));

            // общая дистанция, сколько проехали
            tv = rootView.findViewById(R.id.distanceText);
            // The distance is in metres: 2500 gives "2.50 km", with the decimal separator of the
            // default locale.
            tv.setText(String.format(Locale.getDefault(), "%.2f km",
                    (float) data.getDistance() / 1000));

            // плюс дополнительное инфо
            tv = rootView.findViewById(R.id.stopPauseText);
            // The stop time is printed as a whole number and the speed is rounded to whole km/h,
            // e.g. "3 (42 km/h)".
            tv.setText(String.format(Locale.getDefault(),
                    "%d (%.0f km/h)",
                    data.getStopTime(),
                    data.getSpeed()));

            // написать описание тарифа
            tv = rootView.findViewById(R.id.discountText);
            tv.setText(data.getDescription());
            // The tariff description line is hidden when the text is empty.
            tv.setVisibility(StringUtils.isEmpty(tv.getText()) ? View.GONE : View.VISIBLE);

            tv = rootView.findViewById(R.id.distanceCostText);
            // Both cost labels are format patterns from resources, filled with the reading's cost
            // values.
            tv.setText(String.format(getString(R.string.km_label), data.getDistanceCost()));

            tv = rootView.findViewById(R.id.standCostText);
            tv.setText(String.format(getString(R.string.stand_label), data.getStandCost()));

            // показываем кнопку стояния
            Button btn = rootView.findViewById(R.id.standActivateButton);
            // The stand button is offered only when stand time is not running and the stop time is
            // 0.
            btn.setVisibility(!data.isStandTimeActive() &&
                    data.getStopTime() == 0 ? View.VISIBLE : View.GONE);

            // показываем кнопку паузы
            btn = rootView.findViewById(R.id.pauseButton);
            btn.setVisibility(pauseEnabled ? View.VISIBLE : View.GONE);

            // A paused meter shows the start label, a running one the pause label.
            if(data.isPaused())
                btn.setText(R.string.start);
            else {
                btn.setText(R.string.pause);
            }
            LinearLayout layoutPause = rootView.findViewById(R.id.backgroundLayout);
            // The background layout is disabled while the meter is paused.
            layoutPause.setEnabled(!data.isPaused());

            final TextView statusTextView = rootView.findViewById(R.id.orderStatusText);
            // The status view is optional in the layout, hence the null check.
            if(statusTextView != null) {
                // по умолчанию красим базовым цветом
                statusTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));

                // Stand takes precedence over pause, and pause over the order's own status text;
                // an empty result hides the view.
                if(data.isStandTimeActive()){
                    statusTextView.setText(R.string.stand);
                    statusTextView.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.noteFontColor));
                } else if (data.isPaused())
                    statusTextView.setText(R.string.pause);
                else
                    statusTextView.setText(order.getStatusText(getContext()));

                statusTextView.setVisibility(StringUtils.isEmpty(statusTextView.getText()) ? View.GONE : View.VISIBLE);
            }
        } catch (IllegalStateException e) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and the binder stub are built before super.onCreate, so both already exist
        // if the base class reaches registerListener during its own onCreate.
        handler = new Handler(requireContext().getMainLooper());
        createListener();

        super.onCreate(savedInstanceState);
        // These flags are read only here, so later preference changes take effect only when the
        // fragment is recreated.
        pauseEnabled = PreferenceFlags.isEnabled(preferences, "rentanex_pause");
        showRate = PreferenceFlags.isEnabled(preferences, "showrate");
        multiMode = PreferenceFlags.isEnabled(preferences, "rentanex_multi");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        if(root != null) {
            // Order details are embedded only when the layout has that container; a child found by
            // tag is reused, so recreation does not add a second copy.
            if(root.findViewById(R.id.orderDetails) != null) {
                orderDetailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
                if (orderDetailsFragment == null) {
                    // Passes 1 as the layout argument; the waiting screen passes 0 or 2.
                    orderDetailsFragment = OrderDetailsFragment.newInstance(order, 1);

                    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.orderDetails, orderDetailsFragment, "OrderDetailsFragment");
                    transaction.commit();
                }
            }

            // кнопки тарифа
            root.findViewById(R.id.rateName).setOnClickListener((@NonNull final View v) -> onRateClick());
            root.findViewById(R.id.orderExtrasButton).setOnClickListener((@NonNull final View v) -> showExtras());

            // финальная цена
            root.findViewById(R.id.quanetroPriceText).setOnClickListener((@NonNull final View v) -> onPriceClick());

            // track block
            root.findViewById(R.id.standActivateButton).setOnClickListener((@NonNull final View v) -> activateStand());
            root.findViewById(R.id.taxShowInfoButton).setOnClickListener((@NonNull final View v) -> showOrderInfo());

            // управление
            root.findViewById(R.id.orderStopButton).setOnClickListener((@NonNull final View v) -> onStopClick());
            root.findViewById(R.id.pauseButton).setOnClickListener((@NonNull final View v) -> togglePause());
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only events for this order's id that carry a non-null "data" parcel reach
        // applyQuanetroData.
        runOnActivity(() ->
            eventBus.subscribe("SkatServiceState", 5, new EventReceiver.ResultListener() {
                @Override
                public void onEventResult(final int index, @NonNull final Bundle data) {
                    // The class loader must be set before getParcelable, or QuanetroData cannot be
                    // read back from the bundle.
                    data.setClassLoader(QuanetroData.class.getClassLoader());
                    final int orderId = data.getInt("orderId");

                    if(orderId != order.getId())
                        return;

                    final QuanetroData inserted = data.getParcelable("data");
                    if(inserted == null)
                        return;

                    // обновляем цену
                    order.setTotalFare(BigDecimal.valueOf(inserted.getPrice() / 100.0));

                    applyQuanetroData(inserted);
                }
            })
    );
    }


    @Override
    protected void registerListener() {
        // The base registration runs first; the taximeter callback is added only when a service is
        // bound.
        super.registerListener();

        if(service == null)
            return;
        try {
            service.registerTaximeterListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void unregisterListener() {
        // Mirrors registerListener and removes the same orderListener instance.
        super.unregisterListener();

        if(service == null)
            return;
        try {
            service.unregisterTaximeterListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_in_process;
    }

    /**
     * Only onRateApplied acts; the other callbacks are empty, and meter readings come through the
     * event bus instead.
     */
    public void createListener() {
        orderListener = new QuanetroCallback.Stub() {
            @Override
            public void onRateApplied(int orderId, Rate rate) {
                // Callbacks for other orders are ignored.
                if(orderId != order.getId())
                    return;

                // Binder callbacks run off the main thread, so the rate change and the setOrder
                // redraw are posted to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        order.setRate(rate);
                        setOrder(order);
                    }
                });
            }

            @Override
            public void onOrderSelected(Order order) { }

            @Override
            public void onQuanetroDataUpdated(int orderId, QuanetroData data) {
            }

            @Override
            public void onTripFinished(Order order, RentanexResult value) { }
        };
    }
}
