/*
 * Drives a logged-in SkatService through its binder against a local dispatch server and checks
 * what reaches the driver: the chat notification and its list row, the news list and rendered
 * article, the cabinet and payment form posts, push notifications, the clips played at a trip's
 * end and the database wipe when the package is replaced. setUp writes the locale and web port
 * preferences before TestHost.loggedIn starts the service. Each test feeds input through
 * server.operator or direct calls, then polls with TestHost.waitUntil or server.awaitLog, because
 * replies arrive asynchronously. Notifications are read from Robolectric's NotificationManager
 * shadow. PostingWebView captures a screen's POST so fetch can replay it over HTTP.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import app.storage.StorageManager;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push.FCMessagingService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

/**
 * Messages and content against the stand-in: operator chat and its notification, news, the cabinet and payment
 * pages, push messages, the fare spoken at the end of a trip and the database wipe on update.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * A fresh server per test, closed in tearDown so the next test can start its own.
     */
    private StandIn server;
    private SkatService service;
    /**
     * Wraps the IBinder from onBind with Stub.asInterface, so tests call the service through the
     * same interface a bound client uses.
     */
    private SkatService2 binder;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        // a Russian-speaking driver; the web pages of the stand-in are served on the port after the dispatch port
        App.getDefaultPreferences().edit().putString("locale", "ru")
                .putString("webport", String.valueOf(server.port + 1)).commit();
        service = TestHost.loggedIn(server);
        // Passes a null intent to onBind, while LoginTest passes a real one.
        binder = SkatService2.Stub.asInterface(service.onBind(null));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void operatorMessageIsNotifiedAndListedAndTemplateAnswerReachesServer() throws Exception {
        binder.setAppInForeground(false);   // the status panel has left the screen: chat messages come as system notifications
        // Sends the chat text to driver A123 as if typed on the server's console.
        server.operator("msg A123 Заберите клиента у входа");
        // Matches on the chat channel id and on the extras' string form, so the text counts
        // wherever it sits among the extras.
        TestHost.waitUntil("the chat notification", () -> notifications().stream().anyMatch(
                n -> n.getChannelId().equals("IMPORTANT.CHAT_ORDER") && n.extras.toString().contains("Заберите клиента у входа")));

        TestHost.Host host = TestHost.bound(R.id.globalChatChannelFragment, null);
        RecyclerView list = host.findViewById(R.id.messagesList);
        // Requiring exactly one child also catches the message being listed twice.
        TestHost.waitUntil("the message in the chat", () -> list.getChildCount() == 1
                && TestHost.text(list.getChildAt(0)).contains("Заберите клиента у входа"));

        // The template picker opens as a child fragment tagged "templates"; idling the looper
        // attaches it before it is looked up.
        host.findViewById(R.id.selectTemplate).performClick();
        TestHost.idle();
        ListView templates = host.screen().getChildFragmentManager().findFragmentByTag("templates").requireView()
                .findViewById(R.id.templatesList);
        // Three templates are expected; clicking the first must send its text as an SMS from A123,
        // which the server log confirms.
        assertEquals(3, templates.getCount());
        templates.performItemClick(templates.getChildAt(0), 0, 0);
        server.awaitLog("SMS from A123: Еду");
    }

    @Test
    public void newsTypedOnTheServerIsListedAndOpensWithItsMarkdownRendered() throws Exception {
        // The news command takes the title and the body split by '|', and the body carries
        // markdown bold.
        server.operator("news Новый тариф|С понедельника **ночной тариф** дешевле");
        // The server reports the new item as news 2, so the list must end up with two entries.
        server.awaitLog("news 2 published");

        TestHost.Host host = TestHost.bound(R.id.articlesListFragment, null);
        ListView list = host.findViewById(R.id.articlesList);
        TestHost.waitUntil("the news in the list", () -> list.getCount() == 2);
        // The list order isn't fixed, so the row holding the new title is picked by its text; if
        // neither row has it, the next assertion fails.
        int position = TestHost.text(list.getChildAt(0)).contains("Новый тариф") ? 0 : 1;
        assertTrue(TestHost.text(list.getChildAt(position)).contains("Новый тариф"));

        list.performItemClick(list.getChildAt(position), position, 0);
        TestHost.idle();
        // Opening the row asks the server for the article by its id, 2.
        server.awaitLog("<- $ADSITEM;2");
        WebView page = host.findViewById(R.id.webView);
        // The page is null until the fragment loads data, and the markdown **ночной тариф** must
        // arrive as a strong element.
        TestHost.waitUntil("the article shown", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<strong>ночной тариф</strong>"));
        assertEquals("Новый тариф", ((TextView) host.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void newsTypedOnTheServerRaisesTheAdsNotification() throws Exception {
        server.operator("news Новый тариф|С понедельника");
        // String.valueOf turns a missing EXTRA_TEXT into "null" instead of throwing, so the wait
        // just keeps polling.
        TestHost.waitUntil("the news notification", () -> notifications().stream().anyMatch(n -> n.getChannelId()
                .equals("ADS") && "Новый тариф".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void cabinetAndPaymentPagesLoadFromTheServer() throws Exception {
        TestHost.Host host = TestHost.bound(R.id.cabinetFragment, null);
        PostingWebView page = Shadow.extract(host.findViewById(R.id.webView));
        // With the default preferences the screen posts to the mobile page on the web port, for
        // example port 8001 when the dispatch port is 8000.
        assertTrue(page.postedUrl, page.postedUrl.endsWith(":" + (server.port + 1) + "/mobile/"));
        String cabinet = fetch(page.postedUrl, page.postedData);
        assertTrue(cabinet, cabinet.contains("Иванов Иван") && cabinet.contains("Баланс: 1500.00"));

        // the cabinet page proper: the login and password go in the posted form, not in the address
        App.getDefaultPreferences().edit().putString("cabinet_enabled", "1").commit();
        // The fragment is bound again so the new cabinet_enabled value is read on creation.
        host = TestHost.bound(R.id.cabinetFragment, null);
        page = Shadow.extract(host.findViewById(R.id.webView));
        assertTrue(page.postedUrl, page.postedUrl.endsWith("/cabinet/?lang=ru"));
        assertTrue(fetch(page.postedUrl, page.postedData).contains("Иванов Иван"));

        host = TestHost.bound(R.id.paymentFragment, null);
        page = Shadow.extract(host.findViewById(R.id.webView));
        String payment = fetch(page.postedUrl, page.postedData);
        // The payment page must show the balance and a form field named amount.
        assertTrue(payment, payment.contains("Баланс: 1500.00") && payment.contains("name=\"amount\""));
    }

    @Test
    public void pushMessageShowsTheAppsNotification() {
        FCMessagingService push = Robolectric.buildService(FCMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Акция", "Бонус за ночные заказы"), 42));

        // The check is synchronous: findFirst().get() throws if no notification on the "PUSH"
        // channel was posted during onMessageReceived.
        Notification shown = notifications().stream().filter(n -> n.getChannelId().equals("PUSH")).findFirst().get();
        assertEquals("Акция", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Бонус за ночные заказы", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fareIsSpokenAtTheEndOfTheTrip() throws Exception {
        // Collects every MediaPlayer the app creates, in creation order.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every clip gets a 100 ms duration and no preparation delay, so each finishes quickly and
        // the next can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        // A direct order needs rate 1 to be known, so the test waits for the rates to load.
        TestHost.waitUntil("the rates", () -> service.quanetro.findRate(1) != null);
        binder.startDirectOrder(1);
        String registered = server.awaitLog("-> $DORD;");
        // The order id is whatever follows the last ';' of the logged line, for example "->
        // $DORD;57" gives 57.
        int orderId = Integer.parseInt(registered.substring(registered.lastIndexOf(';') + 1).trim());
        TestHost.waitUntil("the server's order id", () -> service.orderSession.currentOrder.getId() == orderId);
        // Clears the players created so far, so only the clips played after the stop are counted.
        players.clear();
        binder.stopTrip(service.orderSession.currentOrder.getId());   // the trip's stop button
        server.awaitLog("<- $CMPLT;");
        // Advances the main looper by 20 × 100 ms, giving the clips queued at 100 ms each time to
        // play one after another.
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        Context context = RuntimeEnvironment.getApplication();
        List<String> spoken = players.stream().map(p -> {
            int clip = ((ShadowMediaPlayer) Shadow.extract(p)).getSourceResId();
            // openRawResourceFd throws if the raw resource is missing, so each played clip is
            // proved to exist.
            context.getResources().openRawResourceFd(clip);   // the clip the speaker names is there
            return context.getResources().getResourceEntryName(clip);
        }).collect(Collectors.toList());
        // Compared as the list's string form, so both the order and the number of clips matter.
        assertEquals("[price, d100, d50, rubley, thank]", spoken.toString());
    }

    @Test
    public void updateOfThePackageWipesTheDatabase() throws Exception {
        server.operator("msg A123 Привет");
        StorageManager storage = StorageManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until the chat message is in the database, so the wipe has something to remove.
        TestHost.waitUntil("the stored message", () -> !storage.chatMessages.getChannelMessagesWithSubchannels(ChatChannel.createGlobal()).isEmpty());

        Context context = RuntimeEnvironment.getApplication();
        // The package: URI lets the intent match a manifest filter that declares a data scheme.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName()));
        // the system hands the broadcast to the manifest's receiver (Robolectric's own delivery drops <data> filters)
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(replaced, 0);
        // Exactly one receiver must resolve; it is created by reflection and called directly, so
        // the wipe is finished when onReceive returns.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, replaced);
        assertTrue(storage.chatMessages.getChannelMessagesWithSubchannels(ChatChannel.createGlobal()).isEmpty());
    }

    /** Robolectric's WebView, made to record a POST and to restore from no state as the platform's does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until the screen calls postUrl; each later call overwrites both fields.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }

        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            // A null state returns null without reaching Robolectric's own restoreState.
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** What the WebView's network does with the URL and form data the screen gave it. */
    private static String fetch(String url, byte[] post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput turns the request into a POST carrying the captured form bytes as its body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(post);
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted so far in the test, not just the newest.
        return shadowOf(nm).getAllNotifications();
    }
}
