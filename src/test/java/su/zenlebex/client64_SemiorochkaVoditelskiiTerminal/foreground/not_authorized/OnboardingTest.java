package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import app.support.PasswordCipher;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.welcome.DriverFormFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;

/** The first screens the loader sends a new install to (outer graph from the loader, behind MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Id of the nav destination the host is on; tests compare it with R.id values instead of
     * looking for views.
     */
    private static int screen(TestHost.Host host) {
        return host.navController().getCurrentDestination().getId();
    }

    /**
     * Stores an accepted policy, server, port and credentials, so a new host starts past the
     * privacy and login screens. commit() writes them at once, before the host reads them.
     */
    private static void configureServer() {
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1")
                .putString("mainPort", "1050").putString("login", "A123").putString("password", "secret").commit();
    }

    @Test
    public void freshInstallShowsPrivacyAcceptMovesOnRejectCloses() throws Exception {
        TestHost.Host host = TestHost.host();
        assertEquals(R.id.privacyFragment, screen(host));
        TextView policy = host.findViewById(R.id.privacyText);
        // The policy text is filled in after the screen shows, so the test waits for it before
        // checking the button.
        TestHost.waitUntil("the privacy policy", () -> policy.getText().length() > 0);
        Button accept = host.findViewById(R.id.handlePrivacyAccepted);
        // Accept stays disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled());

        CheckBox checked = host.findViewById(R.id.handlePrivacyChecked);
        checked.performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Lets the click's navigation and preference write run before they are checked.
        TestHost.idle();
        assertTrue(App.getDefaultPreferences().getBoolean("privacyAccepted", false));
        assertFalse(screen(host) == R.id.privacyFragment);

        // Clearing the flag sends the next host back to the privacy screen.
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", false).commit();
        TestHost.Host again = TestHost.host();
        assertEquals(R.id.privacyFragment, screen(again));
        // Rejecting the policy finishes the activity instead of moving on.
        again.findViewById(R.id.handlePrivacyRejected).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void afterPrivacyWelcomeLeadsToLogin() {
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).commit();
        TestHost.Host host = TestHost.host();
        // this build has no driver form (branding_new_driver_url is "None"), so welcome routes to login
        assertEquals(R.id.loginFragment, screen(host));
        // loader and welcome only route: they leave the back stack, so back from login closes the app
        host.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void grantingEachPermissionMovesOn() {
        configureServer();
        // Skipping the overlay screen leaves only permission screens for the loop below.
        App.getDefaultPreferences().edit().putBoolean("overlay_do_not_ask", true).commit();
        Application app = RuntimeEnvironment.getApplication();
        TestHost.Host host = TestHost.host();
        ShadowActivity activity = shadowOf(host);
        int asked = 0;
        // One pass per permission screen: OK asks, the shadow grants what was asked, and the
        // result is fed back by hand, since Robolectric shows no system dialog.
        while (screen(host) == R.id.permissionsFragment) {
            host.findViewById(R.id.okButton).performClick();
            ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // 0 is PackageManager.PERMISSION_GRANTED.
            host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
            TestHost.idle();
            asked++;
        }
        assertEquals(4, asked); // fine and background location, storage, phone state
        assertTrue(PermissionsFragment.hasAllPermissions());
        assertEquals(R.id.loaderFragment, screen(host));
        // Once every permission is held, the loader starts SkatService.
        assertEquals(SkatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void overlayGrantedOrNotAskedMovesOn() {
        configureServer();
        Application app = RuntimeEnvironment.getApplication();
        // With all four permissions already held, the overlay screen is the first one shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        TestHost.Host host = TestHost.host();
        assertEquals(R.id.overlayPermissionFragment, screen(host));
        host.findViewById(R.id.okButton).performClick();
        // OK opens the system overlay settings for a result.
        Intent settings = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true); // the driver allows it in the system settings and comes back
        // The result code is 0 (RESULT_CANCELED), yet the screen moves on: it goes by
        // canDrawOverlays, not by the code.
        shadowOf(host).receiveResult(settings, 0, null);
        TestHost.idle();
        assertEquals(R.id.loaderFragment, screen(host));
        assertEquals(SkatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Overlays refused again, so a new host shows the overlay screen once more.
        ShadowSettings.setCanDrawOverlays(false);
        TestHost.Host again = TestHost.host();
        assertEquals(R.id.overlayPermissionFragment, screen(again));
        // Cancel records overlay_do_not_ask and moves on, so the screen is skipped from then on.
        again.findViewById(R.id.cancelButton).performClick();
        TestHost.idle();
        assertTrue(App.getDefaultPreferences().getBoolean("overlay_do_not_ask", false));
        assertEquals(R.id.loaderFragment, screen(again));
    }

    /**
     * A branded build: its branding_new_driver_url names the brand's driver form (this build's is "None"). The host
     * answers that resource as such a build would; nothing is loaded from the address under Robolectric.
     */
    public static class BrandedHost extends TestHost.Host {
        static final String FORM_URL = "http://127.0.0.1:1/driver-form";
        private Resources branded;

        @Override
        public Resources getResources() {
            // Built on the first call; later calls return the same instance.
            if (branded == null) {
                Resources base = super.getResources();
                // Only getString(int) for branding_new_driver_url answers FORM_URL; every other
                // lookup reads the base resources.
                branded = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.branding_new_driver_url ? FORM_URL : super.getString(id);
                    }
                };
                // the public constructor loads views' and drawables' classes with the system loader; use the app's
                ReflectionHelpers.setField(branded, "mClassLoader", ReflectionHelpers.getField(base, "mClassLoader"));
            }
            return branded;
        }
    }

    @Test
    public void driverFormPageAppliesSettingsThroughTheBridge() throws Exception {
        // With privacy accepted and the overlay skipped, the branded build opens at its register
        // screen.
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true).commit();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // A known ANDROID_ID, which the form URL carries as its fragment.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d7e5b806");
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SkatService.class)); // not running yet
        // Built directly rather than with TestHost.host(), so the activity is the BrandedHost.
        BrandedHost host = Robolectric.buildActivity(BrandedHost.class).setup().get();
        TestHost.idle();
        assertEquals(R.id.registerFragment, screen(host));

        host.findViewById(R.id.handleRegister).performClick();
        TestHost.idle();
        assertEquals(R.id.driverFormFragment, screen(host));
        WebView form = host.findViewById(R.id.browser_driver_form);
        assertEquals(BrandedHost.FORM_URL + "#3f2a9c41d7e5b806", shadowOf(form).getLastLoadedUrl());

        // the page's script calls Android.applySettings(...) on the WebView's bridge thread
        DriverFormFragment.JsBridge bridge = (DriverFormFragment.JsBridge) shadowOf(form).getJavascriptInterface("Android");
        // The settings JSON, encrypted with the app's cipher as the page would hand it over.
        String code = PasswordCipher.getCipherHolder().encrypt(
                "{\"server\":\"127.0.0.1\",\"port\":\"1050\",\"login\":\"B456\",\"password\":\"secret2\"}");
        // Called off the main thread as the page's bridge thread would; join() waits for that
        // call, then idle() runs any main-thread work it queued.
        Thread page = new Thread(() -> bridge.applySettings(code));
        page.start();
        page.join();
        TestHost.idle();

        assertEquals("127.0.0.1", App.getDefaultPreferences().getString("mainServer", ""));
        assertEquals("B456", App.getDefaultPreferences().getString("login", ""));
        assertEquals("secret2", App.getDefaultPreferences().getString("password", ""));
        // Applying the settings moves the form on to the loader.
        assertEquals(R.id.loaderFragment, screen(host));
    }
}
