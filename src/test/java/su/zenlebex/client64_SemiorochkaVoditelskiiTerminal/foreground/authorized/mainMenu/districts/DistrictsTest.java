package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;

/** The driver's district queue and the cars in a district, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DistrictsTest {
    private StandIn server;
    private TestHost.Host host;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
        TestHost.startService();
        // The authorized graph is opened straight at the districts screen, with no login or loader
        // screens before it.
        host = TestHost.host(R.navigation.authorized, R.id.districtsFragment, null);
        host.connectService(); // as the loader screen does in the app
        // Every test starts with both districts in the grid. Position 0 is district 1, as the
        // "$REG;1;" request below shows.
        TestHost.waitUntil("the districts", () -> grid().getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registersInADistrictSeesItsPlaceInTheQueueAndItsCars() throws Exception {
        regionAction(0, R.id.regionActionsRegister);
        server.awaitLog("<- $REG;1;");
        // position in the queue / cars in the queue : free orders (order 1001 is in district 1)
        TestHost.waitUntil("the place in the queue", () -> "1/1:1".equals(regionText(0)));

        regionAction(0, R.id.regionActionsCarsList);
        server.awaitLog("<- $CARLS;1");
        // The cars list replaces the districts screen. current() is checked first, so carsList()
        // only runs once the cars screen is showing.
        TestHost.waitUntil("the cars", () -> current() instanceof DistrictCarsFragment && carsList().getCount() == 1);
        assertEquals("A123 Kia Rio белый", carsList().getItemAtPosition(0));
    }

    @Test
    public void unregistersAfterConfirming() throws Exception {
        regionAction(0, R.id.regionActionsRegister);
        TestHost.waitUntil("the place in the queue", () -> "1/1:1".equals(regionText(0)));

        regionAction(0, R.id.regionActionsUnregister);
        // Unregistering only asks first. $UNREG is sent only after the positive button of this
        // dialog is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        server.awaitLog("<- $UNREG");
        // Out of the queue, the text loses its position part. The free-order count after the colon
        // stays 1.
        TestHost.waitUntil("out of the queue", () -> "0:1".equals(regionText(0)));
    }

    @Test
    public void autoRegistersWhenTheCheckboxIsTickedInsideADistrictPolygon() throws Exception {
        App.getDefaultPreferences().edit().putString("autoreg_enable", "1").commit();
        // The district polygons must have arrived before the fix. Auto-registration can only match
        // a fix against polygons it already has.
        server.awaitLog("-> $POLYGONS");
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // a fix inside district 1 from the provider the app listens to (fused where there is one)
        Location here = new Location(locations.getAllProviders().contains("fused") ? "fused" : LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        TestHost.idle();

        current().getView().findViewById(R.id.autoregCheckbox).performClick();
        // Coordinates go out latitude first, with six decimals each: 55.75 becomes 55.750000.
        server.awaitLog("<- $AUTOREG;55.750000;37.620000");
        TestHost.waitUntil("the place in the queue", () -> "1/1:1".equals(regionText(0)));
    }

    private Fragment current() {
        return host.screen();
    }

    private GridView grid() {
        return current().getView().findViewById(R.id.regionsGrid);
    }

    private ListView carsList() {
        return current().getView().findViewById(R.id.regionCarsList);
    }

    private String regionText(int position) {
        GridView grid = grid();
        // The adapter builds a fresh item view, so the text follows the adapter's current data
        // even before the grid lays itself out again.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.regionItemContentText))
                .getText().toString();
    }

    /** Taps the district and a button of its actions dialog. */
    private void regionAction(int position, int button) {
        GridView grid = grid();
        grid.performItemClick(null, position, position);
        TestHost.idle();
        // The district's actions dialog is a child fragment of the districts screen, under the tag
        // "region".
        DialogFragment dialog = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("region");
        dialog.getDialog().findViewById(button).performClick();
        TestHost.idle();
    }
}
