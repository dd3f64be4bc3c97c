package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notify.NotificationHelper;
import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

/**
 * Push messages (Firebase Cloud Messaging): shows them as "PUSH" notifications and keeps the registration token.
 */
public class FCMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMessagingService";
    private static final String PREF_TOKEN = "fcmToken";

    private static void storeToken(String token) {
        SharedPreferences prefs = App.getDefaultPreferences();
        prefs.edit().putString(PREF_TOKEN, token).apply();
        AppLog.logDebug(TAG, "push token: " + token);
    }

    // asks Firebase for the token when none is kept yet
    public static void sendTokenIfNeeded() {
        if (App.getDefaultPreferences().getString(PREF_TOKEN, null) != null) return;
        sendToken();
    }

    // takes the current token from Firebase and keeps it
    public static void sendToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                storeToken(task.getResult());
            } else {
                AppLog.logWarning(TAG, "push token is not available");
            }
        });
    }

    // the driver's location changed: refresh the token kept for it
    public static void refreshSubscription() {
        sendToken();
    }

    @Override
    public void onNewToken(String token) {
        storeToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationHelper.showPushNotification(this, message);
    }
}
