/*
 * Shared base for the app's fragments. On attach it takes a SkatService2 handle from a parent
 * BaseFragment, or from the hosting BaseActivity when the parent is a NavHostFragment, and passes
 * it to a per-fragment EventManager. onPause clears the handle and all subscriptions, and onResume
 * restores the handle from the activity; subclasses react through the onServiceConnected and
 * onServiceDisconnected hooks. It also provides drawer helpers and navigation wrappers that log
 * instead of throwing. Login and password load lazily from preferences, with the service as
 * fallback, and a server description falls back to preferences when the service cannot supply one.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;

import app.support.AppLog;
import app.support.LocaleManager;
import app.support.PasswordCipher;
import app.support.StringUtils;

import java.util.List;
import java.util.Objects;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventManager;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Server;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatService2;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;

public abstract class BaseFragment extends Fragment {

    protected NavController navController;
    protected EventManager eventBus;
    public BaseActivity activity;
    public SkatService2 service;
    public SharedPreferences preferences;
    private String login;
    private String password;

    protected void onServiceConnected() {}

    protected void onServiceDisconnected() {}

    // Falls back to the credentials held by the service when preferences give none
    private void loadCredentials() {
        // When "asklogin" is true, both values start empty, so a connected service is always
        // asked. Otherwise the login comes from the "login" preference and the password is read
        // through PasswordCipher.
        login = preferences.getBoolean("asklogin", false) ? "" : preferences.getString("login", "");
        password = preferences.getBoolean("asklogin", false) ? "" : PasswordCipher.getPassword(preferences);
        // Both values are replaced from the service even if only one was empty; the list must hold
        // at least two entries, login first. Without a service the empty strings stay, and since
        // they are not null, getLogin and getPassword cache them and never reload.
        if (service != null && (StringUtils.isEmpty(login) || StringUtils.isEmpty(password))) {
            try {
                List<String> credentials = service.getCredentials();
                login = credentials.get(0);
                password = credentials.get(1).trim();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only asks the activity to connect the service; does nothing until the fragment is attached
     * to a BaseActivity.
     */
    public void dismissActivityDialogs() {
        if (activity == null) return;
        activity.connectService();
    }


    /**
     * On null, the disconnect hook runs before the field is cleared, so it can still see the old
     * service. The connect hook runs only while the fragment has a context. eventBus must already
     * exist, which means onAttach has run.
     */
    protected void setService(SkatService2 s) {
        if (s == null)
            onServiceDisconnected();
        service = s;
        eventBus.setService(s);
        if (s != null && getContext() != null) {
            onServiceConnected();
        }
    }

    public void openDrawer() {
        Activity parent = getActivity();
        if (parent == null) return;
        // The activity layout must contain a DrawerLayout with id window; the same lookup is
        // repeated in toggleDrawer and closeDrawer.
        DrawerLayout drawer = parent.findViewById(R.id.window);
        drawer.open();
    }

    public void toggleDrawer() {
        Activity parent = getActivity();
        if (parent == null) return;
        DrawerLayout drawer = parent.findViewById(R.id.window);
        if (drawer.isOpen())
            drawer.close();
        else
            drawer.open();
    }

    public void exitApp() {
        if (activity == null) return;
        activity.exit();
    }

    /**
     * Null means the credentials were never loaded; an empty string counts as loaded.
     */
    protected String getPassword() {
        if (password == null)
            loadCredentials();
        return password;
    }

    protected String getLogin() {
        if (login == null)
            loadCredentials();
        return login;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new EventManager is created on every attach; subscriptions made on it are dropped in
        // onPause.
        eventBus = new EventManager(context);

        // A nested fragment inherits its parent's service, and a fragment directly in the nav host
        // takes the activity's service. In any other case service keeps its previous value. The
        // cast assumes the host activity is a BaseActivity.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof BaseFragment) {
            service = ((BaseFragment)parentFragment).service;
            eventBus.setService(service);
        } else {
            if (parentFragment instanceof NavHostFragment) {
                service = ((BaseActivity)parentFragment.requireActivity()).service;
                eventBus.setService(service);
            }
        }

        FragmentActivity parent = getActivity();
        if (parent instanceof BaseActivity)
            activity = (BaseActivity)parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = App.getAppPreferences(getContext());
        // The locale comes from the "locale" preference, or the default language, and is applied
        // before super.onCreate.
        LocaleManager.setLocale(requireContext(), preferences.getString("locale", LocaleManager.getDefaultLanguage(requireContext())));
        super.onCreate(savedInstanceState);

        navController = NavHostFragment.findNavController(this);
        // Fires the hook for a service inherited in onAttach; onResume calls setService again, so
        // subclasses can receive onServiceConnected twice on first display.
        if (service != null)
            onServiceConnected();
    }

    @Override
    public void onPause() {
        eventBus.unsubscribeAll();
        // Clearing the service triggers onServiceDisconnected; subclasses must resubscribe in
        // onResume, as MainMenuFragment does.
        setService(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is restored only from the activity, never from a parent fragment.
        if (activity != null && activity.service != null)
            setService(activity.service);
    }

    /**
     * A null service raises a NullPointerException that is caught here, so both a disconnected
     * service and a RemoteException fall through to the preference-based server.
     */
    public Server getServer() {
        try {
            return service.getServer();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            AppLog.logWarning("BaseFragment", "Not connected to service, getting server from preferences");
        }
        // The fallback server is titled "main", with host from "mainServer" (default empty) and
        // port from "mainPort". A non-numeric port such as "abc" keeps 1050.
        int port = 1050;
        String sPort = preferences.getString("mainPort", "1050");
        Server result = new Server();
        result.setTitle("main");
        result.setHost(preferences.getString("mainServer", ""));
        try {
            port = Integer.parseInt(Objects.requireNonNull(sPort));
        } catch (NumberFormatException ignored) {}
        result.setPort(port);
        return result;
    }

    public void closeDrawer() {
        Activity parent = getActivity();
        if (parent == null) return;
        DrawerLayout drawer = parent.findViewById(R.id.window);
        drawer.close();
    }

    /**
     * The false branch has side effects: it shows a toast, skipped when the fragment is detached
     * because requireContext throws, and it asks the activity to reconnect.
     */
    public boolean isServiceConnected() {
        if (service != null)
            return true;
        else {
            try {
                Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException ignored) {}
            dismissActivityDialogs();
            return false;
        }
    }

    /**
     * The three navigate wrappers log and swallow IllegalArgumentException, which the controller
     * throws when the action or destination cannot be resolved from the current destination. The
     * call then becomes a no-op.
     */
    protected void navigateTo(int actionId) {
        try {
            navController.navigate(actionId);
        } catch (IllegalArgumentException e) {
            AppLog.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateWithArgs(int actionId, Bundle args) {
        try {
            navController.navigate(actionId, args);
        } catch (IllegalArgumentException e) {
            AppLog.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    protected void navigateWithOptions(int actionId, Bundle args, NavOptions navOptions) {
        try {
            navController.navigate(actionId, args, navOptions);
        } catch (IllegalArgumentException e) {
            AppLog.logWarning("BaseFragment", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the activity's runWhenConnected; the runnable is silently dropped when no
     * BaseActivity is attached.
     */
    public void runOnActivity(final Runnable runnable) {
        if (activity == null) return;
        activity.runWhenConnected(runnable);
    }

    public String getWebAddress() {
        return String.format("http://%s:%s", getServer().getHost(), preferences.getString("webport", "80"));
    }
}
