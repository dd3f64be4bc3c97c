/*
 * Login screen for an unregistered terminal that obtains settings in one of three ways and then
 * opens the preferences screen. Manual setup opens preferences with no arguments. A QR scan
 * returns a settings string through scanLauncher. A typed code starts a SettingsDownloadTask,
 * which receives this fragment as its SettingsCallback. Scanned settings go through applySettings,
 * which forwards the string under the key settings.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import app.sound.SettingsCallback;
import app.sound.SettingsDownloadTask;

import app.support.AppLog;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.preferences.QRScannerActivity;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class LoginFragment extends BaseFragment implements SettingsCallback {

    /**
     * Registered as a field initializer, which is allowed because it runs before the fragment is
     * created. Only RESULT_OK with a data extra is applied. A cancel, a missing intent or missing
     * extras all log and show the scan-failed toast.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), 
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getExtras() != null) {
                            applySettings(data.getExtras().getString("data"));
                            return;
                        }
                    }
                    AppLog.logDebug("LoginFragment", "Scan failed");
                    Toast.makeText(getContext(), R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();
                }
            }
        );
    View rootView;
    /**
     * Holds the most recent download, so a new code can cancel one that is still running.
     */
    private AsyncTask<String, Integer, String> settingsTask;

    /**
     * Cancels any earlier task not already cancelled before starting a new one, so only the latest
     * code's download is in flight. Cancelling a task that already finished has no effect.
     */
    protected void downloadSettings(String code) {
        if (settingsTask != null && !settingsTask.isCancelled())
            settingsTask.cancel(true);

        settingsTask = new SettingsDownloadTask(requireContext(), this);
        settingsTask.execute(new String[]{code});
    }

    /**
     * SettingsCallback method, also called with the scanned string. The settings string is not
     * inspected here, only passed to the preferences screen.
     */
    @Override
    public void applySettings(String settings) {
        Bundle bundle = new Bundle();
        bundle.putString("settings", settings);
        navController.navigate(R.id.action_loginFragment_to_preferencesFragment, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Welcome text
        
        int ressourceId = getResources().getIdentifier("branding_welcome_text", "string", requireContext().getPackageName());
        // A missing resource yields an empty string, and the value None becomes null, which
        // setText shows as empty text.
        String welcomeText = ressourceId != 0 ?  getString(ressourceId) : "";
        if (welcomeText.equals("None")) welcomeText = null;

        TextView welcome_text = rootView.<TextView>findViewById(R.id.welcomeText);
        if (welcome_text != null)
            welcome_text.setText(welcomeText);

        // Hide app sign (when small form factor)
        long dip_1 = Math.round(Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, requireContext().getResources().getDisplayMetrics())));
        if (((ImageView)rootView.findViewById(R.id.welcomeLogo)).getDrawable().getIntrinsicHeight() > dip_1)
            ((ImageView)rootView.findViewById(R.id.appLogo)).setVisibility(View.GONE);

        // Button actions
        ((Button)rootView.findViewById(R.id.handleManualSettings)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens preferences without a settings argument.
                    navController.navigate(R.id.action_loginFragment_to_preferencesFragment);
                }
            });

        ((Button)rootView.findViewById(R.id.handleScanSettings)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    // QRScannerActivity's result comes back in scanLauncher's callback.
                    scanLauncher.launch(new Intent(getContext(), QRScannerActivity.class));
                }
            });

        ((Button)rootView.findViewById(R.id.handleDownloadSettings)).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                    alert.setTitle(R.string.code);
                    alert.setMessage(R.string.enter_code);

                    final EditText input = new EditText(getContext());
                    alert.setView(input);

                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The code is lower-cased before download, so ABC12 and abc12 request
                            // the same settings.
                            String code = input.getText().toString().toLowerCase();
                            AppLog.logDebug("LoginFragment", "Settings code: " + code);
                            downloadSettings(code);
                        }
                    });

                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        }
                    });

                    alert.show();
                }
            });

        return rootView;
    }
}
