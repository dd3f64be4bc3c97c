package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Выбор темы по настройке "theme" ("dark" - тёмная SkatTheme.Default, "light" - SkatTheme.Light)
 * и чтение атрибутов темы
 */
public class ThemeUtils {
    public static final String THEME_LIGHT = "light";

    /** Стиль темы, выбранной в настройках */
    public static int getThemeStyle(Context context) {
        SharedPreferences preferences = App.getAppPreferences(context);
        String theme = preferences == null ? null : preferences.getString("theme", "dark");
        return THEME_LIGHT.equals(theme) ? R.style.SkatTheme_Light : R.style.SkatTheme_Default;
    }

    /** Тема приложения, которая должна быть применена по настройкам */
    public static Resources.Theme getCurrentTheme() {
        Context context = App.getAppContext();
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(getThemeStyle(context), true);
        return theme;
    }

    /** Идентификатор стиля, из которого построена тема (атрибут skatThemeStyle), 0 - если это не тема приложения */
    public static int getThemeName(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(R.attr.skatThemeStyle, value, false)) {
            return value.data;
        }
        return 0;
    }

    public static int getThemeColor(Context context, int attr) {
        return getThemeColorOrDefault(context, attr, true);
    }

    /** Цвет атрибута темы; 0 (прозрачный), если тема его не задаёт */
    public static int getThemeColorOrDefault(Context context, int attr, boolean resolveRefs) {
        return colorOf(context, context.getTheme(), attr, resolveRefs);
    }

    /** Значение размера в его единицах (например 16 для 16sp) */
    public static float getThemeDimensionFloat(Context context, int attr, boolean resolveRefs) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, resolveRefs)) {
            return 0f;
        }
        return TypedValue.complexToFloat(value.data);
    }

    public static int getThemeDimensionPixels(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /** Размер для CSS (пиксели WebView соответствуют dp/sp) */
    public static String getThemeDimensionString(Context context, int attr) {
        return String.format(Locale.US, "%.0fpx", getThemeDimensionFloat(context, attr, true));
    }

    /** Цвет атрибута текущей темы приложения в виде #RRGGBB */
    public static String getAppThemeColorHex(int attr) {
        int color = colorOf(App.getAppContext(), getCurrentTheme(), attr, true);
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private static int colorOf(Context context, Resources.Theme theme, int attr, boolean resolveRefs) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, resolveRefs)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
