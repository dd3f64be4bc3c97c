/*
 * Creates notification channels on Android 8.0 and later and does nothing on older versions. The
 * two shorter methods pass everything down to createChannelFull, with no badge and, for
 * createChannelWithoutSound, no sound.
 */
package app.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class NotificationChannelHelper {
  public static void createChannelFull(Context context, String id, CharSequence name, String description, int importance, Uri sound, boolean showBadge) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(id, name, importance);
      channel.setDescription(description);
      channel.setShowBadge(showBadge);
      if (sound != null) {
        // A custom sound plays with notification usage and sonification content type.
        channel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      } else {
        // Clearing the sound explicitly makes the channel silent, rather than leaving the system
        // default.
        channel.setSound(null, null);
      }

      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      // Once a channel exists, the system keeps its user-visible behaviour and applies only later
      // name and description changes.
      notificationManager.createNotificationChannel(channel);
    }
  }

  public static void createChannelWithoutSound(Context context, String id, CharSequence name, String description, int importance) {
    // Badge display is always off on this path.
    createChannelWithSound(context, id, name, description, importance, null);
  }

  public static void createChannelWithSound(Context context, String id, CharSequence name, String description, int importance, Uri sound) {
    createChannelFull(context, id, name, description, importance, sound, false);
  }
}
