/*
 * Persists chat events to the StorageManager's chatMessages store. Removals delete the message by
 * id, and received messages are handed to replaceMessage together with their previous id. Channel
 * joins store nothing.
 */
package chat.listeners;

import app.storage.StorageManager;
import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public class ChatListenerSave implements ChatListener {
    private StorageManager store;
    public ChatListenerSave(StorageManager store){
        this.store = store;
    }

    @Override
    public void onMessageRemoved(String channelId, String messageId) {
        AppLog.logInfo("ChatListenerSave", "Message removed: " + messageId);
        this.store.chatMessages.deleteById(messageId);
    }

    @Override
    public void onChannelJoined(ChatChannel channel) {

    }

    @Override
    public void onMessageReceived(String prevId, ChatMessage message) {
        AppLog.logInfo("ChatListenerSave", "Message: " + message.getItemId());
        // The previous id is passed so the store can find the entry the message had under its old
        // id.
        this.store.chatMessages.replaceMessage(prevId, message);
    }
}
