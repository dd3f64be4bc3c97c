/*
 * Handles the chat part of the SKAT command stream: onCommand routes each incoming chat command to
 * a handler that parses its JSON payload into ChatChannel, ChatMember and ChatMessage objects,
 * saves channels and messages through the StorageManager, and announces the result to every
 * ChatListener. Outgoing traffic starts at sendMessage, which sends global-channel messages as an
 * SMS command and others either as a CHATSEND request or, when the channel has no stored detail,
 * as a CHATINIT plus a stored message that a later CHATSUBSCR resends. sendChannelHistory sends a
 * CHATRCV for each unread message and records it in pendingReceipts so the matching CHATRCV answer
 * can mark it. onCommand and sendChannelHistory are synchronized on this object, so their use of
 * pendingReceipts does not interleave.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import app.notify.ChatNotifications;
import app.skat.connection.SkatClient;
import app.storage.StorageManager;
import app.support.ResponseCallback;
import app.support.StringUtils;
import app.support.TimeUtils;

import chat.listeners.ChatListener;
import chat.listeners.ChatListenerBroadcast;
import chat.listeners.ChatListenerSave;

import storage.records.KeyedEvent;
import storage.records.KeyedRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMember;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;

public class ChatCommandHandler extends SkatCommandCallback.Stub {

    private final SkatService service;
    /**
     * Listeners are called in insertion order in every loop below, and each call sits in its own
     * try so one failing listener does not stop the rest.
     */
    private final List<ChatListener> listeners = new ArrayList<>();
    private final StorageManager repository;
    // request number -> local message awaiting a CHATSEND answer
    private final Map<String, ChatMessage> pendingMessages = new HashMap<>();
    // request id of a sent CHATRCV -> message id
    private final Map<String, String> pendingReceipts = new HashMap<>();

    public ChatCommandHandler(SkatService srv, StorageManager repo) {
        service = srv;
        repository = repo;

        // ChatListenerSave is added first, so it is first in every notification loop, ahead of the
        // broadcasting listener.
        addListener(new ChatListenerSave(repo));
        addListener(new ChatListenerBroadcast(repo, srv.stateBroadcaster, srv.chatListeners));

        // Needs srv's stateBroadcaster, chatListeners and remoteCallbacks to be set before this
        // constructor runs, since all three are read here.
        srv.remoteCallbacks.register(this);
    }

    /**
     * Returns what storeChannel gives back rather than the freshly parsed object, so callers
     * continue with the stored channel.
     */
    private ChatChannel parseChannelWithSender(JSONObject cdata, JSONObject sdata) {
        // Parse channel
        ChatChannel channel = new ChatChannel(cdata);

        // Parse sender
        if (sdata != null) {
            ChatMember sender = new ChatMember(sdata);
            channel.setSender(sender);
        }

        // Store
        return storeChannel(channel);
    }

    private ChatChannel parseChannel(JSONObject cdata) {
        return parseChannelWithSender(cdata, null);
    }

    /**
     * Links the message to the channel by the channel's item id and returns the object
     * updateMessage gives back; callers set the delivery status on that returned object after the
     * save.
     */
    private ChatMessage createMessage(ChatChannel channel, JSONObject data, JSONObject sdata) {
        // Parse message
        ChatMessage message = new ChatMessage(data);

        // Parse sender
        if (sdata != null) message.setSender(new ChatMember(sdata));

        // Find channel id
        message.setChannelId((String) channel.getItemId());

        // Save
        message = repository.chatMessages.updateMessage(message);

        return message;
    }

    private void handleSent(SkatCommand cmd) throws JSONException {
        // The payload is parsed before the pending check, so a malformed answer throws
        // JSONException even for a request number not in pendingMessages.
        JSONObject json = new JSONObject(cmd.getParams().get(0));
        ChatMessage message = new ChatMessage(json.getJSONObject("message"));

        if (!pendingMessages.containsKey(cmd.getRequestNumber())) return;

        // Get message by request id
        ChatMessage localMessage = pendingMessages.remove(cmd.getRequestNumber());
        if (localMessage == null) return;

        // Save data
        String messageId = localMessage.getId();

        localMessage.fromJson(message.toJson());
        localMessage.setDeliveryStatus(1);

        for (ChatListener listener : listeners) {
            try {
                listener.onMessageReceived(messageId, localMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void handleReceived(SkatCommand cmd) {
        // Only answers to CHATRCV requests recorded by sendChannelHistory are handled, and
        // removing the entry applies each receipt once.
        if (!pendingReceipts.containsKey(cmd.getRequestNumber())) return;

        String messageId = pendingReceipts.remove(cmd.getRequestNumber());
        if (messageId == null) return;

        // The message is rebuilt from the stored row; the command's params are not read here.
        KeyedEvent row = repository.chatMessages.getById(messageId);
        if (row == null) return;

        ChatMessage message = new ChatMessage(row);

        message.setDeliveryStatus(2);

        // Notify listeners
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageReceived(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSendFailed(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject(cmd.getParams().get(0));

        // Parse channel
        ChatChannel channel = parseChannel(data.getJSONObject("channel"));
        // Only an error of type ChannelDoesNotExist changes the channel: it is disabled and
        // announced through onChannelJoined before the message is handled. An error object without
        // a type string makes getString throw, and the message step is skipped.
        if (data.has("error")) {
            JSONObject error = data.getJSONObject("error");
            String errorType = error.getString("type");
            if (errorType.equals("ChannelDoesNotExist")) {
                channel.setEnabled(false);
                for (ChatListener l : listeners) {
                    try {
                        l.onChannelJoined(channel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Parse and save message
        ChatMessage message = createMessage(channel, data.getJSONObject("message"), null);
        // Set after createMessage has already saved the message, on the object it returned, so the
        // listeners receive the 3.
        message.setDeliveryStatus(3);

        // Notify listeners
        for (ChatListener l : listeners) {
            try {
                l.onMessageReceived(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleDelivered(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject(cmd.getParams().get(0));

        // Parse channel
        ChatChannel channel = parseChannel(data.getJSONObject("channel"));

        // Parse message
        ChatMessage message = createMessage(channel, data.getJSONObject("message"), data.getJSONObject("sender"));
        message.setDeliveryStatus(2);

        // Notify listeners
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageReceived(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleMessage(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject(cmd.getParams().get(0));

        // Parse channel
        ChatChannel channel = parseChannel(data.getJSONObject("channel"));

        // Find channel recipient
        if (data.has("recipient") && !data.isNull("recipient")) {
            ChatMember channelRecipient = new ChatMember(data.getJSONObject("recipient"));

            // Update recipient if it differs from the stored one
            if (!channel.getSender().getId().equals(channelRecipient.getId())) {
                channel.setSender(channelRecipient);
                repository.chatChannels.save(channel.item);
            }
        }

        // Parse and save message
        ChatMessage message = createMessage(channel, data.getJSONObject("message"), data.getJSONObject("sender"));
        message.setDeliveryStatus(1);

        // Notify listeners
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageReceived(message.getId(), message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Show notification for message from other
        if (!message.getSender().equals(channel.getSender())) {
            showNotification(channel);
        }
    }

    private void handleInit(SkatCommand cmd) throws JSONException {
        // Unused
    }

    private void handleUnsubscribe(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject(cmd.getParams().get(0));

        // Parse and save channel
        ChatChannel channel = parseChannelWithSender(
                data.getJSONObject("channel"),
                data.has("sender") ? data.getJSONObject("sender") : null);
        // Set after the channel was stored, on the returned object, so listeners receive it
        // disabled.
        channel.setEnabled(false);

        // Notify listeners
        for (ChatListener l : listeners) {
            try {
                l.onChannelJoined(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSubscribe(SkatCommand cmd) throws JSONException {
        JSONObject data = new JSONObject(cmd.getParams().get(0));

        // Parse and save channel
        ChatChannel channel = parseChannelWithSender(
                data.getJSONObject("channel"),
                data.getJSONObject("sender"));
        channel.setEnabled(true);

        // A channel without id is not announced
        if (channel.getId() == null) return;

        // Notify listeners
        for (ChatListener l : listeners) {
            try {
                l.onChannelJoined(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Send any unsent message
        String channelId = (String) channel.getItemId();
        // findUnsent yields at most one message here; resendMessage sends it with silent false, so
        // it takes the CHATSEND path once the channel has a stored detail, otherwise CHATINIT
        // again.
        ChatMessage unsentMessage = repository.chatMessages.findUnsent(channelId);
        if (unsentMessage != null) {
            resendMessage(channel, unsentMessage);
        }
    }




    private void handleHistory(SkatCommand cmd) throws JSONException {
        // Build group and parse channel
        ChatChannel channel = new ChatChannel();
        channel.setGroup(cmd.getParams().get(0));
        channel.setId(cmd.getParams().get(1));

        // Store channel
        channel = storeChannel(channel);

        // Store messages
        JSONArray messages = new JSONArray(cmd.getParams().get(2));
        // Messages are announced to listeners but not passed to the repository here; an entry
        // lacking message or sender throws JSONException and ends the loop after the entries
        // already announced.
        for (int i = 0; i < messages.length(); i++) {
            JSONObject msgData = messages.getJSONObject(i);
            ChatMessage msg = new ChatMessage(msgData.getJSONObject("message"));
            msg.setSender(new ChatMember(msgData.getJSONObject("sender")));
            msg.setChannelId((String) channel.getItemId());

            // Notify listeners
            for (ChatListener l : listeners) {
                try {
                    l.onMessageReceived(msg.getId(), msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Show notification
        showNotification(channel);
    }

    @Override
    public synchronized void onCommand(SkatCommand cmd) {
        try {
            if (cmd.matchesName("CHATSENDFAIL")) handleSendFailed(cmd);
            if (cmd.matchesName("CHATRCV")) handleReceived(cmd);
            if (cmd.matchesName("CHATSEND")) handleSent(cmd);

            if (cmd.matchesName("CHATDELIVERED")) handleDelivered(cmd);
            if (cmd.matchesName("CHATMSG")) handleMessage(cmd);

            if (cmd.matchesName("CHATINIT")) handleInit(cmd);
            if (cmd.matchesName("CHATUNSUBSCR")) handleUnsubscribe(cmd);
            if (cmd.matchesName("CHATSUBSCR")) handleSubscribe(cmd);
            if (cmd.matchesName("CHATHISTORY")) handleHistory(cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addListener(ChatListener listener) {
        // contains uses equals, so adding an equal listener a second time leaves one copy.
        if (listeners.contains(listener))
            return;
        listeners.add(listener);
    }

    private ChatChannel storeChannel(ChatChannel channel) {
        return repository.chatChannels.saveChannel(channel);
    }

    public void resendMessage(ChatChannel channel, ChatMessage message) {
        sendMessage(channel, message, false);
    }

    /**
     * Stamps the message with the current time, the channel's item id and the channel's sender
     * before choosing a path by channel group; the silent flag only matters for non-global
     * channels, where true forces the CHATINIT path.
     */
    public void sendMessage(ChatChannel channel, ChatMessage message, boolean silent) {
        message.setTimestamp(TimeUtils.fromMillis(new Date().getTime()));

        message.setChannelId((String) channel.getItemId());

        message.setSender(channel.getSender());

        if (channel.getGroup().equals("global")) {
            // Read before setGlobalId so the SMS command below uses the id the channel had on
            // entry, whatever setGlobalId changes.
            String channelCode = channel.getId(); // backup
            channel.setGlobalId(ChatChannel.getGlobalChannelId());
            // Set again after setGlobalId so the message carries the channel's item id as it
            // stands now.
            message.setChannelId((String) channel.getItemId());

            // Send as the driver
            User user = service.getDriverUser();
            ChatMember sender = new ChatMember();
            // With no driver user the member's name is null; its id comes from getRoleName, read
            // after the group is set to driver.
            sender.setName(user != null ? user.getCode() : null);
            sender.setGroup("driver");
            sender.setId(sender.getRoleName());
            message.setSender(sender);

            // Use the timestamp as message id
            message.setId(message.getTimestampOrNow().toString());

            message.setDeliveryStatus(2);

            // Notify listeners immediately
            notifyMessage(message.getId(), message);

            SkatClient connection = service.connection;
            // Without a connection the message has still been announced with status 2, but no SMS
            // command is sent.
            if (connection != null)
                connection.sendCommand("SMS", channelCode, message.getText());

        } else {
            KeyedRecord localChannel = repository.chatChannels.getById(channel.getItemId());
            // With silent set, no stored channel or a stored channel whose detail is null, only
            // the channel goes out in CHATINIT and the message is kept with insertNew;
            // handleSubscribe later looks up an unsent message for the channel and resends it.
            if (silent || localChannel == null || localChannel.detail == null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("channel", channel.buildJson(true));
                } catch (JSONException e) {
                    // On a JSON failure the CHATINIT is still sent with whatever data holds.
                    e.printStackTrace();
                }
                service.sendNumberedCommand("CHATINIT", data.toString(), false);
                repository.chatMessages.insertNew(message);
                return;
            } else {

                JSONObject data = new JSONObject();
                try {
                    data.put("channel", channel.buildJson(true));
                    data.put("message", message.buildJson(true));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Here a JSON failure returns before any request is sent or listener is
                    // called.
                    return;
                }

                final ChatMessage fMessage = message;
                // Captured before the callback's fromJson can replace the id, so both
                // notifications use the same id.
                final String fMessageId = message.getId();
                // The callback sets status 1 after copying the server's message, or 3 on an error
                // or an unparsable body, then notifies every listener again.
                service.sendRequestJson("CHATSEND", data, new ResponseCallback() {
                    @Override
                    public void onResponse(String responseBody, String error, List<String> params) {
                        // Parse response
                        if (error == null) {
                            try {
                                JSONObject data = new JSONObject(responseBody);

                                ChatMessage serverMessage = new ChatMessage(data.getJSONObject("message"));
                                fMessage.fromJson(serverMessage.toJson());
                                fMessage.setDeliveryStatus(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                fMessage.setDeliveryStatus(3);
                            }
                        }
                        else {
                            fMessage.setDeliveryStatus(3);
                        }

                        // Notify listeners
                        for (ChatListener listener : listeners) {
                            try {
                                listener.onMessageReceived(fMessageId, fMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Notify listeners before the answer arrives
                for (ChatListener listener : listeners) {
                    try {
                        listener.onMessageReceived(fMessageId, fMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void handleReply(Intent intent) {
        // Returns quietly on any missing piece: no RemoteInput results, an empty chat.id extra, no
        // chat.input.reply text, empty text, or an unknown channel.
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        if (input == null) return;

        // Get channel by id
        String channelId = intent.getStringExtra("chat.id");
        if (StringUtils.isEmpty(channelId)) return;

        // Get message text
        CharSequence text = input.getCharSequence("chat.input.reply");
        if (text == null) return;

        String messageText = text.toString();
        if (StringUtils.isEmpty(messageText)) return;

        ChatChannel channel = repository.chatChannels.findChannel(channelId);
        if (channel == null) return;

        // Runs before sending, so the channel's unread messages are acknowledged and its
        // notification hidden before the reply goes out.
        sendChannelHistory(channel);

        // Create and send message
        ChatMessage message = new ChatMessage(channel, messageText);
        sendMessage(channel, message, false);
    }



    public synchronized void sendChannelHistory(ChatChannel channel) {
        if (channel == null) return;

        // Round-trips the channel through JSON and parseChannel, which stores it, so the rest of
        // the method works on the stored channel.
        channel = parseChannel(channel.toJson());

        // Hide notification
        ChatNotifications.hideChatNotification(service, channel);

        // The global channel is matched by id against a fresh createGlobal(); its unread messages
        // across the channel tree are only set to 2 and announced, and no CHATRCV is sent for
        // them.
        if (ChatChannel.createGlobal().getId().equals(channel.getId())) {
            List<ChatMessage> unreadGlobal = repository.chatMessages.getUnreadInChannelTree(channel);
            if (unreadGlobal == null || unreadGlobal.size() == 0) return;

            // Mark all as delivered now
            for (ChatMessage m : unreadGlobal) {
                m.setDeliveryStatus(2);

                // Notify listeners
                for (ChatListener listener : listeners) {
                    try {
                        listener.onMessageReceived(m.getId(), m);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }

        List<ChatMessage> unread = repository.chatMessages.getUnreadInChannel(channel);
        if (unread == null || unread.size() == 0) return;

        // Send all as received, no callback
        for (ChatMessage message : unread) {
            // Skips messages that already have a CHATRCV awaiting its answer; containsValue scans
            // every entry of the map.
            if (pendingReceipts.containsValue(message.getId())) continue;

            // Send CHATRCV
            JSONObject data = new JSONObject();
            try {
                data.put("channel", channel.buildJson(true));
                data.put("message", message.buildJson(true));
                // A null value makes org.json's put remove the key, so a message without a sender
                // is sent with no sender field.
                data.put("sender", message.getSender() != null
                        ? message.getSender().buildJson(true) : null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The returned request id keys the receipt so handleReceived can find the message when
            // the answer arrives; if building the JSON failed above, the partial data is still
            // sent.
            String rcvBackSent = service.sendNumberedRequest("CHATRCV", data.toString());
            pendingReceipts.put(rcvBackSent, message.getId());
        }

    }

    /**
     * Forwards the channel id and guid to each listener's onMessageRemoved; a listener that throws
     * is logged and the rest still run.
     */
    public void notifyStatus(String channelId, String guid) {
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageRemoved(channelId, guid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same per-listener isolation as the other loops; sendMessage uses it to announce
     * global-channel messages.
     */
    public void notifyMessage(String id, ChatMessage message) {
        for (ChatListener listener : listeners) {
            try {
                listener.onMessageReceived(id, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showNotification(ChatChannel channel) {
        String objectDesc = null;
        // Only order channels get a description; their id must be a decimal integer or parseInt
        // throws NumberFormatException, and an order that is not found leaves the description
        // null.
        if ("order".equals(channel.getGroup())) {
            Order order = repository.orders.findOrderById(Integer.parseInt(channel.getId()));
            if (order != null) {
                objectDesc = order.toString();
            }
        }

        ChatNotifications.showChatNotificationWithTitle(
                service.getApplicationContext(),
                channel,
                repository.chatMessages.getUnreadInChannel(channel),
                objectDesc);
    }
}
