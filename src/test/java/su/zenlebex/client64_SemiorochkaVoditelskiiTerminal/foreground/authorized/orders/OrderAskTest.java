package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.support.NavOptionsFactory;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.PendingOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/**
 * An order the operator offers to the driver: the ask screen, accepted with an arrival time, rejected, or
 * left until it times out. The status panel (which opens the ask screen on onOrderStatusChanged, or from the
 * service's pending order when it comes back) can't be hosted, so the screen is opened from the pending order
 * the service keeps, with the arguments NavigationHelper.showPendingOrder gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PostingResultReceiver.class)
public class OrderAskTest {
    private StandIn server;
    private TestHost.Host host;
    private SkatService2 service;
    private PendingOrder pending;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        SkatService skat = TestHost.loggedIn(server);
        service = SkatService2.Stub.asInterface(skat.onBind(null));
        server.operator("offer 1001 A123");
        // The app has acknowledged receipt before its pending order is looked for.
        server.awaitLog("<- $RCV;1001");
        TestHost.waitUntil("the pending offer", () -> (pending = pending()) != null);
        Bundle args = new Bundle();
        args.putInt("mode", pending.getMode());
        args.putParcelable("order", pending.getOrder());
        args.putLong("timeoutTimestamp", pending.getTimeoutTimestamp());
        // the driver is on the districts screen when the offer is opened
        host = TestHost.bound(R.id.districtsFragment, null);
        host.navController().navigate(R.id.orderAskFragment, args);
        TestHost.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void acceptedWithAnArrivalTime() throws Exception {
        Button ten = host.findViewById(R.id.timeButton2);
        // The CFRM below carries this button's text, so it must be 10.
        assertEquals("10", ten.getText().toString());
        ten.performClick();
        server.awaitLog("<- $CFRM;1001;10");
        TestHost.waitUntil("the order screen", () -> current() == R.id.orderFragment);
    }

    @Test
    public void rejected() throws Exception {
        host.findViewById(R.id.rejectButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        server.awaitLog("<- $RJCT;1001;MANUAL");
        // The screen must leave the ask step; where it goes next is not fixed here.
        assertNotEquals(R.id.orderAskFragment, current());
    }

    /** The assistant's VIEW intent goes to MainActivity, whose URI the status panel navigates (handleDeepLink). */
    private void assistant(String link) {
        Uri uri = Uri.parse("semiorochka://assistant/order/" + link);
        // Checks that the manifest routes the link to MainActivity; the navigation is then done
        // directly, as the panel would.
        assertEquals(MainActivity.class.getName(), host.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0).activityInfo.name);
        host.navController().navigate(uri, NavOptionsFactory.create());
        TestHost.idle();
    }

    @Test
    public void acceptedByTheVoiceAssistant() throws Exception {
        LocalTime at = LocalTime.now().plusMinutes(10);   // "in 10 minutes", as the assistant gives a clock time
        // "%2B03" is an encoded "+03"; a bare "+" in a query decodes to a space.
        assistant("accept?time=" + at.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "%2B03");
        // past midnight the screen's difference of clock times is negative: the shortest choice
        server.awaitLog("<- $CFRM;1001;" + (at.isBefore(LocalTime.of(0, 10)) ? 5 : 10));
    }

    @Test
    public void rejectedByTheVoiceAssistant() throws Exception {
        assistant("reject");
        server.awaitLog("<- $RJCT;1001;MANUAL");
    }

    /**
     * The screen counts down against the clock (System.currentTimeMillis, its ticker System.nanoTime): the app's
     * classes are instrumented here so that their clock is Robolectric's, which the looper advances.
     */
    @Test
    @Config(instrumentedPackages = {"su.zenlebex.client64_SemiorochkaVoditelskiiTerminal", "app.quanetro.task"})
    public void timesOut() throws Exception {
        // the time to answer comes from the server's settings (timeselect_timeout)
        int seconds = Integer.parseInt(App.getDefaultPreferences().getString("timeselect_timeout", "15"));
        // With the default 15 s: still open at 14 s, gone by 16 s; the timeout is sent as a manual
        // rejection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertEquals(R.id.orderAskFragment, current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.id.districtsFragment, current());
        server.awaitLog("<- $RJCT;1001;MANUAL");
    }

    private PendingOrder pending() {
        try {
            return service.getNextPendingOrder();
        } catch (Exception e) {
            // Turns the checked exception into an error, since the waitUntil lambda can't throw
            // it.
            throw new AssertionError(e);
        }
    }

    private int current() {
        return host.navController().getCurrentDestination().getId();
    }
}
