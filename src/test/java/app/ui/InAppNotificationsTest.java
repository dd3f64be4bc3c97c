package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/**
 * J36: a notification the service raises (the stand-in's ban) is listed in InAppNotificationsFragment, hosted in
 * the status panel's inner NavHost as StatusPanelFragment hosts it; tapping it calls the binder's
 * notificationClicked(id), and the service's notification manager drops it from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppNotificationsTest {
    private StandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappedNotificationLeavesTheList() throws Exception {
        server = new StandIn();
        TestHost.configure(server.port);
        // the main menu's messaging hint opens the status panel's drawer, which the host has not got
        RuntimeEnvironment.getApplication().getSharedPreferences("PrefShowCaseView", Context.MODE_PRIVATE).edit()
                .putBoolean("globalMessaging", true).commit();
        TestHost.startService();
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.mainMenuFragment, null);
        host.connectService();
        server.awaitLog("-> $SID");
        InAppNotificationsFragment panel = InAppNotificationsFragment.newInstance();
        Fragment navHost = host.getSupportFragmentManager().getPrimaryNavigationFragment();
        navHost.getChildFragmentManager().beginTransaction().add(navHost.getId(), panel).commitNow();
        TestHost.waitUntil("the panel bound to the service", () -> panel.service != null);
        RecyclerView list = panel.getView().findViewById(R.id.inAppNotificationsList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();

        server.operator("ban A123 balance Доступ к заказам закрыт");
        TestHost.waitUntil("the notification listed", () -> adapter.getItemCount() == 1);
        RecyclerView.ViewHolder item = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(item, 0);
        assertEquals("Доступ к заказам закрыт", ((TextView) item.itemView.findViewById(R.id.text)).getText().toString()
                .split("\n")[0]);
        item.itemView.performClick();
        TestHost.waitUntil("the tapped notification gone", () -> adapter.getItemCount() == 0);
    }
}
