package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.order.OrderInProcessFragment;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.MainMenuFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/** The core the screens stand on: the bound service, its event channel and the meter's updates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.quanetro.task") // the meter's one-second timer follows the test clock
public class ServiceCoreTest {
    private StandIn server;
    private TestHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        TestHost.startService();
        TestHost.menuHintSeen();
        host = TestHost.host(R.navigation.authorized, R.id.mainMenuFragment, null);
        host.connectService();
        // Binding and the login both finish asynchronously. Each test relies on both waits passing
        // before it uses host.service; otherwise its calls reach a service that isn't online yet.
        TestHost.waitUntil("the activity to bind the service", () -> host.service != null);
        TestHost.waitUntil("the service to log in", () -> connected(host.service));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theActivityGetsAWorkingServiceAndHandsItToItsScreen() throws Exception {
        MainMenuFragment menu = (MainMenuFragment) screen();
        assertSame(host.service, menu.service);
        menu.service.sendRaw("$ADSLIST");
        // "->" lines are what the server sent. Seeing the ADSLIST reply shows the raw command went
        // over the service's socket and was answered.
        server.awaitLog("-> $ADSLIST;[{");
    }

    @Test
    public void anEventPostedByTheServiceReachesTheSubscribedScreen() throws Exception {
        // Waits for the news the login fetches, so the badge already counts it; the published item
        // then takes it to 2.
        server.awaitLog("-> $ADS");
        server.operator("news Новый тариф|<p>С понедельника</p>");
        TestHost.waitUntil("the menu's news badge to show 2", () -> "2".equals(badge(host.getString(R.string.open_ads))));
    }

    @Test
    public void theMetersTicksReachTheTripScreen() throws Exception {
        TestHost.waitUntil("the rates from the server", () -> !rates(host.service).isEmpty());
        ((MainMenuFragment) screen()).openOrderForRate(rates(host.service).get(0));
        TestHost.waitUntil("the trip screen", () -> trip() != null && trip().getView() != null);
        TextView time = trip().getView().findViewById(R.id.totalTimeText);
        // totalTimeText is set only by the screen's listener on ("SkatServiceState", 5), the meter's channel
        TestHost.waitUntil("a meter tick on the trip screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the meter's one-second timer
            return time.getText().length() > 0;
        });
    }

    /**
     * A RemoteException counts as no rates yet, so waitUntil keeps polling instead of failing.
     */
    private static List<Rate> rates(SkatService2 service) {
        try {
            return service.getRates();
        } catch (RemoteException e) {
            return new ArrayList<>();
        }
    }

    /**
     * A RemoteException counts as not connected, so the setUp wait keeps polling.
     */
    private static boolean connected(SkatService2 service) {
        try {
            return service.isConnected();
        } catch (RemoteException e) {
            return false;
        }
    }

    private Fragment screen() {
        return host.screen();
    }

    /**
     * The trip screen is the primary fragment of the order screen's child graph. This returns null
     * until both are laid out, so waitUntil can poll it.
     */
    private OrderInProcessFragment trip() {
        Fragment order = screen();
        if (order == null || order.getView() == null) return null;
        Fragment child = order.getChildFragmentManager().getPrimaryNavigationFragment();
        return child instanceof OrderInProcessFragment ? (OrderInProcessFragment) child : null;
    }

    /** The count badge of a menu item, as the menu's adapter renders the item. */
    private String badge(String title) {
        GridView grid = host.findViewById(R.id.mainMenuGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            TextView name = item.findViewById(R.id.mainMenuGridItemTitleText);
            TextView count = item.findViewById(R.id.mainMenuGridItemCountText);
            if (title.equals(name.getText().toString()) && count.getVisibility() == View.VISIBLE)
                return count.getText().toString();
        }
        return null;
    }
}
