/*
 * Shows a grid of regions that stays in step with region events from the bound service, plus an
 * auto-registration checkbox and a profile-select button driven by shared preferences. onCreate
 * builds the adapter, a main-thread handler and the region callback before super.onCreate.
 * onCreateView wires the grid, applies the size preference and sets up the checkbox.
 * onServiceConnected and onServiceDisconnected register and unregister the callback, and every
 * callback method posts its change to the main thread before touching the adapter. A tap opens a
 * region-actions dialog or goes straight to free orders, depending on a preference. The profile
 * button is updated from an event subscription made in onResume.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.regions.RegionsAdapter;
import app.regions.RegionActionsDialogFragment;

import app.support.AppLog;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Region;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.RegionsCallback;
import ui.profile.ProfileSelectFragment;
import app.support.PreferenceFlags;

public class DistrictsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    Handler handler;
    View rootView;
    RegionsCallback.Stub regionListener;
    RegionsAdapter regionsAdapter;

    /**
     * Runs after each selection change. When the button-mode preference is "1" and
     * auto-registration is active, it resets the activated flag to false; apply writes
     * asynchronously.
     */
    private void disableAutoregIfButtonMode() {
        // The mode is stored as the string "0" or "1"; when unset, the default "0" means button
        // mode is off.
        boolean autoregInButtonMode = preferences.getString("autoreg_button_mode", "0").equals("1");
        boolean autoregActivated = preferences.getBoolean("autoreg_activated", false);
        if (autoregInButtonMode && autoregActivated) {
          AppLog.logDebug("DistrictsFragment", "Autoreg button mode is activated - disable autoregistry");
          preferences.edit().putBoolean("autoreg_activated", false).apply();
        }
    }

    /**
     * Maps the regionSize preference to a column width in dp and a text size. Unknown values fall
     * back to the "normal" pair of 90 dp and 16. For example, "big" gives 135 dp, which becomes
     * 270 px on a display with density 2.0.
     */
    public void applyRegionSize() {
        String regionSize = preferences.getString("regionSize", "normal");
        // A switch on a null String throws NullPointerException, so null is replaced first.
        if (regionSize == null) regionSize = "normal";

        float w;
        float fontSize;

        switch (regionSize) {
            case "large":
                w = 270;
                fontSize = 48;
                break;
            case "big":
                w = 135;
                fontSize = 24;
                break;
            case "normal":
                w = 90;
                fontSize = 16;
                break;
            case "small":
                w = 80;
                fontSize = 14;
                break;
            case "micro":
                w = 60;
                fontSize = 10;
                break;
            default:
                w = 90;
                fontSize = 16;
        }

        // applyDimension multiplies dp by the display density, and the int cast drops any
        // fraction; for example, 90 dp at density 1.5 gives 135 px.
        int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());

        // Requires rootView and the adapter to be set already, which is why onCreateView calls
        // this only after inflating and attaching the adapter.
        GridView regionsGrid = rootView.findViewById(R.id.regionsGrid);
        regionsGrid.setColumnWidth(dim);

        regionsAdapter.setTextSize(fontSize);
    }

    /**
     * Does nothing when the layout has no profile button; when disabled, the button is removed
     * from the layout with GONE, not just hidden.
     */
    public void setProfileButton(String profileName, boolean isEnabled) {
        Button s = rootView.findViewById(R.id.profileSelectButton);
        if (s != null) {
            s.setText(profileName);
            s.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * commit() is used instead of apply() so the new flag is written synchronously before the
     * service is asked to check the region entry.
     */
    @SuppressLint("ApplySharedPref")
    public void onAutoregToggled(View view) {
        // Without a service connection the click is ignored and nothing is stored.
        if (!isServiceConnected()) return;

        String autoregRequired = preferences.getString("autoreg_required", "0");
        // When auto-registration is required, the user cannot change it; setupAutoregCheckbox also
        // disables the box in that case.
        if (autoregRequired.equals("1")) return;

        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new state.
        final boolean enabled = ((CheckBox) view).isChecked();

        preferences.edit().putBoolean("autoreg_activated", enabled).commit();
        try {
            service.checkRegionEntry(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every view creation, so the checkbox is re-synced with preferences each time the
     * view is rebuilt.
     */
    public void setupAutoregCheckbox() {
        CheckBox autoregCheckbox = rootView.findViewById(R.id.autoregCheckbox);
        autoregCheckbox.setEnabled(true);
        autoregCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAutoregToggled(view);
            }
        });
        autoregCheckbox.setVisibility(PreferenceFlags.isEnabled(preferences, "autoreg_enable") ? View.VISIBLE : View.GONE);

        boolean enabled = preferences.getBoolean("autoreg_activated", false);
        // Toggles only when the box and the stored flag differ. toggle() does not fire the click
        // listener, so this sync writes nothing back to preferences.
        if (enabled && !autoregCheckbox.isChecked() || (!enabled && autoregCheckbox.isChecked())) {
            autoregCheckbox.toggle();
        }

        // The required flag overrides the enable flag: the box is forced visible, disabled and
        // checked, whatever the stored activated flag says, and that flag is not rewritten here.
        if (PreferenceFlags.isEnabled(preferences, "autoreg_required")) {
            autoregCheckbox.setVisibility(View.VISIBLE);
            autoregCheckbox.setEnabled(false);
            if (!autoregCheckbox.isChecked()) {
                autoregCheckbox.toggle();
            }
        }
    }

    /**
     * Adds the profile picker with a tag but no container, so it is not placed in any view of this
     * layout. It is given a new ArrayList built from the service's profile list.
     */
    public void openProfileSelector() {
        if (!isServiceConnected()) return;

        try {
            FragmentTransaction i = getChildFragmentManager().beginTransaction();
            ProfileSelectFragment select = ProfileSelectFragment.newInstance(new ArrayList<>(service.getProfiles()));
            i.add(select, "region");
            i.commit();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * FreeOrdersFragment reads the region back from the "regionId" key.
     */
    public void openFreeOrders(int regionId) {
        Bundle bundle = new Bundle();
        bundle.putInt("regionId", regionId);
        navigateWithArgs(R.id.action_districtsFragment_to_freeOrdersFragment, bundle);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The adapter and handler are created before super.onCreate and before the callback that
        // uses both.
        regionsAdapter = new RegionsAdapter(requireContext());
        handler = new Handler(requireContext().getMainLooper());
        createRegionListener();
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_districts, container, false);
        GridView regionsGrid = rootView.findViewById(R.id.regionsGrid);
        regionsGrid.setOnItemClickListener(this);
        regionsGrid.setOnItemLongClickListener(this);
        regionsGrid.setAdapter(regionsAdapter);
        applyRegionSize();
        setupAutoregCheckbox();

        Button profileSelectButton = rootView.findViewById(R.id.profileSelectButton);
        profileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileSelector();
            }
        });

        return rootView;
    }

    /**
     * When register_enable is true, which is also the default, a dialog opens with the region and
     * whether the adapter marks it selected; when false, it navigates directly to free orders.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Region region = (Region) regionsAdapter.getItem(position);

        String key = "register_enable";
        boolean register_enable = PreferenceFlags.getFlag(preferences, key, true);

        if (register_enable) {
            DialogFragment newFragment = RegionActionsDialogFragment.newInstance(region, regionsAdapter.isSelected(region.id));
            try {
                // show throws IllegalStateException once the fragment state is saved; in that case
                // the tap is dropped.
                newFragment.show(getChildFragmentManager(), "region");
            } catch (IllegalStateException ignored) {
                // the dialog can't be shown in the current state
            }
        } else {
            openFreeOrders(region.id);
        }
    }

    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Registered on the activity through runOnActivity. The listener reads profileName
                // and profileChangeEnabled from the event bundle, and a missing boolean hides the
                // button.
                eventBus.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onEventResult(int state, Bundle bundle) {
                        String name = bundle.getString("profileName");
                        boolean isEnabled = bundle.getBoolean("profileChangeEnabled", false);
                        setProfileButton(name, isEnabled);
                    }
                });
            }
        });
    }

    protected void onServiceConnected() {
        super.onServiceConnected();
        if (service == null) return;

        try {
            service.registerRegionsListener(regionListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        
        if (service == null) return;

        try {
          service.unregisterRegionsListener(regionListener);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
    }

    /**
     * Stub methods may be invoked off the main thread, so every method below posts to the handler
     * before touching the adapter or preferences.
     */
    public void createRegionListener() {
        regionListener = new RegionsCallback.Stub() {
            @Override
            public void onRegionSelectionChanged(final int regionId, final int selected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setSelection(regionId, selected);
                        // The adapter is updated before the auto-registration flag is checked.
                        disableAutoregIfButtonMode();
                    }
                });
            }

            @Override
            public void onRegionStatusChanged(final int regionId, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The status argument is passed to setCarsCount as given.
                        regionsAdapter.setCarsCount(regionId, status);
                    }
                });
            }

            @Override
            public void onCarsCountChanged(final int regionId, final int count) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The count from this callback updates the adapter's free-orders count.
                        regionsAdapter.setFreeOrdersCount(regionId, count);
                    }
                });
            }

            @Override
            public void onRegionsLoaded(final List<Region> regions) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setRegions(regions);
                    }
                });
            }

            @Override
            public void onRegionsCleared() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null selected id clears the selection in the adapter.
                        regionsAdapter.setSelectedId(null);
                    }
                });
            }

            @Override
            public void onRegionSelected(final int regionId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.flashRegion(regionId);
                    }
                });
            }

            @Override
            public void onRegionUpdated(final int region, final int carsCount, final int freeOrdersCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both counts for the region are applied in one adapter call.
                        regionsAdapter.updateCounts(region, carsCount, freeOrdersCount);
                    }
                });
            }
        };
    }

    /**
     * A long press behaves like a tap; returning true consumes it so the grid does not also
     * deliver a normal click.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(parent, view, position, id);
        return true;
    }
}
