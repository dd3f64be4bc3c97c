package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.StatusCallback;

/**
 * Ask-for-login mode. StatusPanelFragment (whose showLoginDialog/sendLogin hold the dialog) casts its activity to
 * MainActivity and can't be hosted, so the chain is driven as it runs it: its StatusCallback is registered, its
 * registerServiceListeners calls refreshData, the service answers onStopped (→ showLoginDialog), the driver fills
 * dialog_login's fields and sendLogin hands them to the binder's login.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private StandIn server;
    /**
     * Callbacks may add to the list while the test thread polls it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        // commit writes the flag synchronously, so it is stored before the service starts in the
        // test.
        App.getDefaultPreferences().edit().putBoolean("asklogin", true).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void serviceAsksForTheLoginAndTheTypedOneLogsIn() throws Exception {
        SkatService skat = TestHost.startService();
        // StatusPanelFragment can't be hosted, so the binder comes from calling onBind directly.
        SkatService2 service = SkatService2.Stub.asInterface(skat.onBind(new Intent(RuntimeEnvironment.getApplication(), SkatService.class)));
        service.registerStatusCallback(new Panel());
        service.refreshData();
        TestHost.waitUntil("the login asked for", () -> calls.contains("stopped"));
        // The waits below take "state 2" as online.
        assertFalse("no connection before the login is typed", calls.contains("state 2"));

        // The plain Dialog only supplies dialog_login's fields. The texts go to login as sendLogin
        // hands them on.
        Dialog login = new Dialog(RuntimeEnvironment.getApplication());
        login.setContentView(R.layout.dialog_login);
        ((EditText) login.findViewById(R.id.loginEdit)).setText("A123");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("secret");
        service.login(((EditText) login.findViewById(R.id.loginEdit)).getText().toString(),
                ((EditText) login.findViewById(R.id.passwordEdit)).getText().toString());

        server.awaitLog("<- $LGN;A123;");
        TestHost.waitUntil("online", () -> calls.contains("state 2"));
        // A second refreshData after the login must not ask again, so "stopped" stays at exactly
        // one.
        service.refreshData();
        TestHost.idle();
        assertEquals("asked once only", 1, calls.stream().filter("stopped"::equals).count());
    }

    /** StatusPanelFragment's StatusCallback: records what it is told. */
    private class Panel extends TestHost.Panel {
        @Override public void onStateChanged(int state) { calls.add("state " + state); }
        @Override public void onStopped() { calls.add("stopped"); }
    }
}
