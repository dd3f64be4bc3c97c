// Stands in for com.google.firebase:firebase-messaging (FirebaseMessaging), which is not served here:
// without Firebase Cloud Messaging there is no registration token, so getToken() completes with null.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Task.forResult(null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Task.forResult(null);
    }
}
