package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

/**
 * J35 message actions: a long press on a message of the global chat opens MessageActionsDialogFragment; "copy" puts
 * the message on the clipboard, and a message that failed to go (delivery status 3) also offers "repeat", which
 * sends it again to the stand-in.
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

        list.getChildAt(0).performLongClick();
        TestHost.idle();
        ListView actions = actions(messages);
        assertEquals(1, actions.getCount());
        actions.performItemClick(actions.getChildAt(0), 0, 0);
        TestHost.idle();
        String copied = ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("[") && copied.endsWith(": Заберите клиента у входа"));

        ChatMessage failed = new ChatMessage(ChatChannel.createGlobal(), "Уже еду");
        failed.setDeliveryStatus(3);
        messages.adapter.showMessageActions(failed);
        TestHost.idle();
        actions = actions(messages);
        assertEquals(2, actions.getCount());
        assertEquals(host.getString(R.string.chat_menu_repeat), actions.getAdapter().getItem(1).toString());
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        server.awaitLog("SMS from A123: Уже еду");
    }

    private static MessagesListFragment messagesList(TestHost.Host host) {
        Fragment screen = host.screen();
        for (Fragment f : screen.getChildFragmentManager().getFragments())
            if (f instanceof MessagesListFragment) return (MessagesListFragment) f;
        throw new AssertionError("no messages list");
    }

    private static ListView actions(MessagesListFragment messages) {
        MessageActionsDialogFragment dialog = (MessageActionsDialogFragment) messages.getChildFragmentManager()
                .findFragmentByTag("MessageActionsDialogFragment");
        return dialog.requireView().findViewById(R.id.actionsList);
    }
}
