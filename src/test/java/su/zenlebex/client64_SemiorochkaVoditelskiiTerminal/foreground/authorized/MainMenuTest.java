package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.exitdialog.ExitDialogFragment;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/**
 * The main menu grid and the advanced menu (the status panel's inner graph) against the stand-in: the host binds
 * the service as StatusPanelFragment.onResume does (dismissActivityDialogs → connectService).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private StandIn server;
    private TestHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        TestHost.menuHintSeen();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Hosts the inner graph at the destination, binds the service and waits for the login. */
    private BaseFragment start(int destination) throws Exception {
        // Logs in against the server, then hosts the inner graph at the destination.
        host = TestHost.loggedIn(server, destination);
        TestHost.waitUntil("the screen bound to the service", () -> current().service != null);
        return current();
    }

    private BaseFragment current() {
        return (BaseFragment) host.screen();
    }

    /**
     * Finds the item by its key, not its position, so the tests don't depend on the grid's order.
     * Fails when the key isn't shown.
     */
    private static void tap(BaseFragment menu, String key) {
        GridView grid = menu.getView().findViewById(R.id.mainMenuGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuAdapter.MenuItem) grid.getAdapter().getItem(i)).key.equals(key)) {
                // No view is passed; the position and the id are both i.
                grid.performItemClick(null, i, i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + key);
    }

    @Test
    public void gridOpensEachItemsScreen() throws Exception {
        start(R.id.mainMenuFragment);
        String[] keys = {"regions", "reservorders", "messages", "ads", "statistic", "advanced", "settings"};
        int[] screens = {R.id.districtsFragment, R.id.preOrdersFragment, R.id.globalChatChannelFragment,
                R.id.articlesListFragment, R.id.cabinetFragment, R.id.advancedMenuFragment, R.id.preferencesFragment};
        // Each item's screen is popped, so the next tap lands on the main menu again.
        for (int i = 0; i < keys.length; i++) {
            tap(current(), keys[i]);
            assertEquals(keys[i], screens[i], host.navController().getCurrentDestination().getId());
            host.navController().popBackStack();
            TestHost.idle();
        }
        // The taximeter item doesn't navigate. It adds the rate chooser to the menu's child
        // fragments, so it is checked after the loop.
        tap(current(), "rentanex");
        boolean rates = false;
        for (Fragment f : current().getChildFragmentManager().getFragments()) rates |= f instanceof RateChooseDialogFragment;
        assertTrue("the taximeter item opens the rate chooser", rates);
    }

    @Test
    public void busyFreeItemChangesTheDriversStateOnTheStandIn() throws Exception {
        App.getDefaultPreferences().edit().putString("changestatus_enable", "1").commit();
        start(R.id.mainMenuFragment);
        tap(current(), "changestatus");
        // The first tap sends busy state 3, and the item's title then offers the free state.
        server.awaitLog("<- $SETBUSYSTATE;3");
        TestHost.waitUntil("the item offers to become free", () -> firstItem().equals(host.getString(R.string.status_free)));
        // The operator's list shows the driver's state as the server holds it.
        server.operator("list");
        server.awaitLog("driver A123 online balance 1500.00 busy 3");
        tap(current(), "changestatus");
        server.awaitLog("<- $SETBUSYSTATE;0");
        TestHost.waitUntil("the item offers to become busy", () -> firstItem().equals(host.getString(R.string.status_busy)));
    }

    private String firstItem() {
        GridView grid = current().getView().findViewById(R.id.mainMenuGrid);
        TextView title = grid.getAdapter().getView(0, null, grid).findViewById(R.id.mainMenuGridItemTitleText);
        return title.getText().toString();
    }

    @Test
    public void advancedMenuSyncRequestsTheServersData() throws Exception {
        start(R.id.advancedMenuFragment);
        server.awaitLog("<- $GETPOLYGONS"); // the last request of the login
        String[] lines = {"<- $GETEXTRAS", "<- $GETSETTINGS", "<- $GETRTS", "<- $GETORDERTIMES", "<- $GETRATEREGIONS",
                "<- $GETRGNS", "<- $GETSMSTMPLTS"};
        // The login has already sent these requests. Counting first and expecting exactly one more
        // each shows the sync sends every request once.
        int[] before = new int[lines.length];
        for (int i = 0; i < lines.length; i++) before[i] = logged(lines[i]);
        tap(current(), "sync");
        for (int i = 0; i < lines.length; i++) {
            // A final copy of i for the lambda.
            int index = i;
            TestHost.waitUntil(lines[i], () -> logged(lines[index]) == before[index] + 1);
        }
    }

    /** How many lines of the stand-in's log (StandIn keeps it private) hold the text. */
    @SuppressWarnings("unchecked")
    private int logged(String text) {
        try {
            java.lang.reflect.Field field = StandIn.class.getDeclaredField("log");
            field.setAccessible(true);
            java.util.List<String> log = (java.util.List<String>) field.get(server);
            synchronized (log) {
                int n = 0;
                for (String line : log) if (line.endsWith(text)) n++;
                return n;
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing log field fails the test here.
            throw new AssertionError(e);
        }
    }

    @Test
    public void exitAfterTheCountdownClosesTheAppAndTheService() throws Exception {
        start(R.id.mainMenuFragment);
        tap(current(), "exit");
        ExitDialogFragment dialog = (ExitDialogFragment) current().getChildFragmentManager().findFragmentByTag("exit");
        Button exit = dialog.getDialog().findViewById(R.id.exitButton);
        // The button starts disabled, its label counting down from 10.
        assertFalse(exit.isEnabled());
        assertEquals("(10) " + host.getString(R.string.exit), exit.getText().toString());
        // the countdown (PeriodicTask) counts real seconds (System.nanoTime)
        for (long end = System.currentTimeMillis() + 12000; !exit.isEnabled() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(exit.getText().toString(), exit.isEnabled());
        assertEquals(host.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        TestHost.idle();
        assertTrue(host.isFinishing());
        // The stopped service must be the app's SkatService.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(SkatService.class.getName(), stopped.getComponent().getClassName());
        server.awaitLog("<- $EXIT");   // the server is told the driver left before the socket closes
        server.awaitLog("[A123] closed");
    }
}
