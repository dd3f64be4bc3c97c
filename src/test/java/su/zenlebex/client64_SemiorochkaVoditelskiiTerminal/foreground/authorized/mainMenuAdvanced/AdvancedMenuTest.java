package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenuAdvanced;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/** The advanced menu's screens against the stand-in: promised payment, GPS status, photo report. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedMenuTest {
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        // the photo report is uploaded to the stand-in's web port, the one after the dispatch port
        App.getDefaultPreferences().edit().putString("webport", String.valueOf(server.port + 1)).commit();
        TestHost.loggedIn(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void promisedPaymentIsAskedAndGranted() throws Exception {
        TestHost.Host host = TestHost.bound(R.id.promisedPaymentFragment, null);
        server.awaitLog("<- $PROMISEDPAYMENTALLOWED");
        EditText amount = host.findViewById(R.id.amountEditText);
        TestHost.waitUntil("the offer", amount::isEnabled);
        assertEquals("500.00", amount.getText().toString());
        assertEquals("3.00", ((EditText) host.findViewById(R.id.lengthEditText)).getText().toString());
        assertEquals("Не более 500.00", ((TextView) host.findViewById(R.id.amountMaxTextView)).getText().toString());

        TestHost.menuHintSeen(); // done screens pop back to the main menu
        amount.setText("400");
        host.findViewById(R.id.requestPromisedPaymentButton).performClick();
        // The amount 400 goes out as 400.00 and the length 3 as 3.0000.
        server.awaitLog("<- $PROMISEDPAYMENT;400.00;3.0000");
        // After granting, the server pushes the new balance.
        server.awaitLog("-> $BLNC;1900.00");
        TestHost.waitUntil("the answer", () -> "Обещанный платёж предоставлен".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void promisedPaymentWithoutAmountGetsTheFormsAnswer() throws Exception {
        TestHost.Host host = TestHost.bound(R.id.promisedPaymentFragment, null);
        EditText amount = host.findViewById(R.id.amountEditText);
        TestHost.waitUntil("the offer", amount::isEnabled);

        amount.setText("");
        host.findViewById(R.id.requestPromisedPaymentButton).performClick();
        // An empty amount is refused by the form itself, before anything is sent, and the field
        // stays enabled for another try.
        assertEquals("Неверная сумма", ((TextView) host.findViewById(R.id.errorTextView)).getText().toString());
        assertTrue(amount.isEnabled());
    }

    @Test
    public void gpsStatusShowsTheFixAndTheServerReceivesIt() throws Exception {
        TestHost.Host host = TestHost.bound(R.id.gpsStatusFragment, null);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.751);
        fix.setLongitude(37.618);
        fix.setSpeed(12.5f);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Both wall-clock and elapsed-realtime stamps are set to now, as on a fix from a live
        // provider.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TextView latitude = host.findViewById(R.id.latitudeText);
        // The latitude is shown with six decimals, so 55.751 becomes 55.751000.
        TestHost.waitUntil("the fix on the screen", () -> latitude.getText().toString().equals("Широта: 55.751000"));
        assertEquals("Точность: 8.0 м", ((TextView) host.findViewById(R.id.accuracyText)).getText().toString());

        server.operator("setting gps_interval=1");   // instead of waiting the 30 s the stand-in's settings say
        // $GPS sends longitude, latitude, then speed, each with six decimals:
        // 37.618000;55.751000;12.500000.
        server.awaitLog("<- $GPS;37.618000;55.751000;12.500000");
    }

    @Test
    public void gpsStatusShowsTheSatellitesOfThePlatformsGnssStatus() throws Exception {
        TestHost.Host host = TestHost.bound(R.id.gpsStatusFragment, null);
        GnssStatus.Builder status = new GnssStatus.Builder();   // 7 satellites seen, 5 of them in the fix
        for (int svid = 1; svid <= 7; svid++)
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid <= 5, false, 0f, false, 0f);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status.build());
        TextView inUse = host.findViewById(R.id.satellitesInUseText);
        TestHost.waitUntil("the satellites on the screen", () -> inUse.getText().toString().equals("Спутников в работе: 5"));
        assertEquals("Спутников видно: 7", ((TextView) host.findViewById(R.id.satellitesAllText)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the screen registers each picture in the gallery (ImageDecoder)
    public void photoReportOfTwoPicturesIsUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        server.operator("setting photo_description=[\"Спереди\",\"Сзади\"]");
        // The two descriptions must reach the app before the screen opens, and they make the
        // report two pictures long.
        server.awaitLog("-> $SETTINGS");
        TestHost.Host host = TestHost.bound(R.id.photoReportFragment, null);
        Button button = host.findViewById(R.id.shootingButton);
        TestHost.waitUntil("the report allowed", button::isEnabled);

        button.performClick();
        // Distinct colours, so each uploaded file can be matched to its shot.
        byte[][] pictures = {jpeg(Color.RED), jpeg(Color.BLUE)};
        for (byte[] picture : pictures) {
            ShadowActivity.IntentForResult camera = waitForCamera(host);
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // the file behind the FileProvider URI (res/xml/file_paths: "pictures" = <external files>/Pictures/)
            Files.write(new File(host.getExternalFilesDir(null), "Pictures" + output.getPath().substring("/pictures".length())).toPath(), picture);
            // No result data is needed: the picture is already in the file behind EXTRA_OUTPUT.
            shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
            TestHost.idle();
        }
        // The button comes back enabled, with the send label, only after both pictures are in.
        TestHost.waitUntil("the photos taken", () -> button.isEnabled() && button.getText().toString().equals(host.getString(R.string.send_photos)));

        TestHost.menuHintSeen(); // done screens pop back to the main menu
        button.performClick();
        TestHost.waitUntil("the report sent", () -> host.getString(R.string.photoreport_sent_to_review).equals(ShadowToast.getTextOfLatestToast()));
        String done = server.awaitLog("photos in ");
        assertTrue(done, done.contains("done: 2 photos"));
        Path folder = Paths.get(done.substring(done.indexOf("photos in ") + 10));
        // Files are numbered from 0 in shooting order and must arrive byte for byte.
        assertArrayEquals(pictures[0], Files.readAllBytes(folder.resolve("0.jpg")));
        assertArrayEquals(pictures[1], Files.readAllBytes(folder.resolve("1.jpg")));
    }

    /** The camera app the screen starts for a picture (the test plays it). */
    private static ShadowActivity.IntentForResult waitForCamera(TestHost.Host host) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestHost.waitUntil("the camera", () -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started[0].intent.getAction());
        return started[0];
    }

    private static byte[] jpeg(int rgb) throws Exception {
        // A 4×4 image with one coloured pixel is enough to give each picture different JPEG bytes.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
