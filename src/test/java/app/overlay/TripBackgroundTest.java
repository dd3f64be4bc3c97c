package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.MainActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatServiceBinder;

/**
 * What the service does on its own during a trip (order 1001 accepted, on place and started through the binder calls
 * the order screens make): the position goes to the stand-in as $TRACK with the trip's meter; with the
 * overlay permission, while the app is in the background (StatusPanelFragment.onPause calls setAppInForeground(false); the
 * panel can't be hosted, so the test makes that call), the floating bubble shows the fare and opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TripBackgroundTest {
    private StandIn server;
    private SkatService service;
    private SkatServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        service = TestHost.loggedIn(server);
        binder = (SkatServiceBinder) service.onBind(null);
        // Order 1001 is taken through accepted, on place and started by the binder calls the order
        // screens make.
        TestHost.onTrip(server, binder);
        // Both tests need a running meter: the $TRACK line and the bubble's fare come only from an
        // active trip.
        TestHost.waitUntil("the meter", () -> service.quanetro.isActive());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void positionIsTrackedToTheServerDuringATrip() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.752);
        fix.setLongitude(37.619);
        fix.setSpeed(10f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Wall time, elapsed realtime and accuracy are all set, as a complete fix carries them.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Runs the main looper so the fix reaches the service before the interval is changed.
        TestHost.idle();
        // With a one-second interval the reports come within the log wait.
        server.operator("setting gps_interval=1");   // instead of the 30 s of the stand-in's settings
        // The position is logged longitude first, then latitude and speed, each with six decimals.
        server.awaitLog("<- $GPS;37.619000;55.752000;10.000000");
        // $TRACK carries the trip's order id, 1001, ahead of the same position.
        server.awaitLog("<- $TRACK;1001;37.619000;55.752000;");
    }

    @Test
    public void fareBubbleShowsInTheBackgroundAndOpensTheApp() throws Exception {
        // The bubble is awaited only with the overlay permission granted.
        ShadowSettings.setCanDrawOverlays(true);
        binder.setAppInForeground(false);                   // the app went to the background
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        TestHost.waitUntil("the bubble", () -> bubble(windows) != null);
        TextView price = bubble(windows).findViewById(R.id.priceText);
        // The bubble shows the fare with two decimals.
        assertEquals("100.00", price.getText().toString());

        bubble(windows).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        binder.setAppInForeground(true);                    // back in the app: the bubble goes
        TestHost.waitUntil("no bubble", () -> bubble(windows) == null);
    }

    /**
     * Finds the bubble as the attached window view holding priceText. It returns null when no such
     * window is attached, which the last wait relies on.
     */
    private static View bubble(WindowManager windows) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.priceText) != null) return view;
        }
        return null;
    }
}
