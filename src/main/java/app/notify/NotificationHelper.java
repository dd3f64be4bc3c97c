/*
 * Shared helper for the notification classes in this package. getNotificationId turns a string
 * prefix and a per-item number into a system notification id through a table of fixed ids and
 * disjoint ranges. createBaseBuilder creates the NotificationCompat builder that every
 * notification here except the API 28+ chat one starts from, attaching the channel's sound and
 * alarm settings. The class also posts remote push messages and builds an alert whose removal is
 * reported back to SkatService.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import support.AppInfo;
import support.SoundKeys;
import app.sound2.SoundPlayer;

import java.util.HashMap;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

public class NotificationHelper {

    private interface IdGenerator {
        int generate(int id);
    }

    private static class RangeIdGenerator implements IdGenerator {
        int min, max;

        RangeIdGenerator(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int generate(int id) {
            // Folds any int into [min, max] by taking its absolute value modulo the range size;
            // for the "2" range 1000000–1999999, both 57 and 1000057 give 1000057.
            return min + Math.abs(id) % (max - min + 1);
        }
    }

    private static class ConstantIdGenerator implements IdGenerator {
        int id;

        ConstantIdGenerator(int id) {
            this.id = id;
        }

        @Override
        public int generate(int id) {
            // Ignores its argument, so every item under such a prefix shares one id and replaces
            // the previous notification.
            return this.id;
        }
    }

    // Each key selects a fixed notification id or the id range its notifications are spread over.
    private static Map<String, IdGenerator> idGenerators = new HashMap<String, IdGenerator>() {{
        put("0", new ConstantIdGenerator(1));

        put("1003", new ConstantIdGenerator(3));

        // Ranges and constants do not overlap, so ids from different prefixes never coincide; in
        // use here are "0" foreground service, "1003" power save, "1" articles, "2" order chats,
        // "1002" global chats, "3" pre-orders and "1004" order offers.
        put("1", new RangeIdGenerator(1000, 1999));

        put("2", new RangeIdGenerator(1000000, 1999999));
        put("1002", new RangeIdGenerator(2000000, 2999999));

        put("3", new RangeIdGenerator(3000000, 4999999));
        put("1004", new RangeIdGenerator(5000000, 6999999));

        put("1000", new RangeIdGenerator(100, 199));
    }};

    public static int getNotificationId(String prefix, int id) {
        // An unknown prefix yields id 0 rather than throwing.
        if (!idGenerators.containsKey(prefix)) {
            return 0;
        }
        IdGenerator gen = idGenerators.get(prefix);
        return gen.generate(id);
    }

    public static Notification buildHideNotification(Context context, int notificationId, String title) {
        Intent hideIntent = new Intent(context, SkatService.class);
        hideIntent.setAction("notify.hide");
        hideIntent.putExtra("notify.id", notificationId);
        // The notification id doubles as the request code, so each alert keeps its own delete
        // intent carrying its own notify.id.
        PendingIntent hidePendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.getService(context, notificationId, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
            : PendingIntent.getService(context, notificationId, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = NotificationHelper
            .createBaseBuilder(context, "ALERT")
            .setDeleteIntent(hidePendingIntent)
            .setAutoCancel(true)
            .setContentTitle(AppInfo.getTitle(context))
            .setContentText(title)
            .build();
        return notification;
    }

    public static NotificationCompat.Builder createBaseBuilder(Context context, String channel) {
        // The channel id is also the key into SoundKeys.soundKeys; when no sound URI resolves, the
        // sound is null and category and defaults stay unset.
        String channelSoundKey = SoundKeys.soundKeys.get(channel);
        String channelSoundUri = SoundPlayer.resolveSoundUri(context, channelSoundKey);
        Uri channelSound = channelSoundUri != null ? Uri.parse(channelSoundUri) : null;
        // Priority 2 and visibility 1 are NotificationCompat's PRIORITY_MAX and VISIBILITY_PUBLIC;
        // callers may override them, as the foreground builder does.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
            .setSmallIcon(getNotificationIconResource())
            .setPriority(2)
            .setVisibility(1)
            .setSound(channelSound);
        if (channelSound != null) {
            // A resolved sound also marks the notification as an alarm and enables all defaults
            // (-1 is DEFAULT_ALL).
            builder
                .setCategory(Notification.CATEGORY_ALARM)
                .setDefaults(-1);
        }
        return builder;
    }

    public static void showPushNotification(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        // Messages without a notification payload post nothing.
        if (notification == null) {
            return;
        }
        NotificationCompat.Builder builder = NotificationHelper
            .createBaseBuilder(context, "PUSH")
            .setSmallIcon(NotificationHelper.getNotificationIconResource())
            .setColor(ContextCompat.getColor(context, R.color.mainButtonPrimaryBackground))
            .setAutoCancel(true)
            .setContentTitle(notification.getTitle())
            .setContentText(notification.getBody())
            .setTicker(notification.getBody());
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sent time in milliseconds, narrowed to its low 32 bits, is the id, so pushes replace
        // each other only when those bits match.
        notificationMgr.notify((int)message.getSentTime(), builder.build());
    }

    public static int getNotificationIconResource() {
        return R.drawable.ic_notification;
    }

}
