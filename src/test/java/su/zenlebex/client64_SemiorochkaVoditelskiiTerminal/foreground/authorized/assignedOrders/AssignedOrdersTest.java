package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.assignedOrders;

import static org.junit.Assert.assertEquals;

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
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/** The driver's assigned orders, ordinary and pre-orders on their tabs; an order opens the order screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PostingResultReceiver.class)
public class AssignedOrdersTest {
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
    public void listsTheAcceptedOrderAndThePreOrderAndOpensTheOrder() throws Exception {
        SkatService skat = TestHost.loggedIn(server);
        SkatService2 service = SkatService2.Stub.asInterface(skat.onBind(null));
        // the driver accepts an offered order in 10 minutes and takes pre-order 1003 (the ask screen's calls)
        server.operator("offer 1001 A123");
        server.awaitLog("<- $RCV;1001");
        // Lets the offer reach the service before the answer. confirmOrder takes no id and answers
        // the offered order, e.g. 1001 with 10 minutes gives "$CFRM;1001;10".
        TestHost.idle();
        service.confirmOrder(10);
        server.awaitLog("<- $CFRM;1001;10");
        service.reserveOrder(1003);
        server.awaitLog("[A123] -> $RESORD;1003");

        // Hosted only after both orders exist, so the lists are filled from the server on opening.
        host = TestHost.bound(R.id.assignedOrdersFragment, null);
        // The screen asks for the pre-orders on opening, and the lists are read only after that
        // request.
        server.awaitLog("<- $GETRESORDS2");
        // Page 0 holds ordinary orders and page 1 pre-orders; each must hold only its own order.
        TestHost.waitUntil("both lists", () -> ids(list(0)).equals("1001") && ids(list(1)).equals("1003"));

        list(0).performItemClick(null, 0, 0);
        TestHost.idle();
        assertEquals(R.id.orderFragment, host.navController().getCurrentDestination().getId());
        // The order screen gets the tapped order's id as its orderId argument.
        assertEquals(1001, host.navController().getCurrentBackStackEntry().getArguments().getInt("orderId"));
    }

    private ListView list(int page) {
        AssignedOrdersFragment screen = (AssignedOrdersFragment) host.getSupportFragmentManager()
                .getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so a page
        // is found without its adapter.
        return screen.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.assignedOrdersViewPager + ":" + page)
                .requireView().findViewById(R.id.ordersList);
    }

    /**
     * Ids in list order, comma-joined, e.g. "1001" for one order and "1001,1003" for two.
     */
    private static String ids(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) b.append(b.length() == 0 ? "" : ",").append(((Order) list.getItemAtPosition(i)).getId());
        return b.toString();
    }
}
