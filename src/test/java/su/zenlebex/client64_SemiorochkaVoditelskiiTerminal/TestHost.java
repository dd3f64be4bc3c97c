package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/**
 * Test support. MainActivity's signature check closes the app under Robolectric, so screens are tested behind it:
 * the app's own activity layout and navigation graphs in a host activity, the real SkatService bound as Android
 * binds it, and the stand-in server reached through the app's settings. (StatusPanelFragment and
 * TopStatusPanelFragment cast their activity to MainActivity, so they can't be hosted here.)
 */
public class TestHost {

    /** Points the app's settings at the stand-in and logs in as driver A123 from its data file. */
    public static void configure(int port) {
        App.getDefaultPreferences().edit()
                .putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", "A123").putString("password", "secret")
                .putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Creates and starts SkatService and registers its binder for bindService. */
    public static SkatService startService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkatService.class);
        SkatService service = Robolectric.buildService(SkatService.class, intent).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class), service.onBind(intent));
        return service;
    }

    /** Starts the host activity with the app's main layout (its NavHostFragment and the outer graph). */
    public static Host host() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        return host;
    }

    /**
     * Starts the host activity on a navigation graph of the app (e.g. R.navigation.authorized, the status panel's
     * inner graph) and navigates to the destination with the arguments, as the app's own actions do.
     */
    public static Host host(int graph, int destination, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("graph", graph);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        idle();
        host.navController().navigate(destination, args);
        idle();
        return host;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the service's threads run until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int graph = getIntent().getIntExtra("graph", 0);
            if (graph == 0) {
                setContentView(R.layout.activity_main);
                return;
            }
            NavHostFragment navHost = NavHostFragment.create(graph);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, navHost)
                    .setPrimaryNavigationFragment(navHost).commitNow();
        }

        public NavController navController() {
            NavHostFragment host = (NavHostFragment) getSupportFragmentManager().getPrimaryNavigationFragment();
            return host.getNavController();
        }
    }
}
