package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/**
 * The app's start, with Robolectric as its host (the host's part only): the Application is created from the
 * manifest, SkatService is bound as Android would bind it, MainActivity is started from its launcher intent and
 * the screen it reaches is printed. Run: mvn -B test -Dtest=AppLauncher [-Dserver=127.0.0.1:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null && server.contains(":")) {
            App.getDefaultPreferences().edit()
                    .putString("mainServer", server.substring(0, server.lastIndexOf(':')))
                    .putString("mainPort", server.substring(server.lastIndexOf(':') + 1))
                    .commit();
        }

        Intent serviceIntent = new Intent(app, SkatService.class);
        // The service is created but never started, unlike TestHost.startService, and its binder
        // is registered for the activity's bindService.
        SkatService service = Robolectric.buildService(SkatService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, SkatService.class), service.onBind(serviceIntent));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen reached: " + visibleTexts(activity.getWindow().getDecorView()));

        // the package-signature and banned-apps checks run on their own threads and post back to the main looper
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (activity.isFinishing()) {
            System.out.println("The app closed: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Views that are not VISIBLE are skipped with their whole subtree, and empty texts are left
     * out.
     */
    static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
