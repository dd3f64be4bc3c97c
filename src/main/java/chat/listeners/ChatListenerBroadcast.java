/*
 * Fans chat events out to the registered ChatCallback objects, then posts each one to the EventBus
 * on "ChatEventStream", using code 3 for removals, 1 for channel joins and 2 for messages. Each
 * fan-out loops over getBroadcastItems() and ends with finishBroadcast(), so those two calls stay
 * paired. A callback that throws a caught exception has its stack trace printed, and the loop goes
 * on to the next callback. A received message whose id differs from its previous id is also
 * reported as a removal of that previous id.
 */
package chat.listeners;

import android.os.Bundle;
import android.os.RemoteException;

import app.events.EventBus;
import app.storage.StorageManager;
import app.support.AppLog;

import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ChatCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.LockedBroadcaster;

public class ChatListenerBroadcast implements ChatListener {
    private StorageManager store;
    private LockedBroadcaster<ChatCallback> callbacks;
    private EventBus eventSink;

    public ChatListenerBroadcast(StorageManager store, EventBus eventSink, LockedBroadcaster<ChatCallback> callbacks) {
        this.store = store;
        this.eventSink = eventSink;
        this.callbacks = callbacks;
    }

    @Override
    public void onMessageRemoved(String channelId, String messageId) {
        for (ChatCallback callback : this.callbacks.getBroadcastItems()) {
            try {
                callback.onStatusChanged(channelId, messageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Ends the broadcast opened by getBroadcastItems(); every exception is caught inside the
        // loop, so this call is always reached.
        callbacks.finishBroadcast();

        // raise event
        Bundle bundle = new Bundle();
        bundle.putString("channelId", channelId);
        bundle.putString("messageId", messageId);
        eventSink.post("ChatEventStream", 3, bundle);
    }

    @Override
    public void onChannelJoined(ChatChannel channel) {
        // The channel must be non-null, because its id is read here before anything is broadcast.
        AppLog.logInfo("ChatListenerBroadcast", "Joined #" + channel.getItemId() + " channel");

        for (ChatCallback callback : callbacks.getBroadcastItems()) {
            try {
                callback.onChannelChanged(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();

        // raise event
        Bundle bundle = new Bundle();
        bundle.putParcelable("channel", channel);
        eventSink.post("ChatEventStream", 1, bundle);
    }

    @Override
    public void onMessageReceived(String prevId, ChatMessage chatMessage) {
        // Only channels whose id starts with "order|" get this detailed log line; every message is
        // dispatched either way.
        if (chatMessage.getChannelId().startsWith("order|")) {
            AppLog.logInfo("ChatListenerBroadcast", String.format(Locale.US,
                "Order message id: %s -> %s\n%d-[%s]: %s", prevId, chatMessage.getItemId(),
                chatMessage.getDeliveryStatus(), chatMessage.getSender() != null ? chatMessage.getSender().getRoleName() : "null", chatMessage.getText()));
        }
        dispatchMessage(prevId, chatMessage);
    }

    /**
     * Public, so callers can push a message to the callbacks and the event bus without the order
     * log line. The message's item id must be non-null, because equals is called on it.
     */
    public void dispatchMessage(String prevId, ChatMessage chatMessage) {
        for (ChatCallback callback : callbacks.getBroadcastItems()) {
            try {
                callback.onMessageChanged(chatMessage);
                // When the id changed, for example prevId "a" and new id "b", each callback also
                // gets onStatusChanged for "a", the same call onMessageRemoved makes. A null
                // prevId never equals the new id, so it also triggers this call.
                if (!chatMessage.getItemId().equals(prevId)) {
                    callback.onStatusChanged(chatMessage.getChannelId(), prevId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();

        // raise event
        if (!chatMessage.getItemId().equals(prevId)) {
            Bundle bundle = new Bundle();
            bundle.putString("channelId", chatMessage.getChannelId());
            bundle.putString("messageId", prevId);
            eventSink.post("ChatEventStream", 3, bundle);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("message", chatMessage);
        eventSink.post("ChatEventStream", 2, bundle);
    }
}
