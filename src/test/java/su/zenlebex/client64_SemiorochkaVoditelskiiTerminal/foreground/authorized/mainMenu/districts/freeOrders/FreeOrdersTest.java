package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import app.ui.InAppNotificationsFragment;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;

/** Free orders of a district, list and map, taken by the driver, refused when another driver took one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PostingResultReceiver.class)
public class FreeOrdersTest {
    private StandIn server;
    private TestHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        TestHost.startService();
    }

    /** Opens the free orders of district 1 (as the district's "orders" button does) and waits for order 1001. */
    private void openFreeOrders() throws Exception {
        Bundle args = new Bundle();
        args.putInt("regionId", 1);
        host = TestHost.bound(R.id.freeOrdersFragment, args);
        server.awaitLog("<- $NFORDS;1");
        TestHost.waitUntil("order 1001 in the list", () -> list().getCount() == 1);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void operatorOrderShowsInTheListAndOnTheMapIsTakenAndLeavesTheListForOthers() throws Exception {
        // the list follows the district's free-order count (the app's auto-update setting)
        App.getDefaultPreferences().edit().putString("fo_autoupdate", "1").commit();
        openFreeOrders();
        TabLayout tabs = freeOrders().requireView().findViewById(R.id.freeOrdersTabLayout);
        tabs.getTabAt(1).select();
        TestHost.idle();
        // ViewPager2's FragmentStateAdapter tags pages "f" plus the item id. Here that is the
        // position, so "f1" is the map and "f0" the list.
        FreeOrdersMapFragment map = (FreeOrdersMapFragment) freeOrders().getChildFragmentManager().findFragmentByTag("f1");
        BridgeWebView web = map.requireView().findViewById(R.id.freeOrdersMap);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/freeOrdersMap.html", page.getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the finish callback is called by hand for the
        // map to start sending orders.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl()); // the page has loaded
        TestHost.idle();

        server.operator("order 1|300|ул. Новая 1|ул. Старая 2|у аптеки|Анна|+70000000003|55.752|37.61");
        TestHost.waitUntil("order 1004 on the map", () -> page.getLastEvaluatedJavascript().contains("1004"));
        String js = page.getLastEvaluatedJavascript();
        // The evaluated script wraps one JSON message. It is cut out from the first '{' to the
        // last '}'. Its "data" is itself a JSON string, parsed again below.
        JSONObject message = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        assertEquals("showOrders", message.getString("handlerName"));
        JSONArray shown = new JSONArray(message.getString("data"));
        // Two orders: 1001 and the new 1004. Their order in the array is not fixed, hence the pick
        // by id.
        assertEquals(2, shown.length());
        JSONObject order = shown.getJSONObject(0).getInt("id") == 1004 ? shown.getJSONObject(0) : shown.getJSONObject(1);

        tabs.getTabAt(0).select();
        TestHost.idle();
        TestHost.waitUntil("order 1004 in the list", () -> list().getCount() == 2
                && (((FreeOrder) list().getItemAtPosition(0)).getId() == 1004 || ((FreeOrder) list().getItemAtPosition(1)).getId() == 1004));

        // back on the map, the page's tap on the order's mark calls the app's setActiveOrder handler
        tabs.getTabAt(1).select();
        TestHost.idle();
        // Looked up again, since the tab switch may have replaced the map fragment and its web
        // view.
        map = (FreeOrdersMapFragment) freeOrders().getChildFragmentManager().findFragmentByTag("f1");
        Object nativeSide = shadowOf((BridgeWebView) map.requireView().findViewById(R.id.freeOrdersMap))
                .getJavascriptInterface("WebViewJavascriptBridgeNative");
        // The bridge's native "send" is not public, so it is reached by reflection. The message
        // has the handlerName/data/callbackId shape the page would post.
        Method send = nativeSide.getClass().getDeclaredMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(nativeSide, new JSONObject().put("handlerName", "setActiveOrder")
                .put("data", order.toString()).put("callbackId", "cb_1").toString());
        TestHost.idle();
        FrameLayout card = map.requireView().findViewById(R.id.freeOrdersMapOrderContainer);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("ул. Новая 1", ((TextView) card.findViewById(R.id.freeOrderItemSrc)).getText().toString());
        // The card's first child is the order item, and clicking it takes the order.
        card.getChildAt(0).performClick();
        server.awaitLog("<- $FORD;1004");
        server.awaitLog("[A123] -> $ORDJSON;{\"id\":1004");

        // Driver B456 asks for district 1's free orders. "1001|" matches the id with its field
        // separator, so 1004 must be gone once taken.
        String others = otherDriver("$NFORDS;1", "$NFORDS");
        assertTrue(others, others.contains("1001|"));
        assertFalse(others, others.contains("1004|"));
    }

    @Test
    public void takingAnOrderAnotherDriverTookShowsTheServersRefusal() throws Exception {
        openFreeOrders();
        // B456 takes 1001 first, so the app's own attempt below must be refused.
        otherDriver("$FORD;1001", "$ORDJSON");

        // the status panel's in-app notifications (it can't be hosted: it casts its activity to MainActivity)
        InAppNotificationsFragment panel = InAppNotificationsFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        TestHost.idle();

        list().performItemClick(null, 0, 0);
        server.awaitLog("<- $FORD;1001");
        server.awaitLog("[A123] -> $ERR;failed;Заказ уже взят");
        RecyclerView notifications = panel.requireView().findViewById(R.id.inAppNotificationsList);
        TestHost.waitUntil("the refusal", () -> notifications.getChildCount() == 1
                && TestHost.text(notifications.getChildAt(0)).contains("Заказ уже взят"));
    }

    private Fragment freeOrders() {
        return host.screen();
    }

    private ListView list() {
        // Position 0 of the tabs, the list, under the adapter's tag "f0".
        Fragment list = freeOrders().getChildFragmentManager().findFragmentByTag("f0");
        return list.requireView().findViewById(R.id.freeOrdersList);
    }

    /** Driver B456 as a bare client of the stand-in: logs in, sends the line, returns the first answer named so. */
    private String otherDriver(String line, String answer) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            // A 10 s read timeout makes a missing answer fail the test instead of blocking it.
            socket.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("$LGN;B456;secret2");
            // Login is done once a "$SID" line arrives. Any lines before it are skipped.
            for (String l; !(l = in.readLine()).startsWith("$SID"); ) {
            }
            out.println(line);
            // Lines not starting with the awaited answer, such as pushes to B456, are skipped.
            for (String l; ; ) {
                l = in.readLine();
                if (l.startsWith(answer)) return l;
            }
        }
    }
}
