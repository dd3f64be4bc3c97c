// Stands in for com.google.firebase:firebase-crashlytics (FirebaseCrashlytics), which is not served here:
// log lines, recorded exceptions and custom keys go to android.util.Log instead of the Crashlytics backend.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user = " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
