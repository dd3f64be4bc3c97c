/*
 * Keeps the current notifications in a list guarded by that list's own monitor. After each change
 * it posts the whole list to the EventBus as one Bundle. showNotification adds or replaces an
 * entry, cancelNotification removes one, and setEnabled and refreshAll resend what is held. While
 * disabled, new entries are still stored, but they are not broadcast and no sound plays.
 */
package notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import app.events.EventBus;
import app.sound2.SoundPlayer;
import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager2 {
    Context context;
    EventBus eventBus;
    SoundPlayer soundPlayer;
    final List<NotificationItem> notifications = new ArrayList<>();
    boolean enabled = true;

    public NotificationManager2(Context context, EventBus eventBus, SoundPlayer soundPlayer) {
        this.context = context;
        this.eventBus = eventBus;
        this.soundPlayer = soundPlayer;
    }

    public int showNotification(int notificationId, Notification notification) {
        synchronized (notifications) {
            AppLog.logInfo("NotifyManager", "show: " + notificationId);

            NotificationItem cnotification = new NotificationItem(notificationId, notification);

            // Replace any earlier notification with the same id
            notifications.remove(cnotification);
            notifications.add(cnotification);

            // When disabled, the item is stored silently. It goes out with the next broadcast,
            // such as from setEnabled(true) or a cancel.
            if (enabled) {
                onNotificationUpdated(notificationId, notification);
                soundPlayer.playSound("sound:alert");
            }
            return notificationId;
        }
    }

    private void onNotificationUpdated(int notificationId, Notification notification) {
        sendNotifications();
    }

    /**
     * The Bundle carries two parallel lists in insertion order, so index i in notificationsIds is
     * the id of the Notification at index i in notifications.
     */
    private void sendNotifications() {
        synchronized (notifications) {
            final Bundle data = new Bundle();

            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Notification> list = new ArrayList<>();
            for (NotificationItem n : notifications) {
                ids.add(n.notificationId);
                list.add(n.notification);
            }
            data.putIntegerArrayList("notificationsIds", ids);
            data.putParcelableArrayList("notifications", list);

            eventBus.post(
                    "NotifyManager",
                    1,
                    data,
                    true
            );
        }
    }

    /**
     * Broadcasts even when the id was not present and even while disabled.
     */
    public void cancelNotification(int notificationId) {
        synchronized (notifications) {
            notifications.remove(new NotificationItem(notificationId));
            onNotificationRemoved(notificationId);
        }
    }

    /**
     * Posts the full list once per held item, so three items mean three identical posts. An empty
     * list means no post at all.
     */
    public void refreshAll() {
        synchronized (notifications) {
            for (NotificationItem notification : notifications) {
                onNotificationUpdated(notification.notificationId, notification.notification);
            }
        }
    }

    private void onNotificationRemoved(int notificationId) {
        sendNotifications();
    }

    /**
     * Resends the list whether enabled becomes true or false, and plays no sound.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshAll();
    }
}
