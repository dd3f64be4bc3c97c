/*
 * Main activity that holds the navigation host. On each resume it checks that the MD5 of the
 * package signature is in an accepted list and that no app listed in the "bannedapps" preference
 * is installed, exiting with a message if either check fails. VIEW intents with data are kept as
 * pendingIntent, and finishAction reports a status for one to Firebase user actions when it
 * carries an action token. Back presses go first to an open drawer, then to BackPressHandler
 * fragments in the outer and the nested navigation hosts.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.AssistActionBuilder;

import app.support.AppLog;
import app.support.CrashReporter;
import app.support.StringUtils;
import app.support.ThemeUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import app.support.BackPressHandler;
import app.support.PreferenceFlags;
import helpers.ActivityHelper;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.StatusPanelFragment;

public class MainActivity extends BaseActivity {

    /**
     * The VIEW intent held for later handling; finishAction clears it.
     */
    Intent pendingIntent;
    /**
     * Created in onCreate; the background checks post their exits through it so exitWithMessage
     * runs on the main thread.
     */
    Handler mainHandler;

    private void checkBannedApps() {
        // The scan of installed apps runs on a new thread so loading labels does not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug("MainActivity", "Check banned apps");

                String bannedapps = prefs.getString("bannedapps", "");
                if (StringUtils.isBlank(bannedapps)) {
                    return;
                }

                // Entries are compared exactly, with no trimming: in "a.b, c.d" the second entry
                // is " c.d" with a leading space and matches nothing.
                List<String> banned = Arrays.asList((bannedapps.split(",")));

                List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

                PackageManager pkgManager = getPackageManager();
                for (ApplicationInfo app: apps) {
                    String packageId = app.packageName;
                    String title = app.loadLabel(pkgManager).toString();
                    // An app matches by package name or by label; the first match ends the scan
                    // and posts an exit whose message ends with that app's label.
                    if (banned.contains(packageId) || banned.contains(title)) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                exitWithMessage(getString(R.string.restricted_software_detected) + title);
                            }
                        });

                        return;
                    }
                }
            }
        }).start();
    }

    @SuppressLint("PackageManagerGetSignatures")
    private String checkPackageSignature() {

        AppLog.logDebug("MainActivity", "Check package signature");

        // Accepted signature digests, written as 32-character lowercase hex.
        List<String> valid_md5 = Arrays.asList(new String[]{
            "1d331dc73c89bfcb0fa4fab79648a258",
            "068d7df2f95befc3552b214ca150e81c"
        });

        try {
            Signature sig = null;
            try {
                // Only the first signing certificate is checked; a RuntimeException leaves sig
                // null, which is reported as the package-info error.
                sig = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (sig != null) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] md5 = md.digest(sig.toByteArray());
                // Signum 1 makes the digest positive, and toString(16) drops leading zeros. "%32s"
                // pads the string on the left with spaces, which then become '0': a digest whose
                // first byte is 0x0f gives 31 hex digits and is padded back to a string starting
                // "0f".
                BigInteger bi = new BigInteger(1, md5);
                String md5_str = String.format("%32s", bi.toString(16)).replace(' ', '0');

                String error = null;
                AppLog.logDebug("skat", "md5: " + md5_str);

                boolean found = false;
                for (String valid : valid_md5) {


                    AppLog.logDebug("skat", "md5 " + md5_str + " == " + valid);
                    if (md5_str.equals(valid)) {
                        AppLog.logDebug("skat", "md5 signature is ok");
                        found = true;
                        break;
                    }
                }

                // No match returns the "modified" message; the method returns null only when a
                // digest matched.
                if (!found) {
                    error = getString(R.string.app_ismodified);
                    return error;
                }
            } else {
                return getString(R.string.packageinfo_error);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return getString(R.string.packageinfo_error);
        }
        return null;
    }

    private void verifySignatureAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; only a non-null error posts an exit to the main
                // thread.
                String error = computeSignatureError(MainActivity.this);

                if (error != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            exitWithMessage(error);
                        }
                    });
                }
            }
        }).start();
    }

    private void reportActionStatus(Intent data, String status) {
        // Only intents with this extra get a status report; without it, nothing is sent.
        String actionToken = data.getStringExtra("actions.fulfillment.extra.ACTION_TOKEN");
        if (actionToken == null) {
            // The request did not come from Google Assistant
            return;
        }
        Action action = new AssistActionBuilder()
                .setActionToken(actionToken)
                .setActionStatus(status)
                .build();
        FirebaseUserActions.getInstance(this).end(action);
    }

    public void finishAction(String status) {
        // Reports for the held intent, then drops it.
        reportActionStatus(pendingIntent, status);
        pendingIntent = null;
    }

    /**
     * Descends outer nav host, its primary fragment, and, if that is a StatusPanelFragment, its
     * nav host and primary fragment. It returns null when any level has another type or a fragment
     * manager throws.
     */
    public Fragment getCurrentFragment() {
        try {
            Fragment f = getSupportFragmentManager().getPrimaryNavigationFragment();
            if (f instanceof NavHostFragment) {
                f = f.getChildFragmentManager().getPrimaryNavigationFragment();
                if (f instanceof StatusPanelFragment) {
                    f = f.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (f instanceof NavHostFragment) {
                        f = f.getChildFragmentManager().getPrimaryNavigationFragment();
                        return f;
                    }
                }
            }
        } catch (IllegalStateException ignored) {
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.window);
        // An open drawer takes the back press before any fragment sees it.
        if (drawer != null && drawer.isOpen()) {
            drawer.close();
            return;
        }

        Fragment f = getSupportFragmentManager().getPrimaryNavigationFragment();
        if (f instanceof NavHostFragment) {
            f = f.getChildFragmentManager().getPrimaryNavigationFragment();

            // The outer screen gets the first chance; returning true consumes the press.
            if (f instanceof BackPressHandler) {
                if (((BackPressHandler) f).onBackPressed()) {
                    return;
                }
            }

            // Then the screen shown inside the status panel's own navigation host gets a chance.
            if (f instanceof StatusPanelFragment) {
                f = f.getChildFragmentManager().getPrimaryNavigationFragment();
                if (f instanceof NavHostFragment) {
                    f = f.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (f instanceof BackPressHandler) {
                        if (((BackPressHandler) f).onBackPressed()) {
                            return;
                        }
                    }
                }
            }
        }

        // Reached only when no handler consumed the press.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        // keep VIEW intents with data as pending instead of leaving them on the activity
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            pendingIntent = intent;
            // After this, getIntent() returns null until another intent is set.
            setIntent(null);
        }

        // pendingIntent is captured before super.onCreate, which can restore fragments.
        super.onCreate(savedInstanceState);
        CrashReporter.setupCrashKeys(this);

        setContentView(R.layout.activity_main);

        ActivityHelper.applyWindowDefaults(this);

        mainHandler = new Handler(getMainLooper());

        // Showing over the lock screen only happens with this preference enabled; onDestroy turns
        // it off again.
        if (PreferenceFlags.isEnabled(prefs, "keepKeyguardOff")) {
            showOverLockScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideOverLockScreen();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // keep VIEW intents with data as pending instead of passing them on
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            pendingIntent = intent;
            setIntent(null);
            // The VIEW intent is kept here, and super receives null instead of it.
            intent = null;
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks run on every resume, each on its own new thread.
        verifySignatureAsync();
        checkBannedApps();

        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Dark status-bar icons are used only for the light theme on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23 && ThemeUtils.getThemeStyle(this) == R.style.SkatTheme_Light)
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.backColor));

        // With a debugger attached, StrictMode logs every violation it detects on this thread and
        // in the VM.
        if (Debug.isDebuggerConnected()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        // Applied on every resume, this empty VM policy replaces any VM policy set just above; the
        // thread policy is not changed.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /**
     * Static entry point through which the worker thread runs the signature check.
     */
    static String computeSignatureError(MainActivity activity) {
        return activity.checkPackageSignature();
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }
}
