package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.CipherInputStream;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.vision.CameraSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.support.PasswordCipher;
import app.support.SettingsApplier;
import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/**
 * Server, port, login and password reach the app's preferences from the settings screen or a scanned code;
 * a code to download asks for the server first when none is set.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {
    private final SharedPreferences prefs = App.getDefaultPreferences();
    private TestHost.Host host;

    @Before
    public void atTheLoginScreen() {
        // With these flags and the permissions granted, the host opens at the login screen with no
        // prompts, as asserted below.
        prefs.edit().putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        host = TestHost.host();
        assertEquals(R.id.loginFragment, host.navController().getCurrentDestination().getId());
    }

    private Fragment screen() {
        return host.screen();
    }

    private void assertStored(String server, String port, String login, String password) {
        assertEquals(server, prefs.getString("mainServer", ""));
        assertEquals(port, prefs.getString("mainPort", ""));
        assertEquals(login, prefs.getString("login", ""));
        // The password is read back through PasswordCipher rather than as a raw preference.
        assertEquals(password, PasswordCipher.getPassword(prefs));
    }

    // types the value into the preference's dialog on the settings screen and presses OK
    private void enter(String key, String value) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen().getChildFragmentManager()
                .findFragmentById(R.id.settings);
        settings.findPreference(key).performClick();
        TestHost.idle();
        // androidx.preference shows its edit dialogs under this tag in the settings fragment's
        // parent manager.
        DialogFragment dialog = (DialogFragment) settings.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        EditText edit = dialog.requireDialog().findViewById(android.R.id.edit);
        edit.setText(value);
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    // the scanner started for a result sees a code; its result goes back to the screen that started it
    private void scan(String code) {
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        // The scanner is built from the exact intent the host started for a result, so any extras
        // the screen put in are kept.
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, request).setup().get();
        ViewGroup preview = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Robolectric creates no real surface, so the holder's callbacks are run by hand to let
        // the scanner start its camera source.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The code must be accepted and must make the scanner finish with a result.
        assertTrue(CameraSource.deliverDetection(code));
        assertTrue(scanner.isFinishing());
        // Robolectric does not route results between activities, so the scanner's result is handed
        // to the host by hand.
        shadowOf(host).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        TestHost.idle();
    }

    @Test
    public void manualSettingsAreStoredAndUsed() throws Exception {
        host.findViewById(R.id.handleManualSettings).performClick();
        TestHost.idle();
        assertTrue(screen() instanceof PreferencesFragment);

        try (StandIn server = new StandIn()) {
            enter("mainServer", "127.0.0.1");
            enter("mainPort", String.valueOf(server.port));
            enter("login", "A123");
            enter("password", "secret");
            // The port is stored as a string, as typed.
            assertStored("127.0.0.1", String.valueOf(server.port), "A123", "secret");

            // back to login, back again closes the app; started again, the loader finds it configured and starts the service
            host.getOnBackPressedDispatcher().onBackPressed();
            TestHost.idle();
            host.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(host.isFinishing());
            // A fresh host opening at the loader shows the stored settings count as configured.
            assertEquals(R.id.loaderFragment, TestHost.host().navController().getCurrentDestination().getId());
            // Robolectric only records the start, so the service is started by the test just
            // below.
            assertEquals(SkatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService().getComponent().getClassName());
            TestHost.startService();
            server.awaitLog("<- $LGN;A123;secret");
        }
    }

    // the stored rates file, decrypted, line by line
    private static List<String> storedRates() {
        List<String> lines = new ArrayList<>();
        // The rates file is encrypted with PasswordCipher's cipher. Failures become
        // AssertionError, so the polling lambda can call this with no checked exception.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new CipherInputStream(
                RuntimeEnvironment.getApplication().openFileInput("rates"), PasswordCipher.getDecryptCipher()),
                StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return lines;
    }

    @Test
    public void scannedCodeIsImportedAndTheLoaderMovesOn() throws Exception {
        // A header line plus two rates, so the test can check that the import clears only the
        // header.
        SettingsApplier.writeRates(RuntimeEnvironment.getApplication(), new String[]{"header", "rate 1", "rate 2"});
        // the service is not running yet, so the import's bind without BIND_AUTO_CREATE connects to nothing
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class));
        // The code is this JSON encrypted with the cipher holder the import decrypts with. Port
        // "1050" must come through as given.
        String code = PasswordCipher.getCipherHolder().encrypt(
                "{\"server\":\"127.0.0.1\",\"port\":\"1050\",\"login\":\"A123\",\"password\":\"secret\"}");
        host.findViewById(R.id.handleScanSettings).performClick();
        scan(code);

        assertStored("127.0.0.1", "1050", "A123", "secret");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_load_done),
                ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.loaderFragment, host.navController().getCurrentDestination().getId());
        assertEquals(SkatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        // the import clears the rates' header and keeps the rates
        TestHost.waitUntil("the rates' header cleared", () -> storedRates().get(0).isEmpty());
        // The file keeps three lines: an empty first line, then both rates unchanged.
        assertEquals(Arrays.asList("", "rate 1", "rate 2"), storedRates());
    }

    @Test
    public void settingsCodeIsDownloadedAndImported() throws Exception {
        // As in the scan test, the service is not running, so the import's bind must connect to
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SkatService.class));
        try (StandIn server = new StandIn()) {
            // the web server the code is asked from: the server's host, its web port
            prefs.edit().putString("mainServer", "127.0.0.1").putString("webport", String.valueOf(server.port + 1)).commit();
            host.findViewById(R.id.handleDownloadSettings).performClick();
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("7001");   // driver A123's code in the stand-in's data
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitUntil("the settings imported", () -> "A123".equals(prefs.getString("login", "")));
            assertStored("127.0.0.1", String.valueOf(server.port), "A123", "secret");
        }
    }

    @Test
    public void downloadWithNoServerAsksForTheServer() throws Exception {
        // No mainServer is stored in this test, so there is nowhere to download the code from.
        host.findViewById(R.id.handleDownloadSettings).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("a123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String prompt = RuntimeEnvironment.getApplication().getString(R.string.setup_server_first);
        TestHost.waitUntil("the prompt", () -> prompt.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.loginFragment, host.navController().getCurrentDestination().getId());
    }

    @Test
    public void badCodeIsRefused() {
        host.findViewById(R.id.handleManualSettings).performClick();
        TestHost.idle();
        // The scan is started from the settings screen, so its result returns there.
        host.findViewById(R.id.scan).performClick();
        scan("not a settings code");

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_decode_error),
                ShadowToast.getTextOfLatestToast());
        assertStored("", "1050", "", ""); // 1050: the settings screen's default port
        assertTrue(screen() instanceof PreferencesFragment);
    }
}
