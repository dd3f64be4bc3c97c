/*
 * Shows one offered order with a countdown and lets the driver answer it: pick arrival minutes,
 * reject or skip, reserve or confirm a pre-order, or start navigation. Each action is a remote
 * call on `service` that sets `busy` and disables the buttons. The answer comes back through
 * `orderListener`, which posts to the main-thread `handler`. `onOrderUpdated` then re-enables the
 * buttons, redirects once to the order screen, or closes. The deadline comes from preferences or
 * the "timeoutTimestamp" argument; the `timer` drives `onTimeout`, which closes the screen when
 * time runs out. `onCreateView` must build `timeButtons` before `setBusy` or `bindOrderDetails`
 * touch them.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.clientdetails.ClientDetailsFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.navigator.NavigatorLauncher;

import app.orderdetails.OrderDetailsFragment;

import app.status.StatusCodes;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrderCallback;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import app.support.BackPressHandler;
import ui.ConfirmDialog;

import app.support.AppLog;
import app.support.NavOptionsFactory;
import app.support.StringUtils;
import app.support.TimeoutTask;

public class OrderAskFragment extends BaseFragment
        implements BackPressHandler, TimeoutTask.TimeoutListener {

    @SuppressLint("SimpleDateFormat")
    private final static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.GERMAN);

    /**
     * Taken from the "mode" argument. Modes 1 and 2 reject on cancel and mode 4 skips. Modes 3 and
     * 4 show the pre-order buttons instead of the time buttons. Mode 2 confirms through the
     * follow-up call and has its own status handling.
     */
    int mode = 0;
    Order order;
    View rootView;
    OrderDetailsFragment detailsFragment;
    /**
     * Loaded from preference "cfrmTime"; when true, choosing a time first asks for confirmation.
     */
    boolean confirmArrival = false;
    /**
     * Loaded from preference "cfrmReject" (default true); when true, the reject button asks before
     * rejecting.
     */
    boolean confirmReject = true;
    List<Button> timeButtons;
    /**
     * True while a request to the service is outstanding; it blocks repeated actions until
     * `onOrderUpdated` or a failed call clears it.
     */
    boolean busy;
    /**
     * Makes sure the redirect to the order screen happens at most once, even if more updates with
     * the same status arrive.
     */
    boolean redirected = false;

    /**
     * Absolute time in epoch milliseconds at which the offer expires.
     */
    long deadline;
    TimeoutTask timer = new TimeoutTask(this);
    /**
     * Bound to the main looper so that binder-thread callbacks can touch views.
     */
    Handler handler;

    SkatOrderCallback.Stub orderListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and the listener are created before the base class's onCreate runs, so both
        // exist before any of its setup.
        handler = new Handler(requireContext().getMainLooper());

        createOrderListener();
        super.onCreate(savedInstanceState);

        // Preferences held by `BaseFragment`, which are not the same call as the
        // `App.getAppPreferences` lookup used in `bindOrderDetails`.
        SharedPreferences preferences = this.preferences;
        confirmArrival = preferences.getBoolean("cfrmTime", false);
        confirmReject = preferences.getBoolean("cfrmReject", true);
        // Timeout in seconds, stored as text with a default of "15"; a non-numeric value makes
        // `parseInt` throw.
        String saved = preferences.getString("timeselect_timeout", "15");

        Objects.requireNonNull(saved);

        int seconds = Integer.parseInt(saved);
        // For example, the default "15" gives a deadline 15000 ms from now.
        deadline = System.currentTimeMillis() + Math.round(seconds * 1000);

        onTimeout();

        mode = getArguments().getInt("mode");

        // A positive deadline passed by the caller replaces the one computed from preferences; the
        // default -1, zero or a negative value leaves the computed one in place.
        long deadlineArg = getArguments().getLong("timeoutTimestamp", -1);
        if (deadlineArg > 0) {
            deadline = deadlineArg;
        }

        order = getArguments().getParcelable("order");

        // Without an order, none of the actions can work, so the user is told and the screen
        // navigates up.
        if (order == null) {
            Toast.makeText(requireContext(), "Order to show is not specified", Toast.LENGTH_SHORT)
                    .show();

            closeFragment();
        }
    }

    /**
     * Used by the back button. After confirmation it sends the rejection, then stops the timer and
     * closes without waiting for the service's answer.
     */
    public void confirmCancel() {
        if (order == null) return;
        if (busy) return;

        new ConfirmDialog(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectOrder();
                closeAndStopTimer();
            }
        });
    }

    /**
     * Picks the call from `mode`: 1 or 2 reject, 4 skips, and any other mode sends nothing but
     * still marks the fragment busy. Only a `RemoteException` clears busy here; otherwise it stays
     * set until an order update arrives.
     */
    public void rejectOrder() {
        if (busy) return;
        if (service == null) return;
        if (order == null) return;

        try {
            setBusy(true);

            switch (mode) {
                case 1:
                case 2:
                    service.rejectOrder(order.getId());
                    break;
                case 4:
                    service.skipOrder(order.getId());
                    break;
            }
        } catch (RemoteException e) {
            setBusy(false);
            e.printStackTrace();
        }
    }

    /**
     * The minutes come from the button's own label, which `bindOrderDetails` may have rewritten
     * from preferences. Mode 2 confirms a follow-up order by id; other modes call `confirmOrder`
     * with the minutes only, either at once or after a dialog when `confirmArrival` is set.
     */
    public void selectArrivalTime(View v) {
        if (order == null) return;
        if (busy) return;
        if (!isServiceConnected()) return;

        Button selectedButton = (Button) v;
        int minutes = Integer.parseInt(selectedButton.getText().toString());

        if (mode == 2) {
            try {
                setBusy(true);
                service.confirmFollowUpOrder(order.getId(), minutes);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (!confirmArrival) {
            try {
                setBusy(true);
                service.confirmOrder(minutes);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        // For a button labelled 10, the text is the arrival_confirmation string, then "10", then
        // the minutes_with_question_mark string.
        String message = getString(R.string.arrival_confirmation)
                + minutes
                + getString(R.string.minutes_with_question_mark);

        new ConfirmDialog(getContext(), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again because the service may have disconnected while the dialog was
                // open.
                if (!isServiceConnected()) return;

                try {
                    setBusy(true);
                    service.confirmOrder(minutes);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reserves the pre-order. Busy is set only after the remote call returns, so a failing call
     * leaves the buttons enabled.
     */
    public void acceptPreOrder() {
        if (order == null) return;
        if (busy) return;
        if (!isServiceConnected()) return;

        try {
            service.reserveOrder(order.getId());
            setBusy(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms a previously reserved order, with the same busy handling as `acceptPreOrder`.
     */
    public void acceptPreOrderConfirm() {
        if (order == null) return;
        if (busy) return;
        if (!isServiceConnected()) return;

        try {
            service.confirmReservedOrder(order.getId());
            setBusy(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike `confirmCancel`, this path does not stop the timer itself; `onPause` stops it when
     * the screen leaves.
     */
    public void onRejectClicked() {
        if (confirmReject) {
            new ConfirmDialog(getContext(), R.string.confirm_cancel_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshAndClose();
                }
            });

            return;
        }

        refreshAndClose();
    }

    /**
     * Routes from the last known device location to the order's pickup place; a remote failure is
     * reported as the service not running.
     */
    public void startNavigator() {
        if (order == null) return;
        if (!isServiceConnected()) return;

        try {
            NavigatorLauncher.navigateTo(requireActivity(), service.getLastLocation(), order.getFromPlace());
        } catch (RemoteException e) {
            Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the rejection and closes straight away; it does not wait for the status update.
     */
    void refreshAndClose() {
        rejectOrder();
        closeFragment();
    }

    /**
     * `navigateUp` can throw `IllegalStateException` when the controller is in an unusable state;
     * the error is only logged.
     */
    void closeFragment() {
        try {
            navController.navigateUp();
        } catch (IllegalStateException e) {
            AppLog.logError("OrderAskFragment", e.getMessage());
        }
    }

    /**
     * Handles an order state pushed by the service or fetched on resume. Updates for other orders
     * are ignored. A null status just ends the pending request. After that the checks run in
     * order: redirect, follow-up close, cancellation close, and otherwise re-enable the controls.
     */
    protected void onOrderUpdated(Order order) {
        if (null == this.order) return;
        if (null == order) return;
        if (!order.getId().equals(this.order.getId())) return;

        if (null == order.getStatus()) {
            setBusy(false);
            return;
        }

        // Redirect to OrderFragment
        if (mode != 2 && StatusCodes.isSpecialStatus(order.getStatus()) && !redirected) {
            redirected = true;

            Bundle args = new Bundle();
            args.putInt("orderId", order.getId());
            try {
                navController.navigate(R.id.orderFragment, args, NavOptionsFactory.fromController(navController));
            } catch (IllegalStateException e) {
            }
            return;
        }

        // In mode 2 the offer is finished once the status leaves the set that `isNotOneOrFive`
        // excludes.
        if (mode == 2 && StatusCodes.isNotOneOrFive(order.getStatus())) {
            closeFragment();
            return;
        }

        if (StatusCodes.isHighExceptHundred(order.getStatus())) {
            try {
                // `requireContext` throws when the fragment is detached; the toast is then
                // skipped, but the screen still closes.
                Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_LONG).show();
            } catch (IllegalStateException ignored) {
                ignored.printStackTrace();
            }

            closeFragment();
            return;
        }

        setBusy(false);
    }

    /**
     * Mode 3 shows only the reserve button, mode 4 only the confirm-reservation button, and every
     * other mode shows the arrival-time buttons.
     */
    public void updateButtonVisibility() {
        if (rootView == null) return;

        View btnPreOrderAccept = rootView.findViewById(R.id.acceptPreOrderButton);
        View btnPreOrderConfirm = rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        View timeButtonsContainer = rootView.findViewById(R.id.orderAskTimeButtonsContainer);

        if (mode == 3) {
            btnPreOrderConfirm.setVisibility(View.GONE);
            btnPreOrderAccept.setVisibility(View.VISIBLE);
            timeButtonsContainer.setVisibility(View.GONE);
        } else if (mode == 4) {
            btnPreOrderConfirm.setVisibility(View.VISIBLE);
            btnPreOrderAccept.setVisibility(View.GONE);
            timeButtonsContainer.setVisibility(View.GONE);
        } else {
            btnPreOrderConfirm.setVisibility(View.GONE);
            btnPreOrderAccept.setVisibility(View.GONE);
            timeButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is stored even without a view. With a view, `timeButtons` must already exist, which
     * `onCreateView` ensures before its own call here.
     */
    protected void setBusy(boolean isBusy) {
        busy = isBusy;
        if (rootView == null) return;

        for (int i = 0; i < timeButtons.size(); i++) {
            TextView btn = timeButtons.get(i);
            if (btn != null) {
                btn.setEnabled(!busy);
            }
        }

        Button button;

        button = (Button) rootView.findViewById(R.id.rejectButton);
        if (button != null) button.setEnabled(!busy);

        button = (Button) rootView.findViewById(R.id.acceptPreOrderButton);
        if (button != null) button.setEnabled(!busy);

        button = (Button) rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (button != null) button.setEnabled(!busy);
    }

    /**
     * Sets the priority stripe colour, relabels the time buttons from the "orderTimeChoose"
     * preference, and for a reserved order puts the reservation text in place of the countdown
     * label.
     */
    @SuppressLint("SetTextI18n")
    protected void bindOrderDetails(Order _order) {
        if (rootView == null) return;
        if (_order == null) return;

        SharedPreferences preferences = App.getAppPreferences(requireContext());

        LinearLayout priorityView = (LinearLayout) rootView.findViewById(R.id.priorityLevel);
        if (null != _order.getPriority()) {
            priorityView.setBackgroundColor(Color.parseColor(_order.getPriority().getBgColor()));
            priorityView.setVisibility(View.VISIBLE);
        } else {
            priorityView.setVisibility(View.GONE);
        }

        String timeChoose = preferences.getString("orderTimeChoose", "");

        if (!StringUtils.isEmpty(timeChoose)) {
            // For "5,10,20" the first three buttons read 5, 10 and 20, and the rest keep their
            // layout labels. An entry with spaces or letters makes `parseInt` throw.
            String[] tcArray = timeChoose.split(",");

            for (int i = 0; i < timeButtons.size(); i++) {
                TextView time = timeButtons.get(i);

                if (time != null) {
                    if (tcArray.length <= i) {
                        break;
                    }

                    int time_choose = Integer.parseInt(tcArray[i]);
                    time.setText(String.format(Locale.getDefault(), "%d", time_choose));
                }
            }
        }

        if (_order.isReserved()) {
            TextView tvTimerLabel = (TextView) rootView.findViewById(R.id.orderAskTimer);
            tvTimerLabel.setText(_order.getReservationText());
        }
    }

    /**
     * The timer is stopped first so that it cannot fire again on a closing screen.
     */
    protected void closeAndStopTimer() {
        timer.stop();
        closeFragment();
    }

    /**
     * Leaving for any destination other than this screen, the order screen or the two action
     * screens sends a rejection. It is registered in `onResume` and removed in `onPause`.
     */
    NavController.OnDestinationChangedListener navigationListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            if (destination.getId() != R.id.orderAskFragment &&
                    destination.getId() != R.id.orderFragment &&
                    destination.getId() != R.id.acceptOrderActionFragment &&
                    destination.getId() != R.id.rejectOrderActionFragment) {
                rejectOrder();
            }
        }
    };

    /**
     * Shows the straight-line distance to the pickup place in kilometres, for example 2345 m as
     * "2.35km". A missing location or a null `service` raises `NullPointerException`, which is
     * caught, and the field is hidden.
     */
    protected void updateDistance() {
        if (rootView == null) return;

        TextView distanceView = (TextView) rootView.findViewById(R.id.orderAskDistance);

        if (order != null && order.hasFromPlace() && order.getFromPlace().hasCoordinates()) {
            Location location = null;
            try {
                location = service.getLastLocation();

                Location orderLocation = new Location("");
                orderLocation.setLatitude(order.getFromPlace().getLatitude());
                orderLocation.setLongitude(order.getFromPlace().getLongitude());

                double distance = location.distanceTo(orderLocation) / 1000.0;
                distanceView.setText(String.format(Locale.US, "%.2fkm", distance));
            } catch (NullPointerException | RemoteException e) {
                distanceView.setVisibility(View.GONE);
            }
        } else {
            distanceView.setVisibility(View.GONE);
        }

    }

    /**
     * In mode 3, returning false lets the default back handling run. Other modes ask for
     * confirmation and consume the press.
     */
    @Override
    public boolean onBackPressed() {
        if (this.mode == 3)
            return false;

        confirmCancel();
        return true;
    }

    /**
     * Timer callback that shows the time left and closes once the deadline is reached. For
     * example, a deadline 15000 ms away shows about 15 seconds, and at 0 or below the screen
     * closes.
     */
    @Override
    public void onTimeout() {
        long now = System.currentTimeMillis();
        long timeLeft = deadline - now;

        if (rootView != null) {
            TextView tvTimerLabel = (TextView) rootView.findViewById(R.id.orderAskTimer);
            tvTimerLabel.setText(StringUtils.formatDuration(timeLeft,
                    false, true, true));
        }

        if (timeLeft <= 0) {
            AppLog.logDebug("OrderAskFragment", "Timeout order #" + order.getId()
                    + " reached: " + (timeLeft / 1000) + " sec = " + deadline + " vs " + now);
            closeAndStopTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_ask, container, false);

        // The details child is looked up by tag first so that a recreated view reuses the existing
        // fragment instead of adding a second one.
        if (rootView.findViewById(R.id.orderDetails) != null) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment");
            if (detailsFragment == null) {
                detailsFragment = OrderDetailsFragment.newInstance(order);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.orderDetails, detailsFragment, "OrderDetailsFragment");
                ft.commit();
            }
        }

        // Exactly six time buttons, in layout order; `bindOrderDetails` maps preference entries
        // onto them by this index.
        timeButtons = new ArrayList<Button>() {{
            add((Button) rootView.findViewById(R.id.timeButton1));
            add((Button) rootView.findViewById(R.id.timeButton2));
            add((Button) rootView.findViewById(R.id.timeButton3));
            add((Button) rootView.findViewById(R.id.timeButton4));
            add((Button) rootView.findViewById(R.id.timeButton5));
            add((Button) rootView.findViewById(R.id.timeButton6));
        }};

        for (Button b : timeButtons) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectArrivalTime(v);
                }
            });
        }

        // Now that `timeButtons` exists, this resets every control to enabled.
        setBusy(false);

        Button navigator = (Button) rootView.findViewById(R.id.startNavigatorButton);
        navigator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigator();
            }
        });

        Button preOrderAccept = (Button) rootView.findViewById(R.id.acceptPreOrderButton);
        if (preOrderAccept != null) {
            preOrderAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPreOrder();
                }});
        }

        Button reject = (Button) rootView.findViewById(R.id.rejectButton);
        if (reject != null) {
            reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRejectClicked();
                }
            });
        }

        Button preOrderConfirm = (Button) rootView.findViewById(R.id.acceptPreOrderConfirmButton);
        if (preOrderConfirm != null) {
            preOrderConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptPreOrderConfirm();
                }
            });
        }

        // The client details child is created only when none is attached yet; the transaction is
        // committed even when it holds no operation.
        if (rootView.findViewById(R.id.clientDetails) != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            ClientDetailsFragment clientFragment = (ClientDetailsFragment)
                    getChildFragmentManager().findFragmentById(R.id.clientDetails);

            if (clientFragment == null) {
                clientFragment = new ClientDetailsFragment();

                Bundle args = new Bundle();
                args.putParcelable("order", order);
                clientFragment.setArguments(args);

                transaction.add(R.id.clientDetails, clientFragment);
            }

            transaction.commit();
        }

        if (rootView.findViewById(R.id.orderAskDetails) != null) {
            detailsFragment = (OrderDetailsFragment) getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-waiting");

            if (detailsFragment == null) {
                // Passes 2 to `newInstance` in landscape and 0 otherwise.
                int orientation = getResources().getConfiguration().orientation;
                boolean addressFirst = orientation == Configuration.ORIENTATION_LANDSCAPE;
                detailsFragment = OrderDetailsFragment.newInstance(order, addressFirst ? 2 : 0);
            }

            // The replace runs even when the tagged fragment was found, which re-attaches it to
            // this container.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.orderAskDetails, detailsFragment, "OrderDetailsFragment-waiting");
            ft.commit();
        }

        updateButtonVisibility();

        bindOrderDetails(order);

        return rootView;
    }

    /**
     * Removing the navigation listener here means navigations while paused send no rejection.
     */
    @Override
    public void onPause() {
        timer.stop();
        navController.removeOnDestinationChangedListener(navigationListener);
        super.onPause();
    }

    /**
     * Registers the navigation listener, closes for a missing order or a status of at least 90,
     * starts the countdown unless the order is reserved or no deadline is set, and then re-reads
     * the order from the service.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.logDebug("OrderAskFragment", "onResume: " + (this.order != null ? this.order.toString() : "null"));

        navController.addOnDestinationChangedListener(navigationListener);

        if (this.order == null) {
            closeFragment();
            return;
        }

        if (StatusCodes.isAtLeast90(this.order.getStatus())) {
            Toast.makeText(requireContext(), R.string.order_cancelled, Toast.LENGTH_SHORT).show();
            closeFragment();
            return;
        }

        boolean noTimer = order == null
                || order.isReserved()
                || deadline <= 0;

        if (!noTimer) {
            timer.start(true);
        }

        // Runs on the activity so that a status change missed while paused is applied now.
        runOnActivity(this::refreshOrderFromService);
    }

    /**
     * Writes the same keys that `onCreate` reads from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", mode);
        outState.putLong("timeoutTimestamp", deadline);
        outState.putParcelable("order", order);

        super.onSaveInstanceState(outState);
    }

    /**
     * Registers for order changes before asking for the pending order, then fills in the distance.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            service.registerOrderChangeListener(orderListener);

            if (order != null && order.getId() != null) {
                service.getPendingOrder(order.getId());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        updateDistance();
    }

    /**
     * Fetches the latest state and passes it through the same path as pushed updates; a remote
     * failure is ignored.
     */
    private void refreshOrderFromService() {
        try {
            if (order != null && service != null) {
                onOrderUpdated(service.getOrder(order.getId()));
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Skips unregistering when the base class has already cleared `service`.
     */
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
     * Binder callbacks arrive off the main thread, so each update is posted to `handler` before it
     * touches views.
     */
    public void createOrderListener() {
        orderListener = new SkatOrderCallback.Stub() {
            @Override
            public void onOrderUpdated(Order nextState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OrderAskFragment.this.onOrderUpdated(nextState);
                    }
                });
            }

            @Override
            public void onOrderStatus(final int linkedOrderId, final int status) {
                // Ignore it for this fragment.
            }
        };
    }

}
