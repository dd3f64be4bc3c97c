package app.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Именованные настройки приложения
 */
public class PreferencesProvider {

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
