// Stands in for com.google.firebase:firebase-messaging (FirebaseMessagingService), which is not served here:
// a plain Service whose callbacks are never called by a messaging backend.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
