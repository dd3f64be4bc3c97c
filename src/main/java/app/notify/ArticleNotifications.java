/*
 * Posts one notification for a stored article record. showArticleNotification rejects a null
 * record or id, has buildArticleNotification fill the shared base builder for the ADS channel with
 * a deep link into the article screen, and posts the result under an id derived from the article
 * id, so showing the same article again replaces its earlier notification.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import support.AppInfo;
import app.support.AppLog;
import storage.records.StoredRecord;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

import androidx.navigation.NavDeepLinkBuilder;

public class ArticleNotifications {

    private static Notification buildArticleNotification(Context context, StoredRecord article) {
        Bundle args = new Bundle();
        // The article screen reads the record through this argument; getId() is non-null here
        // because showArticleNotification checks it first, and putInt would throw on unboxing a
        // null.
        args.putInt("articleId", article.getId());
        PendingIntent intent =
                new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.articleFragment)
                        .setArguments(args)
                        .createPendingIntent();
        Notification notification = NotificationHelper
                .createBaseBuilder(context, "ADS")
                .setSmallIcon(NotificationHelper.getNotificationIconResource())
                .setColor(lightBackgroundColor(context))
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setContentInfo(context.getResources().getText(R.string.ads_header))
                .setContentTitle(AppInfo.getTitle(context))
                .setContentText(article.name)
                .setTicker(article.name)
                .build();
        return notification;
    }

    public static void showArticleNotification(Context context, StoredRecord article) {
        if (article == null || article.getId() == null) {
            return;
        }
        Integer articleId = article.getId();
        Notification notification = buildArticleNotification(context, article);
        NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prefix "1" maps ids into 1000–1999, e.g. article 12345 gives 1000 + 12345 % 1000 = 1345,
        // so articles whose ids differ by a multiple of 1000 replace each other.
        int notifyId = NotificationHelper.getNotificationId("1", article.getId());
        notificationMgr.notify(notifyId, notification);
        AppLog.logWarning("ArticleNotifications", "show " + articleId);
    }

    private static int lightBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.lightNotificationBackground);
    }
}
