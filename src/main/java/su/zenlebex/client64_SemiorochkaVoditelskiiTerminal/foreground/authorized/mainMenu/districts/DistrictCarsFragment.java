/*
 * Shows the list of car names for one region, as delivered by the bound service through a
 * callback. onCreate reads the region from the arguments and builds a main-thread handler and the
 * callback. onCreateView builds the adapter, and onServiceConnected registers the callback. Each
 * of these three calls refreshCars, which sends the request only once the service, the region id
 * and the view all exist. Replies are filtered by region and posted to the main thread, where they
 * replace the adapter contents.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.districts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.RegionCarsCallback;

public class DistrictCarsFragment extends BaseFragment {
    Handler handler;
    /**
     * Taken from the "regionId" argument in onCreate, with 0 when the key is absent; while it is
     * still null, refreshCars treats the fragment as not ready.
     */
    Integer regionId;
    View rootView;
    ArrayAdapter<String> carsAdapter;
    RegionCarsCallback.Stub carsListener;

    /**
     * Called from three lifecycle points; whichever call finds service, regionId and rootView all
     * set sends the request, and earlier calls return without effect.
     */
    public void refreshCars() {
        if (service == null) return;
        if (regionId == null || rootView == null) return;
        // Clearing before the request leaves the empty view showing until the callback delivers
        // the new list.
        carsAdapter.clear();

        try {
            service.requestCarList(regionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Bound to the main looper so that callback results can be applied to the adapter on the
        // UI thread.
        handler = new Handler(requireContext().getMainLooper());
        // carsListener must exist before onServiceConnected registers it, so it is built ahead of
        // super.onCreate.
        createCarsListener();
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        regionId = args.getInt("regionId", 0);

        // On first creation rootView is still null here, so this call normally returns without
        // sending a request.
        refreshCars();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_district_cars, container, false);

        carsAdapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);

        ListView carsList = rootView.findViewById(R.id.regionCarsList);
        // The empty view is visible whenever the adapter holds no items, including right after
        // refreshCars clears it.
        carsList.setEmptyView(rootView.findViewById(R.id.emptyList));
        carsList.setAdapter(carsAdapter);

        refreshCars();

        return rootView;
    }

    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            // Registered before refreshCars runs, so the reply to the request has a listener to
            // reach.
            service.registerRegionCarsListener(carsListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        refreshCars();
    }

    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null) return;

        try {
            service.unregisterRegionCarsListener(carsListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createCarsListener() {
        carsListener = new RegionCarsCallback.Stub() {
            @Override
            public void onRegionCarsLoaded(final int regionId, final List<String> cars) {
                // Lists for any region other than this fragment's are dropped; the comparison
                // unboxes the Integer field.
                if (regionId != DistrictCarsFragment.this.regionId) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clear followed by addAll replaces the whole list rather than merging it,
                        // and it runs on the main thread through the handler.
                        carsAdapter.clear();
                        carsAdapter.addAll(cars);
                    }
                });
            }
        };
    }
}
