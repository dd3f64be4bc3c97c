package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.navigator.NavigatorLauncher;
import app.order.CompletedOrderFragment;
import app.order.ConfirmedOrderFragment;
import app.order.OrderInProcessFragment;
import app.order.OrderWaitingClientFragment;
import app.order.WaitingPaymentFragment;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * The active order against the stand-in: OrderFragment picks the stage screen by the order's status; payment, direct
 * order, extras, fiscal receipt and its ESC/POS print, navigator. The order is accepted through the binder calls the ask
 * screen makes (the ask screen is the orders issue's). PeriodicTask is instrumented so that the one-second timers
 * (the 60-s payment countdown) follow the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.quanetro.task")
public class ActiveOrderTest {
    private StandIn server;
    private SkatService service;
    private SkatServiceBinder binder;
    private final List<String> notices = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the stand-in's data and one more extra that can be taken several times: luggage, 50 a piece
        Path withLuggage = Files.createTempFile("data", ".txt");
        withLuggage.toFile().deleteOnExit();
        // (?m) lets ^ and $ match at each line, so only the first line starting with "extras|" and
        // ending in "]" gets the luggage object added before its closing bracket. If that line
        // changes shape nothing is replaced, and the luggage test fails at its first "Багаж"
        // check.
        Files.writeString(withLuggage, Files.readString(Paths.get("stubs/standin/server/data.txt")).replaceFirst("(?m)^(extras\\|.*)]$",
                "$1,{\"id\":4,\"name\":\"Багаж\",\"short_name\":\"Багаж\",\"price\":\"50\",\"price_percent\":\"0\",\"access\":\"all\",\"allow_multiple\":true}]"));
        server = new StandIn(withLuggage.toString());
        // Points the app at this server's port before the service is started.
        TestHost.configure(server.port);
        service = TestHost.startService();
        binder = (SkatServiceBinder) service.onBind(null);
        EventManager events = new EventManager(RuntimeEnvironment.getApplication());
        events.setService(binder);
        // The tests read these texts to check that no cancellation notice arrived for a closed
        // order.
        events.subscribe("NotifyManager", 1, (code, data) -> {   // the in-app notifications list
            for (Notification n : data.<Notification>getParcelableArrayList("notifications")) {
                notices.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        });
        // Tests begin only once the server has sent the session id.
        server.awaitLog("-> $SID");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The operator offers the order, the driver accepts it in 10 minutes, and the order screen opens. */
    private TestHost.Host acceptedOrder(int id) throws Exception {
        TestHost.accepted(server, binder, id);
        Bundle args = new Bundle();
        args.putInt("orderId", id);
        return TestHost.bound(R.id.orderFragment, args);
    }

    /**
     * The stage screen is the primary navigation fragment of the order screen's child manager, so
     * it changes as the order's status moves on.
     */
    private static Fragment stage(TestHost.Host host) {
        Fragment order = host.screen();
        return order.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void awaitStage(TestHost.Host host, Class<?> screen) throws InterruptedException {
        TestHost.waitUntil(screen.getSimpleName(), () -> screen.isInstance(stage(host)));
    }

    private static void tap(TestHost.Host host, int button) {
        View view = stage(host).requireView().findViewById(button);
        // performClick also works on hidden or disabled views, so this check keeps a tap from
        // passing on a button the driver could not press.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        TestHost.idle();
    }

    /**
     * Presses the positive button of the latest alert dialog; with no dialog shown this fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void nonCashOrderGoesThroughItsStagesToPaymentAndClose() throws Exception {
        TestHost.Host host = acceptedOrder(1002);
        awaitStage(host, ConfirmedOrderFragment.class);

        tap(host, R.id.orderOnPlaceButton);
        confirm();
        server.awaitLog("<- $ONPLACE;1002");
        awaitStage(host, OrderWaitingClientFragment.class);

        tap(host, R.id.orderStartButton);
        server.awaitLog("<- $ORDST;1002;4");
        awaitStage(host, OrderInProcessFragment.class);
        // Two seconds of looper time let the one-second timer refresh the fare before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String fare = ((TextView) stage(host).requireView().findViewById(R.id.quanetroPriceText)).getText().toString();

        tap(host, R.id.orderStopButton);
        String complete = server.awaitLog("<- $CMPLT;1002;");
        // the trip screen showed what is sent: the minimum fare of the order's rate (2), which shows it
        assertEquals(Double.parseDouble(fare.split(" ")[0]), Double.parseDouble(complete.split(";")[2]), 0.001);
        awaitStage(host, WaitingPaymentFragment.class);

        tap(host, R.id.request_payment_status_button);
        server.awaitLog("<- $GETORDSTATUS;1002");
        server.awaitLog("-> $ORDSTATUS;1002;87");
        server.operator("pay 1002");
        awaitStage(host, CompletedOrderFragment.class);

        tap(host, R.id.orderCloseButton);
        TestHost.waitUntil("back to the districts", () -> host.navController().getCurrentDestination().getId() == R.id.districtsFragment);
        TestHost.waitUntil("the completion toast", () -> host.getString(R.string.order_status_completed).equals(ShadowToast.getTextOfLatestToast()));
        String cancelled = host.getString(R.string.order_cancelled);
        // startsWith, so a notice that begins with the cancellation text still counts.
        assertFalse(notices.stream().anyMatch(text -> text.startsWith(cancelled)));
        server.awaitLog(";UNBINDORD;;null");
        binder.sendRaw("$NFORDS;2");   // the free orders of its district: the closed order is not offered again
        // The trailing "|" keeps a longer id that starts with 1002 from matching.
        assertFalse(server.awaitLog("-> $NFORDS").contains("1002|"));
    }

    /** Accepted, on place, trip started and stopped through the binder calls the stage screens make. */
    private TestHost.Host finishedOrder(int id) throws Exception {
        TestHost.Host host = acceptedOrder(id);
        awaitStage(host, ConfirmedOrderFragment.class);
        binder.reportOnPlace(id);
        binder.startTrip(id);
        binder.stopTrip(id);
        // Returns only after the completion has reached the server, so callers see the stage that
        // follows it.
        server.awaitLog("<- $CMPLT;" + id + ";");
        return host;
    }

    @Test
    public void luggageTwiceAddsTwiceItsPriceToTheFareAndToTheCompletion() throws Exception {
        TestHost.Host host = acceptedOrder(1001);
        awaitStage(host, ConfirmedOrderFragment.class);
        binder.reportOnPlace(1001);   // on place, then the trip starts
        binder.startTrip(1001);
        awaitStage(host, OrderInProcessFragment.class);
        TextView fare = stage(host).requireView().findViewById(R.id.quanetroPriceText);
        assertEquals("100 ₽", fare.getText().toString());

        tap(host, R.id.orderExtrasButton);
        ListView extras = ShadowDialog.getLatestDialog().findViewById(R.id.extras_list);
        // Luggage is taken to be the first row of the extras list.
        View luggage = extras.getChildAt(0);
        assertTrue(TestHost.text(luggage).contains("Багаж"));
        luggage.findViewById(R.id.countIncreaseButton).performClick();
        luggage.findViewById(R.id.countIncreaseButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Two pieces at 50 add 100: 100 becomes 200 on screen, and 150 becomes 250 in the
        // completion.
        TestHost.waitUntil("the fare with the luggage", () -> fare.getText().toString().equals("200 ₽"));

        tap(host, R.id.orderStopButton);
        String complete = server.awaitLog("<- $CMPLT;1001;250.0000;");   // 150 (the rate's minimum) without it
        assertTrue(complete.contains("\"extraId\":4,\"count\":2,\"price\":50,\"pricePercent\":0,\"totalPrice\":100,"));   // the invoice's total
    }

    @Test
    public void cashAcceptedClosesTheCardPaidOrder() throws Exception {
        TestHost.Host host = finishedOrder(1002);
        awaitStage(host, WaitingPaymentFragment.class);
        // One second past the 60-s payment countdown; tap then requires the cash button to be
        // shown and enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        tap(host, R.id.cashAcceptedButton);
        server.awaitLog("<- $ORDPAY;1002");
        TestHost.waitUntil("back to the districts", () -> host.navController().getCurrentDestination().getId() == R.id.districtsFragment);
        assertEquals(0, binder.getActiveOrderCount());   // the paid order is no longer the driver's
    }

    @Test
    public void directOrderStartsTheTaximeterWithTheChosenRate() throws Exception {
        TestHost.menuHintSeen();
        TestHost.Host host = TestHost.bound(R.id.mainMenuFragment, null);
        Fragment menu = host.screen();
        GridView grid = menu.requireView().findViewById(R.id.mainMenuGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // With no view to reuse, each item is inflated anew just to read its title.
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.mainMenuGridItemTitleText);
            if (title.getText().toString().equals(host.getString(R.string.rentanex))) {
                grid.performItemClick(null, i, i);
            }
        }
        TestHost.idle();
        DialogFragment chooser = (DialogFragment) menu.getChildFragmentManager().findFragmentByTag("RateChooseDialogFragment");
        ListView rates = chooser.requireView().findViewById(R.id.ratesList);
        for (int i = 0; i < rates.getAdapter().getCount(); i++) {
            if (((Rate) rates.getAdapter().getItem(i)).getRateId() == 2) {
                rates.performItemClick(null, i, i);
            }
        }
        TestHost.idle();

        server.awaitLog("<- $DORD;{\"attributes\":{\"tariff\":{\"id\":2}}}");
        awaitStage(host, OrderInProcessFragment.class);
        assertEquals("Загород", ((Button) stage(host).requireView().findViewById(R.id.rateName)).getText().toString());
        String reply = server.awaitLog("-> $DORD;");
        // "$DORD;" is 6 characters, so the rest of the reply must be the order id alone.
        int id = Integer.parseInt(reply.substring(reply.indexOf("$DORD;") + 6));
        // The app's own order must take on the id the server gave it.
        TestHost.waitUntil("the server's order id", () -> service.orderSession.currentOrder.getId() == id);
    }

    @Test
    public void receiptShowsTheFiscalQrAndPrintsOnTheNetworkPrinter() throws Exception {
        TestHost.Host host = finishedOrder(1001);
        awaitStage(host, CompletedOrderFragment.class);

        tap(host, R.id.receiptButton);
        server.awaitLog("<- $ORDERCHECK;1001;0");
        server.awaitLog("-> $ORDERCHECK;1001;OK;");
        TestHost.waitUntil("the QR dialog", () -> stage(host).getChildFragmentManager().findFragmentByTag("FiscalQrDialogFragment") != null);
        DialogFragment fiscal = (DialogFragment) stage(host).getChildFragmentManager().findFragmentByTag("FiscalQrDialogFragment");
        ImageView qr = fiscal.requireView().findViewById(R.id.qrImageView);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        fiscal.requireView().findViewById(R.id.printButton).performClick();
        TestHost.idle();
        assertEquals(R.id.printOrderFragment, host.navController().getCurrentDestination().getId());
        Fragment print = host.screen();
        ViewPager pager = print.requireView().findViewById(R.id.printersViewPager);
        pager.setCurrentItem(1);
        TestHost.idle();
        View page = null;
        // Pager positions need not follow the manager's fragment order, so the page is found by
        // its "type" argument.
        for (Fragment f : print.getChildFragmentManager().getFragments()) {
            if (f.requireArguments().getInt("type") == 1) page = f.requireView();
        }
        TextView status = page.findViewById(R.id.printerStatus);
        page.findViewById(R.id.printerPrintButton).performClick();   // no printer address yet
        assertEquals(host.getString(R.string.printer_address_empty), status.getText().toString());

        // Port 0 takes any free port; a backlog of 1 is enough for the one print connection.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ((EditText) page.findViewById(R.id.printerAddress)).setText("127.0.0.1:" + printer.getLocalPort());
            page.findViewById(R.id.printerPrintButton).performClick();
            byte[] bytes;
            try (Socket socket = printer.accept()) {
                // readAllBytes returns only when the app closes the connection, so the whole job
                // is read.
                bytes = socket.getInputStream().readAllBytes();
            }
            // Decoded with the same code page the bytes are compared in, so the Cyrillic rate name
            // matches.
            String text = new String(bytes, Charset.forName("IBM866"));
            assertEquals("\u001B@", text.substring(0, 2));                    // ESC @: initialise the printer
            assertTrue(text.contains("Город\n" + host.getString(R.string.distance) + ": 0.00 km"));   // the rate's counter
            assertTrue(text.contains(host.getString(R.string.billing_total) + ": 150.00"));          // the minimum fare
        }
        TestHost.waitUntil("printed", () -> status.getText().toString().equals(host.getString(R.string.printer_done, 1001)));
    }

    @Test
    public void navigatorStartsOrganicMapsWithTheRouteToTheClient() throws Exception {
        TestHost.Host host = acceptedOrder(1001);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.76);
        here.setLongitude(37.6);
        NavigatorLauncher.navigateTo(host, here, binder.getOrder(1001).getFromPlace());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("app.organicmaps", intent.getPackage());
        // Coordinates go out with six decimals: 55.76 becomes 55.760000.
        assertTrue(intent.getData().toString().startsWith("om://route?sll=55.760000,37.600000&"));
        assertTrue(intent.getData().toString().contains("&dll=55.751000,37.618000&"));   // the order's pick-up point
    }
}
