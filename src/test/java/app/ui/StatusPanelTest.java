package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sound2.CurrencyUtils;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.StatusCallback;
import ui.profile.ProfileSelectFragment;

/**
 * The status panel after login against the stand-in. StatusPanelFragment casts its activity to MainActivity and
 * can't be hosted, so its parts are: TopStatusPanelFragment and InAppNotificationsFragment hosted in the status
 * panel's inner NavHost, the ("SkatServiceState", 9) user event and the StatusCallback calls the panel is fed
 * (a recording StatusCallback registered as StatusPanelFragment.onServiceConnected registers its own).
 */
@RunWith(RobolectricTestRunner.class)
public class StatusPanelTest {
    private StandIn server;
    private SkatService skat;
    private TestHost.Host host;
    private SkatService2 service;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        TestHost.menuHintSeen();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Logs in, hosts the panel in the inner NavHost (as StatusPanelFragment hosts it) and binds the service. */
    private <T extends BaseFragment> T start(T panel) throws Exception {
        // The service is running before the host, so connectService binds to it.
        skat = TestHost.startService();
        host = TestHost.host(R.navigation.authorized, R.id.mainMenuFragment, null);
        host.connectService();
        server.awaitLog("-> $SID");
        // The panel's service field is the bound SkatService2 used for every call below.
        service = TestHost.panel(host, panel).service;
        return panel;
    }

    @Test
    public void panelIsFedTheDriversNameAndBalance() throws Exception {
        TopStatusPanelFragment top = start(TopStatusPanelFragment.newInstance());
        User[] user = {null};
        EventManager events = new EventManager(host);
        events.setService(service);
        events.subscribe("SkatServiceState", 9, (code, data) -> {
            // User is a custom Parcelable, so the bundle needs its class loader.
            data.setClassLoader(User.class.getClassLoader());
            user[0] = data.getParcelable("user");
        });
        TestHost.waitUntil("the driver", () -> user[0] != null);
        assertEquals("Иванов Иван", user[0].getName());
        assertEquals("A123", user[0].getCode());
        // The test makes this call itself, since the panel can't be hosted.
        top.setBalance(user[0].getBalance()); // StatusPanelFragment.updateUserPanel
        TextView balance = top.getView().findViewById(R.id.balanceText);
        // The expected text comes from CurrencyUtils, so the number format is not hard-coded.
        assertEquals(CurrencyUtils.formatAmount(host, 1500.0, false), balance.getText().toString());
    }

    @Test
    public void sosButtonReachesTheStandInAsAlert() throws Exception {
        TopStatusPanelFragment top = start(TopStatusPanelFragment.newInstance());
        View sos = top.getView().findViewById(R.id.alertButton);
        // SOS is hidden until the connection icon is tapped.
        assertEquals(View.GONE, sos.getVisibility());
        top.getView().findViewById(R.id.connectionStatusImage).performClick();
        assertEquals(View.VISIBLE, sos.getVisibility());
        sos.performClick();
        // The alert is sent with coordinates 0;0 and is listed as ALERT 0,0.
        server.awaitLog("[A123] <- $ALERT;0;0");
        server.awaitLog("!!! ALERT (SOS) from A123");
        server.operator("list");
        server.awaitLog("driver A123 online balance 1500.00 busy 0 ALERT 0,0");
    }

    @Test
    public void shiftPromptFromTheStandInIsConfirmedBack() throws Exception {
        TopStatusPanelFragment top = start(TopStatusPanelFragment.newInstance());
        Panel panel = new Panel();
        service.registerStatusCallback(panel);
        server.operator("session A123 300 90 Смена");
        TestHost.waitUntil("the shift prompt", () -> panel.shift != null);
        // The amount arrives as a double: 300 prints as "300.0".
        assertEquals("Смена 300.0", panel.shift);
        // The confirmation is sent raw, as the panel does on "Yes".
        service.sendRaw("$SESSION_INIT"); // StatusPanelFragment.onSessionConfirmed ("Yes")
        server.awaitLog("[A123] <- $SESSION_INIT");
        // 1500 - 300 for the shift = 1200.00.
        server.awaitLog("[A123] -> $BLNC;1200.00");
        // prepaid is in epoch seconds, so it is compared with milliseconds / 1000.
        TestHost.waitUntil("the paid shift's end", () -> panel.prepaid > System.currentTimeMillis() / 1000);
        top.setPrepaidTimestamp(panel.prepaid); // StatusPanelFragment's onValueChanged
        TestHost.waitUntil("the shift's time left on the panel",
                () -> top.getView().findViewById(R.id.prepaidDateText).getVisibility() == View.VISIBLE);
    }

    @Test
    public void statusCallbackRegisteredLaterIsGivenTheCurrentState() throws Exception {
        start(TopStatusPanelFragment.newInstance());
        service.requestAssignedOrders(); // StatusPanelFragment.onServiceConnected
        TestHost.waitUntil("the pre-orders count", () -> skat.preOrdersCount == 1);
        Panel panel = new Panel();
        service.registerStatusCallback(panel);
        // Registered after the state is reached, the callback still gets it. The -1 initial values
        // prove each call was made.
        TestHost.waitUntil("the replayed state", () -> panel.state == 2 && panel.preOrders == 1 && panel.prepaid == 0);
    }

    @Test
    public void chosenWorkProfileIsSetOnTheStandIn() throws Exception {
        start(TopStatusPanelFragment.newInstance());
        // Profiles arrive only after login.
        TestHost.waitUntil("the profiles", () -> !skat.getNearbyProfiles().isEmpty());
        // StatusPanelFragment.showRegionPicker
        ProfileSelectFragment picker = ProfileSelectFragment.newInstance(new ArrayList<>(service.getProfiles()));
        Fragment screen = host.screen();
        // commitNow creates the dialog synchronously, so getDialog isn't null.
        screen.getChildFragmentManager().beginTransaction().add(picker, "region").commitNow();
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().contains("Город"));
        // Position 0 runs the setItems listener, which sends profile 1 through the service.
        dialog.getListView().performItemClick(null, 0, 0);
        server.awaitLog(";SETPROFILE;1");
        server.awaitLog(";SETPROFILE;;null");
    }

    @Test
    public void serverBanAndUnbanAreShownInTheInAppNotifications() throws Exception {
        InAppNotificationsFragment notifications = start(InAppNotificationsFragment.newInstance());
        RecyclerView list = notifications.getView().findViewById(R.id.inAppNotificationsList);
        server.operator("ban A123 balance Доступ к заказам закрыт");
        // shown() joins the visible texts with spaces. The ban text and its reason are one text
        // with a line break.
        TestHost.waitUntil("the ban", () -> shown(list).equals("Доступ к заказам закрыт\n"
                + host.getString(R.string.ban_by_balance)));
        server.operator("unban A123");
        TestHost.waitUntil("the unban", () -> shown(list).equals(host.getString(R.string.unblocked_success)));
    }

    /** The texts the in-app notification list shows, each item bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static String shown(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder item = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(item, i);
            texts(item.itemView, b);
        }
        // Drops the trailing space. Several items would be joined by spaces.
        return b.toString().trim();
    }

    private static void texts(View view, StringBuilder b) {
        // Only visible TextViews count, so hidden fields add nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) b.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), b);
    }

    /** Records what the status panel is fed (the StatusPanelFragment listener's names in comments). */
    private static class Panel extends TestHost.Panel {
        /**
         * -1 means never called, since 0 is a valid value (prepaid is expected to be 0). volatile
         * makes the callbacks' writes visible to the polling checks.
         */
        volatile int state = -1, preOrders = -1, prepaid = -1;
        volatile String shift;

        @Override public void onStateChanged(int state) { this.state = state; } // connection icon
        @Override public void onWaitingChanged(int waiting) { preOrders = waiting; } // pre-orders count
        @Override public void onValueChanged(int value) { prepaid = value; } // prepaid shift's end
        @Override public void onAmountUpdated(String name, double amount, int count) { shift = name + " " + amount; } // shift prompt
    }
}
