package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        server = new StandIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void serviceLogsInAndTheLoaderOpensTheStatusPanel() throws Exception {
        TestHost.configure(server.port);
        TestHost.startService();
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.districtsFragment, null);
        server.awaitLog("-> $SID");
        server.awaitLog("<- $RGNS");
    }
}
