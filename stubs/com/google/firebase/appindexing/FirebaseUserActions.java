// Stands in for com.google.firebase:firebase-appindexing (FirebaseUserActions), which is not served here:
// there is no Google Assistant to report to, so an ended action is only logged.
package com.google.firebase.appindexing;

import android.content.Context;
import android.util.Log;

public class FirebaseUserActions {
    private static FirebaseUserActions instance;

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) instance = new FirebaseUserActions();
        return instance;
    }

    /**
     * Returns void; the library returns Task<Void>.
     */
    public void end(Action action) {
        Log.i("FirebaseUserActions", "action " + action.getActionToken() + " ended: " + action.getActionStatus());
    }
}
