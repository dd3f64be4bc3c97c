package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import android.os.Bundle;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.assignedOrders.AssignedOrdersFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * A free pre-order is taken from the pre-orders screen, then confirmed when the dispatcher asks. The
 * confirmation question reaches the status panel (not hostable) as an order to ask in mode 4; here the ask
 * screen is opened from the service's pending order, as NavigationHelper.showPendingOrder does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PostingResultReceiver.class)
public class PreOrdersTest {
    private StandIn server;
    private TestHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void preOrderIsTakenAndConfirmed() throws Exception {
        SkatService skat = TestHost.startService();
        // The service's binder is taken directly, so the test can read the pending-order queue
        // that the status panel would otherwise read.
        SkatServiceBinder service = (SkatServiceBinder) skat.onBind(null);
        host = TestHost.bound(R.id.preOrdersFragment, null);
        server.awaitLog("<- $GETRESORDS2");
        // without the server feature rq.reservlists the free pre-orders ($RO) are listed with the driver's own ones,
        // on the pre-orders tab of the assigned orders the screen's button opens
        host.findViewById(R.id.showAssigned).performClick();
        TestHost.idle();
        assertEquals(R.id.assignedOrdersFragment, host.navController().getCurrentDestination().getId());
        TestHost.waitUntil("pre-order 1003 in the list", () -> list().getCount() == 1
                && ((Order) list().getItemAtPosition(0)).getId() == 1003);

        list().performItemClick(null, 0, 0);
        TestHost.idle();
        assertEquals(R.id.orderAskFragment, host.navController().getCurrentDestination().getId());
        host.findViewById(R.id.acceptPreOrderButton).performClick();
        server.awaitLog("<- $RESORD;1003");
        server.awaitLog("[A123] -> $RESORD;1003");

        server.operator("resconfirm 1003");
        // One-element holder, so the polling lambda can keep the order it found. Lambdas capture
        // only effectively final locals.
        PendingOrder[] pending = new PendingOrder[1];
        TestHost.waitUntil("the confirmation question", () -> (pending[0] = service.getNextPendingOrder()) != null);
        // Mode 4 is the ask-to-confirm case from the class comment. Any other mode would open the
        // ask screen for something else.
        assertEquals(4, pending[0].getMode());
        assertTrue("the pre-order notification", shadowOf(host.getSystemService(NotificationManager.class))
                .getAllNotifications().stream().anyMatch(n -> n.getChannelId().equals("IMPORTANT.PRE_ORDER")));
        // These keys must match what the ask screen reads from its arguments. The values are
        // copied from the pending order unchanged.
        Bundle args = new Bundle();
        args.putInt("mode", pending[0].getMode());
        args.putParcelable("order", pending[0].getOrder());
        args.putLong("timeoutTimestamp", pending[0].getTimeoutTimestamp());
        host.navController().navigate(R.id.orderAskFragment, args);
        TestHost.idle();
        host.findViewById(R.id.acceptPreOrderConfirmButton).performClick();
        server.awaitLog("<- $CFRMRESORD;1003;1");
    }

    private ListView list() {
        AssignedOrdersFragment screen = (AssignedOrdersFragment) host.getSupportFragmentManager()
                .getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Position 1
        // is the pre-orders tab.
        return screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.assignedOrdersViewPager + ":1")
                .requireView().findViewById(R.id.ordersList);
    }
}
