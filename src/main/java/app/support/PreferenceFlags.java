package app.support;

import android.content.SharedPreferences;

/**
 * Чтение флагов из настроек. Сервер хранит флаги строками ("1"/"0", "true"/"false"),
 * часть флагов хранится как Boolean.
 */
public class PreferenceFlags {

    public static boolean getFlag(SharedPreferences preferences, String key, boolean defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        Object value = preferences.getAll().get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return defaultValue;
            }
            return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes");
        }
        return defaultValue;
    }

    public static boolean isEnabled(SharedPreferences preferences, String key) {
        return getFlag(preferences, key, false);
    }
}
