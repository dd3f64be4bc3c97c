package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.ContextWrapper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import chat.listeners.ChatListenerSave;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;

/**
 * The active order and the chat messages the service keeps are found again by a StorageManager that opens
 * the database anew (another Context, so a new StorageManager over the same files).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private static ChatMessage message(String id, String text) throws Exception {
        // channelId "global|0" is the channel that ChatChannel.createGlobal() reads and that
        // onMessageRemoved names.
        return new ChatMessage(new JSONObject("{\"id\":\"" + id + "\",\"channelId\":\"global|0\","
                + "\"timestamp\":1714555800,\"text\":\"" + text + "\",\"deliveryStatus\":1,"
                + "\"sender\":{\"id\":\"1\",\"name\":\"Диспетчер\",\"group\":\"operator\"}}"));
    }

    @Test
    public void activeOrderAndChatMessagesSurviveReopen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storage = StorageManager.getInstance(app);

        // Extra price given as a string. Count 2 and the short name give "Кресло x2".
        Order order = new Order("{\"id\":1001,\"attributes\":{\"status\":4,\"isActive\":true,"
                + "\"from\":{\"street\":\"ул. Ленина\",\"house\":\"1\"},"
                + "\"extras\":[{\"enabled\":true,\"extraId\":3,\"count\":2,\"price\":\"40\","
                + "\"globalExtra\":{\"id\":3,\"name\":\"Детское кресло\",\"short_name\":\"Кресло\"}}]}}");
        storage.orders.updateOrder(order);

        ChatListenerSave chat = new ChatListenerSave(storage);
        ChatMessage kept = message("m1", "Еду");
        ChatMessage removed = message("m2", "Отмена");
        chat.onMessageReceived(kept.getId(), kept);
        chat.onMessageReceived(removed.getId(), removed);
        // Removes only m2, so exactly one message must come back.
        chat.onMessageRemoved("global|0", removed.getId());

        // A different Context gives a new StorageManager, asserted below, so everything read next
        // comes from the files.
        StorageManager reopened = StorageManager.getInstance(new ContextWrapper(app));
        assertNotSame(storage, reopened);

        Order active = reopened.orders.findActiveOrder();
        assertEquals(Integer.valueOf(1001), active.getId());
        assertEquals(Integer.valueOf(4), active.getStatus());
        // The house number is formatted with "д.".
        assertEquals("ул. Ленина, д. 1", active.getFromPlace().formatAddress(app));
        assertEquals("Кресло x2", active.getExtrasText());
        assertEquals("Детское кресло", active.getExtras().get(0).getGlobalExtra().getName());

        List<ChatMessage> messages = reopened.chatMessages.getChannelMessages(ChatChannel.createGlobal());
        assertEquals(1, messages.size());
        assertEquals("Еду", messages.get(0).getText());
        assertEquals("Диспетчер", messages.get(0).getSenderName());
    }
}
