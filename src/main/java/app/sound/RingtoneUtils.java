package app.sound;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.support.StringUtils;

/**
 * Название мелодии, выбранной для звука уведомления
 */
public class RingtoneUtils {

    /**
     * @param uri         значение настройки звука: URI мелодии, "default" или "" (без звука)
     * @param uriFallback вернуть сам URI, если название мелодии не найдено
     * @return название мелодии, или null для "default"/"" и ненайденной мелодии
     */
    public static String getSoundTitle(Context context, String uri, boolean uriFallback) {
        if (StringUtils.isEmpty(uri) || "default".equals(uri)) {
            return null;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
        String title = ringtone != null ? ringtone.getTitle(context) : null;
        if (StringUtils.isEmpty(title) && uriFallback) {
            return uri;
        }
        return title;
    }
}
