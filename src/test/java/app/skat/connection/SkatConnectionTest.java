package app.skat.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.support.ResponseCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.DispatchServer;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.SkatCommand;

/** The connection layer against the stand-in dispatch server (stubs/standin/server), started here on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SkatConnectionTest {

    private int port;
    private Process server;
    private SkatConnection connection;
    private final BlockingQueue<SkatCommand> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        startServer();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", "A123").putString("password", "secret").commit();

        connection = new SkatConnection(new ConnectionSettings(prefs), "5.1.0", "test-uuid");
        connection.addCommandListener(received::add);
        connection.addEventListener(new ConnectionEventListener() {
            @Override public void onError(Exception e) { events.add("error"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onReconnected() { events.add("reconnected"); }
        });
    }

    @After
    public void tearDown() {
        connection.close();
        server.destroy();
    }

    private void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DispatchServer.class.getName(),
                String.valueOf(port), "stubs/standin/server/data.txt").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        assertNotNull("stand-in server did not start", first);
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Waits for the named command from the server; fails after 10 s. */
    private SkatCommand await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (SkatCommand c; (c = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (c.matchesName(name)) return c;
        }
        throw new AssertionError("no " + name + " from the server");
    }

    private void logIn() throws Exception {
        connection.connect();
        connection.loginWithConfig();
        SkatCommand sid = await("SID");
        assertEquals(1, sid.getParams().size());
        connection.setAuthorized(true);
    }

    @Test
    public void logsInWithDriverFromDataFile() throws Exception {
        connection.connect();
        connection.loginWithConfig();
        assertEquals("A123", await("USR_CODE").getParams().get(0));
        await("SID");
    }

    @Test
    public void repliesReachTheirCallbacksById() throws Exception {
        logIn();
        final String[][] answers = new String[2][];
        final CountDownLatch done = new CountDownLatch(2);
        connection.sendRequest("SETPROFILE", "99", new ResponseCallback() {
            @Override
            public void onResponse(String result, String error, List<String> args) {
                answers[0] = new String[]{result, error, String.valueOf(args)};
                done.countDown();
            }
        });
        connection.sendRequest("SETPROFILE", "1", new ResponseCallback() {
            @Override
            public void onResponse(String result, String error, List<String> args) {
                answers[1] = new String[]{result, error, String.valueOf(args)};
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(null, "ProfileException", "[Профиль не найден]"), Arrays.asList(answers[0]));
        assertEquals(Arrays.asList("null", null, "null"), Arrays.asList(answers[1]));
    }

    @Test
    public void reconnectsWhenTheServerComesBack() throws Exception {
        logIn();
        server.destroy();
        server.waitFor();
        assertEquals("error", events.poll(10, TimeUnit.SECONDS));
        assertFalse(connection.isActive());

        startServer();
        received.clear();
        logIn();
        assertNull(events.poll());
    }
}
