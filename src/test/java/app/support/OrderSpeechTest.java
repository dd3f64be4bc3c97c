package app.support;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/**
 * An order offered by the operator is described by text-to-speech (MessageDatabase): the service has the
 * description synthesised while the order sound plays, then plays the synthesised speech.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSpeechTest {
    private StandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void offeredOrdersAddressIsSpokenAfterTheOrderSound() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Media info for any source lets both the order sound and the speech file be played. The
        // 100 ms length lets the order sound end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        server = TestHost.standIn();
        // With speechIncomingOrder "1" and locale "ru" the service synthesises the offered order's
        // description.
        App.getDefaultPreferences().edit().putString("locale", "ru").putString("speechIncomingOrder", "1").commit();
        TestHost.loggedIn(server);

        server.operator("offer 1001 A123");
        server.awaitLog("<- $RCV;1001");
        // The description is synthesised to a file, not spoken directly, so the wait is on
        // synthesizeToFile.
        TestHost.waitUntil("the order's description synthesised", () -> tts().getLastSynthesizeToFileText() != null);
        assertTrue(tts().getLastSynthesizeToFileText(), tts().getLastSynthesizeToFileText().contains("Ленина 1"));
        String speech = Uri.fromFile(tts().getLastSynthesizeToFile()).toString();
        // the order sound plays to its end, then the synthesised speech
        TestHost.waitUntil("the speech played", () -> {
            // Advances the main looper 100 ms per check, the order sound's length, so it can end
            // and the speech player start.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The source Uri is turned to text to compare with speech. A null source becomes
            // "null" and doesn't match.
            return players.stream().anyMatch(p -> speech.equals(String.valueOf(shadow(p).getSourceUri())));
        });
    }

    private static ShadowTextToSpeech tts() {
        // The last TextToSpeech made is the service's.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return Shadow.extract(tts);
    }

    private static ShadowMediaPlayer shadow(MediaPlayer p) {
        return Shadow.extract(p);
    }
}
