/*
 * Speaks text aloud through an Android TextToSpeech engine, or plays audio synthesized earlier for
 * the same text through the SoundPlayer. The engine is rebuilt when the "locale" preference
 * changes, or when LocaleManager reports a language other than the one the engine was set up for.
 * A request that arrives during a rebuild is parked in pendingSpeech or pendingSynthesis and
 * replayed by onEngineInit. synthesizeToCache maps the text's hash to a temp audio file, and speak
 * uses that entry once before falling back to live speech. Both do nothing unless the
 * "speechIncomingOrder" flag is on.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

public class MessageDatabase {
    private final Context context;
    private final SharedPreferences preferences;
    private final SoundPlayer player;

    private TextToSpeech tts;
    /**
     * Language code the engine was last configured with. It becomes null after a failed init,
     * which makes speak and synthesizeToCache return early until a later reinit succeeds.
     */
    private String language = LocaleManager.getLanguageCode();
    /**
     * Only one parked request of each kind is kept, so a newer one replaces an older one.
     */
    private String pendingSpeech;
    private String pendingSynthesis;
    /**
     * Maps the text's hashCode to the file URI string of its synthesized audio; every reinit
     * empties it.
     */
    private Map<Integer, String> speechFileCache = new HashMap<>();
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public MessageDatabase(Context context, SoundPlayer soundPlayer) {
        this.context = context;
        this.player = soundPlayer;
        this.preferences = App.getAppPreferences(context);
        // The listener is also stored in a field because SharedPreferences keeps only a weak
        // reference to registered listeners.
        this.preferences.registerOnSharedPreferenceChangeListener(preferenceListener = (prefs, key) -> onPreferenceChanged(prefs, key));
        reinitEngine();
    }

    /**
     * Stops and shuts down any previous engine before creating a new one. The constructor returns
     * at once, and the result of init arrives asynchronously in onEngineInit.
     */
    private void reinitEngine() {
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }
        speechFileCache.clear();
        tts = new TextToSpeech(context, status -> onEngineInit(status));
    }

    private void onEngineInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            final String languageCode = LocaleManager.getLanguageCode();
            final Locale locale = new Locale(languageCode);

            // If the bare language is not reported as available, US English is used instead.
            if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(locale);
            } else {
                tts.setLanguage(Locale.US);
            }

            Voice voice = null;
            try {
                voice = tts.getDefaultVoice();

            } catch (IllegalArgumentException ignored) {

            } catch (NullPointerException ignored) {
            }

            // prefer the fastest offline voice for the current language
            try {
                // Keeps the local, same-language voice with the lowest latency, starting from a
                // ceiling of 500. For example, matching voices with latency 300 and 200 leave 200
                // chosen. If nothing matches, the default voice stays.
                int latency = 500;
                final Set<Voice> voices = tts.getVoices();
                for (Voice iVoice : voices) {
                    if (iVoice.getLatency() <= latency
                        && iVoice.getLocale().getLanguage().equals(languageCode)
                        && !iVoice.isNetworkConnectionRequired()) {
                        latency = iVoice.getLatency();
                        voice = iVoice;
                    }
                }
            } catch (NullPointerException ignored) {
            }
            if (voice != null) {
                tts.setVoice(voice);
            }

            // Set before the replay so that speak and synthesizeToCache pass their language check
            // instead of triggering another reinit.
            language = languageCode;
            if (pendingSpeech != null) {
                speak(pendingSpeech);
            }

            if (pendingSynthesis != null) {
                synthesizeToCache(pendingSynthesis);
            }
        } else if (status == TextToSpeech.ERROR) {
            language = null;
        }
    }

    private void onPreferenceChanged(SharedPreferences prefs, String key) {
        if (key != null && key.equals("locale")) {
            reinitEngine();
        }
    }

    public void shutdown() {
        // Destroy TTS
        if (this.tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }
    }

    public void synthesizeToCache(String text) {
        if (language == null) {
            return;
        }
        if (!PreferenceFlags.isEnabled(preferences, "speechIncomingOrder")) {
            return;
        }
        // A language change since init parks the text and rebuilds the engine; the work resumes in
        // onEngineInit.
        if (!language.equals(LocaleManager.getLanguageCode())) {
            pendingSynthesis = text;
            reinitEngine();
            return;
        }

        pendingSynthesis = null;
        final String utteranceId = text.hashCode() + "";
        File tempFile;
        try {
            tempFile = File.createTempFile("speech-" + utteranceId, ".jpg", null);
        } catch (IOException e) {
            return;
        }
        // Only a request the engine accepts is recorded in the cache.
        if (tts.synthesizeToFile(text, null, tempFile, utteranceId) == TextToSpeech.SUCCESS) {
            speechFileCache.put(text.hashCode(), Uri.fromFile(tempFile).toString());
        }
    }

    public void speak(String text) {
        if (language == null) {
            return;
        }
        if (!PreferenceFlags.isEnabled(preferences, "speechIncomingOrder")) {
            return;
        }
        if (!language.equals(LocaleManager.getLanguageCode())) {
            pendingSpeech = text;
            reinitEngine();
            return;
        }

        pendingSpeech = null;
        final String utteranceId = text.hashCode() + "";

        // The entry is removed before playback, so each synthesized file serves one call; a repeat
        // of the same text goes to the live engine.
        if (speechFileCache.containsKey(text.hashCode())) {
            String path = speechFileCache.get(text.hashCode());
            speechFileCache.remove(text.hashCode());
            if (path != null) {
                AppLog.logDebug("TextToSpeechUtil", "Playing cached speech");
                player.playOneShotSound(path);
                new File(path).delete();
                return;
            }
        }

        // QUEUE_FLUSH discards whatever the engine is speaking or has queued.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }


}
