package session;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Подписки водителя на push-темы (Firebase Cloud Messaging) по городу, службе и очереди:
 * при смене значения старая тема снимается, новая оформляется.
 */
public class SessionStore {

    // снимает подписку на тему прежнего значения (например, "city_12")
    public static void putValue(String key, String oldValue) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(key + "_" + oldValue);
    }

    // подписывает на тему нового значения
    public static void putNumber(String key, String newValue) {
        FirebaseMessaging.getInstance().subscribeToTopic(key + "_" + newValue);
    }
}
