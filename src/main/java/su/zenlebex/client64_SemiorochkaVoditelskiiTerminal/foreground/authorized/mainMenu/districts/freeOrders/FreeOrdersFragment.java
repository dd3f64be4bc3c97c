/*
 * Hosts the free-orders screen for one region: a tabbed ViewPager2 fed by FreeOrdersPagerAdapter
 * with the lists the service delivers through an orders callback. Preferences enable two optional
 * refresh paths. One is a periodic timer, when the interval is above zero, that runs between
 * onResume and onPause. The other, when fo_autoupdate is on, is a regions callback that
 * re-requests when the service reports a count change for this region. Those paths, the initial
 * connect, and the child list's pull-to-refresh all go through requestFreeOrders. Delivered lists
 * are kept in freeOrders so an adapter created later still receives them.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import app.support.AppLog;
import app.quanetro.task.PeriodicTask;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.FreeOrder;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.RegionsCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatLocationCallback;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.SkatOrdersCallback;
import app.support.PreferenceFlags;

public class FreeOrdersFragment extends BaseFragment {
    /**
     * Null unless the interval preference parsed to a value above zero.
     */
    AutoUpdateTimer autoUpdateTimer;
    Handler handler;
    Integer regionId;
    View rootView;
    ViewPager2 viewPager;
    TabLayout tabLayout;
    SkatOrdersCallback.Stub ordersListener;
    SkatLocationCallback.Stub locationListener;
    /**
     * Last delivered list; null until the first delivery, and handed to the pager adapter when the
     * view is created.
     */
    List<FreeOrder> freeOrders;
    TabLayoutMediator tabMediator;
    FreeOrdersPagerAdapter pagerAdapter;
    /**
     * Built only when autoUpdateEnabled is set, so null means no region-driven refresh;
     * registration and unregistration both check for null.
     */
    RegionsCallback.Stub regionsListener;
    boolean autoUpdateEnabled = false;
    int updateIntervalSeconds = 0;

    public void createListeners() {
        ordersListener = new SkatOrdersCallback.Stub() {
            // This screen uses only free-order deliveries; the two order callbacks below do
            // nothing.
            @Override
            public void onOrdersLoaded(List<Order> list) {

            }

            @Override
            public void onOrdersUpdated(List<Order> list) {

            }

            @Override
            public void onFreeOrdersLoaded(final List<FreeOrder> list) {
                // Posted to the main thread because the stub may be called from another thread and
                // showFreeOrders touches the adapter.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFreeOrders(list);
                    }
                });
            }
        };

        if (autoUpdateEnabled) {
            regionsListener = new RegionsCallback.Stub() {
                @Override
                public void onRegionsLoaded(List<Region> regions) {

                }

                @Override
                public void onRegionsCleared() {

                }

                @Override
                public void onRegionUpdated(int region, int carsCount, int freeOrdersCount) {

                }

                @Override
                public void onRegionSelectionChanged(int regionId, int selected) {

                }

                @Override
                public void onRegionSelected(int regionId) {

                }

                @Override
                public void onRegionStatusChanged(int regionId, int status) {

                }

                @Override
                public void onCarsCountChanged(final int regionId, final int freeOrdersCount) {
                    // Count changes for other regions are ignored; a change for this region
                    // triggers a fresh request on the main thread.
                    if (regionId != FreeOrdersFragment.this.regionId) return;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdate");
                            requestFreeOrders();
                        }
                    });
                }
            };
        }
    }

    public void requestFreeOrders() {
        // Before onCreate sets regionId, or without a service, no request is sent.
        if (service == null || regionId == null) return;
        try {
            // Locale.US keeps the region id formatted with ASCII digits whatever the device locale
            // is.
            service.sendRaw(String.format(Locale.US, "$NFORDS;%d", regionId));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is stored before it is forwarded, so if the view does not exist yet it waits for
     * onCreateView.
     */
    public void showFreeOrders(List<FreeOrder> orders) {
        freeOrders = orders;
        if (pagerAdapter != null) {
            pagerAdapter.submitOrders(orders);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded here, ahead of super.onCreate, because the flag and interval
        // reads below need them.
        preferences = App.getAppPreferences(getContext());
        autoUpdateEnabled = PreferenceFlags.isEnabled(preferences, "fo_autoupdate");
        String updateInterval = preferences.getString("foUpdateInterval", "0");
        try {
            // The interval is stored as a string; for example, "30" gives 30 seconds, while a
            // non-numeric value falls to 0, and 0 or a negative value creates no timer.
            updateIntervalSeconds = updateInterval != null ? Integer.parseInt(updateInterval) : 0;
        } catch (Exception ignored) {
            updateIntervalSeconds = 0;
        }

        if (updateIntervalSeconds > 0) {
            // The period is given to PeriodicTask in milliseconds, so 30 seconds becomes 30000.
            autoUpdateTimer = new AutoUpdateTimer(updateIntervalSeconds, this);
        }
        handler = new Handler(requireContext().getMainLooper());
        Bundle args = this.getArguments();
        // Defaults to region 0 when the argument is missing.
        regionId = args.getInt("regionId", 0);
        super.onCreate(savedInstanceState);
        // Must run after autoUpdateEnabled is read, since it decides whether regionsListener is
        // built.
        createListeners();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_free_orders, container, false);
        viewPager = rootView.findViewById(R.id.freeOrdersViewPager);
        // Swiping between pages is disabled, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);
        pagerAdapter = new FreeOrdersPagerAdapter(this);
        // May pass null when no list has arrived yet.
        pagerAdapter.submitOrders(freeOrders);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = rootView.findViewById(R.id.freeOrdersTabLayout);

        // The mediator builds the tabs from the adapter's configurator, and attach links tab
        // selection to the pager.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, pagerAdapter.createTabConfigurator());

        tabMediator.attach();

        return rootView;
    }

    public void onPause() {
        // The timer is stopped before super.onPause, so periodic requests run only while the
        // fragment is resumed.
        if (autoUpdateTimer != null) {
            autoUpdateTimer.stop();
        }
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        if (autoUpdateTimer != null) {
            autoUpdateTimer.start(false);
        }
    }

    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            // Listeners are registered before requestFreeOrders, so the reply has somewhere to
            // arrive.
            service.registerOrdersListener(ordersListener);
            service.registerLocationListener(locationListener);
            if (regionsListener != null) {
                service.registerRegionsListener(regionsListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Initial load, issued on every service connection.
        requestFreeOrders();
    }

    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        
        if (service == null) return;

        try {
            service.unregisterOrdersListener(ordersListener);
            service.unregisterLocationListener(locationListener);
            if (regionsListener != null) {
                service.unregisterRegionsListener(regionsListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static class AutoUpdateTimer extends PeriodicTask {

        FreeOrdersFragment fragment;

        public AutoUpdateTimer(int seconds, FreeOrdersFragment fragment) {
            // The interval in seconds is converted to milliseconds for PeriodicTask.
            super(false, 1000 * seconds);
            this.fragment = fragment;
        }

        @Override
        public void onTick() {
            // Without a fragment to refresh, the timer stops itself instead of ticking on.
            if (fragment == null) {
                stop();
                return;
            }

            AppLog.logDebug("FreeOrdersFragment", "freeOrdersAutoUpdateTimeout");
            fragment.requestFreeOrders();
        }
    }
}
