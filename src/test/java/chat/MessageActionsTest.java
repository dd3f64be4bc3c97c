package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.notify.ChatNotifications;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * Message actions: a long press on a message of the global chat opens MessageActionsDialogFragment; "copy" puts
 * the message on the clipboard, and a message that failed to go (delivery status 3) also offers "repeat", which
 * sends it again to the stand-in. A message written in the order chat while the server is gone fails when its
 * request's 5 s run out, and is offered "repeat".
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void copyAndRepeatDoWhatTheySay() throws Exception {
        TestHost.loggedIn(server);
        server.operator("msg A123 Заберите клиента у входа");
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.globalChatChannelFragment, null);
        host.connectService();
        RecyclerView list = host.findViewById(R.id.messagesList);
        TestHost.waitUntil("the operator's message", () -> list.getChildCount() == 1);
        MessagesListFragment messages = messagesList(host);

        // A long press on the operator's message opens the actions dialog, and a received message
        // offers only "copy", so the list has one entry.
        list.getChildAt(0).performLongClick();
        TestHost.idle();
        ListView actions = actions(messages);
        assertEquals(1, actions.getCount());
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        TestHost.idle();
        String copied = ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Only the ends of the copied text are checked: it starts with "[" and ends with ": " and
        // the message, whatever stands between.
        assertTrue(copied, copied.startsWith("[") && copied.endsWith(": Заберите клиента у входа"));

        ChatMessage failed = new ChatMessage(ChatChannel.createGlobal(), "Уже еду");
        failed.setDeliveryStatus(3);
        // The failed message is built here and handed to the adapter directly, with no row in the
        // list; status 3 makes "repeat" the second entry.
        messages.adapter.showMessageActions(failed);
        TestHost.idle();
        actions = actions(messages);
        assertEquals(2, actions.getCount());
        assertEquals(host.getString(R.string.chat_menu_repeat), actions.getAdapter().getItem(1).toString());
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        server.awaitLog("SMS from A123: Уже еду");
    }

    /**
     * The posting shadow makes the app's result receivers answer through the main looper, which
     * the looper idling below drives.
     */
    @Test
    @Config(shadows = TestHost.PostingResultReceiver.class)
    public void orderChatMessageSentOfflineEndsInSendAgain() throws Exception {
        SkatService service = TestHost.loggedIn(server);
        TestHost.accepted(server, (SkatServiceBinder) service.onBind(null), 1001);
        Bundle args = new Bundle();
        args.putInt("orderId", 1001);
        TestHost.Host host = TestHost.bound(R.id.orderChatChannelFragment, args);
        RecyclerView list = host.findViewById(R.id.messagesList);
        server.operator("chat 1001 Клиент у подъезда");
        TestHost.waitUntil("the operator's message", () -> list.getChildCount() == 1);

        server.stop();
        TestHost.waitUntil("the connection lost", () -> service.state == 0);
        ((EditText) host.findViewById(R.id.messageEditText)).setText("Буду через 5 минут");
        host.findViewById(R.id.sendMessageButton).performClick();
        // The message shows in the list at once, before any answer, as the second row.
        TestHost.waitUntil("the message in the chat", () -> list.getChildCount() == 2);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);   // no answer within the request's 5 s
        // The error mark appears only once the request's time has run out with no server.
        TestHost.waitUntil("the error mark", () -> list.getChildAt(1).findViewById(R.id.error).isShown());
        list.getChildAt(1).performLongClick();
        TestHost.idle();
        assertEquals(host.getString(R.string.chat_menu_repeat), actions(messagesList(host)).getAdapter().getItem(1).toString());
    }

    /**
     * Fails the test rather than returning null when the screen has no messages list among its
     * child fragments.
     */
    private static MessagesListFragment messagesList(TestHost.Host host) {
        Fragment screen = host.screen();
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof MessagesListFragment) return (MessagesListFragment) f;
        throw new AssertionError("no messages list");
    }

    private static ListView actions(MessagesListFragment messages) {
        // If the dialog is not shown, findFragmentByTag returns null and the requireView call
        // throws.
        MessageActionsDialogFragment dialog = (MessageActionsDialogFragment) messages.getChildFragmentManager()
                .findFragmentByTag("MessageActionsDialogFragment");
        return dialog.requireView().findViewById(R.id.actionsList);
    }

    /**
     * Each notification's first action must carry its own channel id as "chat.id". A set is
     * compared, so notification order does not matter, but two equal ids would collapse into one
     * and fail.
     */
    @Test
    public void replyFromEachChatNotificationGoesToItsOwnChat() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChatChannel order = new ChatChannel("1001", "order");
        ChatChannel global = ChatChannel.createGlobal();
        for (ChatChannel channel : new ChatChannel[]{order, global}) {
            ChatMessage message = new ChatMessage(new JSONObject("{\"id\":\"7\",\"text\":\"Клиент ждёт\","
                    + "\"sender\":{\"id\":\"1\",\"group\":\"operator\"}}"));
            // The channel id comes from the channel, so each message is tied to the notification
            // of its own chat.
            message.setChannelId((String) channel.getItemId());
            ChatNotifications.showChatNotification(context, channel, Collections.singletonList(message));
        }

        Set<String> replyTo = new HashSet<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            replyTo.add(shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("chat.id"));
        }
        assertEquals(new HashSet<>(Arrays.asList((String) order.getItemId(), (String) global.getItemId())), replyTo);
    }
}
