/*
 * Startup screen that checks, on every resume, a fixed sequence of conditions and navigates to the
 * screen for the first one not met. The order is privacy consent, server settings, required
 * permissions, then overlay permission. When all pass, it subscribes through the activity to a
 * service-state event and moves to the status panel once that event arrives. preferences,
 * navController, eventBus and the navigation helpers are inherited from BaseFragment.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.DialogUtils;
import app.support.OverlayPermissionUtils;
import app.support.AppLog;
import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.push.FCMessagingService;

import app.overlay.NetworkMonitor;

/**
 * This fragment is shown at startup; it checks the startup conditions and navigates to the matching screen
 */
public class LoaderFragment extends BaseFragment {
    View splashView;

    // check if server is already configured
    protected boolean isConfigured() {
        // All four values must be non-blank; e.g. a saved server and port with an empty login
        // returns false.
        if (StringUtils.isBlank(preferences.getString("mainServer", ""))) {
            return false;
        }
        if (StringUtils.isBlank(preferences.getString("mainPort", ""))) {
            return false;
        }
        if (StringUtils.isBlank(preferences.getString("login", ""))) {
            return false;
        }

        return !StringUtils.isBlank(preferences.getString("password", ""));
    }

    // check all startup conditions and navigate to a corresponding screen
    protected void navigateNext() {
        if (!isPrivacyAccepted()) {
            navController.navigate(R.id.action_loaderFragment_to_privacyFragment);
            return;
        }

        // Startup dialogs and the push-token send run on every resume that passes the privacy
        // check, even when setup is still incomplete.
        DialogUtils.showStartupDialogs(getContext(), getParentFragmentManager());

        try {
            // A NullPointerException from sending the token is logged and the startup checks
            // continue.
            FCMessagingService.sendTokenIfNeeded();
        } catch (NullPointerException ex) {
            AppLog.logError("LoaderFragment", "Fcm push token is not sent");
        }

        if (!isConfigured()) {
            navController.navigate(R.id.action_loaderFragment_to_welcomeFragment);
            return;
        }

        if (!PermissionsFragment.hasAllPermissions()) {
            navController.navigate(R.id.action_loaderFragment_to_permissionsFragment);
            return;
        }

        // When "overlay_do_not_ask" is true, both overlay checks are skipped.
        if (!preferences.getBoolean("overlay_do_not_ask", false)) {

            // On devices matched by isMiUiDevice, the permission is checked directly. Otherwise a
            // non-null settings intent from NetworkMonitor means the permission is still needed.
            if (OverlayPermissionUtils.isMiUiDevice() && !OverlayPermissionUtils.hasOverlayPermission(requireContext())) {
                AppLog.logInfo("LoaderFragment", "MiUi device: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            }

            if (NetworkMonitor.overlayPermissionIntent(getContext()) != null)  {
                AppLog.logInfo("LoaderFragment", "SDK_INT > 23: Screen Overlay Not allowed");
                navController.navigate(R.id.action_loaderFragment_to_overlayPermissionFragment);
                return;
            }
        }

        // Subscribes through the activity to event "SkatServiceState" with code 12; any result it
        // delivers, whatever its code, leads to the status panel.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventBus.subscribe("SkatServiceState", 12, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int resultCode, Bundle resultData) {
                        navigateTo(R.id.action_loaderFragment_to_statusPanelFragment);
                    }
                });
            }
        });

        // Activity dialogs are dismissed only once every check has passed.
        dismissActivityDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on every resume means a return from the privacy, welcome or permission screens
        // re-checks everything from the start.
        navigateNext();
    }

    protected boolean isPrivacyAccepted() {
        return preferences.getBoolean("privacyAccepted", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        splashView = inflater.inflate(R.layout.fragment_splash, container, false);
        return splashView;
    }
}
