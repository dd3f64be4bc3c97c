/*
 * Pairs an Android Notification with its integer id. Equality looks only at the id, so an item
 * built from the id alone can remove a stored one from a list.
 */
package notification;

import android.app.Notification;

import java.util.Objects;

public class NotificationItem {
    public final int notificationId;
    public final Notification notification;

    public NotificationItem(int notificationId, Notification notification){
        this.notificationId = notificationId;
        this.notification = notification;
    }

    public NotificationItem(int notificationId){
        this.notificationId = notificationId;
        notification = null;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Reads the android.text extra. It throws NullPointerException if that extra is missing or the
     * item was built without a Notification.
     */
    public String getText() {
        CharSequence text = notification.extras.getCharSequence("android.text");
        Objects.requireNonNull(text);
        return text.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NotificationItem && notificationId == ((NotificationItem) obj).notificationId;
    }
}
