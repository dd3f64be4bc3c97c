package app.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/**
 * The driver picks a ringtone for the order sound in SoundPreferenceDialog, opened from the sounds listed on
 * the settings screen; it is stored in "DEFAULT", and an order offered afterwards plays that ringtone.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundPreferencesTest {
    private StandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void chosenRingtoneIsStoredAndPlayedForTheNextOrder() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the one playing the chosen ringtone can be found
        // by its source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The shadow player refuses a data source without media info, so every source gets some.
        // 100 ms is its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        server = TestHost.standIn();
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.preferencesFragment, null);

        SettingsPreferenceFragment settings = (SettingsPreferenceFragment) host.screen().getChildFragmentManager()
                .findFragmentById(R.id.settings);
        RecyclerView list = settings.getListView();
        // Only bound rows are children of the RecyclerView. Scrolling to the last position binds
        // the rows at the end, where the loop looks.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestHost.idle();
        View item = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (TestHost.text(list.getChildAt(i)).contains(host.getString(R.string.content_sound_order))) item = list.getChildAt(i);
        // item stays null if no row shows the order sound's title, and the test fails here.
        item.performClick();
        TestHost.idle();
        SoundPreferenceDialog dialog = (SoundPreferenceDialog) settings.getChildFragmentManager()
                .findFragmentByTag("SoundPreferenceDialog");
        // The custom ringtone button is used after choosing the custom option.
        dialog.requireView().findViewById(R.id.customRadioButton).performClick();
        dialog.requireView().findViewById(R.id.customButton).performClick();
        // The picker is started for a result, and its intent is handed back with the picked URI
        // below.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Never opened: the media info provider answers for any source, and only the URI's text is
        // compared.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/42");
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        dialog.requireView().findViewById(R.id.okButton).performClick();
        TestHost.idle();
        // The choice is stored as the URI's text under "orderSound".
        assertEquals(ringtone.toString(), App.getAppPreferences(host).getString("orderSound", null));

        // Drops the players created so far, so only those from the offer are searched.
        players.clear();
        TestHost.loggedIn(server);
        server.operator("offer 1001 A123");
        server.awaitLog("<- $RCV;1001");
        TestHost.waitUntil("the chosen ringtone played", () -> players.stream()
                .anyMatch(p -> ringtone.equals(((ShadowMediaPlayer) Shadow.extract(p)).getSourceUri())));
    }
}
