package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

/**
 * Ключи и сообщения для отчётов об ошибках (Crashlytics).
 */
public class CrashReporter {

    // a report the driver sent from the error-report dialog
    public static class UserReport extends Exception {
        public UserReport(String message) {
            super(message);
        }
    }

    public static void setupCrashKeys(Context context) {
        SharedPreferences prefs = App.getAppPreferences(context);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        String login = prefs.getString("login", "");
        crashlytics.setUserId(login);
        crashlytics.setCustomKey("login", login);
        crashlytics.setCustomKey("server", prefs.getString("mainServer", "") + ":" + prefs.getString("mainPort", ""));
        crashlytics.setCustomKey("locale", prefs.getString("locale", ""));
        crashlytics.setCustomKey("theme", prefs.getString("theme", "dark"));
    }

    public static void reportUserMessage(String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
        crashlytics.recordException(new UserReport(message));
    }
}
