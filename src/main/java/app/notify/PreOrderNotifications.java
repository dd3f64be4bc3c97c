/*
 * Posts a reminder about a reserved order at the given display time, opening that order's screen
 * when tapped. The id comes from prefix "3" and the order id, so a second reminder for the same
 * order replaces the first.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

import androidx.navigation.NavDeepLinkBuilder;

public class PreOrderNotifications {
    public static Notification buildPreOrderNotification(Context context, Integer orderId, String displayDateTime) {
        Bundle args = new Bundle();
        // orderId is unboxed here, so a null id throws NullPointerException.
        args.putInt("orderId", orderId);
        PendingIntent pendingIntent = new NavDeepLinkBuilder(context)
                .setGraph(R.navigation.main)
                .setDestination(R.id.orderFragment)
                .setArguments(args)
                .createPendingIntent();

        // The text is the reserv_on string, a space, and displayDateTime exactly as the caller
        // formatted it.
        Notification notification = NotificationHelper
                .createBaseBuilder(context, "IMPORTANT.PRE_ORDER")
                .setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground))
                .setColorized(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reserv_on) + " " + displayDateTime)
                .setTicker(context.getString(R.string.reserv_on) + " " + displayDateTime)
                .build();
        return notification;
    }

    public static void showPreOrderNotification(Context context, Integer orderId, String displayDateTime) {
        if (context == null) {
            return;
        }
        Notification notification = buildPreOrderNotification(context, orderId, displayDateTime);

        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Range 3000000–4999999 holds 2000000 ids, so order 42 gets 3000042.
        notificationMgr.notify(NotificationHelper.getNotificationId("3", orderId), notification);
        AppLog.logWarning("PreOrderNotifications", "show");
    }
}
