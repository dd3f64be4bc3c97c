/*
 * Splash screen that only routes: on every resume it navigates to registration when a driver form
 * URL is configured, and to login otherwise.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.not_authorized.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.StringUtils;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class WelcomeFragment extends BaseFragment {

    View rootView;

    /**
     * Same rule as DriverFormFragment: a missing resource, an empty value or the literal None all
     * count as not configured.
     */
    protected boolean hasDriverFormUrl() {
        int ressourceId = getResources().getIdentifier("branding_new_driver_url", "string", getContext().getPackageName());
        String driverFormUrl = ressourceId != 0 ?  getString(ressourceId) : "";
        if (driverFormUrl.equals("None")) driverFormUrl = null;
        return !StringUtils.isEmpty(driverFormUrl);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Go to the registration screen when a driver form URL is configured
        if (hasDriverFormUrl())
            navController.navigate(R.id.action_welcomeFragment_to_registerFragment);
        else
            navController.navigate(R.id.action_welcomeFragment_to_loginFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        return rootView;
    }
}
