/*
 * Imports app settings from three sources: a code typed into a dialog and handed to
 * SettingsDownloadTask, a QR code read by QRScannerActivity, or a "settings" string passed in the
 * fragment arguments. The scan result and the arguments go straight to applySettings, and the
 * download task receives this fragment as its SettingsCallback. applySettings passes the string to
 * SettingsApplier.importSettings and, on success, returns navigation to the loader fragment.
 * onCreate must run before startQrScan, because it registers the launcher that the scan button
 * uses. A SettingsPreferenceFragment is placed into R.id.settings as a child to show the editable
 * preferences.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.sound.SettingsCallback;
import app.sound.SettingsDownloadTask;
import app.sound.SettingsPreferenceFragment;

import app.support.AppLog;
import app.support.SettingsApplier;
import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class PreferencesFragment extends BaseFragment implements SettingsCallback {


    /**
     * Assigned in onCreate; startQrScan uses it, so a scan can only be started after onCreate has
     * run.
     */
    private ActivityResultLauncher<Intent> scanLauncher;
    /**
     * Filled from the "scrollTo" argument in onCreate; stays null when there are no arguments or
     * the key is absent.
     */
    public String scrollTo;

    View rootView;

    public void showDownloadDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        dialog.setTitle(R.string.code);
        dialog.setMessage(R.string.enter_code);
        final EditText input = new EditText(requireContext());
        dialog.setView(input);


        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        // The code is lowercased before download, so "AbC12" and "abc12" request
                        // the same settings.
                        String code = input.getText().toString().toLowerCase();
                        AppLog.logDebug("PreferencesFragment","Введен код для скачивания " + code);
                        // This fragment is passed as the SettingsCallback, the interface whose
                        // applySettings method this class overrides.
                        new SettingsDownloadTask(requireContext(), PreferencesFragment.this).execute(code);
                    }
                }

        );

        dialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        dlg.dismiss();
                    }
                });
        dialog.show();
    }


    public void startQrScan() {
        Intent intent = new Intent(getContext(), QRScannerActivity.class);
        scanLauncher.launch(intent);
    }

    @Override
    public void applySettings(String settings) {

        AppLog.logDebug("PreferencesFragment", "settings: " + settings);

        // When importSettings returns false, nothing else happens and the user stays on this
        // screen.
        if (SettingsApplier.importSettings(getContext(), settings)) {

            // popBackStack with inclusive false removes everything above the loader and leaves it
            // current; if the loader is not on the back stack, nothing is popped, and the check
            // below handles that case.
            navController.popBackStack(R.id.loaderFragment, false);
            // the loader left the back stack on the way to welcome: the outer graph starts it again
            if (navController.getGraph().findNode(R.id.loaderFragment) != null && navController.getCurrentDestination().getId() != R.id.loaderFragment)
                navController.navigate(R.id.action_preferencesFragment_to_loaderFragment);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after recreation the child fragment manager restores the
        // existing SettingsPreferenceFragment, and a second replace would discard its restored
        // state.
        if (savedInstanceState == null) {
            SettingsPreferenceFragment settingsFragment = new SettingsPreferenceFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment).commit();
        }

        // Регистрируем контракт результата сканирования
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                // Any other result code, for example RESULT_CANCELED when the scanner is closed
                // with back, falls through to the failure toast below.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getExtras() != null) {
                        // "data" is the extra key that QRScannerActivity.finishWithResult writes
                        // the barcode's raw value into.
                        applySettings(data.getExtras().getString("data"));

                        return;
                    }

                }

                AppLog.logDebug("PreferencesFragment", "Scan failed");
                Toast.makeText(requireContext(), R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();

            }
        });

        // Another screen can open this fragment with settings already in hand; a non-empty
        // "settings" string is imported at once through the same applySettings path as a scan.
        if (getArguments() != null) {
            String settings = getArguments().getString("settings", null);
            if (!StringUtils.isEmpty(settings)) {
                applySettings(settings);
            }

            scrollTo = getArguments().getString("scrollTo", null);

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout must contain the download and scan buttons, and also the R.id.settings
        // container that onCreate places the child fragment into.
        rootView = inflater.inflate(R.layout.fragment_preferences, container, false);
        Button downloadButton = rootView.findViewById(R.id.download);
        Button scanButton = rootView.findViewById(R.id.scan);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloadDialog();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQrScan();
            }
        });

        return rootView;
    }


}
