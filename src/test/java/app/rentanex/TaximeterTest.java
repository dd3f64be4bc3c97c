package app.rentanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.order.OrderInProcessFragment;
import app.order.OrderWaitingClientFragment;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * The taximeter (Rentanex, its counters and one-second tasks) counting an order end to end against the stand-in, as
 * the driver runs it on the order screens: GPS fixes go in through the LocationManager, time through the main
 * looper's clock (PeriodicTask is instrumented so that its System.nanoTime follows that clock). The counters' own
 * rules are tested in TaxCountersTest and TaxCounterPauseTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.quanetro.task")
public class TaximeterTest {
    private StandIn server;
    private SkatService service;
    private SkatServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        service = TestHost.loggedIn(server);
        binder = (SkatServiceBinder) service.onBind(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The screen currently shown in the order screen's inner navigation.
     */
    private static Fragment stage(TestHost.Host host) {
        return host.screen().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static View view(TestHost.Host host, int id) {
        return stage(host).requireView().findViewById(id);
    }

    private static void tap(TestHost.Host host, int button) {
        View view = view(host, button);
        // performClick would run the listener even on a hidden or disabled button, so this checks
        // the driver could actually tap it.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        TestHost.idle();
    }

    /**
     * Moves the main looper's clock. Through the instrumented package, PeriodicTask's one-second
     * tasks follow it.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A GPS fix from the driver's phone. */
    private static void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        // The fix's time is taken from the looper-driven clock, like the tasks, not from wall
        // time.
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        TestHost.idle();
    }

    private static String price(TestHost.Host host) {
        return ((TextView) view(host, R.id.quanetroPriceText)).getText().toString();
    }

    private static double amount(String price) {
        // The price text is the amount, a space, then the currency.
        return Double.parseDouble(price.split(" ")[0]);
    }

    @Test
    public void fareCountsPaidWaitingDistanceAndAnExtraByTheRateAndReachesTheServer() throws Exception {
        TestHost.accepted(server, binder, 1001);   // rate 1: pick-up 100, 25 a km, waiting 8 a minute after 5 free minutes
        Bundle args = new Bundle();
        args.putInt("orderId", 1001);
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.orderFragment, args);
        host.connectService();
        // Taps need the stage's view to exist, not just the fragment.
        TestHost.waitUntil("the order screen", () -> stage(host) != null && stage(host).getView() != null);
        // A first fix at the pick-up point before arriving.
        fix(55.751, 37.618, 0);

        tap(host, R.id.orderOnPlaceButton);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        server.awaitLog("<- $ONPLACE;1001");
        server.operator("status 1001 11");   // the operator has told the client the car is there
        TestHost.waitUntil("waiting at 11", () -> stage(host) instanceof OrderWaitingClientFragment
                && service.orderSession.currentOrder.getStatus() == 11);
        pass(60);
        // After 60 s the free waiting is not over, so the button stays disabled.
        assertFalse(view(host, R.id.orderClientNotOutButton).isEnabled());
        // 60 + 240 = 300 s, the 5 free minutes.
        pass(240);                           // the 5 free minutes are over
        tap(host, R.id.orderClientNotOutButton);
        server.awaitLog("<- $ORDST;1001;7");
        pass(120);                           // paid waiting

        tap(host, R.id.orderStartButton);
        server.awaitLog("<- $ORDST;1001;4");
        TestHost.waitUntil("the trip screen", () -> stage(host) instanceof OrderInProcessFragment && stage(host).getView() != null);
        String price1km = null;
        // 0.0009 degrees of latitude is about 100 m, so each 10 s step is 10 m/s and 30 steps are
        // about 3 km.
        for (int i = 1; i <= 30; i++) {      // 3 km north at 36 km/h, a fix every 10 s
            pass(10);
            fix(55.751 + i * 0.0009, 37.618, 10);
            // The price after about 1 km, kept to show the fare grows with distance.
            if (i == 10) price1km = price(host);
        }
        pass(1);
        assertTrue(amount(price(host)) > amount(price1km));

        tap(host, R.id.orderExtrasButton);   // the client asks for a child seat (100)
        Dialog extras = ShadowDialog.getLatestDialog();
        ListView list = extras.findViewById(R.id.extras_list);
        // Lays out the list's rows so getChildAt(0) is the child seat row.
        shadowOf(list).populateItems();
        ((ToggleButton) list.getChildAt(0).findViewById(R.id.stateButton)).setChecked(true);
        extras.findViewById(R.id.ok).performClick();
        TestHost.idle();
        // Matches a prefix: the JSON goes on past the price.
        server.awaitLog("<- $SETEXTRAS;1001;[{\"enabled\":true,\"extraId\":3,\"count\":1,\"price\":100,");
        pass(1);
        // The panel shows 288.75 for 288.755, while the breakdown below shows 288.76.
        assertEquals(288.75, amount(price(host)), 0.001);

        tap(host, R.id.quanetroPriceText);   // the billing breakdown: the counters' sums
        // The breakdown is a dialog fragment under the stage's child manager, found by its tag.
        DialogFragment billing = (DialogFragment) stage(host).getChildFragmentManager().findFragmentByTag("OrderBillingDialogFragment");
        View bill = billing.requireView();
        assertEquals("288.76", ((TextView) bill.findViewById(R.id.totalPrice)).getText().toString());
        LinearLayout rows = bill.findViewById(R.id.countersLayout);
        // 2.905 km * 25 = 72.625.
        assertEquals("Город 72.625", row(rows.getChildAt(0)));
        assertEquals("Детское кресло 100", row(rows.getChildAt(1)));
        billing.dismiss();
        TestHost.idle();

        tap(host, R.id.orderStopButton);
        // 100 pick-up + 2.905 km * 25 (the first fix after the start only marks where the trip begins)
        // + 121 s * 8 / 60 of waiting + 100 child seat = 288.755, rounded by the rate to 1
        server.awaitLog("<- $CMPLT;1001;289.00000;2905;0;121;");
    }

    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText();
    }
}
