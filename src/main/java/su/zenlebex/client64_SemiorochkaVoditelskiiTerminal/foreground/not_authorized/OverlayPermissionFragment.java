/*
 * Asks the user to grant the screen-overlay permission or to stop being asked. OK picks a settings
 * intent: a MIUI-specific one when the device is MIUI and lacks the permission, otherwise the one
 * from NetworkMonitor. The intent goes through an activity-result launcher, and any result pops
 * this screen. Cancel stores "overlay_do_not_ask" and pops.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import androidx.activity.result.contract.ActivityResultContracts;

import app.support.AppLog;
import app.support.OverlayPermissionUtils;

import app.overlay.NetworkMonitor;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class OverlayPermissionFragment extends BaseFragment {
    ActivityResultLauncher<Intent> permissionLauncher;
    View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate because activity-result launchers must be registered before the
        // fragment is started; the result itself is ignored, and any return closes the screen.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        navController.popBackStack();
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_overlay_permission, container, false);

        Button okButton = rootView.findViewById(R.id.okButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = requireContext();
                Intent intentToLaunch = null;
                // On a MIUI device that already has the permission, control falls through to the
                // general intent below.
                if (OverlayPermissionUtils.isMiUiDevice() && !OverlayPermissionUtils.hasOverlayPermission(context)) {
                    AppLog.logInfo("OverlayPermissionFragment", "MiUi device: Screen Overlay request");
                    intentToLaunch = OverlayPermissionUtils.getMiuiPermissionIntent(context, context.getPackageName());
                } else {
                    // overlayPermissionIntent may return null; intentToLaunch then stays null and
                    // the click does nothing.
                    if (NetworkMonitor.overlayPermissionIntent(context) != null) {
                        AppLog.logInfo("OverlayPermissionFragment", "SDK_INT > 23: Screen Overlay request");
                        intentToLaunch = NetworkMonitor.overlayPermissionIntent(context);
                    }
                }
                if (intentToLaunch != null) {
                    try {
                        // If no activity handles the chosen intent, the NetworkMonitor intent is
                        // tried once more; a second failure is only logged and leaves the screen
                        // open.
                        permissionLauncher.launch(intentToLaunch);
                    } catch (ActivityNotFoundException e) {
                        AppLog.logWarning("OverlayPermissionFragment", "ActivityNotFoundException: "+e.toString());
                        Intent simpleIntent = NetworkMonitor.overlayPermissionIntent(context);
                        if (simpleIntent != null) {
                            try {
                                permissionLauncher.launch(simpleIntent);
                            } catch (ActivityNotFoundException e2) {
                                AppLog.logWarning("OverlayPermissionFragment", "ActivityNotFoundException: "+e2.toString());
                            }
                        }
                    }
                }
            }
        });

        Button cancelButton = rootView.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View view) {
                // commit writes synchronously, so the flag is stored before the screen is popped.
                preferences.edit().putBoolean("overlay_do_not_ask", true).commit();
                navController.popBackStack();
            }
        });

        // On API level 29 and below, the section for API 30 devices is hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            LinearLayout android_sdk_30 = rootView.findViewById(R.id.androidSdk30);
            android_sdk_30.setVisibility(View.GONE);
        }

        return rootView;
    }
}
