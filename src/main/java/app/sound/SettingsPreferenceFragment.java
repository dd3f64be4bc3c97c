package app.sound;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Настройки, которые водитель правит вручную (подключение и учётная запись); хранятся в "DEFAULT"
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(App.defaultPreferencesName);
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
