/*
 * Shows and hides one messaging-style notification per chat channel. The channel's group picks a
 * tag through getChatTag and a number through getChannelNumericId, and NotificationHelper turns
 * the pair into the system notification id, so show and hide for the same channel reach the same
 * slot. Each show rebuilds the notification from the full message list and replaces the previous
 * one. API 28 and later use the platform MessagingStyle with a Person per sender; older versions
 * use the NotificationCompat variant.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.support.AppLog;
import app.support.StringUtils;
import app.sound2.SoundPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatChannel;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMember;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.ChatMessage;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

import androidx.navigation.NavDeepLinkBuilder;

public class ChatNotifications {

    /**
     * Order channels parse their id as a decimal integer, so a non-numeric id throws
     * NumberFormatException. Global channels hash the id with CRC32 over getBytes() in the
     * platform default charset and keep the low 32 bits, so the result can be negative. An empty
     * global id and any other group give 0, and a null group throws NullPointerException from the
     * string switch.
     */
    public static int getChannelNumericId(ChatChannel chatChannel) {
        switch (chatChannel.getGroup()) {
            case "order":
                return Integer.parseInt(chatChannel.getId());
            case "global":
                if (StringUtils.isEmpty(chatChannel.getId())) {
                    return 0;
                }
                CRC32 crc32 = new CRC32();
                crc32.update(chatChannel.getId().getBytes());
                return (int)crc32.getValue();
        }
        return 0;
    }

    private static Notification buildChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages, String channelName) {
        String conversationTitle;

        // android.app.Person and the Person-based MessagingStyle need API 28, so older devices get
        // the compat builder, which ignores channelName.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return buildCompatChatNotification(context, channel, messages);
        }

        int notifyId = NotificationHelper.getNotificationId(getChatTag(channel), getChannelNumericId(channel));
        boolean isGroup;
        switch (channel.getGroup()) {
            case "global":
                conversationTitle = StringUtils.isEmpty(channelName) ? context.getResources().getString(R.string.navigation_chat) : channelName;
                // Within the global group only the channel with id "0" is marked as a group
                // conversation.
                isGroup = channel.getId().equals("0");
                break;
            case "order":
                conversationTitle = StringUtils.isEmpty(channelName) ? context.getResources().getString(R.string.channel_chat_order_name) : channelName;
                isGroup = true;
                break;
            default:
                conversationTitle = null;
                isGroup = true;
                break;
        }

        PendingIntent pendingIntent = createChatContentIntent(context, channel);

        // This Person is the style's own user; each incoming message below is attributed to its
        // sender's Person instead.
        Person person = new Person.Builder()
                .setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car))
                .setName(context.getResources().getText(R.string.chat_reply_name))
                .build();
        // Caches one Person per sender item id, so all messages from one sender share a single
        // name and icon.
        HashMap<String, android.app.Person> peopleMap = new HashMap<>();
        Notification.MessagingStyle style = new Notification.MessagingStyle(person);
        style.setConversationTitle(conversationTitle);
        style.setGroupConversation(isGroup);
        for (ChatMessage message : messages) {
            ChatMember sender = message.getSender();
            // Messages without a sender or with an empty sender id are left out of the style but
            // still count in setNumber, which uses the full list size.
            if (sender == null) { continue; }
            String peopleKey = (String) sender.getItemId();
            if (peopleKey.isEmpty()) { continue; }
            if (!peopleMap.containsKey(peopleKey)) {
                Person.Builder builder = new Person.Builder()
                        .setName(message.getSender().getRoleName());
                // The sender's group picks the avatar: driver and operator have their own icons,
                // anything else gets a generic user icon.
                switch (message.getSender().getGroup()) {
                    case "driver":
                        builder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_car));
                        break;
                    case "operator":
                        builder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_headset));
                        break;
                    default:
                        builder.setIcon(Icon.createWithResource(context, R.drawable.icon_fa_user));
                        break;
                }
                peopleMap.put(peopleKey, builder.build());
            }
            android.app.Person p = peopleMap.get(peopleKey);
            long messageTimestamp = message.getTimestampOrNow();
            String messageText = message.getText();
            style.addMessage(new Notification.MessagingStyle.Message(messageText, messageTimestamp, p));
        }

        // The typed reply is attached under the key chat.input.reply to an intent for SkatService
        // that carries the channel item id in chat.id.
        android.app.RemoteInput remoteInput = new android.app.RemoteInput.Builder("chat.input.reply")
                .setLabel(context.getResources().getString(R.string.chat_reply_placeholder))
                .build();
        Intent replyIntent = new Intent(context, SkatService.class);
        replyIntent.setAction("chat.reply");
        replyIntent.putExtra("chat.id", (String) channel.getItemId());
        // Using notifyId as the request code gives each channel its own PendingIntent, so
        // FLAG_UPDATE_CURRENT refreshes only that channel's extras. FLAG_ONE_SHOT lets it fire
        // once, and from API 31 FLAG_MUTABLE is required so the system can add the RemoteInput
        // text.
        PendingIntent replyPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getService(context, notifyId, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getService(context, notifyId, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_menu_send), context.getResources().getString(R.string.chat_reply), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();
        Uri channelSound = Uri.parse(SoundPlayer.resolveSoundUri(context, "sound:channel:chat:order"));
        // This path skips createBaseBuilder, so the sound is set here; global and order chats both
        // post on channel IMPORTANT.CHAT_ORDER.
        Notification notification = new Notification.Builder(context, "IMPORTANT.CHAT_ORDER")
                .setSmallIcon(NotificationHelper.getNotificationIconResource())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setSmallIcon(NotificationHelper.getNotificationIconResource())
                .setColor(mainBackgroundColor(context))
                .setContentIntent(pendingIntent)
                .setStyle(style)
                .setNumber(messages.size())
                .setSound(channelSound)
                .setAutoCancel(true)
                .addAction(action)
                .build();
        return notification;
    }

    /**
     * Global chats open the global channel screen with no arguments. Order chats open the order
     * chat screen with orderId parsed from the channel id, which throws NumberFormatException if
     * it is not numeric. Any other group gets null, leaving the notification without a tap action.
     */
    private static PendingIntent createChatContentIntent(Context context, ChatChannel channel) {
        PendingIntent pendingIntent;
        switch (channel.getGroup()) {
            case "global":
                pendingIntent =
                        new NavDeepLinkBuilder(context)
                                .setGraph(R.navigation.main)
                                .setDestination(R.id.globalChatChannelFragment)
                                .createPendingIntent();
                break;
            case "order":
                Bundle args = new Bundle();
                args.putInt("orderId", Integer.parseInt(channel.getId()));
                pendingIntent =
                        new NavDeepLinkBuilder(context)
                                .setGraph(R.navigation.main)
                                .setDestination(R.id.orderChatChannelFragment)
                                .setArguments(args)
                                .createPendingIntent();
                break;
            default:
                pendingIntent = null;
        }
        return pendingIntent;
    }

    private static Notification buildCompatChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages) {
        int notifyId = NotificationHelper.getNotificationId(getChatTag(channel), getChannelNumericId(channel));
        // Order chats format the order_number string with the channel id; every other group uses
        // the generic chat title.
        String conversationTitle = "order".equals(channel.getGroup())
                ? String.format(context.getResources().getString(R.string.order_number), channel.getId())
                : context.getResources().getString(R.string.navigation_chat);
        PendingIntent pendingIntent = createChatContentIntent(context, channel);
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(context.getResources().getText(R.string.chat_reply_name));
        style.setConversationTitle(conversationTitle);
        // Unlike the platform path, global channels other than "0" are also marked as group
        // conversations here.
        style.setGroupConversation(true);
        for (ChatMessage message: messages) {
            if (message.getSender() == null) { continue; }
            // Senders appear by role name only, with no icon.
            style.addMessage(new NotificationCompat.MessagingStyle.Message(message.getText(), message.getTimestampOrNow(), message.getSender().getRoleName()));
        }
        androidx.core.app.RemoteInput remoteInput = new androidx.core.app.RemoteInput.Builder("chat.input.reply")
            .setLabel(context.getResources().getString(R.string.chat_reply_placeholder))
            .build();
        Intent replyIntent = new Intent(context, SkatService.class);
        replyIntent.setAction("chat.reply");
        replyIntent.putExtra("chat.id", (String) channel.getItemId());
        PendingIntent replyPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.getService(context, notifyId, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
            : PendingIntent.getService(context, notifyId, replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, context.getResources().getString(R.string.chat_reply), replyPendingIntent)
            .addRemoteInput(remoteInput)
            .build();
        // showChatNotificationWithTitle rejects empty lists before this point, so the last element
        // exists; its sender and text fill the collapsed title, text and ticker.
        ChatMessage lastMessage = messages.get(messages.size() - 1);
        // The shared base builder supplies the channel sound and priority; the content info shows
        // the computed id, e.g. "#1000057" for order chat 57.
        Notification notification = NotificationHelper
            .createBaseBuilder(context, "IMPORTANT.CHAT_ORDER")
            .setColor(mainBackgroundColor(context))
            .setContentIntent(pendingIntent)
            .setContentInfo("#" + notifyId)
            .setStyle(style)
            .setNumber(messages.size())
            .setAutoCancel(true)
            .addAction(action)
            .setContentTitle(lastMessage.getSender() == null ? null : lastMessage.getSender().getRoleName())
            .setContentText(lastMessage.getText())
            .setTicker(lastMessage.getText())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build();
        return notification;
    }
    /**
     * Recomputes the same tag and numeric id as showChatNotificationWithTitle; null arguments and
     * groups without a tag return without cancelling anything.
     */
    public static void hideChatNotification(Context context, ChatChannel channel) {
        if (context == null || channel == null) {
            return;
        }
        String tag = getChatTag(channel);
        if (tag == null) {
            return;
        }
        int numericId = getChannelNumericId(channel);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(NotificationHelper.getNotificationId(tag, numericId));
        AppLog.logWarning("ChatNotifications", channel.getGroup() + " hide");
    }

    public static void showChatNotification(Context context, ChatChannel channel, List<ChatMessage> messages) {
        showChatNotificationWithTitle(context, channel, messages, null);
    }

    public static void showChatNotificationWithTitle(Context context, ChatChannel channel, List<ChatMessage> messages, String channelName) {
        // A null or empty list posts nothing, which also protects the compat builder's read of the
        // last message.
        if (messages == null || messages.size() == 0) {
            return;
        }

        // Groups other than global and order have no tag, so nothing is built or posted for them.
        String tag = getChatTag(channel);
        if (tag == null) {
            return;
        }
        int numericId = getChannelNumericId(channel);

        Notification notification = buildChatNotification(context, channel, messages, channelName);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the channel's id replaces what was shown for that channel, so the
        // notification reflects only the list passed in this call.
        notificationMgr.notify(NotificationHelper.getNotificationId(tag, numericId), notification);

        AppLog.logWarning("ChatNotifications", channel.getGroup() + " show");
    }

    private static int mainBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.mainBackground);
    }

    /**
     * Global uses prefix "1002" (ids 2000000–2999999) and order uses "2" (ids 1000000–1999999);
     * any other group returns null, which every caller here treats as not notifiable.
     */
    private static String getChatTag(ChatChannel channel) {
        String tag;
        switch (channel.getGroup()) {
            case "global":
                tag = "1002";
                break;
            case "order":
                tag = "2";
                break;
            default:
                return null;
        }
        return tag;
    }
}
