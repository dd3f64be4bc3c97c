/*
 * Starts SkatService against a local dispatch server and watches it as a bound client would. A
 * Panel callback records each connection state, and an EventManager subscription keeps the latest
 * driver, profile and notification in fields. Tests wait on those fields through
 * TestHost.waitUntil and server.awaitLog, so startAndBind must run before any wait. Of the states,
 * 2 is treated as online and 0 as a connection error.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.User;

/**
 * Log in, request/reply and reconnect of SkatService against the stand-in dispatch server. What the status panel
 * shows (StatusPanelFragment casts its activity to MainActivity, so it can't be hosted) is read the way it reads it:
 * connection state from the StatusCallback, the driver from event 9 and in-app notifications from the event channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandIn server;
    private SkatService2 service;
    /**
     * A copy-on-write list, because callbacks append to it while the polling test reads it.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private User user;
    private Bundle profile;
    private Notification notification;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts the service, binds it and listens as the status panel does. */
    private void startAndBind() throws Exception {
        SkatService skat = TestHost.startService();
        // Wraps the real onBind result in the client-side interface before registering the
        // callback.
        service = SkatService2.Stub.asInterface(skat.onBind(new Intent(RuntimeEnvironment.getApplication(), SkatService.class)));
        service.registerStatusCallback(new Panel());
        EventManager events = new EventManager(RuntimeEnvironment.getApplication());
        events.setService(service);
        events.subscribe("SkatServiceState", 9, (code, data) -> {
            // The class loader is set before getParcelable so the User can be unparceled.
            data.setClassLoader(User.class.getClassLoader());
            user = data.getParcelable("user");
        });
        events.subscribe("SkatServiceState", 3, (code, data) -> profile = data);
        events.subscribe("NotifyManager", 1, (code, data) -> {
            List<Notification> list = data.getParcelableArrayList("notifications");
            // Keeps only the newest notification, and null when the list is empty.
            notification = list.isEmpty() ? null : list.get(list.size() - 1);
        });
    }

    private int state() {
        // Returns -1 before any callback, so waits for state 2 or state 0 can't match an empty
        // list.
        return states.isEmpty() ? -1 : states.get(states.size() - 1);
    }

    @Test
    public void driverFromTheDataFileLogsInAndIsShownOnline() throws Exception {
        startAndBind();
        TestHost.waitUntil("online", () -> state() == 2);
        // The polygons request follows login, and the two regions checked below come from its
        // reply.
        server.awaitLog("<- $GETPOLYGONS");
        TestHost.waitUntil("balance", () -> user != null && user.getBalance() != null);
        assertEquals("Иванов Иван", user.getName());
        assertEquals(1500.0, user.getBalance(), 0.001);
        assertEquals(2, service.getRegions().size());
        assertArrayEquals(new int[]{5, 10, 15, 20}, service.getOrderTimes());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndTheCorrectedOneLogsIn() throws Exception {
        // The bad password is stored before the service starts, so the first login attempt uses
        // it.
        App.getDefaultPreferences().edit().putString("password", "wrong").commit();
        startAndBind();
        TestHost.waitUntil("the error notification", () -> notification != null);
        assertEquals("Неверный логин или пароль", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // State 2 must never have been reported while the password was wrong.
        assertFalse(states.contains(2));
        // Sends the right credentials, as the login dialog would.
        service.login("A123", "secret");   // corrected in the login dialog (sendLogin)
        TestHost.waitUntil("online", () -> state() == 2);
    }

    @Test
    public void profileRepliesReachTheirOwnRequests() throws Exception {
        startAndBind();
        TestHost.waitUntil("online", () -> state() == 2 && profile != null);
        // numbered by the service's own counter, one after the other, in flight as well
        assertEquals("0", service.sendNumberedRequest("CHATRCV", "{}"));
        assertEquals("1", service.sendNumberedRequest("CHATRCV", "{}"));
        service.sendNumberedRequest("GETATTACHED", "");
        // Profile 99 is expected to be unknown and to raise the toast checked below; profile 1 is
        // then confirmed with its name.
        service.setActiveProfile(99);
        service.setActiveProfile(1);
        TestHost.waitUntil("profile 1 confirmed", () -> "1".equals(profile.getString("profile")));
        assertEquals("Город", profile.getString("profileName"));
        assertEquals("Профиль не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectsWhenTheServerComesBack() throws Exception {
        startAndBind();
        TestHost.waitUntil("online", () -> state() == 2);
        server.stop();
        // Stopping the server must drive the state to 0.
        TestHost.waitUntil("connection error shown", () -> state() == 0);
        server.start();
        // Clears the old states so an earlier 2 can't satisfy the wait for reconnection.
        states.clear();
        // Advances the main looper five seconds so the service's delayed reconnect can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.waitUntil("online again", () -> state() == 2);
    }

    /** The status panel's StatusCallback: keeps the connection states it is shown. */
    private class Panel extends TestHost.Panel {
        /**
         * Appends every reported state, so the test can check both the latest and whether a state
         * ever occurred.
         */
        @Override public void onStateChanged(int state) { states.add(state); }
    }
}
