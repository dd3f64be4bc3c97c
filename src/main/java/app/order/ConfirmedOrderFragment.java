/*
 * Screen for a confirmed order. It counts down to the arrival deadline, checks an arrival report
 * against time and distance limits from preferences, and lets the user report arrival, start the
 * trip or reject the order. updateViews derives the deadline from the confirmation time plus the
 * bind minutes and starts a DeadlineTimer. On each tick the timer calls refreshTimer, which
 * recomputes and shows the seconds left. The timer is stopped in onPause and restarted in
 * onResume; arrival reports and trip starts go to the bound service.
 */
package app.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.orders.BaseOrderFragment;
import app.support.AppLog;
import app.support.StringUtils;

import app.quanetro.task.PeriodicTask;

import app.orderdetails.OrderDetailsFragment;

import app.clientdetails.ClientDetailsFragment;

import app.support.PreferenceFlags;

import java.util.Date;
import java.util.Objects;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;

public class ConfirmedOrderFragment extends BaseOrderFragment {
    OrderDetailsFragment detailsFragment;
    DeadlineTimer deadlineTimer;
    /**
     * Deadline in epoch milliseconds. It stays null until updateViews sees both a confirmation
     * time and bind minutes.
     */
    Long deadline;
    /**
     * Holds the seconds left until the deadline as last computed by refreshTimer, and goes
     * negative once the deadline has passed. confirmArrival compares it with maxInterval.
     */
    long elapsedSeconds = 0;
    boolean confirmRequired;
    /**
     * For maxInterval and maxDistance, 0 turns the matching arrival check off.
     */
    int maxInterval;
    int maxDistance;
    boolean onplaceRequired;
    boolean allowReject;

    private void showTimer(long interval) {
        // Does nothing until the fragment's view exists.
        if(rootView == null) return;

        TextView timerField = rootView.findViewById(R.id.orderTimer);

        timerField.setText(
            StringUtils.formatSecondsDuration((int) interval, false, true, true)
        );
    }

    @Override
    public void updateViews() {
        Date orderDate = order.getConfirmed();

        if (order != null && orderDate != null && order.getBindMinutes() != null) {
            // Example: confirmed at time T with 15 bind minutes gives a deadline of T + 900000 ms.
            deadline = orderDate.getTime() + order.getBindMinutes() * 60 * 1000;
        }

        int state = 0;
        if (order != null && order.getStatus() != null) {
            state = order.getStatus();
        }

        // State 10: the order is confirmed and the arrival countdown runs
        if (deadline != null && state == 10) {
            // The first pass with a deadline creates the timer; later passes only redraw from the
            // stored deadline.
            if (deadlineTimer == null) {
                deadlineTimer = new DeadlineTimer(this);
                deadlineTimer.start(true);
            } else {
                refreshTimer();
            }
        } else if (order != null && order.getBindMinutes() != null) {
            // Without a running countdown, the full bind period is shown as a fixed value; for
            // example, 15 minutes is shown as 900 seconds.
            showTimer(order.getBindMinutes()*60);
        }

        super.updateViews();

        if(rootView == null) return;

        Button startButton = rootView.findViewById(R.id.orderStartButton);
        // With onplace_is_required on, the start button stays disabled on this screen.
        startButton.setEnabled(!onplaceRequired);

        Button rejectButton = rootView.findViewById(R.id.orderRejectButton);
        rejectButton.setVisibility(order.isReserved() || allowReject ? View.VISIBLE : View.GONE);

        // For reserved orders, the timer field shows the reservation text in place of the
        // countdown drawn above.
        if(order.isReserved()) {
            TextView timerField = rootView.findViewById(R.id.orderTimer);

            timerField.setText(order.getReservationText());
        }
    }

    /**
     * Checks run in order: time window, then distance, then the optional confirmation dialog. The
     * first check that fails shows a toast and stops the report.
     */
    public void confirmArrival() {
        if (maxInterval > 0) {
            AppLog.logDebug("ConfirmedViewFragment", "On place max time interval " + maxInterval);

            // Because the value is the seconds left, a maxInterval of 300 with 420 seconds left
            // refuses the report as too early. With 300 or fewer seconds left, the check passes.
            if (elapsedSeconds > maxInterval) {
                Toast.makeText(getContext(), R.string.to_early_arrival, Toast.LENGTH_LONG).show();

                return;
            }
        }

        if (maxDistance > 0) {
            AppLog.logDebug("ConfirmedViewFragment", "On place max distance " + maxDistance);

            Location currentLocation = null;

            try {
                // Any failure here is reported as no GPS signal, including a call on an unbound
                // service.
                currentLocation = service.getLastLocation();
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();

                return;
            }

            if (currentLocation == null) {
                AppLog.logDebug("ConfirmedViewFragment", "No GPS location");

                Toast.makeText(getContext(), R.string.no_gps_signal, Toast.LENGTH_LONG).show();

                return;
            }

            Place from = order.getFromPlace();

            if(from == null) {
                AppLog.logDebug("ConfirmedViewFragment", "Order has no src");

                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();

                return;
            }

            Double targetLateitude = from.getLatitude();
            Double targetLongitude = from.getLongitude();

            // A point at exactly 0,0 is treated as having no coordinates.
            if (targetLateitude == null || targetLongitude == null ||
                    (targetLateitude == 0.0 && targetLongitude == 0.0)) {
                AppLog.logDebug("ConfirmedViewFragment", "Order has no src coorinates");

                Toast.makeText(getContext(), R.string.point_has_no_coordinates, Toast.LENGTH_LONG).show();

                return;
            }

            Location target = new Location(LocationManager.GPS_PROVIDER);

            target.setLongitude(targetLongitude);
            target.setLatitude(targetLateitude);

            // distanceTo returns metres. For example, 650 m against a limit of 500 is refused, and
            // the distance appears in the message.
            float distance = currentLocation.distanceTo(target);

            AppLog.logDebug("ConfirmedViewFragment", "Distance to src is " + distance);

            if (distance > (float) maxDistance) {
                AppLog.logDebug("ConfirmedViewFragment", "Distance is too high");

                Toast.makeText(getContext(),
                        String.format(getString(R.string.to_far_from_client), distance),
                        Toast.LENGTH_LONG).show();

                return;
            }
        }

        if (confirmRequired) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.have_you_arrived)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendArrivalConfirmation();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            sendArrivalConfirmation();
        }
    }

    public void sendArrivalConfirmation() {
        // Silent when the service is unbound; a RemoteException is only printed.
        if(!isServiceBound()) return;

        try {
            service.reportOnPlace(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Клиент в машине: запуск таксометра ($ORDST;id;4)
    public void startTrip() {
        // Silent when the service is unbound; a RemoteException is only printed.
        if(!isServiceBound()) return;

        try {
            service.startTrip(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void refreshTimer() {
        if (rootView == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Rounds to the nearest second: 1499 ms left shows 1, and 1500 ms shows 2.
        elapsedSeconds = Math.round((deadline - now)/1000.0);

        showTimer(elapsedSeconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or unparsable limit falls back to 0, which turns that check off; for example,
        // "abc" gives 0.
        try {
            maxInterval = Integer.parseInt(
                    Objects.requireNonNull(preferences.getString("onplaceMaxInterval", "0")));
        } catch (Exception e) {
            maxInterval = 0;
        }

        try {
            maxDistance = Integer.parseInt(
                    Objects.requireNonNull(preferences.getString("onplaceMaxDist", "0")));
        } catch (Exception e) {
            maxDistance = 0;
        }

        confirmRequired = PreferenceFlags.getFlag(preferences, "cfrmOnplace", true);
        onplaceRequired = PreferenceFlags.isEnabled(preferences, "onplace_is_required");
        allowReject = PreferenceFlags.isEnabled(preferences, "allow_reject");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            View clientDetailsView = view.findViewById(R.id.clientDetails);

            if (clientDetailsView != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                // An existing client details child is looked up by container id, so recreation
                // does not add a second one. The transaction is committed even when nothing was
                // added.
                ClientDetailsFragment frg =
                        (ClientDetailsFragment)getChildFragmentManager().findFragmentById(R.id.clientDetails);

                if (frg == null) {
                    frg = new ClientDetailsFragment();

                    Bundle args = new Bundle();
                    args.putParcelable("order", order);
                    frg.setArguments(args);

                    transaction.add(R.id.clientDetails, frg);
                }

                transaction.commit();
            }

            View detailsView = view.findViewById(R.id.confirmedOrderDetails);

            if (detailsView != null) {
                detailsFragment = (OrderDetailsFragment) getChildFragmentManager()
                        .findFragmentByTag("OrderDetailsFragment-confirmed");

                // Style 2 is chosen in landscape and 0 otherwise, but only when no details
                // fragment is already kept under the tag.
                if (detailsFragment == null) {
                    int style = 0;

                    switch (getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_LANDSCAPE:
                            style = 2;
                            break;
                    }

                    detailsFragment = OrderDetailsFragment.create(order, style);
                }

                FragmentTransaction transaction = getChildFragmentManager()
                        .beginTransaction();

                transaction.replace(R.id.confirmedOrderDetails, detailsFragment, "OrderDetailsFragment-confirmed");
                transaction.commit();
            }

            Button button = view.findViewById(R.id.orderOnPlaceButton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmArrival();
                }
            });

            button = view.findViewById(R.id.orderRejectButton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectOrder();
                }
            });

            button = view.findViewById(R.id.orderStartButton);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTrip();
                }
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        // Stops the ticks while the screen is paused. The timer object is kept so onResume can
        // restart it.
        if (deadlineTimer != null) {
            deadlineTimer.stop();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (deadlineTimer != null) {
            deadlineTimer.start(true);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_confirmed;
    }

    /**
     * Calls its owner's refreshTimer on each tick, and stops itself when it has no owner.
     */
    public static class DeadlineTimer extends PeriodicTask {
        ConfirmedOrderFragment   owner;

        public DeadlineTimer(final ConfirmedOrderFragment of) {
            super(false, 1000);
            start(true);

            owner = of;
        }

        @Override
        public void onTick() {
            if (owner == null) {
                stop();

                return;
            }

            owner.refreshTimer();
        }
    }
}
