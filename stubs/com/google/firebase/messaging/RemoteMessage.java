// Stands in for com.google.firebase:firebase-messaging (RemoteMessage), which is not served here:
// a push message with its notification part (title, body) and send time.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;
    private final long sentTime;

    /**
     * Firebase builds messages from a Bundle or RemoteMessage.Builder; only this stub takes a
     * notification and a send time directly.
     */
    public RemoteMessage(Notification notification, long sentTime) {
        this.notification = notification;
        this.sentTime = sentTime;
    }

    public Notification getNotification() {
        return notification;
    }

    public long getSentTime() {
        return sentTime;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
