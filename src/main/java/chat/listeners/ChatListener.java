/*
 * Callback contract for chat events: a message removed, a channel joined, or a message received.
 */
package chat.listeners;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;

public interface ChatListener {
    void onMessageRemoved(String channelId, String messageId);
    void onChannelJoined(ChatChannel channel);
    /**
     * oldMsgId is the id the message had before this update; implementations compare it with the
     * message's current id.
     */
    void onMessageReceived(String oldMsgId, ChatMessage chatMessage);
}
