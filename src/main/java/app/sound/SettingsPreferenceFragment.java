package app.sound;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.sound2.SoundPlayer;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;

/**
 * Настройки, которые водитель правит вручную (подключение, учётная запись, интерфейс, навигация, озвучивание, звуки); хранятся в "DEFAULT"
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource so the screen reads and writes the named
        // file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(App.defaultPreferencesName);
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // a password typed here is stored as typed: it is no longer the encrypted one an import may have stored
        Preference password = findPreference("password");
        if (password != null) {
            password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Runs before the new value is saved, and returning true lets it be saved.
                    // With the key gone, useHashPassword reads as false on the next reload.
                    preference.getSharedPreferences().edit().remove("useHashPassword").apply();
                    return true;
                }
            });
        }
    }

    // the sounds the app plays (SoundPlayer.soundNames) are picked in the app's sound dialog
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Keys in soundNames open the app's sound dialog instead of default handling. Returning
        // true marks the click as handled.
        if (!SoundPlayer.soundNames.contains(preference.getKey())) return super.onPreferenceTreeClick(preference);
        SoundPreferenceDialog.show(getChildFragmentManager(), preference);
        return true;
    }
}
