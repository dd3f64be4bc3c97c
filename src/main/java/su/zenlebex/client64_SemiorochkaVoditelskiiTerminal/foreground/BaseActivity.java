/*
 * Base activity that starts and binds the foreground service, then passes the resulting interface
 * to the event manager and to every BaseFragment in the fragment tree. After an unexpected
 * disconnect it retries binding five seconds later. Work that needs the service is queued through
 * runWhenConnected and run once binding completes. It also applies locale, theme and orientation
 * from shared preferences, recreating itself when locale or theme changes, and it unsubscribes all
 * events on pause. exitWithMessage stops the service and removes the whole task.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support.AppLog;
import app.support.LocaleManager;
import app.support.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

public abstract class BaseActivity extends FragmentActivity {

    protected SkatService2 service;
    /**
     * connecting is true from connectService until the connection callback finishes; finishing is
     * set once an exit begins.
     */
    protected boolean connecting, finishing;
    /**
     * unbound marks a deliberate disconnect, so onServiceDisconnected skips the reconnect.
     */
    protected boolean unbound;
    protected EventManager eventManager;
    protected SharedPreferences prefs;

    /**
     * Holds actions queued while the service is unavailable; the list is only touched inside
     * blocks synchronized on itself.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @SuppressLint("SourceLockedOrientationActivity")
    private void applyOrientation(Configuration config) {
        // Maps the "screen_orientation" preference: "port" gives sensor portrait, "alb" gives
        // sensor landscape, and any other value, including the default "auto", gives full user
        // rotation.
        String option = prefs.getString("screen_orientation", "auto");
        int orientation;
        if ("port".equals(option)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if ("alb".equals(option)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }

        // Orientation is only requested when it differs from the current request; an
        // IllegalStateException from the request is ignored.
        if (getRequestedOrientation() != orientation) {
            try {
                AppLog.logDebug("BaseActivity", "Set orientation to " + orientation);
                setRequestedOrientation(orientation);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Walks the fragment tree depth first. A BaseFragment gets the service and its children are
     * visited, a NavHostFragment only has its children visited, and any other fragment is skipped
     * with its subtree. Passing null detaches the service, and a fragment that throws
     * IllegalStateException is skipped.
     */
    private void attachServiceToFragments(List<Fragment> fragments, SkatService2 service) {
        for (Fragment fragment : fragments) {
            try {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).setService(service);
                    attachServiceToFragments(((BaseFragment) fragment).getChildFragmentManager().getFragments(), service);
                } else if(fragment instanceof NavHostFragment) {
                    attachServiceToFragments(fragment.getChildFragmentManager().getFragments(), service);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void exit() {
        exitWithMessage(null);
    }

    /**
     * Marks finishing, shows the optional toast, then asks the service to disconnect, unbinds and
     * stops it; any failure there is only logged, so the task is still finished.
     */
    public void exitWithMessage(String message) {
        finishing = true;
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        try {
            if (service != null) service.disconnect();
            disconnectService();
            stopService(new Intent(this, SkatService.class));
        } catch (Exception e) {
            AppLog.logDebug("BaseActivity", "Служба еще не запущена");
        }

	    finishAndRemoveTask();
	    // finishAffinity also closes the activities of this task below this one that share its
	    // affinity.
	    finishAffinity();
    }

    /**
     * Fragments receive the service before the queued actions run. Each action's exception is
     * recorded in Crashlytics so the remaining actions still run, and the queue is then emptied.
     */
    protected void onServiceBound() {

        attachServiceToFragments(getSupportFragmentManager().getFragments(), service);

        synchronized (pendingActions) {
            for (Runnable action : pendingActions) {
                try {
                    action.run();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            pendingActions.clear();
        }
    }

    // finish this activity and start the activities of the given stack instead
    public void startActivitiesFromStack(TaskStackBuilder stack) {
        // This activity finishes first, then each intent of the stack starts in order;
        // overridePendingTransition(0, 0) after each start turns off its animation.
        finish();
        for (Intent intent : stack.getIntents()) {
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    // run the argument when the the service is available
    protected void runWhenConnected(Runnable action) {
        // Runs at once only when bound and not mid-connection; otherwise the action waits in the
        // queue for onServiceBound.
        if (!connecting && service != null) {
            action.run();
        } else {
            synchronized (pendingActions) {
                pendingActions.add(action);
            }
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ib) {
            AppLog.logDebug("BaseActivity", "Connected to service");
            // Turns the binder into the service interface before the event manager and fragments
            // receive it.
            service = SkatService2.Stub.asInterface(ib);
            eventManager.setService(service);
            onServiceBound();
            // connecting is cleared only after onServiceBound has returned.
            connecting = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.logDebug("BaseActivity", "Disconnected from service");
            service = null;
            connecting = false;
            // Fragments get null so they stop using the lost service.
            detachServiceFromFragments();

            // A disconnect that follows disconnectService() is not retried; otherwise
            // connectService runs again after 5000 ms on the main handler.
            if (unbound) return;
            handler.postDelayed(this::reconnect, 5000);
        }

        private void reconnect() {
            connectService();
        }
    };

    public void connectService() {
        // This guard makes repeated calls do nothing while bound or while a bind is under way.
        if (service != null || connecting) return;
        unbound = false;
        connecting = true;

        Intent intent = new Intent(this, SkatService.class);
        // From API 26 the service is started as a foreground service, which must call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= 26)
            startForegroundService(intent);
        else
            startService(intent);
        // The service is both started and bound, so it keeps running after unbinding until
        // stopService is called.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    public void disconnectService() {
        unbound = true;
        connecting = false;
        try {
            // unbindService throws IllegalArgumentException when nothing is bound; in that case
            // fragments are detached directly.
            unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            detachServiceFromFragments();
        }
    }

    protected void showOverLockScreen() {
        // API 27 and above use the activity methods; older versions set the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and above the system is also asked to dismiss the keyguard, with no
            // callback.
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardManager != null) {
                mKeyguardManager.requestDismissKeyguard(this, null);
            }
        }
    }

    @Override
    public void finish() {
        // Unbinding on every finish sets unbound, so the disconnect callback does not schedule a
        // reconnect.
        disconnectService();
        super.finish();
    }

    protected void detachServiceFromFragments() {
        attachServiceToFragments(getSupportFragmentManager().getFragments(), null);
    }

    protected void hideOverLockScreen() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The event manager and prefs are set up before super.onCreate, which can restore
        // fragments.
        eventManager = new EventManager(this);

        prefs = App.getAppPreferences(this);
        LocaleManager.setLocale(this, prefs.getString("locale",
                LocaleManager.getDefaultLanguage(BaseActivity.this)));

        Resources.Theme is_theme = this.getTheme();
        Resources.Theme should_theme = ThemeUtils.getCurrentTheme();

        int is_theme_name = ThemeUtils.getThemeName(is_theme);
        int should_theme_name = ThemeUtils.getThemeName(should_theme);

        // If the current theme differs from the one ThemeUtils expects, the expected style is set
        // on both the application and the activity before super.onCreate.
        if (should_theme_name != is_theme_name) {
            getApplication().setTheme(ThemeUtils.getThemeStyle(this));
            setTheme(ThemeUtils.getThemeStyle(this));
        }

        super.onCreate(savedInstanceState);

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // A locale change applies the new locale and then recreates; a theme change only
                // recreates, because onCreate applies the theme again.
                if (key.equals("locale")) {
                    LocaleManager.setLocale(BaseActivity.this, prefs.getString("locale",
                            LocaleManager.getDefaultLanguage(BaseActivity.this)));
                    recreate();
                }
                else if (key.equals("theme")) {
                    recreate();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        disconnectService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Each pause drops every subscription and its stored id, so subscriptions must be made
        // again after resume.
        eventManager.unsubscribeAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is read again on each resume, so a changed preference applies the next time
        // the activity comes forward.
        applyOrientation(getResources().getConfiguration());
    }
}
