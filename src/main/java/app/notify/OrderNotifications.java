/*
 * Presents an incoming order offer as a colorized notification with take and reject actions, and
 * removes it again by order id. buildOrderNotification assembles the deep link, the dismiss intent
 * and an inbox of route points. showOrderNotification and hideOrderNotification both compute the
 * id from prefix "1004" and the order id, so they pair up only when given the same order id.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.support.AppLog;
import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

import androidx.navigation.NavDeepLinkBuilder;

public class OrderNotifications {
    public static Notification buildOrderNotification(Context context, Order order, long timeout, int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        // The order screen receives the whole order, the mode and the timeout timestamp; the same
        // PendingIntent backs both the tap and the take action.
        args.putParcelable("order", order);
        args.putLong("timeoutTimestamp", timeout);
        PendingIntent pendingIntent =
                new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.orderAskFragment)
                        .setArguments(args)
                        .createPendingIntent();

        NotificationCompat.Action takeAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_add,
                context.getResources().getString(R.string.take_order),
                pendingIntent
        ).build();

        Intent dismissIntent = new Intent(context, SkatService.class);
        dismissIntent.setAction("order.dismiss");
        dismissIntent.putExtra("order.order_id", order.getId());
        // The order id is the request code, so offers for different orders keep separate dismiss
        // intents, and FLAG_UPDATE_CURRENT refreshes an existing one for the same order.
        PendingIntent dismissPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getService(context, order.getId(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getService(context, order.getId(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action rejectAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_delete,
                context.getResources().getString(R.string.reject),
                dismissPendingIntent
        ).build();
        // Collects route lines in travel order: the start, or a placeholder when the start has no
        // text; each non-empty waypoint; then the destination if it has text. E.g. start "A",
        // waypoint "" and destination "B" give lines "A" and "B".
        List<String> points = new ArrayList<>();
        if (order.hasFromPlace()) {
            if (!StringUtils.isEmpty(order.getFromPlace().toString())) {
                points.add(order.getFromPlace().toString());
            } else {
                points.add(context.getString(R.string.point_has_coordinates_only));
            }
        }
        if (order.hasWaypoints()) {
            for (Place p: order.getWaypoints()) {
                if (!StringUtils.isEmpty(p.toString())) {
                    points.add(p.toString());
                }
            }
        }
        if (order.hasToPlace()) {
            if (!StringUtils.isEmpty(order.getToPlace().toString())) {
                points.add(order.getToPlace().toString());
            }
        }
        // The headline keeps the placeholder when no line was collected and otherwise becomes the
        // first line, "A" in the example above.
        String headline = context.getString(R.string.point_has_coordinates_only);
        NotificationCompat.InboxStyle orderInboxStyle = new NotificationCompat.InboxStyle();
        if (points.size() > 0) {
            for (String p : points) {
                orderInboxStyle.addLine(p);
            }
            headline = points.get(0);
        }
        // Auto-cancel is off, so tapping leaves the offer in place; a swipe fires the same dismiss
        // intent as the reject action.
        Notification notification = NotificationHelper
                .createBaseBuilder(context, "INCOMING_ORDERS")
                .setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground))
                .setColorized(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(dismissPendingIntent)
                .addAction(takeAction)
                .addAction(rejectAction)
                .setContentTitle(context.getString(R.string.new_order))
                .setContentText(headline)
                .setTicker(headline)
                .setStyle(orderInboxStyle)
                .build();
        return notification;
    }

    public static void hideOrderNotification(Context context, int orderId) {
        if (context == null) {
            return;
        }
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Order 42 maps to 5000000 + 42 % 2000000 = 5000042, the same id showOrderNotification
        // used.
        notificationMgr.cancel(NotificationHelper.getNotificationId("1004", orderId));
        AppLog.logWarning("OrderNotifications", "hide");
    }

    public static void showOrderNotification(Context context, Order order, long timeout, int mode) {
        if (context == null) {
            return;
        }
        Notification notification = buildOrderNotification(context, order, timeout, mode);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.notify(NotificationHelper.getNotificationId("1004", order.getId()), notification);
        AppLog.logWarning("OrderNotifications", "show");
    }
}
