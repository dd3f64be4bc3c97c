package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.StatusCallback;

/**
 * Test support. MainActivity's signature check closes the app under Robolectric, so screens are tested behind it:
 * the app's own activity layout and navigation graphs in a host activity, the real SkatService bound as Android
 * binds it, and the stand-in server reached through the app's settings. (StatusPanelFragment and
 * TopStatusPanelFragment cast their activity to MainActivity, so they can't be hosted here.)
 */
public class TestHost {

    /** Points the app's settings at the stand-in and logs in as driver A123 from its data file. */
    public static void configure(int port) {
        // commit writes the settings before the service is started and reads them.
        App.getDefaultPreferences().edit()
                .putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", "A123").putString("password", "secret")
                .putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true).commit();
        // The permissions are granted up front, so the app finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Starts the stand-in server and points the app's settings at it (configure). */
    public static StandIn standIn() throws Exception {
        StandIn server = new StandIn();
        configure(server.port);
        return server;
    }

    /** The main menu's messaging hint opens the status panel's drawer, which the host has not got: seen already. */
    public static void menuHintSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PrefShowCaseView", Context.MODE_PRIVATE).edit()
                .putBoolean("globalMessaging", true).commit();
    }

    /** Starts SkatService and waits until the stand-in has logged it in ($SID sent). */
    public static SkatService loggedIn(StandIn server) throws Exception {
        SkatService service = startService();
        server.awaitLog("-> $SID");
        return service;
    }

    /** Starts SkatService, hosts the inner graph at the destination, binds the service and waits for the login. */
    public static Host loggedIn(StandIn server, int destination) throws Exception {
        startService();
        Host host = host(R.navigation.authorized, destination, null);
        host.connectService();
        server.awaitLog("-> $SID");
        return host;
    }

    /** The operator offers the order and the driver accepts it (the ask screen's time button) in 10 minutes. */
    public static void accepted(StandIn server, SkatServiceBinder binder, int id) throws Exception {
        server.operator("offer " + id + " A123");
        // The offer arrives on the service's threads, so the test waits until the binder holds it
        // as pending.
        waitUntil("the offer", () -> binder.getPendingOrder(id) != null);   // the ask screen takes it
        binder.confirmOrder(10);                                             // and accepts it
        server.awaitLog("<- $CFRM;" + id + ";10");
    }

    /** The trip: order 1001 accepted, on place and started through the binder calls the order screens make. */
    public static void onTrip(StandIn server, SkatServiceBinder binder) throws Exception {
        accepted(server, binder, 1001);
        binder.reportOnPlace(1001);
        binder.startTrip(1001);
        // After startTrip the app sends status 4 for order 1001.
        server.awaitLog("<- $ORDST;1001;4");
    }

    /** Creates and starts SkatService and registers its binder for bindService. */
    public static SkatService startService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkatService.class);
        // startCommand(0, 1) uses flags 0 and start id 1. The binder is registered so every
        // bindService for this intent gets this same instance.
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
        // Navigation happens only after setup and idling, so the graph's start destination exists
        // first and the destination goes on top of it, with the arguments.
        host.navController().navigate(destination, args);
        idle();
        return host;
    }

    /**
     * Hosts the inner graph at the destination and binds the service as the loader screen / status panel has the
     * activity do (BaseFragment.dismissActivityDialogs → connectService).
     */
    public static Host bound(int destination, Bundle args) {
        Host host = host(R.navigation.authorized, destination, args);
        host.connectService();
        idle();
        return host;
    }

    /** Adds a panel to the inner NavHost (as StatusPanelFragment hosts it) and waits until it has the service. */
    public static <T extends BaseFragment> T panel(Host host, T panel) throws InterruptedException {
        Fragment navHost = host.getSupportFragmentManager().getPrimaryNavigationFragment();
        // commitNow attaches the panel at once, so its binding can start before the wait.
        navHost.getChildFragmentManager().beginTransaction().add(navHost.getId(), panel).commitNow();
        waitUntil("the panel bound to the service", () -> panel.service != null);
        return panel;
    }

    /** The text a view shows, its children's texts a line each. */
    public static String text(View v) {
        // A TextView gives its own text. A group gives each child's text followed by a newline,
        // and any other view gives "".
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
        return b.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the service's threads run until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall clock. The condition is checked after each idle, so one
        // that already holds returns without sleeping.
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
            // Without a "graph" extra the host uses the app's main layout and its outer graph.
            if (graph == 0) {
                setContentView(R.layout.activity_main);
                return;
            }
            NavHostFragment navHost = NavHostFragment.create(graph);
            // The NavHost is set as primary navigation fragment so screen() and navController()
            // can find it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, navHost)
                    .setPrimaryNavigationFragment(navHost).commitNow();
        }

        /** The screen the NavHost shows. */
        public Fragment screen() {
            // Returns null if the NavHost has no primary child yet.
            return getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager()
                    .getPrimaryNavigationFragment();
        }

        public NavController navController() {
            NavHostFragment host = (NavHostFragment) getSupportFragmentManager().getPrimaryNavigationFragment();
            return host.getNavController();
        }
    }

    /**
     * Robolectric's ResultReceiver shadow calls onReceiveResult on the sender's thread; Android posts it to the
     * receiver's handler (the app's EventReceivers use the main looper). This empty shadow lets Android's code run.
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
    }

    /** A StatusCallback (what StatusPanelFragment registers) that ignores everything; tests override what they note. */
    public static class Panel extends StatusCallback.Stub {
        @Override public void onStateChanged(int state) { }
        @Override public void onAmountUpdated(String name, double amount, int count) { }
        @Override public void onFlagChanged(boolean flag, int first, int second) { }
        @Override public void onMessage(String message, int code) { }
        @Override public void onNotification(int type, int code, boolean flag, String text) { }
        @Override public void onOrderAccepted(Order order, long time) { }
        @Override public void onOrderCanceled() { }
        @Override public void onOrderStatusChanged(Order order, int status, long time) { }
        @Override public void onPaymentRecorded(String name, double amount, String details) { }
        @Override public void onStarted() { }
        @Override public void onStopped() { }
        @Override public void onTariffUpdated(String name, double value) { }
        @Override public void onValueChanged(int value) { }
        @Override public void onWaitingChanged(int waiting) { }
    }
}
