/*
 * Shows and hides a persistent power-save warning. Both use prefix "1003", whose constant
 * generator returns id 3 for any argument, so this class keeps at most one such notification and
 * hiding always targets it.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

public class PowerSaveNotifications {
    public static Notification buildPowerSaveNotification(Context context) {
        // Ongoing and not auto-cancelled, so tapping leaves it in place; this class removes it
        // only through hidePowerSaveNotification.
        Notification notification = NotificationHelper
                .createBaseBuilder(context, "IMPORTANT.POWER_SAVE")
                .setColor(ContextCompat.getColor(context, R.color.mainButtonAccentedBackground))
                .setColorized(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.notify_power_save_header))
                .setContentText(context.getString(R.string.notify_power_save_text))
                .setTicker(context.getString(R.string.notify_power_save_text))
                .build();
        return notification;
    }

    public static void hidePowerSaveNotification(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.getNotificationId("1003", 0));
        AppLog.logWarning("PowerSaveNotifications", "hide");
    }

    public static void showPowerSaveNotification(Context context) {
        if (context == null) {
            return;
        }
        Notification notification = buildPowerSaveNotification(context);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under the same id updates the existing warning instead of adding another.
        notificationMgr.notify(NotificationHelper.getNotificationId("1003", 0), notification);
        AppLog.logWarning("PowerSaveNotifications", "show");
    }
}
