/*
 * Accepts the order being asked about and tells the service how many minutes until departure, then
 * leaves the screen. On each resume, acceptOrder takes the mode and order from the
 * orderAskFragment back-stack entry, or from the service's next pending order when that entry is
 * absent. The minutes are the gap between now and the "time" argument, clamped to the range of the
 * choices stored in preferences. The fragment pops itself once this is done, while only a loading
 * layout is shown.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders.actions;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.support.AppLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.navigation.NavBackStackEntry;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;

public class AcceptOrderActionFragment extends BaseFragment {

    /**
     * The pattern holds only time-of-day fields, so every parsed value falls on the same base day
     * and two parsed values can be subtracted directly.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:sss", Locale.GERMAN);

    private void acceptOrderSafely() {//Принятие заказа
        try {
            acceptOrder(); // принятие заказа с согласием на выезд через минимальное или выбранное время
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void acceptOrder() throws RemoteException { // принятие заказа с согласием на выезд через минимальное или выбранное время
        Order orderObj;
        int mode;

        // getBackStackEntry throws IllegalArgumentException when orderAskFragment is not on the
        // back stack, which sends control to the pending-order fallback below.
        try {
            NavBackStackEntry entry = navController.getBackStackEntry(R.id.orderAskFragment);
            mode = entry.getArguments().getInt("mode");
            orderObj = entry.getArguments().getParcelable("order");
        }
        catch (IllegalArgumentException e) {
            PendingOrder pendingOrder = service.getNextPendingOrder();
            mode = pendingOrder.getMode();
            orderObj = pendingOrder.getOrder();
        }

        if (orderObj != null) {
            try {
                // Formatting and reparsing the current time strips the date, which puts now on the
                // same base day as the parsed order time; dividing by 1000 gives seconds.
                Date nowDate = timeFormat.parse(timeFormat.format(new Date()));
                long nowMillis = nowDate.getTime() / 1000;
                // Only the text before the first '+' is parsed.
                String orderTime = requireArguments().getString("time").split("\\+")[0];
                AppLog.logWarning("AcceptOrderActionFragment", orderTime);

                Date orderDate = timeFormat.parse(orderTime);
                long orderMillis = orderDate.getTime() / 1000;
                // Rounds up to whole minutes: now 12:00:00 and order 12:07:30 give 450 s, then
                // 7.5, then 8. An order time earlier than now gives a negative value, which the
                // clamp below raises.
                int diffMinutes = (int) Math.ceil((double) (orderMillis - nowMillis) / 60);

                // The preference is a comma-separated list of integers; an entry that is not an
                // integer throws NumberFormatException, which the ParseException handler does not
                // catch.
                String[] transitTimeChoicesArr = preferences.getString("orderTimeChoose", "").split(",");
                List<Integer> transitMinutesChoices = new ArrayList<>();
                for (String choice: transitTimeChoicesArr)
                    transitMinutesChoices.add(Integer.parseInt(choice));

                int min = Collections.min(transitMinutesChoices);
                int max = Collections.max(transitMinutesChoices);
                // With choices "5,10,15", 8 stays 8, -3 becomes 5 and 40 becomes 15.
                if (diffMinutes < min)
                    diffMinutes = min;
                if (diffMinutes > max)
                    diffMinutes = max;

                // Mode 2 confirms by order id; every other mode confirms with the minutes alone.
                if (mode == 2) {
                    service.confirmFollowUpOrder(orderObj.getId(), diffMinutes);
                } else {
                    service.confirmOrder(diffMinutes);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not an order was found and whether or not the time parsed; only a
        // RemoteException from the service skips it.
        navController.popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(this::acceptOrderSafely);
    }
}
