package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

/**
 * Язык приложения: выбранный в настройках ("locale") или язык устройства, если он поддерживается
 */
public class LocaleManager {
    public static final String DEFAULT_LANGUAGE = "ru";
    private static final List<String> supportedLanguages = Arrays.asList("ru", "en", "uk", "uz", "hy", "ka", "hi");

    private static Locale currentLocale = new Locale(DEFAULT_LANGUAGE);

    /** Язык устройства, если приложение его поддерживает, иначе русский */
    public static String getDefaultLanguage(Context context) {
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        return supportedLanguages.contains(language) ? language : DEFAULT_LANGUAGE;
    }

    public static synchronized void setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) {
            language = getDefaultLanguage(context);
        }
        currentLocale = new Locale(language);
        Locale.setDefault(currentLocale);
        updateResourcesLocale(context);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            updateResourcesLocale(context.getApplicationContext());
        }
    }

    /** Применяет язык из настроек приложения */
    public static void applyLocale(Context context) {
        setLocale(context, App.getAppPreferences(context).getString("locale", getDefaultLanguage(context)));
    }

    public static synchronized Locale getCurrentLocale() {
        return currentLocale;
    }

    public static String getLanguageCode() {
        return getCurrentLocale().getLanguage();
    }

    /** Применяет текущий язык к ресурсам контекста (после смены конфигурации) */
    @SuppressWarnings("deprecation")
    public static void updateResourcesLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(getCurrentLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
