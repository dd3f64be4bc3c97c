package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Preferences are not configured here, so the app starts as freshly installed.
     */
    @Test
    public void freshInstallOpensThePrivacyScreenAndTheSignatureCheckClosesTheApp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestHost.idle();

        NavHostFragment nav = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainNavHost);
        assertEquals(R.id.privacyFragment, nav.getNavController().getCurrentDestination().getId());
        TextView policy = activity.findViewById(R.id.privacyText);
        // The text is filled on its own thread, so the test waits for it before checking that it
        // is shown.
        TestHost.waitUntil("the policy text, rendered on its own thread", () -> policy.getText().length() > 0);
        assertTrue(policy.isShown());

        TestHost.waitUntil("the signature check to close the app", activity::isFinishing);
        assertEquals(app.getString(R.string.packageinfo_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appStartMovesLegacyPreferencesIntoTheNamedStore() {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(app);
        // The legacy store holds a content URI sound and a login. Migration must replace the sound
        // with "default", copy the login, record lastMigration 1 and mark the legacy store
        // migrated.
        legacy.edit().clear().putString("orderSound", "content://settings/system/notification_sound")
                .putString("login", "A123").commit();
        App.getDefaultPreferences().edit().clear().commit();

        // onCreate is called again directly so the migration runs on the stores prepared above.
        app.onCreate();

        SharedPreferences prefs = App.getDefaultPreferences();
        assertEquals("default", prefs.getString("orderSound", null));
        assertEquals("A123", prefs.getString("login", null));
        assertEquals(1, prefs.getInt("lastMigration", 0));
        assertTrue(legacy.getBoolean("migrated", false));
    }
}
