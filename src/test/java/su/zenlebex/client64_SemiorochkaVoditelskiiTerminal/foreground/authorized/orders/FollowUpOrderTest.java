package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * An order offered "on the run" while the driver is on a trip (ORDONRUNJSON) is kept as a pending order of
 * mode 2 (OrderOnTheRunManager → askForOrder); the ask screen, opened from it as the status panel opens it (the
 * panel can't be hosted), binds it with an arrival time ($BINDORD), and the server's BINDOK makes it assigned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PostingResultReceiver.class)
public class FollowUpOrderTest {
    private StandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void followUpOrderOfferedOnATripIsBoundWithAnArrivalTime() throws Exception {
        server = TestHost.standIn();
        SkatService service = TestHost.loggedIn(server);
        SkatServiceBinder binder = (SkatServiceBinder) service.onBind(null);
        TestHost.onTrip(server, binder);                    // the trip: accepted, on place, started
        service.sendRaw("$GETORDSTATUS;1001");              // the stand-in has taken the trip's start in
        server.awaitLog("-> $ORDSTATUS;1001;4");

        server.operator("offer 1002 A123");
        server.awaitLog("-> $ORDONRUNJSON;");
        PendingOrder[] pending = new PendingOrder[1];
        // A one-element array, because the lambda can only capture effectively final locals.
        TestHost.waitUntil("the follow-up offer", () -> (pending[0] = binder.getPendingOrder(1002)) != null);
        // Mode 2 is how the on-the-run offer is kept, as opposed to one offered directly.
        assertEquals(2, pending[0].getMode());

        Bundle args = new Bundle();
        args.putInt("mode", pending[0].getMode());
        args.putParcelable("order", pending[0].getOrder());
        args.putLong("timeoutTimestamp", pending[0].getTimeoutTimestamp());
        TestHost.Host host = TestHost.bound(R.id.districtsFragment, null);
        host.navController().navigate(R.id.orderAskFragment, args);
        TestHost.idle();
        Button time = host.findViewById(R.id.timeButton1);
        time.performClick();
        // The arrival time sent is the button's own text, whatever the settings put on it.
        server.awaitLog("<- $BINDORD;1002;" + time.getText());
        server.awaitLog("-> $BINDOK;1002");
        // Integer.valueOf(2).equals avoids unboxing an order status that is still null.
        TestHost.waitUntil("the bound order", () -> Integer.valueOf(2).equals(service.orderRepository.orders.findOrderById(1002).getStatus()));
        assertEquals(1001, (int) service.orderSession.currentOrder.getId());   // the trip goes on
    }
}
