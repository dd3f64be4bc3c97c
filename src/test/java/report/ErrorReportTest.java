package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.TestHost;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

/**
 * The drawer's "report an error" dialog. StatusPanelFragment (which shows it in its child fragment manager)
 * can't be hosted, so it is shown the same way from a screen of the status panel's inner graph; the report goes
 * through the binder's reportUserMessage to CrashReporter and the Crashlytics stand-in (stubs/, logs "Crashlytics").
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.standIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void typedReportReachesTheCrashReports() throws Exception {
        TestHost.startService();
        TestHost.Host host = TestHost.host(R.navigation.authorized, R.id.advancedMenuFragment, null);
        host.connectService();
        BaseFragment screen = (BaseFragment) host.screen();
        // The dialog sends through the screen's service binder, so the screen must be bound before
        // the dialog is shown.
        TestHost.waitUntil("the screen bound to the service", () -> screen.service != null);

        ErrorReportDialog.show(screen.getChildFragmentManager());
        TestHost.idle();
        ErrorReportDialog report = (ErrorReportDialog) screen.getChildFragmentManager().findFragmentByTag("ErrorReportDialog");
        AlertDialog dialog = (AlertDialog) report.getDialog();
        // The dialog's field is found by searching its decor view for the first EditText.
        editText(dialog.getWindow().getDecorView()).setText("Не открывается заказ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        assertEquals(host.getString(R.string.error_report_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> "Не открывается заказ".equals(l.msg)));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(
                l -> l.throwable != null && "Не открывается заказ".equals(l.throwable.getMessage())));
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree has none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
