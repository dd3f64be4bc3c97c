/*
 * Shows a list of an order's points and, when one is tapped, starts the configured navigator for
 * it with the last known device location. show collects the pickup point, the intermediate points
 * and the destination in that order. It refuses to open when none of them has usable coordinates,
 * and passes the list through fragment arguments. onCreate rebuilds the list from those arguments
 * into an adapter of PlaceItem wrappers whose positions match the places list, which onItemClick
 * relies on.
 */
package app.navigator;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseDialogFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Place;

public class NavigatorStartDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    ArrayAdapter<PlaceItem> adapter;
    ArrayList<Place> places;

    public static NavigatorStartDialog newInstance(ArrayList<Place> wayPoints) {
        NavigatorStartDialog dlg = new NavigatorStartDialog();
        Bundle bundle = new Bundle();
        // The places travel as a parcelable list, so the dialog can be recreated from its
        // arguments.
        bundle.putParcelableArrayList("waypoints", wayPoints);
        dlg.setArguments(bundle);

        return dlg;
    }


    public static void show(FragmentManager fragmentManager, Order order) {
        ArrayList<Place> wayPoints = new ArrayList<>();
        if (order.hasFromPlace()) {
            wayPoints.add(order.getFromPlace());
        }
        if (order.hasWaypoints()) {
            wayPoints.addAll(order.getWaypoints());
        }
        if (order.hasToPlace()) {
            wayPoints.add(order.getToPlace());
        }

        // One point with coordinates is enough to open the dialog. Points without coordinates
        // still appear in the list, and navigateTo answers a tap on them with a toast.
        boolean hasCoordinates = false;
        for (Place place: wayPoints) {
            if (place != null && place.data != null && place.getLatitude() != null && place.getLongitude() != null &&
                    (place.getLatitude() != 0.0 || place.getLongitude() != 0.0)) {
                hasCoordinates = true;
            }
        }
        if (!hasCoordinates) {
            // The application context is used here because no Activity is at hand; the toast shows
            // and no dialog is added.
            Toast.makeText(App.getAppContext(), R.string.point_has_no_coordinates, Toast.LENGTH_SHORT).show();
            return;
        }

        NavigatorStartDialog dialog = newInstance(wayPoints);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Added through a transaction with a tag and no container, so the fragment is shown as a
        // dialog.
        ft.add(dialog, "NavigatorStartDialogFragment");
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the arguments check, so onCreateView always has one to
        // attach; an empty adapter makes the empty view show.
        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);

        Bundle args = getArguments();
        if (args == null) return;
        places = args.getParcelableArrayList("waypoints");
        List<PlaceItem> items = new ArrayList<>();
        for (Place place: places) {
            items.add(new PlaceItem(place));
        }
        adapter.addAll(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigator_start_dialog, container, false);

        ListView list = v.findViewById(R.id.list);
        list.setEmptyView(v.findViewById(R.id.emptyList));
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When ensureServiceAvailable returns false, the dialog stays open and nothing is
        // launched.
        if (!ensureServiceAvailable()) return;
        try {
            // position indexes places directly, because the items were added to the adapter in the
            // same order. getLastLocation may throw RemoteException.
            NavigatorLauncher.navigateTo(getActivity(), service.getLastLocation(), places.get(position));
        } catch (RemoteException e) {
            Toast.makeText(getContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        }
        // Reached after both a launch and a RemoteException, so the dialog closes either way.
        dismiss();
    }

    public static class PlaceItem {
        public Place place;

        public PlaceItem(Place place) {
            this.place = place;
        }

        @Override
        public String toString() {
            // Falls back from the place's own string form to its name, then to an empty row.
            String addr = place.toString();
            if (!StringUtils.isEmpty(addr)) {
                return addr;
            }
            if (!StringUtils.isEmpty(place.getName())) {
                return place.getName();
            }
            return "";
        }
    }
}
