/*
 * Advanced menu screen. Grid taps are dispatched by item key to the payment, promised payment or
 * GPS status screens, to photo capture, to a sync that sends a fixed batch of raw commands to the
 * service, or to the drawer for "about".
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.support.AppLog;
import app.support.PhotoCapture;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;

public class AdvancedMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    View rootView;
    AdvancedMenuAdapter menuAdapter;

    /**
     * When disconnected, it returns after isServiceConnected has shown its toast. Seven commands
     * are sent in this order, and a RemoteException on any of them skips the remaining ones.
     */
    public void syncServerData() {
        if (!isServiceConnected()) return;
        try {
            service.sendRaw("$GETEXTRAS");
            service.sendRaw("$GETSETTINGS");
            service.sendRaw("$GETRTS");
            service.sendRaw("$GETORDERTIMES");
            service.sendRaw("$GETRATEREGIONS");
            service.sendRaw("$GETRGNS");
            service.sendRaw("$GETSMSTMPLTS");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        // The adapter reads preferences only at construction, so flag changes appear only when the
        // view is recreated.
        menuAdapter = new AdvancedMenuAdapter(requireContext());

        GridView grid = rootView.findViewById(R.id.mainMenuGrid);
        grid.setOnItemClickListener(this);
        grid.setAdapter(menuAdapter);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) menuAdapter.getItem(position);
        AppLog.logDebug("AdvancedMenuFragment", "Menu item selected: " + item.key);
        try {
            // Unknown keys are ignored. Any exception from a handler is printed and swallowed, so
            // a tap cannot crash the fragment.
            switch (item.key) {
                case "pay":
                    navigateTo(R.id.action_advancedMenuFragment_to_paymentFragment);
                    break;
                case "photo":
                    PhotoCapture.start(this, null);
                    break;
                case "promised_payment":
                    navigateTo(R.id.action_advancedMenuFragment_to_promisedPaymentFragment);
                    break;
                case "sync":
                    syncServerData();
                    break;
                case "gps":
                    navigateTo(R.id.action_advancedMenuFragment_to_gpsStatusFragment);
                    break;
                case "about":
                    // "about" opens the drawer instead of navigating.
                    openDrawer();
                    break;
            }
        } catch (Exception e) {e.printStackTrace();}
    }
}
