package app.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/**
 * A notification the service raises (the stand-in's ban) is listed in InAppNotificationsFragment, hosted in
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
        server = TestHost.standIn();
        TestHost.menuHintSeen();
        TestHost.Host host = TestHost.loggedIn(server, R.id.mainMenuFragment);
        InAppNotificationsFragment panel = TestHost.panel(host, InAppNotificationsFragment.newInstance());
        RecyclerView list = panel.getView().findViewById(R.id.inAppNotificationsList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();

        server.operator("ban A123 balance Доступ к заказам закрыт");
        // The ban arrives asynchronously, so the count is polled.
        TestHost.waitUntil("the notification listed", () -> adapter.getItemCount() == 1);
        // A holder is created and bound by hand rather than relying on laid-out rows.
        RecyclerView.ViewHolder item = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(item, 0);
        assertEquals("Доступ к заказам закрыт", ((TextView) item.itemView.findViewById(R.id.text)).getText().toString()
                .split("\n")[0]);
        // Tapping the item calls notificationClicked(id), and the list empties only after the
        // service drops it.
        item.itemView.performClick();
        TestHost.waitUntil("the tapped notification gone", () -> adapter.getItemCount() == 0);
    }
}
