/*
 * Android Application that keeps its base context in a static field at startup, so static helpers
 * can open SharedPreferences by name through PreferencesProvider. onCreate copies the framework's
 * default preferences into the store named by defaultPreferencesName once, runs numbered
 * migrations on that store, then applies the saved locale. The static getters that depend on that
 * context return null until onCreate has stored it.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import android.app.Application;
import androidx.preference.PreferenceManager;

import app.sound2.SoundPlayer;
import app.support.LocaleManager;
import app.support.StringUtils;

import java.util.Map;

import app.support.PreferencesProvider;

public class App extends Application {
    /**
     * Store name used by getDefaultPreferences and getAppPreferences; it is public and non-final,
     * so changing it redirects both.
     */
    public static String defaultPreferencesName = "DEFAULT";
    private static Context appContext;

    public static SharedPreferences getPreferencesNamed(String name) {
        if (getAppContext() == null) return null;
        return PreferencesProvider.getPreferences(getAppContext(), name);
    }

    /**
     * Numbered migrations tracked by "lastMigration": each block runs only when the stored number
     * is below its own, then raises it. Version 1 rewrites any sound entry holding the system
     * notification sound URI to "default". A stored 0 runs it and saves 1; a stored 1 skips it.
     */
    public synchronized void migratePreferences(SharedPreferences p) {
        int curVersion = p.getInt("lastMigration", 0);
        if (curVersion < 1) {
            SharedPreferences.Editor editor = p.edit();
            for (String name : SoundPlayer.soundNames) {
                String sndUriString = p.getString(name, null);
                // Missing or empty entries are left untouched.
                if (!StringUtils.isNullOrEmpty(sndUriString) && sndUriString.equals("content://settings/system/notification_sound"))
                    editor.putString(name, "default");
            }
            editor.apply();
            curVersion = 1;
        }
        // Writes the reached number even when no block ran, so the key exists after the first
        // start.
        p.edit().putInt("lastMigration", curVersion).apply();
    }

    /**
     * One-time copy from the framework's default preferences, guarded by a "migrated" flag kept in
     * the source store. Only Boolean and String values are copied; ints, longs, floats and string
     * sets are not. commit() writes synchronously, so the copy is stored before the flag is set;
     * lint's ApplySharedPref warning is suppressed for these calls.
     */
    @SuppressLint("ApplySharedPref")
    public synchronized void migrateLegacyPreferences() {
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (defPref.getBoolean("migrated", false)) return;

        // Depends on appContext, which onCreate sets before calling this method.
        SharedPreferences pref = getDefaultPreferences();

        Map<String, ?> keysMap = defPref.getAll();
        SharedPreferences.Editor toEditor = pref.edit();
        // Clearing first leaves the target holding only the copied keys.
        toEditor.clear();

        for (String key : keysMap.keySet()) {
            Object keyValue = keysMap.get(key);
            if (keyValue instanceof Boolean) {
                toEditor.putBoolean(key, (Boolean) keyValue);
            } else if (keyValue instanceof String) {
                toEditor.putString(key, (String) keyValue);
            }
        }
        toEditor.commit();
        SharedPreferences.Editor fromEditor = defPref.edit();
        fromEditor.putBoolean("migrated", true);
        // The flag is written last. If the process stops before this commit, the next start
        // repeats the copy, which clears the target again first.
        fromEditor.commit();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app locale to the base context's resources after each configuration
        // change.
        LocaleManager.updateResourcesLocale(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: both migrations read preferences through this static context.
        App.appContext = getBaseContext();
        migrateLegacyPreferences();
        SharedPreferences pref = getDefaultPreferences();
        // Runs after the legacy copy, so the numbered migrations see the copied values.
        migratePreferences(pref);
        // Falls back to LocaleManager's default language when no "locale" value is saved.
        LocaleManager.setLocale(this, pref.getString("locale", LocaleManager.getDefaultLanguage(this)));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getAppContext() {
        return App.appContext;
    }

    public static SharedPreferences getDefaultPreferences() {
        return App.getPreferencesNamed(App.defaultPreferencesName);
    }

    /**
     * Unlike getDefaultPreferences, this uses the caller's context, so it works before onCreate
     * has stored appContext.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        if (context == null) return null;
        return PreferencesProvider.getPreferences(context, App.defaultPreferencesName);
    }
}
