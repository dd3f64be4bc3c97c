package app.speech;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sound2.SoundPlayer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;

/** A fare is announced as price intro + amount + thanks, as SkatServiceBinder.completeOrder builds the playlist. */
@RunWith(RobolectricTestRunner.class)
public class AmountSpeechTest {

    private List<String> announce(String locale, String currency, double fare) {
        // commit writes at once, so the SoundPlayer made next reads this locale and currency.
        App.getDefaultPreferences().edit().putString("locale", locale).putString("currency", currency).commit();
        Context context = RuntimeEnvironment.getApplication();
        SpeechPhrases speaker = new SoundPlayer(context).speaker;

        List<Integer> playlist = new ArrayList<>();
        playlist.add(speaker.getPrice());
        playlist.addAll(speaker.amountResIds(fare));
        playlist.add(speaker.getThankYou());

        List<String> names = new ArrayList<>();
        for (Integer resId : playlist) {
            // Resource entry names are compared, not the generated ids.
            names.add(context.getResources().getResourceEntryName(resId));
        }
        return names;
    }

    @Test
    public void russianRublesAreSpokenWithThousandsAndRubleForm() {
        // 2341 is spoken as two thousand, 300, 40, 1. The ruble word follows the final 1.
        assertEquals(Arrays.asList("price", "two", "tysachi", "d300", "d40", "d1", "rubl", "thank"),
                announce("ru", "rur", 2341));
    }

    @Test
    public void ukrainianHryvniasAreSpokenWithKopecks() {
        // The Ukrainian intro is notify_extras_add. Kopecks, 35, follow the hryvnia word as 30 and
        // 5.
        assertEquals(Arrays.asList("notify_extras_add", "uk_odna", "uk_tysacha", "uk_d500", "uk_d12", "uk_griven",
                        "uk_d30", "uk_d5", "uk_kopeek", "uk_thank"),
                announce("uk", "uah", 1512.35));
    }

    @Test
    public void tensOfThousandsAreSpokenOnceBeforeTheThousandWord() {
        // 25000 gives "d20 d5" once before the thousand word. 21000 gives "uk_d20 uk_odna
        // uk_tysacha".
        assertEquals(Arrays.asList("price", "d20", "d5", "tysach", "rubley", "thank"), announce("ru", "rur", 25000));
        assertEquals(Arrays.asList("notify_extras_add", "uk_d20", "uk_odna", "uk_tysacha", "uk_griven", "uk_thank"),
                announce("uk", "uah", 21000));
    }
}
