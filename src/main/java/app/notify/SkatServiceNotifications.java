/*
 * Maintains the foreground notification of SkatService. One builder is created lazily and cached
 * in a static field; every update restyles that same builder and republishes it through
 * startForeground under the constant id 1 (prefix "0"). updateForegroundNotification derives a
 * status headline from the service state and inbox lines from the service's order strings or
 * current order, then passes both to showForegroundNotification.
 */
package app.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.support.AppLog;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

public class SkatServiceNotifications {
    /**
     * Shared across all calls: fields set on it persist, so content text from an earlier update
     * remains when a later update passes no messages.
     */
    @SuppressLint("StaticFieldLeak")
    static NotificationCompat.Builder foregroundBuilder;
    public static NotificationCompat.Builder getForegroundBuilder(Context context) {
        // Built only on the first call, from the first context passed in; later contexts are not
        // used for it.
        if (foregroundBuilder == null) {
            Intent appIntent = new Intent(context, MainActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.setAction(Intent.ACTION_MAIN);
            // Reopens the launcher activity with FLAG_ACTIVITY_CLEAR_TOP; from API 31 a mutability
            // flag is mandatory, earlier versions pass 0.
            PendingIntent appPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getActivity(context, 0, appIntent, 0);

            // Priority -1 (PRIORITY_LOW) replaces the base value 2, the sound is cleared and only
            // the first posting alerts, so repeated updates stay quiet.
            foregroundBuilder = NotificationHelper
                .createBaseBuilder(context, "SKAT")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(-1)
                .setColor(getForegroundBackgroundColor(context))
                .setContentIntent(appPendingIntent)
                .setContentTitle(context.getString(R.string.location_tracking))
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setWhen(0L);
        }
        return foregroundBuilder;
    }

    private static String getConnectionStatusText(SkatService service) {
        // State 1 reads as connecting, 2 and 3 as connected, and 0 or any other value as not
        // connected.
        switch (service.state) {
            case 1:
                return service.getString(R.string.skat_service_connecting);
            case 2:
            case 3:
                return service.getString(R.string.skat_service_connected);
            case 0:
            default:
                return service.getString(R.string.skat_service_not_connected);
        }
    }

    public static Notification buildForegroundNotification(Context context, String connectionStatusText, List<String> serviceStatusMessages) {
        NotificationCompat.InboxStyle receivedOrdersInboxStyle = new NotificationCompat.InboxStyle();
        receivedOrdersInboxStyle.setBigContentTitle(connectionStatusText);
        // Null or empty messages leave the inbox with only its big title, the connection status
        // text.
        if (serviceStatusMessages != null && serviceStatusMessages.size() > 0) {
            for (String p : serviceStatusMessages) {
                receivedOrdersInboxStyle.addLine(p);
            }
        }

        NotificationCompat.Builder builder = getForegroundBuilder(context)
            .setStyle(receivedOrdersInboxStyle);
        if (serviceStatusMessages != null && serviceStatusMessages.size() > 0) {
            builder.setContentText(serviceStatusMessages.get(0));
            builder.setTicker(serviceStatusMessages.get(0));
        }
        return builder.build();
    }

    /**
     * Starts from the service's order strings and fills the list only when it is empty: a working
     * line when there is no order session or current order, otherwise the current order's start
     * and destination texts, or an in-process line when it has neither. Fallback lines are added
     * to the list getOrderStrings returned.
     */
    private static List<String> getServiceStatusLines(SkatService service) {
        List<String> serviceOrderStrings = service.getOrderStrings();
        if (serviceOrderStrings.size() == 0) {
            Order currentOrder = (
                (service.orderSession != null)
                    ? service.orderSession.currentOrder
                    : null);
            if (currentOrder == null) {
                serviceOrderStrings.add(service.getString(R.string.skat_service_working));
            } else {
                if (currentOrder.hasFromPlace()) {
                    serviceOrderStrings.add(currentOrder.getFromPlace().toString());
                }
                if (currentOrder.hasToPlace()) {
                    serviceOrderStrings.add(currentOrder.getToPlace().toString());
                }
                if (serviceOrderStrings.size() == 0) {
                    serviceOrderStrings.add(service.getString(R.string.order_status_in_process));
                }
            }
        }
        return serviceOrderStrings;
    }

    public static void hideForegroundNotification(Service service) {
        if (service == null) {
            return;
        }
        AppLog.logWarning("SkatServiceNotifications", "hide");
        int notifyId = NotificationHelper.getNotificationId("0", 1);
        NotificationManager notificationMgr = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(notifyId);
    }

    public static void showForegroundNotification(Service service, String connectionStatusText, List<String> serviceStatusMessages) {
        if (service == null) {
            return;
        }
        Notification notification = buildForegroundNotification(service, connectionStatusText, serviceStatusMessages);
        AppLog.logWarning("SkatServiceNotifications", "show");
        // startForeground posts or updates the notification with id 1 and keeps the service in the
        // foreground; hideForegroundNotification cancels that same id.
        service.startForeground(NotificationHelper.getNotificationId("0", 1), notification);
    }

    private static int getForegroundBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.mainBackground);
    }

    public static void updateForegroundNotification(SkatService service) {
        showForegroundNotification(
                service,
                getConnectionStatusText(service),
                getServiceStatusLines(service));
    }
}
